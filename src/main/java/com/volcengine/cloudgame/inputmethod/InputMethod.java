/*
 * Drives an input method by sending JSON commands through an EngineLister and hands typed text
 * back to a delegate. startIME stores the delegate, then sends a create command (command 0, with
 * input options) followed by a show command (command 1). Both carry the initial text with the
 * cursor placed at its end. stopIME sends command 2. getIMEText parses incoming messages and
 * forwards the extracted text to the delegate stored by startIME, so text arriving before any
 * startIME call is dropped.
 */
package com.volcengine.cloudgame.inputmethod;

import android.text.TextUtils;

import com.volcengine.cloudgame.cgengine.EngineLister;
import com.volcengine.cloudgame.cgengine.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class InputMethod {
    static final String TAG = "InputMethod";
    IIMEDelegate mImeDelegate;
    EngineLister mEngineLister;

    public InputMethod(EngineLister engineLister) {
        Logger.i(TAG, "InputMethod InputMethod");
        this.mEngineLister = engineLister;
    }

    /**
     * The delegate is stored before anything is sent, and the create message always goes out
     * before the show message.
     */
    public void startIME(IIMEDelegate imeDelegate, String initText) {
      this.mImeDelegate = imeDelegate;
      String startStr =createIMEStr(initText);
        Logger.i(TAG, "createIME " + startStr);
      mEngineLister.onSendMessageToClient(startStr);
      String showStr =showIMEStr(initText);
        Logger.i(TAG, "showIME " + showStr);
      mEngineLister.onSendMessageToClient(showStr);
    }

    public void stopIME() {
      String destroyStr =destroyIME();
      mEngineLister.onSendMessageToClient(destroyStr);
      Logger.i(TAG, "destroyIME " + destroyStr);
    }

    /**
     * The message must be a JSON object whose event_data value is itself a JSON string; e.g.
     * event_data holding {"charSequence":"hi"} passes "hi". A missing charSequence passes an empty
     * string, while malformed JSON or a missing event_data is logged and the delegate is not
     * called.
     */
    public void getIMEText(String uid, String message) {
        String text = "";
        try {
            JSONObject data = new JSONObject(message);
            String eventData = data.getString("event_data");
            JSONObject eventObject = new JSONObject(eventData);
            text = eventObject.optString("charSequence", "");
        } catch (JSONException e) {
            Logger.e(TAG, "getIMEText message " + message + " e:" + e.toString());
            return;
        }
      if (this.mImeDelegate != null) {
        this.mImeDelegate.onInputText(uid, text);
      }
    }

    private String createIMEStr(String initStr) {
        JSONObject startJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        try {
            startJson.put("command", 0);
            startJson.put("currentText", initStr);
            startJson.put("version", 2);
            // Start and end are equal, so nothing is selected and the cursor sits after the text:
            // for "abc" both are 3, and for null or empty both are 0.
            startJson.put("selectionStart", TextUtils.isEmpty(initStr) ? 0 : initStr.length());
            startJson.put("selectionEnd", TextUtils.isEmpty(initStr) ? 0 : initStr.length());
            dataJson.put("inputType", 1);
            dataJson.put("imeOptions", 255);
            dataJson.put("actionLabel", "");
            dataJson.put("actionId", 0);
            dataJson.put("hintText", "");
            dataJson.put("packageName", "");
            startJson.put("data", dataJson);
        } catch (JSONException e) {
            // A failed put is only printed; whatever fields were already set are still returned as
            // the message.
            e.printStackTrace();
        }
        return startJson.toString();
    }

    private String showIMEStr(String initStr) {
        JSONObject showJson = new JSONObject();
        try {
            showJson.put("command", 1);
            showJson.put("currentText", initStr);
            showJson.put("selectionStart", TextUtils.isEmpty(initStr) ? 0 : initStr.length());
            showJson.put("selectionEnd", TextUtils.isEmpty(initStr) ? 0 : initStr.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return showJson.toString();
    }

    /**
     * The destroy message carries nothing but command code 2.
     */
    private String destroyIME() {
      JSONObject destroyJson = new JSONObject();
      try {
        destroyJson.put("command", 2);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return destroyJson.toString();
    }
}

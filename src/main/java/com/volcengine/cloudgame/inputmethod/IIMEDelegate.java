/*
 * Callback that receives typed text together with the uid it came with.
 */
package com.volcengine.cloudgame.inputmethod;

public interface IIMEDelegate {
    void onInputText(String uid, String text);
}

/*
 * Tracks a network test driven by queued check sequences. offer enqueues one, read from the
 * check_seq field of JSON event data, or -1 if parsing fails. Each getNetTestSEI call takes at
 * most one: -1 stops testing, any other value becomes the current sequence, and an empty poll
 * while testing counts a repeat that generateNetTestEvent reports as check_seq -1.
 */
package com.android.streamingengine.StreamManager;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class NetTest {
    int mCurNetTestSeq = 0;
    boolean mNetTesting = false;
    int mSeqRepeatCount = 0;
    class NetTestCmd {
        int check_seq = -1;
    }

    LinkedBlockingQueue<NetTestCmd> mNetTestCmds = new LinkedBlockingQueue<>();

    public void offer(String event_data) {

        int check_seq = -1;
        try {
            JSONObject event = new JSONObject(event_data);
            check_seq = event.getInt("check_seq");
        } catch (JSONException e) {
            check_seq = -1;
        }
        offer(check_seq);
    }

    public void offer(int check_seq) {
        NetTestCmd netTestCmd = new NetTestCmd();
        netTestCmd.check_seq = check_seq;
        mNetTestCmds.offer(netTestCmd);
    }

    public boolean getNetTestSEI() {
        NetTestCmd cmd = mNetTestCmds.poll();
        if (cmd != null ) {
            if (cmd.check_seq == -1) {
                mNetTesting = false;
            } else {
                mCurNetTestSeq = cmd.check_seq;
                mNetTesting = true;
            }
            mSeqRepeatCount = 0;
        }  else if (mNetTesting){
            mSeqRepeatCount++;
        }

        return mNetTesting;
    }

    /**
     * Example: after offer(7), getNetTestSEI() gives true, and generateNetTestEvent(3, 2) holds
     * check_seq 7, capture_elapse 3, yuv_convert_elapse 2 and encode_elapse 0. A second
     * getNetTestSEI with an empty queue makes the next event carry only op_type and check_seq -1.
     */
    public JSONObject generateNetTestEvent(long capture_elapse,long yuv_convert_elapse) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op_type", 0x100);
            if(mSeqRepeatCount > 0) {
                jsonObject.put("check_seq", -1);
            } else {
                jsonObject.put("check_seq", mCurNetTestSeq);
                jsonObject.put("capture_elapse", capture_elapse);
                jsonObject.put("yuv_convert_elapse", yuv_convert_elapse);
                jsonObject.put("encode_elapse", 0);
            }
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

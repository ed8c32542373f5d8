/*
 * Turns queued latency-test commands into one JSON event per generateDelayTestEvent call. Each
 * command is a frame count and a check id, and getDelayTestSEI uses up one frame per event. Touch
 * ids from offer(int) collect into a min and max range, and setSeiInfo holds one string; both ride
 * on the next event and are then cleared.
 */
package com.android.streamingengine.StreamManager;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class DelayTest {
    private static final String TAG = "DelayTest";

    class TestCheckCmd {
        int frames = 0;
        String check_id = null;
    }

    TestCheckCmd mCurrentCmd;
    String mCheckId = null;
    int mTestFrames = 0;
    LinkedBlockingQueue<TestCheckCmd> mTestChecks = new LinkedBlockingQueue<TestCheckCmd>();

    int mMinCheckId = 0;
    int mMaxCheckId = 0;

    String mSeiInfo = null;

    public void setSeiInfo(String info) {
        if (null != info && !info.isEmpty()) {
            this.mSeiInfo = info;
        }
    }

    public void offer(String event_data) {
        int frames = 1;
        String check_id = "";
        try {
            JSONObject jsonObject = new JSONObject(event_data);
            // frames is read first, so check_id is set only when both keys parse; any failure
            // queues frames 1 with check_id "".
            frames = jsonObject.getInt("frames");
            check_id = jsonObject.getString("check_id");
        } catch (JSONException e) {
            frames = 1;
        }

        offer(frames, check_id);
    }

    public void offer(int frames, String check_id) {
        TestCheckCmd cmd = new TestCheckCmd();
        cmd.frames = frames;
        cmd.check_id = check_id;
        mTestChecks.offer(cmd);
    }

    public void offer(int checkid) {
        // Zero in both means no range is pending; offer(5), offer(7), offer(6) leaves min 5 and
        // max 6.
        if (mMinCheckId == 0 && mMaxCheckId == 0) {
            mMinCheckId = checkid;
            mMaxCheckId = checkid;
        } else {
            mMaxCheckId = checkid;
        }
    }

    public boolean getDelayTestSEI() {
        boolean needGetSEI = false;
        // For a 3-frame command the counter goes 2, 1, 0 over three calls, and the fourth call
        // polls the next command.
        if (mTestFrames > 0 && null != mCheckId && null != mCurrentCmd) {
            mTestFrames--;
            needGetSEI = true;
        } else {
            TestCheckCmd cmd = mTestChecks.poll();
            if (null != cmd) {
                mCurrentCmd = cmd;
                mTestFrames = cmd.frames;
                mCheckId = cmd.check_id;
                mTestFrames--;
                needGetSEI = true;
            }
        }

        if (!needGetSEI) {
            // A pending touch range alone also asks for an event.
            if (mMinCheckId != 0) {
                needGetSEI = true;
            }
        }
        return needGetSEI;
    }

    public JSONObject generateDelayTestEvent(long checkTime) {
        boolean needGetSEI = getDelayTestSEI();

        // Taken and cleared after the check above sees them, so each touch range is sent in at most
        // one event.
        int touchMinCheckid = mMinCheckId;
        int touchMaxCheckid = mMaxCheckId;
        mMinCheckId = 0;
        mMaxCheckId = 0;

        if (!needGetSEI && mSeiInfo == null) {
            return null;
        }

        try {
            JSONObject event = new JSONObject();
            if (needGetSEI) {
                event.put("op_type", 0xFF);
                event.put("check_id", mCheckId);
                // 1-based position within the command: a 3-frame command reports 1, 2 and 3.
                int currFrame = mCurrentCmd == null ? 0 : mCurrentCmd.frames - mTestFrames;
                event.put("frame_index", currFrame);
                event.put("interval_ms", checkTime);

                if (touchMinCheckid != 0 || touchMaxCheckid != 0) {
                    event.put("has_touch_delay", true);
                    event.put("min_check_id", touchMinCheckid);
                    event.put("max_check_id", touchMaxCheckid);
                }
            }

            if (mSeiInfo != null) {
                event.put("sei_info", mSeiInfo);
                mSeiInfo = null;
            }

            return event;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

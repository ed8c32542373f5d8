/*
 * Writes raw frame buffers to files when the debug.push.dump system property enables it.
 * dumpByteBuffer asks isDump first, and isDump checks at most once per interval. On the first
 * enabled check it loads a JSON config, named by debug.push.dumpConfig, that gives the directory,
 * the interval and a frame count. Each written frame uses up one of that count.
 */
package com.android.streamingengine.StreamManager;

import android.os.SystemProperties;

import com.android.cloudgame.utils.log.ALogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public class DumpYUVBeforePush {
    private static final DumpYUVBeforePush instance = new DumpYUVBeforePush();

    private static String TAG = "DumpYUVBeforePush";

    private static final String ENABLE_DUMP_KEY = "debug.push.dump";
    private static final String DUMP_CONFIG_KEY = "debug.push.dumpConfig";

    public static DumpYUVBeforePush getInstance() {
        return instance;
    }

    private int mMaxFrameDump = 0;
    private int mDumpInterval = 2000;
    private boolean mLoadedDumpConfig = false;
    /**
     * Static and set at class load, so the first check comes only after an interval has passed.
     */
    private static long mLastCheckDumpTime = System.currentTimeMillis();
    private String mDumpPath = null;

    public void dumpByteBuffer(ByteBuffer frame, int width, int height, boolean appendToFile){
        if (!isDump()) {
            return;
        }
        --mMaxFrameDump;
        // One file per frame size: appendToFile true adds frames of that size to it, false
        // replaces it on each write.
        String filePath = mDumpPath + "/dump_before_encode_" + width + "_" + height + ".yuv";
        File file = new File(filePath);
        FileChannel wChannel = null;
        try {
            FileOutputStream fos = new FileOutputStream(file, appendToFile);
            wChannel = fos.getChannel();
            wChannel.write(frame);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (wChannel != null){
                try {
                    wChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean isDump() {
        long currentTime = System.currentTimeMillis();

        // Caps elapsed time at the interval. With 2000 ms, a call 1500 ms after the last check
        // returns false and one 2500 ms after goes on. The time resets on every pass, so at most
        // one frame per interval is written.
        long deltaTime =
                (currentTime - mLastCheckDumpTime >= mDumpInterval) ? mDumpInterval : (currentTime - mLastCheckDumpTime);

        if (deltaTime < mDumpInterval) {
            return false;
        }

        mLastCheckDumpTime = System.currentTimeMillis();
        String enableDump = SystemProperties.get(ENABLE_DUMP_KEY, "");
        if (!mLoadedDumpConfig) {
            if (!"true".equals(enableDump) && !"1".equals(enableDump)) {
                return false;
            }
            String dumpConfigPath = SystemProperties.get(DUMP_CONFIG_KEY, "");
            return parseDumpConfig(dumpConfigPath);
        }

        // Turning the property off clears the config, so turning it on reloads the file; while it
        // stays on, a count of zero stops dumps.
        if ("false".equals(enableDump) || "0".equals(enableDump)) {
            mMaxFrameDump = 0;
            mDumpPath = null;
            mDumpInterval = 2000;
            mLoadedDumpConfig = false;
        } else if (mMaxFrameDump == 0) {
            return false;
        }

        return mLoadedDumpConfig;
    }

    private boolean parseDumpConfig(String dumpConfigPath) {
        try {
            String content = new String(Files.readAllBytes(Paths.get(dumpConfigPath)));
            JSONObject jsonObject = new JSONObject(content);

            mDumpPath = jsonObject.getString("path");

            mDumpInterval = jsonObject.getInt("interval");
            mMaxFrameDump = jsonObject.getInt("max_number");
            // Fields already read keep their values on rejection. Only an exact zero stops
            // dumping, so a negative max_number, decremented away from zero, never ends it.
            if (mDumpPath.isEmpty() || mDumpInterval < 0 || mMaxFrameDump == 0) {
                return false;
            }
            ALogUtil.i(TAG, "parseDumpConfig success: " + content);
            mLoadedDumpConfig = true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            ALogUtil.e(TAG, "parseDumpConfig failed: " + e);
            return false;
        }
        return mLoadedDumpConfig;
    }
}

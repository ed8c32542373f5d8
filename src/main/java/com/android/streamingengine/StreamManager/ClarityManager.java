/*
 * Keeps the table of selectable quality levels and answers lookups by id. initList parses the
 * built-in strings into portrait and landscape lists and makes the portrait entries the active
 * list. setClarityInfos, setClarityInfosExBTD2 and reset replace or rewrite the active list, each
 * under mListlock. Lookups return copies whose size is fitted to P2P rendering or to the physical
 * screen, and a positive mMaxBitrate switches them to a bitrate-capped search.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AppConfigManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ClarityManager {
    private static final String TAG = "ClarityManager";
    private final int PHYSICAL_PORTRAIT = 0;
    private final int PHYSICAL_LANDSCAPE = 1;
    /**
     * Active list read by every lookup; after initList or reset it holds the same objects as the
     * list it was filled from.
     */
    private List<ClarityInfo> mClarityInfos;
    private List<ClarityInfo> mClarityInfosLand;
    private List<ClarityInfo> mClarityInfosPort;
    private Object mListlock = new Object();
    /**
     * When above zero, getClarityInfo(id) uses the capped search; reset sets it back to -1, which
     * turns the cap off.
     */
    public int mMaxBitrate = -1;
    public int mTargetIndex = -1;

    public String[] getDefaultClarityInfo() {
        // Each string is parsed whole by the ClarityInfo constructor; entries carry either eight
        // or six comma-separated fields.
        String[] defaultClarities = {
                "1,,720,1280,30,4000,720,1706",
                "2,,720,1280,60,4000,720,1706",
                "3,,720,1280,30,5000,720,1706",
                "4,,720,1280,60,5000,720,1706",
                "5,,720,1280,30,6000,720,1706",
                "6,,720,1280,60,6000,720,1706",
                "7,,720,1280,30,8000,720,1706",
                "8,,720,1280,60,8000,720,1706",

                "9,,1080,1920,30,4000,1080,2560",
                "10,,1080,1920,60,4000,1080,2560",
                "11,,1080,1920,30,5000,1080,2560",
                "12,,1080,1920,60,5000,1080,2560",
                "13,,1080,1920,30,6000,1080,2560",
                "14,,1080,1920,60,6000,1080,2560",
                "15,,1080,1920,30,8000,1080,2560",
                "16,,1080,1920,60,8000,1080,2560",

                "17,,540,960,30,4000",
                "18,,480,848,30,4000",
                "19,,360,640,30,3000",
                "20,,1080,1920,30,10000,1080,2560",
                "21,,1080,1920,60,10000,1080,2560",
                "22,,1440,2560,30,12000",
                "23,,1440,2560,60,12000",
                "24,,720,1280,30,2000,720,1706"
        };
        return defaultClarities;
    }

    public void initList(Context context) {
        try {
            String[] defaultClarities = getDefaultClarityInfo();
            synchronized (mListlock) {
                mClarityInfosPort = new ArrayList<ClarityInfo>(defaultClarities.length);
                mClarityInfosLand = new ArrayList<ClarityInfo>(defaultClarities.length);
                mClarityInfos = new ArrayList<ClarityInfo>(defaultClarities.length);

                for (String info : defaultClarities) {
                    // The same string is parsed twice, with false for the portrait list and true
                    // for the landscape list, so both lists keep the string order.
                    mClarityInfosPort.add(new ClarityInfo(info, false));
                    mClarityInfosLand.add(new ClarityInfo(info, true));
                }

                // A separate list holding the portrait objects, so reset can clear it without
                // emptying mClarityInfosPort.
                mClarityInfos.addAll(mClarityInfosPort);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A copy of the caller's list becomes the active list, so a later reset clears and refills
     * the copy and leaves the caller's list (the room's config) as it was.
     */
    public void setClarityInfos(List<ClarityInfo> clarityInfos) {
        synchronized (mListlock) {
            ALogUtil.i(TAG, "setClarityInfos :" + clarityInfos.toString());
            mClarityInfos = new ArrayList<ClarityInfo>(clarityInfos);
        }
    }

    /**
     * Replaces the first four slots of the active list with fixed 720 by 1280, 60 fps entries;
     * with fewer than four entries it logs and returns false unchanged. Only references in the
     * active list change, so reset brings back the parsed entries.
     */
    public boolean setClarityInfosExBTD2() {
        synchronized (mListlock) {
            ALogUtil.i(TAG, "before setClarityInfos for V1.5:" + mClarityInfos.toString());
            if (mClarityInfos.size() < 4) {
                ALogUtil.i(TAG, "ClarityInfos size not expected,check again:" + mClarityInfos.toString());
                return false;
            }

            mClarityInfos.set(0, new ClarityInfo(1, "", 720, 1280, 60, 6400));

            mClarityInfos.set(1, new ClarityInfo(2, "", 720, 1280, 60,
                    3200));

            mClarityInfos.set(2, new ClarityInfo(3, "", 720, 1280, 60,
                    4000));

            mClarityInfos.set(3, new ClarityInfo(4, "", 720, 1280, 60,
                    6400));
            ALogUtil.i(TAG, "after setClarityInfos for V1.5:" + mClarityInfos.toString());
            return true;
        }
    }

    public List<ClarityInfo> getClarityInfos() {
        synchronized (mListlock) {
            // Returns the list itself, not a copy, so a caller's iteration runs outside the lock
            // and sees later resets.
            return mClarityInfos;
        }
    }

    public ClarityInfo getClarityInfo(int id) {
        ALogUtil.i(TAG, "getClarityInfo, id = " + id + ", max_bit = " + mMaxBitrate);
        if (mMaxBitrate > 0) {
            return getClarityInfo(id, mMaxBitrate);
        }
        synchronized (mListlock) {
            int screenW;
            int screenH;
            // Returns the first entry with a matching id; a negative id, a list not yet built or
            // no match gives null.
            if (id >= 0 && null != mClarityInfos) {
                for (ClarityInfo item : mClarityInfos) {
                    if(item.clarityId == id){
                        // Works on a copy so the size changes below never touch the stored entry.
                        ClarityInfo ret = new ClarityInfo(item);
                        screenW = ScreenUtils.getPhysicalSize().x;
                        screenH = ScreenUtils.getPhysicalSize().y;

                        // P2P rendering takes its own resolution from the clarity list
                        boolean isP2PRender = false;
                        if (AppConfigManager.getInstance().getStreamingConfig() != null) {
                            isP2PRender = AppConfigManager.getInstance().getStreamingConfig().mP2PRender;
                        }
                        if (isP2PRender) {
                            ALogUtil.i(TAG, "in p2p render, no need to change size");
                            if (item.widthP2P > 0 && item.heightP2P > 0) {
                                ret.width = item.widthP2P;
                                ret.height = item.heightP2P;
                            }
                        } else {
                            // Compares areas, not sides: a 1080 by 1920 entry (2,073,600 pixels)
                            // on a 720 by 1280 screen (921,600 pixels) takes the screen size,
                            // while a smaller area is kept even if one side is longer.
                            if (item.width > 0 && item.height > 0
                                    && item.width * item.height > screenW * screenH){
                                ALogUtil.i(TAG, "force wh screenW : " + screenW + " screenH : " + screenH
                                        + " infoW : " + item.width + " infoH : " + item.height);
                                ret.width = screenW;
                                ret.height = screenH;
                            }
                        }
                        return ret;
                    }
                }
            }
            return null;
        }
    }

    public ClarityInfo getClarityInfo(int id, int bps) {
        synchronized (mListlock) {
            //Find best match
            if (id >= 0 && null != mClarityInfos) {
                ClarityInfo targetClarity = null;
                ClarityInfo bestMatchClarity = null;
                int diff = Integer.MAX_VALUE;
                boolean isSameRate = false;
                // targetClarity ends as a copy of the last entry with the requested id, since
                // later matches overwrite it.
                for (ClarityInfo item : mClarityInfos) {
                    if (item.clarityId == id) {
                        targetClarity = new ClarityInfo(item);
                    }

                    int kbpsDiff = item.kbps - bps;
                    // An exact bitrate match sets diff to zero, which stops under-cap entries from
                    // replacing it. Among exact matches an entry wins on higher fps or, failing
                    // that, on a larger width or height.
                    if (kbpsDiff == 0) {
                        diff = 0;
                        if (null == bestMatchClarity || !isSameRate) {
                            bestMatchClarity = item;
                            isSameRate = true;
                        } else {
                            if (item.fps > bestMatchClarity.fps) {
                                bestMatchClarity = item;
                            } else if (item.width > bestMatchClarity.width
                                    || item.height > bestMatchClarity.height) {
                                bestMatchClarity = item;
                            }
                        }
                    } else if (kbpsDiff < 0 && diff != 0) {
                        if (null == bestMatchClarity) {
                            diff = Math.abs(kbpsDiff);
                            bestMatchClarity = item;
                        } else {
                            if (Math.abs(kbpsDiff) < diff) {
                                diff = Math.abs(kbpsDiff);
                                bestMatchClarity = item;
                            } else if (Math.abs(kbpsDiff) == diff) {
                                if (item.fps > bestMatchClarity.fps) {
                                    bestMatchClarity = item;
                                } else if (item.width > bestMatchClarity.width
                                        || item.height > bestMatchClarity.height) {
                                    bestMatchClarity = item;
                                }
                            }
                        }
                    }
                }
                if(null == targetClarity){
                    return null;
                }
                // With cap 5000: a requested id at 8000 kbps yields an entry at exactly 5000 if
                // one exists; one at 3000 kbps is kept since 3000 <= 5000; with nothing at or
                // under 5000 the requested entry is used.
                if (null == bestMatchClarity) {
                    bestMatchClarity = targetClarity;
                } else {
                    if(targetClarity.kbps <= bestMatchClarity.kbps){
                        bestMatchClarity = targetClarity;
                    }
                }
                if (null != bestMatchClarity) {
                    ClarityInfo ret = new ClarityInfo(bestMatchClarity);
                    int screenW = ScreenUtils.getPhysicalSize().x;
                    int screenH = ScreenUtils.getPhysicalSize().y;
                    boolean isP2PRender = false;
                    if (AppConfigManager.getInstance().getStreamingConfig() != null) {
                        isP2PRender = AppConfigManager.getInstance().getStreamingConfig().mP2PRender;
                    }
                    if (isP2PRender) {
                        ALogUtil.i(TAG, "with maxbps in p2p render, no need to change size");
                        if (bestMatchClarity.widthP2P > 0 && bestMatchClarity.heightP2P > 0) {
                            ret.width = bestMatchClarity.widthP2P;
                            ret.height = bestMatchClarity.heightP2P;
                        }
                    } else {
                        if (bestMatchClarity.width > 0 && bestMatchClarity.height > 0
                                && bestMatchClarity.width * bestMatchClarity.height > screenW * screenH) {
                            ALogUtil.i(TAG, "with maxbps force wh screenW : " + screenW
                                    + " screenH : " + screenH
                                    + " infoW : " + bestMatchClarity.width
                                    + " infoH : " + bestMatchClarity.height);
                            ret.width = screenW;
                            ret.height = screenH;
                        }
                    }
                    return ret;
                }
            }
            return null;
        }
    }

    /**
     * Builds {command: 20, data: {...}}. Size, kbps and fps are added only when result is 0,
     * current is above zero and the lookup finds it, and they carry the lookup's screen, P2P and
     * cap adjustments. Any JSON failure returns null.
     */
    public String getClarityCommandInfo(int result, int from, int current) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonData = new JSONObject();
            jsonData.put("result", result);
            jsonData.put("from", from);
            jsonData.put("current", current);
            ClarityInfo info = getClarityInfo(current);
            if (result == 0 && current > 0 && info != null) {
                jsonData.put("width", info.width);
                jsonData.put("height", info.height);
                jsonData.put("kbps", info.kbps);
                jsonData.put("fps", info.fps);
            }
            jsonObject.put("command", 20);
            jsonObject.put("data", jsonData);

            return jsonObject.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ids 1 to 4 have fixed values and any other id gets the caller's default: (2, 5000) gives
     * 4000, (9, 5000) gives 5000.
     */
    public static int getDefaultBitrate(int cId, int defaultBitrate) {
        int ret = defaultBitrate;
        switch (cId) {
            case 1:
                ret = 6400;
                break;
            case 2:
                ret = 4000;
                break;
            case 3:
                ret = 6400;
                break;
            case 4:
                ret = 8000;
                break;
            default:
        }
        return ret;
    }

    public void reset() {
        reset(PHYSICAL_PORTRAIT);
    }

    /**
     * Only PHYSICAL_LANDSCAPE selects landscape entries; any other value uses portrait. The list
     * is refilled in place, so one already returned by getClarityInfos changes too. initList must
     * have run first.
     */
    public void reset(int orientation) {
        synchronized (mListlock) {
            mClarityInfos.clear();
            if (orientation == PHYSICAL_LANDSCAPE) {
                mClarityInfos.addAll(mClarityInfosLand);
            } else {
                mClarityInfos.addAll(mClarityInfosPort);
            }
            mMaxBitrate = -1;
            mTargetIndex = -1;
        }
    }

    /**
     * Holds the lock so a reset cannot change the lists mid-print.
     */
    public void dump(PrintWriter pw) {
        synchronized (mListlock) {
            pw.println("mClarityInfos:");
            for(ClarityInfo item: mClarityInfos) {
                pw.println(item);
            }
            pw.println("mClarityInfosLand:");
            for(ClarityInfo item: mClarityInfosLand) {
                pw.println(item);
            }
            pw.println("mClarityInfosProt:");
            for(ClarityInfo item: mClarityInfosPort) {
                pw.println(item);
            }
        }
    }
}

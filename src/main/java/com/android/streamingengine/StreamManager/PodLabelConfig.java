/*
 * Parses pod-label JSON into video simulcast settings. parseABLabel keeps the video_simulcast
 * string of one entry. parseSimulcast turns a JSON array of such strings into
 * VideoStreamDescription objects oriented to match the screen.
 */
package com.android.streamingengine.StreamManager;

import androidx.annotation.NonNull;

import com.android.cloudgame.utils.log.ALogUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ss.bytertc.engine.VideoStreamDescription;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PodLabelConfig {

    public String simulcast;


    @NonNull
    @Override
    public String toString() {
        return simulcast;
    }

    /**
     * Reads "video_simulcast" from the first entry of the label JSON object.
     * @param label
     */
    public static PodLabelConfig parseABLabel(String label) {
        // Only the first key the JSONObject iterator yields is examined; a parse error, a null or
        // absent video_simulcast, or an empty object each leave simulcast null.
        PodLabelConfig podLabelConfig = new PodLabelConfig();
        try {
            JSONObject selection = new JSONObject(label);
            Iterator<String> itr = selection.keys();
            while (itr.hasNext()) {
                String podName = itr.next();
                JSONObject videoStreamSettings = selection.getJSONObject(podName);
                // Both checks are needed because has is true for an explicit JSON null, which
                // would otherwise be read through optString.
                if (videoStreamSettings.has("video_simulcast") && !videoStreamSettings.isNull("video_simulcast")) {
                    podLabelConfig.simulcast = videoStreamSettings.optString("video_simulcast", "");
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ALogUtil.i(TAG, "parseABLabel " + podLabelConfig);
        return podLabelConfig;
    }


    private static final String TAG = "PodLabelConfig";

    /**
     * Each array entry must be a string of at least five integers joined by 'x'. Malformed input
     * throws, as nothing here catches the Gson or number-parsing exceptions.
     */
    @NonNull
    public static List<VideoStreamDescription> parseSimulcast(String settings, int screen_width, int screen_height) {
        ALogUtil.i(TAG, "parseSimulcast settings:" + settings);
        JsonArray simulcast = JsonParser.parseString(settings).getAsJsonArray();
        List<VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();
        if (simulcast == null) return videoStreamDescriptions;
        for (int i = 0; i < simulcast.size(); i++) {
            String simulEncodeStr = simulcast.get(i).getAsString();
            int width,height;
            String[] encodeParams = simulEncodeStr.split("x");
            {
                width = Integer.parseInt(encodeParams[0]);
                height = Integer.parseInt(encodeParams[1]);
                // Width and height swap when the entry's orientation differs from the screen's: a
                // 1080x1920 screen with entry 1280x720 gives 720x1280. Equal sides count as
                // portrait.
                boolean screen_landscape = screen_width > screen_height;
                boolean config_landscape = width > height;
                if(screen_landscape != config_landscape) {
                    width = Integer.parseInt(encodeParams[1]);
                    height = Integer.parseInt(encodeParams[0]);
                }
            }

            // Fields three to five follow the oriented width and height in the same order they
            // appear in the entry.
            VideoStreamDescription videoStreamDescription = new VideoStreamDescription(width,
                    height,
                    Integer.parseInt(encodeParams[2]),
                    Integer.parseInt(encodeParams[3]),
                    Integer.parseInt(encodeParams[4]));
            videoStreamDescriptions.add(videoStreamDescription);

        }
        ALogUtil.i(TAG, "parseSimulcast Descriptions:" + videoStreamDescriptions);
        return videoStreamDescriptions;
    }

}

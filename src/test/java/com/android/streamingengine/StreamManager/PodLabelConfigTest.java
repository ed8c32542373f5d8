/*
 * Tests PodLabelConfig's static parsers. parseSimulcast turns strings of the form width x height x
 * fps followed by further numbers into VideoStreamDescriptions oriented to the given screen size.
 * parseABLabel reads a pod's video_simulcast string from a label JSON. sizes renders each
 * description as WxH@fps so a whole list compares as one string.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;

import com.ss.bytertc.engine.VideoStreamDescription;

import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Simulcast settings from the AB label, sized to the screen's orientation. */
@RunWith(RobolectricTestRunner.class)
public class PodLabelConfigTest {
    private static final String SIMULCAST = "[\"1280x720x30x3000x1000\",\"360x640x15x800x300\"]";

    private static String sizes(List<VideoStreamDescription> list) {
        StringBuilder sb = new StringBuilder();
        for (VideoStreamDescription d : list) {
            sb.append(d.width).append('x').append(d.height).append('@').append(d.frameRate).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void simulcastSizesFollowTheScreenOrientation() {
        // On a 1080x1920 portrait screen the longer side becomes the height: 1280x720 turns into
        // 720x1280, while 360x640 stays as it is.
        assertEquals("720x1280@30 360x640@15", sizes(PodLabelConfig.parseSimulcast(SIMULCAST, 1080, 1920)));
        // On a 1920x1080 landscape screen the longer side becomes the width, so 360x640 flips to
        // 640x360.
        assertEquals("1280x720@30 640x360@15", sizes(PodLabelConfig.parseSimulcast(SIMULCAST, 1920, 1080)));
        // A square screen counts as portrait.
        assertEquals("720x1280@30 360x640@15", sizes(PodLabelConfig.parseSimulcast(SIMULCAST, 1000, 1000)));
    }

    @Test
    public void abLabelGivesTheFirstPodsSimulcast() {
        String label = "{\"pod-a\":{\"video_simulcast\":" + JSONObject.quote(SIMULCAST) + "}}";
        // The simulcast list sits in the label as a JSON string, hence JSONObject.quote. A null
        // value yields a null simulcast.
        assertEquals(SIMULCAST, PodLabelConfig.parseABLabel(label).simulcast);
        assertEquals(null, PodLabelConfig.parseABLabel("{\"pod-a\":{\"video_simulcast\":null}}").simulcast);
    }
}

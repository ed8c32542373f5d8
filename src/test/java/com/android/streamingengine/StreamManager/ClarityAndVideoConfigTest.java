/*
 * Checks how ClarityManager picks an entry under a bitrate cap. It also checks how
 * VideoConfigManager derives the encoder's target size and bitrate range from codec, crop,
 * orientation and percentages. Each test builds fresh managers and reads the result through
 * getClarityInfo or getTargetStreamDsp.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.view.Surface;

import com.android.cloudgame.utils.ScreenUtils;
import com.android.streamingengine.CaptureConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The clarity and encoder-size rules a room's profile rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ClarityAndVideoConfigTest {
    @Test
    public void bitrateCapPicksBestClarityAtOrBelowCap() {
        ClarityManager clarity = new ClarityManager();
        clarity.initList(RuntimeEnvironment.getApplication());
        // The cap is set directly on the field.
        clarity.mMaxBitrate = 5000;
        // Id 7 asks 8000 kbps; of the 5000 kbps entries the last 60 fps one (id 12, 1080x1920)
        // wins, clamped to the screen.
        ClarityInfo capped = clarity.getClarityInfo(7);
        Point screen = ScreenUtils.getPhysicalSize();
        assertEquals("12 5000 60 " + screen.x + "x" + screen.y,
                capped.clarityId + " " + capped.kbps + " " + capped.fps + " " + capped.width + "x" + capped.height);
        // Below the cap the asked entry stays.
        assertEquals(4000, clarity.getClarityInfo(1).kbps);
        // An id with no entry gives null.
        assertNull(clarity.getClarityInfo(99));
    }

    @Test
    public void targetStreamCropsToAspectAndScalesH265Bitrate() {
        VideoConfigManager video = new VideoConfigManager();
        // The expected numbers fit 30 as the minimum's percent of the maximum and 70 as the H.265
        // percent: 6000 x 70% = 4200, and 4200 x 30% = 1260.
        video.setEncodeInfo(30, 70);
        video.setVideoCodecType(VideoConfigManager.VideoCodecType.kH265);
        video.setTargetResolution(1920, 1080);
        video.setTargetKbps(6000);
        // Cropping 1920x1080 to 4:3 keeps the height and cuts the width to 1080 x 4 / 3 = 1440.
        video.setVideoCropInfo(4, 3, true);
        CaptureConfigure.VideoStreamDescription dsp = video.getTargetStreamDsp();
        assertEquals("1440x1080 1260-4200", dsp.width + "x" + dsp.height + " " + dsp.minKbps + "-" + dsp.maxKbps);
    }

    /** With no targets set, each call starts again from the screen size and 6000 kbps. */
    @Test
    public void repeatedCallsGiveTheSameTargetStream() {
        VideoConfigManager video = new VideoConfigManager();
        video.setEncodeInfo(0, 70);
        video.setVideoCodecType(VideoConfigManager.VideoCodecType.kH265);
        video.setLockOrientation(false);
        video.setVideoOrientation(Surface.ROTATION_90);
        Point screen = ScreenUtils.getPhysicalSize();
        // Running twice shows that nothing builds up: scaling 6000 by 70% twice would give 2940
        // instead of 4200.
        for (int i = 0; i < 2; i++) {
            // Rotation 90 with the orientation unlocked swaps the screen's sides.
            CaptureConfigure.VideoStreamDescription dsp = video.getTargetStreamDsp();
            assertEquals(screen.y + "x" + screen.x + " 4200", dsp.width + "x" + dsp.height + " " + dsp.maxKbps);
        }
    }

    @Test
    public void unlockedRotationSwapsTargetSize() {
        VideoConfigManager video = new VideoConfigManager();
        video.setTargetResolution(720, 1280);
        video.setVideoOrientation(Surface.ROTATION_90);
        // Without setLockOrientation, rotation 90 leaves the width at 720; unlocking swaps it to
        // 1280.
        assertEquals(720, video.getTargetStreamDsp().width);
        video.setLockOrientation(false);
        assertEquals(1280, video.getTargetStreamDsp().width);
    }
}

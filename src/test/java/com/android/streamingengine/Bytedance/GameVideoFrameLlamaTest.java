/*
 * Checks the conversion between GameVideoFrame and LMVideoFrame in both directions. A helper
 * builds a tiny frame whose bytes count up from 0, so each plane cut out of it can be recognised
 * by its values. The tests compare the pixel format, buffer type, rotation and timestamp codes and
 * the data and stride of each plane. They also check that converting back maps rotation codes to
 * degrees.
 */
package com.android.streamingengine.Bytedance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GameVideoFrame to and from LMVideoFrame: planes, format and buffer codes, rotation codes.
 */
@RunWith(RobolectricTestRunner.class)
public class GameVideoFrameLlamaTest {

    /**
     * A 4x2 frame with stride 4 holds 8 luma bytes plus 4 chroma bytes, hence 12 bytes valued 0 to
     * 11.
     */
    private static GameVideoFrame frame(int format, int rotation) {
        GameVideoFrame frame = new GameVideoFrame();
        frame.format = format;
        frame.width = 4;
        frame.height = 2;
        frame.stride = 4;
        frame.rotation = rotation;
        // The conversion reports 33 ms for this value, which is 33,333,333 divided by 1,000,000
        // with the fraction dropped.
        frame.timestamp = 33_333_333L;
        byte[] pixels = new byte[12];
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) i;
        frame.buffer = ByteBuffer.wrap(pixels);
        return frame;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        // Reads through a duplicate, so the plane buffer's own position stays where it was.
        buffer.duplicate().get(out);
        return out;
    }

    @Test
    public void i420FrameBecomesThreePlanesWithLlamaCodes() {
        GameVideoFrame game = frame(GameVideoFrame.PixelFormat.I420, 270);

        LMVideoFrame llama = game.getLlamaVideoFrame();

        assertEquals(1, llama.getPixelFormat());
        assertEquals(1, llama.getBufferType());
        // Rotation 270 becomes code 4; the next test gives 0, 90 and 180 as codes 1, 2 and 3.
        assertEquals(4, llama.getRotation());
        assertEquals(33, llama.getTimeStampMs());
        // I420 splits the 12 bytes into a Y plane of 4x2 = 8 bytes, then U and V planes of
        // (4/2)x(2/2) = 2 bytes each, with strides 4, 2 and 2.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, bytes(llama.getPlaneData(0)));
        assertArrayEquals(new byte[]{8, 9}, bytes(llama.getPlaneData(1)));
        assertArrayEquals(new byte[]{10, 11}, bytes(llama.getPlaneData(2)));
        assertEquals(Arrays.asList(4, 2, 2), Arrays.asList(llama.getPlaneStride(0), llama.getPlaneStride(1), llama.getPlaneStride(2)));
        // Cutting out the planes must not move the source buffer's position or limit.
        assertEquals(0, game.buffer.position());
        assertEquals(12, game.buffer.limit());
    }

    @Test
    public void nv12AndOesFramesGetTheirCodesAndUnsupportedFormatsThrow() {
        LMVideoFrame nv12 = frame(GameVideoFrame.PixelFormat.NV12, 0).getLlamaVideoFrame();
        assertEquals(2, nv12.getPixelFormat());
        assertEquals(1, nv12.getRotation());
        assertEquals(2, frame(GameVideoFrame.PixelFormat.NV12, 90).getLlamaVideoFrame().getRotation());
        assertEquals(3, frame(GameVideoFrame.PixelFormat.NV12, 180).getLlamaVideoFrame().getRotation());
        // NV12 keeps the chroma as one interleaved plane: the last 4 bytes, with the full stride
        // of 4.
        assertArrayEquals(new byte[]{8, 9, 10, 11}, bytes(nv12.getPlaneData(1)));
        assertEquals(4, nv12.getPlaneStride(1));

        GameVideoFrame oes = frame(GameVideoFrame.PixelFormat.TEXTURE_OES, 0);
        oes.textureId = 7;
        oes.transform = new float[16];
        oes.transform[0] = 2f;
        LMVideoFrame texture = oes.getLlamaVideoFrame();
        assertEquals(9, texture.getPixelFormat());
        assertEquals(3, texture.getBufferType());
        assertEquals(7, texture.getTextureID());
        assertEquals(2f, texture.getTextureMatrix()[0], 0f);

        // TEXTURE_2D has no code in this direction, so the conversion throws.
        assertThrows(IllegalArgumentException.class, () -> frame(GameVideoFrame.PixelFormat.TEXTURE_2D, 0).getLlamaVideoFrame());
    }

    @Test
    public void llamaFrameComesBackWithDegreesAndPlanes() {
        List<Integer> degrees = new ArrayList<>();
        for (int code : new int[]{1, 2, 3, 4, 7}) {
            // The arguments mirror the format and buffer type codes above: 2 and 1 stand for NV12
            // in memory.
            LMVideoFrame llama = new LMVideoFrame(2, 1);
            llama.setRotation(code);
            degrees.add(GameVideoFrame.getGameVideoFrame(llama).rotation);
        }
        // Codes 1 to 4 come back as 0, 90, 180 and 270 degrees, and the unknown code 7 falls back
        // to 0.
        assertEquals(Arrays.asList(0, 90, 180, 270, 0), degrees);

        LMVideoFrame llama = new LMVideoFrame(2, 1);
        llama.setWidth(4);
        llama.setHeight(2);
        llama.setPlaneData(1, ByteBuffer.wrap(new byte[]{5, 6}));
        llama.setPlaneStride(1, 4);
        GameVideoFrame game = GameVideoFrame.getGameVideoFrame(llama);
        assertEquals(GameVideoFrame.PixelFormat.NV12, game.format);
        assertEquals(2, game.planes);
        assertArrayEquals(new byte[]{5, 6}, bytes(game.dataOfPlanes[1]));
        assertEquals(4, game.strideOfPlanes[1]);
        assertEquals(4, game.width);

        // A frame built with the texture codes 9 and 3 is read back as I420, not as a texture
        // format.
        assertEquals(GameVideoFrame.PixelFormat.I420, GameVideoFrame.getGameVideoFrame(new LMVideoFrame(9, 3)).format);
    }
}

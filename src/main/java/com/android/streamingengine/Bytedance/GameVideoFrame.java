/*
 * Carries one video frame, whether raw pixels, an encoded bitstream or a GL texture, and converts
 * it to and from the RTC library's frame types and LMVideoFrame. Producers fill the public fields,
 * then call getRtcVideoFrame, getRtcVideoEncodedFrame or getLlamaVideoFrame. Each reads format to
 * decide how buffer is split into planes or which texture fields are passed. The two static
 * getGameVideoFrame methods go the other way, copying metadata and per-plane buffers and strides
 * into a new instance. CPU conversions move buffer's position and limit while slicing and reset
 * them to 0 and capacity afterwards, and the slices share content with buffer.
 */
package com.android.streamingengine.Bytedance;

import android.opengl.EGLContext;
import android.opengl.GLES30;

import com.android.cloudgame.utils.log.ALogUtil;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrame;
import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPictureType;
import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;
import com.ss.bytertc.engine.video.VideoFrame;
import com.ss.bytertc.engine.video.builder.CpuBufferVideoFrameBuilder;
import com.ss.bytertc.engine.video.builder.GLTextureVideoFrameBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.TimeUnit;

public class GameVideoFrame {
    final static String TAG="GameVideoFrame";

    /**
     * Pixel or bitstream data. CPU formats lay their planes out back to back from index 0, each
     * row stride bytes wide.
     */
    public ByteBuffer buffer;
    public int width;
    public int height;

    /**
     * One of the PixelFormat codes. It alone selects the branch taken in every conversion method.
     */
    public int format;
    /**
     * Degrees, expected to be 0, 90, 180 or 270, as getLlamaVideoFrame maps them.
     */
    public int rotation;
    public long captureElapse;
    public long convertElapse;
    /**
     * Nanoseconds. Converted to microseconds for RTC frames and to milliseconds for LMVideoFrame.
     */
    public long timestamp;

    public int textureId;
    /**
     * Texture coordinate matrix passed along with texture frames.
     */
    public float [] transform;

    public long cuCtx;
    /**
     * EGL context passed along with texture frames alongside textureId.
     */
    public EGLContext eglContext14 = null;
    /**
     * Bytes per luma row. Multiplied by height, it gives where the chroma data starts in buffer.
     */
    public int stride;
    public long cuArray;
    /**
     * Passed through VideoPictureType.fromId for encoded frames.
     */
    public int frameType = 0;
    /**
     * Side data passed as external data info to built frames, and combined with the bitstream for
     * AVC and HEVC encoded frames.
     */
    public ByteBuffer extentData;
    public int glTarget;

    /**
     * Stays -1 unless set by a getGameVideoFrame factory, which also sizes dataOfPlanes and
     * strideOfPlanes to it.
     */
    public int planes = -1;

    public ByteBuffer[] dataOfPlanes = null;
    public int[] strideOfPlanes = null;


    /**
     * Codes local to this class. AVC and HEVC mark encoded bitstreams, the TEXTURE values mark GL
     * textures, and the rest are CPU pixel layouts.
     */
    public interface PixelFormat {
        int RGBA = 0;
        int I420 = 1;
        int NV12 = 2;
        int NV21 = 3;
        int AVC = 4;
        int HEVC = 5;
        int TEXTURE_2D = 10;
        int TEXTURE_OES = 11;
    }

    /**
     * Builds an RTC library frame from this one. I420 and NV12 are split into plane slices of
     * buffer, while TEXTURE_OES and TEXTURE_2D pass the texture id, its EGL context and its
     * matrix. Any other format, including RGBA and NV21, throws IllegalArgumentException.
     */
    public VideoFrame getRtcVideoFrame() throws IllegalArgumentException {
        VideoFrame rtcVideoFrame = null;
        if (format == GameVideoFrame.PixelFormat.I420) {
            buffer.position(0);
            buffer.limit(buffer.capacity());
            CpuBufferVideoFrameBuilder builder = new CpuBufferVideoFrameBuilder(VideoPixelFormat.I420);
            // Worked example: stride 1920 and height 1080 give a Y plane of 2,073,600 bytes and a
            // U plane of 518,400. U therefore spans 2,073,600 to 2,592,000, V runs from there to
            // capacity, and chroma rows are 960 bytes.
            int pixel_ylen = stride * height;
            int pixel_uvlen = pixel_ylen / 4;
            int strideY = stride;
            int strideUV = stride / 2;
            buffer.position(0);
            buffer.limit(pixel_ylen);
            // slice() covers exactly position to limit, so both bounds are set before each call.
            ByteBuffer yPlane = buffer.slice();
            buffer.limit(pixel_ylen + pixel_uvlen);
            buffer.position(pixel_ylen);
            ByteBuffer uPlane = buffer.slice();
            buffer.limit(buffer.capacity());
            buffer.position(pixel_ylen + pixel_uvlen);
            ByteBuffer vPlane = buffer.slice();
            // Resets the bounds so later readers see the whole buffer; the slices keep their own
            // bounds.
            buffer.position(0);
            buffer.limit(buffer.capacity());
            // The timestamp goes from nanoseconds to microseconds, so 33,333,333 ns becomes 33,333
            // µs. The release callback here does no work.
            builder.setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setExternalDataInfo(extentData)
                    .setPlaneData(0, yPlane)
                    .setPlaneStride(0, strideY)
                    .setPlaneData(1, uPlane)
                    .setPlaneStride(1, strideUV)
                    .setPlaneData(2, vPlane)
                    .setPlaneStride(2, strideUV)
                    .setReleaseCallback(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
            rtcVideoFrame = builder.build();
        } else if (format == GameVideoFrame.PixelFormat.NV12) {
            CpuBufferVideoFrameBuilder builder = new CpuBufferVideoFrameBuilder(VideoPixelFormat.NV12);
            // NV12 interleaves U and V, so chroma rows are as wide as luma rows and the single UV
            // plane runs from the end of Y to capacity. For example, stride 1280 and height 720
            // start it at byte 921,600.
            int pixel_ylen = stride * height;
            int strideY = stride;
            int strideUV = stride;
            buffer.position(0);
            buffer.limit(pixel_ylen);
            ByteBuffer yPlane = buffer.slice();
            buffer.position(pixel_ylen);
            buffer.limit(buffer.capacity());
            ByteBuffer uvPlane = buffer.slice();
            buffer.position(0);
            buffer.limit(buffer.capacity());
            builder.setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setExternalDataInfo(extentData)
                    .setPlaneData(0, yPlane)
                    .setPlaneStride(0, strideY)
                    .setPlaneData(1, uvPlane)
                    .setPlaneStride(1, strideUV)
                    .setReleaseCallback(new Runnable() {
                        @Override
                        public void run() {
                            ALogUtil.i(TAG, "release buffer");
                        }
                    });
            rtcVideoFrame = builder.build();
        } else if (format == GameVideoFrame.PixelFormat.TEXTURE_OES) {
            // The fence marks completion of the GL commands issued so far, so the consumer can
            // wait for the texture's contents. It needs a GL context current on the calling
            // thread.
            long sync = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            GLTextureVideoFrameBuilder builder = new GLTextureVideoFrameBuilder(VideoPixelFormat.TEXTURE_OES);
            builder.setEGLContext(eglContext14)
                    .setTextureID(textureId)
                    .setTextureMatrix(transform)
                    .setExternalDataInfo(extentData)
                    .setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setGLSync(sync);
            rtcVideoFrame = builder.build();
        } else if (format == GameVideoFrame.PixelFormat.TEXTURE_2D) {
            // TEXTURE_2D frames carry no fence.
            GLTextureVideoFrameBuilder builder = new GLTextureVideoFrameBuilder(VideoPixelFormat.TEXTURE_2D);
            builder.setEGLContext(eglContext14)
                    .setTextureID(textureId)
                    .setTextureMatrix(transform)
                    .setExternalDataInfo(extentData)
                    .setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp));
            rtcVideoFrame = builder.build();
        } else {
            throw new IllegalArgumentException("not support pixel format");
        }
        return rtcVideoFrame;
    }

    /**
     * Wraps buffer as an encoded frame, passing the microsecond timestamp for both timestamp
     * arguments. For AVC or HEVC with extentData present, the buffer that SeiUtils returns from
     * extentData and buffer is sent instead. Other formats leave the codec type null and send
     * buffer unchanged.
     */
    public RTCEncodedVideoFrame getRtcVideoEncodedFrame() {
        long pts = TimeUnit.NANOSECONDS.toMicros(timestamp);
        VideoCodecType videoCodecType = null;
        switch (format) {
            case GameVideoFrame.PixelFormat.AVC:
                videoCodecType = VideoCodecType.VIDEO_CODEC_TYPE_H264;
                if (extentData != null ) {
                    ByteBuffer buf = SeiUtils.getAVCSei(extentData, buffer);
                    return new RTCEncodedVideoFrame(buf, pts, pts, width, height,
                            videoCodecType, VideoPictureType.fromId(frameType),
                            VideoRotation.fromId(rotation));
                }
                break;
            case GameVideoFrame.PixelFormat.HEVC:
                videoCodecType = VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1;
                if (extentData != null) {
                    ByteBuffer buf = SeiUtils.getHEVCSei(extentData, buffer);
                    return new RTCEncodedVideoFrame(buf, pts, pts, width, height,
                            videoCodecType, VideoPictureType.fromId(frameType),
                            VideoRotation.fromId(rotation));
                }
                break;
        }
        return new RTCEncodedVideoFrame(buffer, pts, pts, width, height,
                videoCodecType, VideoPictureType.fromId(frameType),
                VideoRotation.fromId(rotation));
    }

    /**
     * Writes the bytes between the buffer's position and limit to the file, appending or
     * truncating according to append, and advances the position. Errors are printed rather than
     * thrown, and the channel is closed whenever it was opened.
     */
    private static void dumpByteBuffer(ByteBuffer byteBuffer, String filePath, boolean append) {
        FileChannel wChannel = null;
        try {
            wChannel = new FileOutputStream(new File(filePath), append).getChannel();
            wChannel.write(byteBuffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (wChannel != null) {
                try {
                    wChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds an LMVideoFrame with the same size and side data, and a timestamp in milliseconds.
     * RGBA, I420, NV21, NV12 and TEXTURE_OES get format codes; any other format throws before a
     * frame is created. Only I420, NV12 and TEXTURE_OES attach data below. RGBA and NV21 reach the
     * logging branch and are returned without planes.
     */
    public LMVideoFrame getLlamaVideoFrame() throws IllegalArgumentException {
        LMVideoFrame videoFrame = null;
        // LMVideoFrame pixel format code and buffer type code
        int pixel_format = -1;
        // The buffer type code stays 1 for CPU formats and becomes 3 for TEXTURE_OES.
        int buf_type = 1;
        if (format == GameVideoFrame.PixelFormat.RGBA) {
            pixel_format = 5;
        } else if (format == GameVideoFrame.PixelFormat.I420) {
            pixel_format = 1;
        } else if (format == GameVideoFrame.PixelFormat.NV21) {
            pixel_format = 3;
        } else if (format == GameVideoFrame.PixelFormat.NV12) {
            pixel_format = 2;
        } else if (format == GameVideoFrame.PixelFormat.TEXTURE_OES) {
            pixel_format = 9;
            buf_type = 3;
        } else {
            throw new IllegalArgumentException("not support pixel format");
        }

        videoFrame = new LMVideoFrame(pixel_format, buf_type);
        videoFrame.setWidth(width);
        videoFrame.setHeight(height);

        // Degrees become rotation codes, so 90 gives 2. Any value other than 90, 180 or 270, such
        // as 45, gives 1, the same as 0.
        videoFrame.setRotation(rotation == 270 ? 4 : rotation == 180 ? 3 : rotation == 90 ? 2 : 1);
        videoFrame.setTimeStampMs(TimeUnit.NANOSECONDS.toMillis(timestamp));
        videoFrame.setExternalDataInfo(extentData);

        if (pixel_format == 1) {
            buffer.position(0);
            buffer.limit(buffer.capacity());
            // Same I420 layout as in getRtcVideoFrame: Y is stride times height, U is a quarter of
            // that, V runs to capacity, and the chroma stride is halved.
            int pixel_ylen = stride * height;
            int pixel_uvlen = pixel_ylen / 4;
            int ystrides = stride;
            int uvstrides = stride / 2;
            buffer.position(0);
            buffer.limit(pixel_ylen);
            videoFrame.setPlaneData(0, buffer.slice());
            videoFrame.setPlaneStride(0, ystrides);

            buffer.limit(pixel_ylen + pixel_uvlen);
            buffer.position(pixel_ylen);
            videoFrame.setPlaneData(1, buffer.slice());
            videoFrame.setPlaneStride(1, uvstrides);

            buffer.limit(buffer.capacity());
            buffer.position(pixel_ylen + pixel_uvlen);
            videoFrame.setPlaneData(2, buffer.slice());
            videoFrame.setPlaneStride(2, uvstrides);

            buffer.position(0);
            buffer.limit(buffer.capacity());
        } else if (pixel_format == 2) {
            // The UV slice is half the Y size. For example, stride 1280 and height 720 give Y
            // 921,600 bytes and UV 460,800 bytes.
            int pixel_ylen = stride * height;
            int pixel_uvlen = pixel_ylen / 2;
            int ystrides = stride;
            int uvstrides = stride;
            buffer.position(0);
            buffer.limit(pixel_ylen);
            videoFrame.setPlaneData(0, buffer.slice());
            videoFrame.setPlaneStride(0, ystrides);

            buffer.limit(pixel_ylen + pixel_uvlen);
            buffer.position(pixel_ylen);
            videoFrame.setPlaneData(1, buffer.slice());
            videoFrame.setPlaneStride(1, uvstrides);

            buffer.position(0);
            buffer.limit(buffer.capacity());
        } else if (pixel_format == 9) {
            // Same fence as in getRtcVideoFrame, and it likewise needs a current GL context.
            long sync = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            videoFrame.setEGLContext(eglContext14);
            videoFrame.setTextureId(textureId);
            videoFrame.setTextureMatrix(transform);
            videoFrame.setGLSync(sync);
        } else {
            ALogUtil.e(TAG, "not support frame pixel format!");
        }

        return videoFrame;
    }

    /**
     * Codec ids with an int value. The -1 field initializer runs before the constructor body, so
     * every constant ends up holding its constructor argument.
     */
    public enum GameVideoCodecType {
        VIDEO_CODEC_TYPE_UNKNOWN(0),
        VIDEO_CODEC_TYPE_H264(1),
        VIDEO_CODEC_TYPE_H265(2);

        GameVideoCodecType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        int value = -1;

        /**
         * Linear search over the constants. Unknown ids such as 3 return null.
         */
        public static GameVideoFrame.GameVideoCodecType fromId(int id) {
            for (GameVideoFrame.GameVideoCodecType type : values()) {
                if (type.value() == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Builds a GameVideoFrame from an RTC library frame, taking size, rotation value, side data,
     * and each plane's buffer and stride. Pixel formats other than RGBA, I420, NV12 and NV21 are
     * recorded as I420. timestamp, stride, buffer and the texture fields stay at their defaults,
     * so pixels are reachable only through dataOfPlanes.
     */
    public static GameVideoFrame getGameVideoFrame(VideoFrame videoFrame) {
        GameVideoFrame gameVideoFrame = new GameVideoFrame();
        gameVideoFrame.width = videoFrame.getWidth();
        gameVideoFrame.height = videoFrame.getHeight();
        gameVideoFrame.rotation = videoFrame.getRotation().value();
        gameVideoFrame.extentData = videoFrame.getExternalDataInfo();
        switch (videoFrame.getPixelFormat()) {
            case RGBA:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.RGBA;
                break;
            case I420:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.I420;
                break;
            case NV12:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.NV12;
                break;
            case NV21:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.NV21;
                break;
            default:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.I420;
        }
        gameVideoFrame.planes = videoFrame.getNumberOfPlanes();
        gameVideoFrame.strideOfPlanes = new int[gameVideoFrame.planes];
        gameVideoFrame.dataOfPlanes = new ByteBuffer[gameVideoFrame.planes];
        for (int i = 0; i < gameVideoFrame.planes; i++) {
            gameVideoFrame.dataOfPlanes[i] = videoFrame.getPlaneData(i);
            gameVideoFrame.strideOfPlanes[i] = videoFrame.getPlaneStride(i);
        }
        return gameVideoFrame;
    }

    /**
     * Reverses getLlamaVideoFrame's codes: 5, 1, 2 and 3 map back to RGBA, I420, NV12 and NV21,
     * and any other code, including 9, is recorded as I420. Plane strides come from
     * getPlaneLineSize, and timestamp, stride and buffer stay at their defaults.
     */
    public static GameVideoFrame getGameVideoFrame(LMVideoFrame videoFrame) {
        GameVideoFrame gameVideoFrame = new GameVideoFrame();
        gameVideoFrame.width = videoFrame.getWidth();
        gameVideoFrame.height = videoFrame.getHeight();
        // LMVideoFrame rotation codes: 1 = 0, 2 = 90, 3 = 180, 4 = 270 degrees
        if (videoFrame.getRotation() == 1) {
            gameVideoFrame.rotation = 0;
        } else if (videoFrame.getRotation() == 2) {
            gameVideoFrame.rotation = 90;
        } else if (videoFrame.getRotation() == 3) {
            gameVideoFrame.rotation = 180;
        } else if (videoFrame.getRotation() == 4) {
            gameVideoFrame.rotation = 270;
        } else {
            // not support
            gameVideoFrame.rotation = 0;
        }
        gameVideoFrame.extentData = videoFrame.getExternalDataInfo();
        switch (videoFrame.getPixelFormat()) {
            case 5:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.RGBA;
                break;
            case 1:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.I420;
                break;
            case 2:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.NV12;
                break;
            case 3:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.NV21;
                break;
            default:
                gameVideoFrame.format = GameVideoFrame.PixelFormat.I420;
        }
        gameVideoFrame.planes = videoFrame.getNumberOfPlanes();
        gameVideoFrame.dataOfPlanes = new ByteBuffer[gameVideoFrame.planes];
        gameVideoFrame.strideOfPlanes = new int[gameVideoFrame.planes];
        for (int i = 0; i < gameVideoFrame.planes; i++) {
            gameVideoFrame.dataOfPlanes[i] = videoFrame.getPlaneData(i);
            gameVideoFrame.strideOfPlanes[i] = videoFrame.getPlaneLineSize(i);
        }
        return gameVideoFrame;
    }
}

/*
 * Mirrors the screen into a virtual display that feeds an ImageReader, converts each RGBA image to
 * an I420 buffer, and passes the frames to a listener. Conversion runs on the image-acquire
 * HandlerThread, which offers each frame to a deque holding at most six. A separate ImageProcess
 * thread takes frames from the deque, wraps them in GameVideoFrame and calls the listener. init
 * must come first; start and stop only decide whether arriving images are converted or closed.
 * changeOversize and release tear down the threads, reader and display, and buffers are reused
 * through FrameInfoManager.
 */
package com.android.streamingengine.Bytedance;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.YuvUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of FrameCapture for Bytedance solution.
 */
@TargetApi(21)
public class BytedanceFrameCapture implements IFrameCapture {

  private static final String TAG = "BytedanceFrameCapture";

  /**
   * Serves as the capacity of both the hand-off deque and the FrameInfoManager pool; once six
   * frames are waiting, offer fails and newer frames are dropped, so the acquire thread never
   * blocks.
   */
  private final int i420BufferSize = 6;
  private final LinkedBlockingDeque<FrameInfoManager.FrameInfo> frameInfoQueue = new LinkedBlockingDeque<>(i420BufferSize);
  private final FrameInfoManager frameInfoManager = new FrameInfoManager(i420BufferSize);

  private HandlerThread mImageAcquireThread;

  private ImageReader mImageReader;
  /**
   * Written by start and stop on the caller's thread and read on the acquire thread, so volatile
   * keeps the change visible there.
   */
  private volatile boolean mIsRecordStarted = false;
  /**
   * Loop condition for the ImageProcess thread; release clears it before interrupting that thread.
   */
  private volatile boolean mIsImageProcessStarted = false;
  private ImageAcquireHandler mImageAcquireHandler;
  private IBinder mDisplay;
  private Surface mInputSurface = null;
  private boolean mIsEnableRotation = true;
  private Thread mImageProcessThread = null;
  private IFrameAvailableListener frameAvailableListener;
  private FrameInfoManager.FrameStatistics imageReaderFrameStatistics;
  private FrameInfoManager.FrameStatistics rtcFrameStatistics;
  /**
   * Frame last given to the listener. Its buffer is the same object the listener received, so it
   * goes back to the pool only after the next frame has been delivered.
   */
  private FrameInfoManager.FrameInfo lastVideoFrame = null;
  /**
   * Caps the number of frames dumped while dumping is enabled; start resets it to 100.
   */
  private int mMaxFrameDump = 100;
  /**
   * Set in the ImageReader callback and read when the posted conversion begins, giving the time
   * each image waited on the acquire handler.
   */
  private long captureStart = System.currentTimeMillis();
  private Context context;
  private boolean mInvert = false;

  private int mOversizeWidth;
  private int mOversizeHeight;
  private int mTargetWidth;
  private int mTargetHeight;
  private int mCropMode;
  private int mRealTimeFps;

  private static BytedanceFrameCapture instance = null;

  public static BytedanceFrameCapture getInstance() {
    if (instance == null) {
      synchronized (BytedanceFrameCapture.class) {
        if (instance == null) {
          instance = new BytedanceFrameCapture();
        }
      }
    }
    return instance;
  }

  /**
   * Oversize begins as the override size and the ImageReader target as the physical size, which
   * matches crop mode 0.
   */
  private BytedanceFrameCapture() {
    mOversizeWidth = ScreenUtils.getOverrideSize().x;
    mOversizeHeight = ScreenUtils.getOverrideSize().y;
    mTargetWidth = ScreenUtils.getPhysicalSize().x;
    mTargetHeight = ScreenUtils.getPhysicalSize().y;
    mCropMode = 0;
  }

  /**
   * create a logical display.
   */
  private static IBinder createDisplay() {
    return SurfaceControl.createDisplay("CloudGameJavaImageReader", true);
  }

  /**
   * Surface, projection and layer stack are set in one transaction so they take effect together;
   * closeTransaction in finally keeps a thrown setter from leaving the transaction open. The
   * projection uses ROTATION_90 only when the device rotation is 90 or 270.
   */
  private static void setDisplaySurface(IBinder display, Surface surface, Rect layerStackRect, Rect displayRect) {
    SurfaceControl.openTransaction();
    try {
      SurfaceControl.setDisplaySurface(display, surface);
      SurfaceControl.setDisplayProjection(display,
              isDeviceRotated(ScreenUtils.getRotation()) ? Surface.ROTATION_90 : Surface.ROTATION_0,
              layerStackRect,
              displayRect);
      SurfaceControl.setDisplayLayerStack(display, 0);
    } finally {
      SurfaceControl.closeTransaction();
    }
  }

  private static boolean isDeviceRotated(int deviceRotation) {
    return deviceRotation == 90 || deviceRotation == 270;
  }

  private static void destroyDisplay(IBinder display) {
    SurfaceControl.destroyDisplay(display);
  }

  private static void dumpHardwareBuffer(HardwareBuffer hardwareBuffer, String dumpPath, boolean append) {
    YuvUtils.dumpHardwareBuffer(hardwareBuffer, dumpPath, append);
  }

  /**
   * Appends the buffer's remaining bytes to the file; I/O errors are printed and not rethrown, so
   * a failed dump never stops capture.
   */
  private static void dumpByteBuffer(ByteBuffer buffer, String dumpPath, boolean append) {
    File file = new File(dumpPath);
    FileChannel wChannel = null;
    try {
      wChannel = new FileOutputStream(file, append).getChannel();
      wChannel.write(buffer);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (null != wChannel) {
          wChannel.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private static void dumpByteArray(byte[] buffer, String dumpPath, boolean append) {
    File file = new File(dumpPath);
    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(file, append);
      outputStream.write(buffer);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (null != outputStream) {
          outputStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private static void dumpFrame(ByteBuffer rgba, ByteBuffer i420) {

    String rgba_path = "/sdcard/dump.rgba";
    String i420_path = "/sdcard/dump.i420";

    dumpByteBuffer(rgba, rgba_path, true);
    dumpByteBuffer(i420, i420_path, true);
  }

  private static void dumpFrame(HardwareBuffer rgba, ByteBuffer i420) {

    String rgba_path = "/sdcard/dump.rgba";
    String i420_path = "/sdcard/dump.i420";

    dumpHardwareBuffer(rgba, rgba_path, true);
    dumpByteBuffer(i420, i420_path, true);
  }

  /**
   * Dumping is on only when persist.sys.dump is exactly "true" or "1"; the property is read again
   * for every frame.
   */
  private static boolean isDump() {
    String value = SystemProperties.get("persist.sys.dump", "");
    return ("true".equals(value)
            || "1".equals(value));
  }
  
  @Override
  public boolean init(Context context, IFrameAvailableListener listener) {
    this.context = context;
    frameAvailableListener = listener;
    return displayInit();
  }

  /**
   * Setup order is acquire thread and handler, a RGBA ImageReader at the target size holding up to
   * 30 images, the virtual display, statistics, the queue drain, the image listener, and last the
   * process thread. Existing thread and handler are reused. Any exception runs stop and release
   * and returns false, leaving capture disabled.
   */
  private boolean displayInit() {
    if (mImageAcquireThread == null) {
      mImageAcquireThread = new HandlerThread(TAG + "Thread", android.os.Process.THREAD_PRIORITY_VIDEO);
      mImageAcquireThread.start();
    }
    if (mImageAcquireHandler == null) {
      mImageAcquireHandler = new ImageAcquireHandler(mImageAcquireThread.getLooper());
    }
    try {
      mImageReader = ImageReader.newInstance(mTargetWidth, mTargetHeight, PixelFormat.RGBA_8888, 30);

      mDisplay = createDisplay();
      mInputSurface = mImageReader.getSurface();
      Rect layerSpace = new Rect();
      Rect displayRect = new Rect();
      getDisplayProjectionArea(layerSpace, displayRect);
      setDisplaySurface(mDisplay, mInputSurface, layerSpace, displayRect);

      imageReaderFrameStatistics = new FrameInfoManager.FrameStatistics("ImageReader");
      rtcFrameStatistics = new FrameInfoManager.FrameStatistics("RTC");

      // drain frames left over from a previous session
      while (null != frameInfoQueue.peek()) {
        try {
          frameInfoQueue.take();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      // Runs on the acquire handler; it records the arrival time and acquires the image, then
      // onImageAvailable posts the conversion to the same handler.
      mImageReader.setOnImageAvailableListener((reader) -> {
        captureStart = System.currentTimeMillis();
        onImageAvailable(reader.acquireNextImage());
      }, mImageAcquireHandler);
      // Requests a full repaint so content is drawn into the newly attached display.
      SurfaceControl.repaintEverything();

      mIsImageProcessStarted = true;
      // The loop ends when the flag is cleared or when release interrupts the blocking take.
      mImageProcessThread = new Thread(() -> {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO);
        while (mIsImageProcessStarted) {
          try {
            imageProcess();
          } catch (InterruptedException e) {
            e.printStackTrace();
            break;
          }
        }
      }, "ImageProcess");
      mImageProcessThread.start();
    } catch (Exception e) {
      stop();
      ALogUtil.i(TAG, "Exception: " + e.toString());
      release();
      return false;
    }
    return true;
  }

  /**
   * A null image is ignored, and while recording is stopped images are closed unconverted so the
   * reader keeps free slots.
   */
  private void onImageAvailable(Image image) {
    if (mImageAcquireHandler != null) {
      mImageAcquireHandler.post(() -> {
        if (image == null) {
          return;
        }
        if (!mIsRecordStarted) {
          image.close();
          return;
        }

        int width = image.getWidth();
        int height;
        int padding;
        int dst_width = width;
        int dst_height;
        int buffer_size = 0;

        try {
          int pixelStride = image.getPlanes()[0].getPixelStride();
          int rowStride = image.getPlanes()[0].getRowStride();
          // Example: width 1080, pixelStride 4 and rowStride 4352 give padding 32 bytes, so the
          // source width becomes 1088 while dst_width stays 1080.
          padding = rowStride - pixelStride * width;
          // source width including the row padding
          width = width + padding / pixelStride;
        }
        catch (Exception e) {
          // keep the unpadded width
        }

        height = image.getHeight();
        dst_height = height;

        // I420 buffer size
        buffer_size = dst_width * dst_height * 3 / 2;
        Object srcBuffer = null;
        // Rotation for I420
        int rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
        boolean convertSuccess = true;
        try {
          // If reading the plane buffer throws, the image's HardwareBuffer is used instead, and
          // the type check below chooses the matching converter.
          srcBuffer = image.getPlanes()[0].getBuffer();
        } catch (Exception e) {
          srcBuffer = image.getHardwareBuffer();
        }
        // An empty pool yields null, so a new FrameInfo is made; its buffer is reallocated only
        // when the size changes, such as after changeOversize.
        FrameInfoManager.FrameInfo frameInfo = frameInfoManager.obtain();
        if (frameInfo == null) {
          frameInfo = new FrameInfoManager.FrameInfo();
        }
        if (frameInfo.buffer == null || frameInfo.buffer.capacity() != buffer_size) {
          frameInfo.buffer = ByteBuffer.allocateDirect(buffer_size);
        }
        frameInfo.stride = dst_width;
        frameInfo.width = dst_width;
        frameInfo.height = dst_height;
        frameInfo.format = GameVideoFrame.PixelFormat.I420;
        frameInfo.rotation = rotation;
        long convertStart = System.currentTimeMillis();
        // Time from the ImageReader callback to the start of conversion.
        long capture_time = convertStart - captureStart;
        captureStart = convertStart;
        frameInfo.captureElapse = capture_time;

        if (srcBuffer != null) {
          if (srcBuffer instanceof ByteBuffer) {
            ByteBuffer rgba = (ByteBuffer) srcBuffer;
            // The padded width is the source row width and dst_width the output width; the
            // HardwareBuffer path below gets no size or invert arguments.
            YuvUtils.rgbaToI420(rgba, width, height, dst_width, frameInfo.buffer, mInvert);
            if (isDump() && mMaxFrameDump > 0) {
              --mMaxFrameDump;
              dumpFrame(rgba, frameInfo.buffer);
            }
            imageReaderFrameStatistics.setBufferType("ByteBuffer");
          } else if (srcBuffer instanceof HardwareBuffer) {
            HardwareBuffer rgba = (HardwareBuffer) srcBuffer;
            YuvUtils.hardwareBufferToI420(rgba, frameInfo.buffer);
            if (isDump() && mMaxFrameDump > 0) {
              --mMaxFrameDump;
              dumpFrame(rgba, frameInfo.buffer);
            }
            imageReaderFrameStatistics.setBufferType("HardwareBuffer");
          } else {
            convertSuccess = false;
            ALogUtil.e(TAG, "Unsupported image buffer.");
          }
        } else {
          convertSuccess = false;
        }

        frameInfo.convertElapse = System.currentTimeMillis() - convertStart;
        frameInfo.timeStamp = System.currentTimeMillis();
        // A failed conversion or a full deque drops the frame and returns it to the pool; the
        // image is closed in every case so its reader slot is released.
        if (!convertSuccess || !frameInfoQueue.offer(frameInfo)) {
          imageReaderFrameStatistics.dropFrame();
          frameInfoManager.recycle(frameInfo);
        } else {
          imageReaderFrameStatistics.onFrame();
        }
        image.close();
      });
    }
  }

  /**
   * Blocks until a frame arrives; the time spent waiting in the deque is added to captureElapse.
   */
  private void imageProcess() throws InterruptedException {
    FrameInfoManager.FrameInfo frameInfo = frameInfoQueue.take();
    long processStart = System.currentTimeMillis();
    frameInfo.captureElapse += processStart - frameInfo.timeStamp;

    rtcFrameStatistics.setBufferType("I420");

    if (frameInfo.buffer != null && frameAvailableListener != null) {
      GameVideoFrame gameVideoFrame = new GameVideoFrame();
      gameVideoFrame.buffer = frameInfo.buffer;
      gameVideoFrame.stride = frameInfo.stride;
      gameVideoFrame.width = frameInfo.width;
      gameVideoFrame.height = frameInfo.height;
      gameVideoFrame.format = GameVideoFrame.PixelFormat.I420;
      gameVideoFrame.rotation = frameInfo.rotation;
      gameVideoFrame.captureElapse = frameInfo.captureElapse;
      gameVideoFrame.convertElapse = frameInfo.convertElapse;
      // Milliseconds times 1,000,000 give a timestamp in nanoseconds.
      gameVideoFrame.timestamp = System.currentTimeMillis()
          * TimeUnit.MILLISECONDS.toNanos(1);
      frameAvailableListener.onFrameAvailable(gameVideoFrame);

      // Recycling the previous frame only now keeps the buffer the listener was just given out of
      // the pool.
      if (lastVideoFrame != null && lastVideoFrame.buffer != null) {
        frameInfoManager.recycle(lastVideoFrame);
      }
      lastVideoFrame = frameInfo;

      rtcFrameStatistics.onFrame();
    } else {
      rtcFrameStatistics.dropFrame();
      ALogUtil.e(TAG, Thread.currentThread().getName() + "-mRecordStateListener is null");
    }
  }


  /**
   * Only enables conversion; init must already have created the reader and threads.
   */
  @Override
  public void start() {
    mIsRecordStarted = true;
    mMaxFrameDump = 100;
  }

  @Override
  public void stop() {
    mIsRecordStarted = false;
  }

  /**
   * A zero width or height keeps the previous oversize. Mode 0 captures at the physical size, any
   * other mode at the oversize, and the whole pipeline is rebuilt; if rebuilding fails, the method
   * returns without setting the projection.
   */
  @Override
  public void changeOversize(int width, int height, int mode, boolean lockOrientation) {
    ALogUtil.i(TAG, String.format("Change oversize to [%dx%d]", width, height));
    if (0 == width || 0 == height) {
      width = mOversizeWidth;
      height = mOversizeHeight;
    }
    mCropMode = mode;
    mOversizeWidth = width;
    mOversizeHeight = height;
    mTargetWidth = width;
    mTargetHeight = height;
    if (0 == mode) {
      // crop mode 0 captures at the physical size
      mTargetWidth = ScreenUtils.getPhysicalSize().x;
      mTargetHeight = ScreenUtils.getPhysicalSize().y;
    }

    release();
    if (!displayInit()) return;

    Rect layerSpace = new Rect();
    Rect displayRect = new Rect();
    getDisplayProjectionArea(layerSpace, displayRect);
    setDisplaySurface(mDisplay, mInputSurface, layerSpace, displayRect);
    SurfaceControl.repaintEverything();
  }

  @Override
  public void getHwContext(HWDeviceContext ctx) {
  }

  @Override
  public boolean updateResolution(int width, int height) {
    return false;
  }

  @Override
  public boolean isEnableRotation() {
    return mIsEnableRotation;
  }

  @Override
  public void setEncoderParameter(EncoderSetting setting) {

  }

  @Override
  public void enableSharpen(boolean enable, String param) {

  }

  @Override
  public void fixedRotation(boolean fixed) {
  }

  @Override
  public void enableRotation(boolean enable) {
    mIsEnableRotation = enable;
  }



  /**
   * The process thread stops first, since interrupt wakes its blocking take; the acquire looper
   * then quits after posted conversions finish, and only after that are the reader, display and
   * surface released.
   */
  @Override
  public void release() {

    mIsImageProcessStarted = false;
    if (mImageProcessThread != null) {
      mImageProcessThread.interrupt();
      try {
        mImageProcessThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      mImageProcessThread = null;
    }

    if (mImageAcquireThread != null) {
      mImageAcquireThread.quitSafely();
      try {
        mImageAcquireThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      mImageAcquireThread = null;
    }

    mImageAcquireHandler = null;
    if (mImageReader != null) {
      mImageReader.close();
      mImageReader = null;
    }

    if (mDisplay != null) {
      destroyDisplay(mDisplay);
    }
    if (mInputSurface != null) {
      mInputSurface.release();
    }
  }

  @Override
  public boolean isBlackFrame(GameVideoFrame f) {
    return false;
  }

  /**
   * get the layerStackRect and displayRect for display projection
   * @param layerStackRect
   * @param displayRect
   */
  private void getDisplayProjectionArea(Rect layerStackRect, Rect displayRect) {
    // The video area is centred in the full area. Example: mode 0, physical 1080x2400, oversize
    // 1080x1920, not rotated: offx 0 and offy 240, so layerStackRect is 0,0,1080,1920 and
    // displayRect is 0,240,1080,2160. Rotation swaps both sizes first.
    int fullWidth, fullHeight;
    int videoWidth, videoHeight;
    if (0 == mCropMode) {
      fullWidth = ScreenUtils.getPhysicalSize().x;
      fullHeight = ScreenUtils.getPhysicalSize().y;
    } else {
      fullWidth = mOversizeWidth;
      fullHeight = mOversizeHeight;
    }
    videoWidth = mOversizeWidth;
    videoHeight = mOversizeHeight;
    if (ScreenUtils.isDeviceRotated()) {
      int t1 = fullWidth;
      fullWidth = fullHeight;
      fullHeight = t1;
      t1 = videoWidth;
      videoWidth = videoHeight;
      videoHeight = t1;
    }

    int offx = (fullWidth - videoWidth) / 2;
    int offy = (fullHeight - videoHeight)/2;
    layerStackRect.set(0, 0, videoWidth, videoHeight);
    displayRect.set(offx, offy, offx + videoWidth, offy + videoHeight);
    ALogUtil.i(TAG, "getDisplayProjectionArea layerStackRect:" + layerStackRect.toString() + "displayRect:" + displayRect.toString());
  }

  @Override
  public void setStreamStatistics(StreamStatistics statistics) {
  }

  private Runnable mFrameRateRunnable = new Runnable() {
    @Override
    public void run() {
    }
  };

  /**
   * Bound to the acquire thread's looper, so both the ImageReader callbacks and the posted
   * conversions run on that thread.
   */
  private class ImageAcquireHandler extends Handler {

    public ImageAcquireHandler(Looper looper) {
      super(looper);
    }
  }
}

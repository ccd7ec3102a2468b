/*
 * Runs TensorFlow Lite object detection on YUV camera frames and reports the boxes it finds. init
 * must run first: it starts a background "inference" handler thread, loads the model from assets,
 * allocates the full-frame and square crop bitmaps, and builds the frame-to-crop matrix and its
 * inverse. processCameraImage converts each frame to ARGB on the caller's thread, scales it into
 * the crop, and posts recognition to the inference thread, dropping frames while one is still in
 * flight. Detections that pass the confidence threshold are mapped back to frame coordinates and
 * handed to the registered callback. cleanup stops the thread, and a later init starts it again.
 */
package com.evteria.cretileodservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CretileObjectDetector {

    private enum DetectorMode {
        TF_OD_API;
    }

    private static final Logger LOGGER = new Logger(CretileObjectDetector.class.getSimpleName(), "");

    private static final DetectorMode MODE = DetectorMode.TF_OD_API;

    // Minimum detection confidence to track a detection.
    private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.4f;

    private static final boolean MAINTAIN_ASPECT = false;

    private Integer sensorOrientation;
    boolean isProcessingImage = false;
    /**
     * Set on the caller's thread before posting and cleared on the inference thread after the
     * callback; volatile so the next frame's check sees the clear.
     */
    volatile boolean isObjectDetectionInProgress = false;
    Context mApplicationContext =  null;
    /**
     * Compared with >=, so a confidence of 0.4 is kept and 0.39 is dropped.
     */
    float minimumConfidence = MINIMUM_CONFIDENCE_TF_OD_API;

    private Classifier detector;

    /**
     * Scales the full frame into the cropSize square; cropToFrameTransform is its inverse and maps
     * detected boxes back to frame coordinates.
     */
    private Matrix frameToCropTransform;
    private Matrix cropToFrameTransform;

    private HandlerThread handlerThread;
    private Handler handler;

    /** Preallocated buffers for storing image data in. */
    private int[] rgbBytes = null;
    private Bitmap rgbBitmap = null;
    /**
     * Model input, drawn on the caller's thread and read on the inference thread; the in-progress
     * flag keeps those two uses from overlapping.
     */
    private Bitmap croppedBitmap = null;
    /**
     * Defaults to the model input size of 300, which init also assigns, so both bitmaps and
     * matrices are built for a 300x300 crop.
     */
    private int cropSize = TF_OD_API_INPUT_SIZE;

    private Size imageSize;
    private int yRowStride;

    private static final String TF_OD_API_MODEL_FILE = "detect.tflite";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/labelmap.txt";
    // Configuration values for the prepackaged SSD model.
    private static final int TF_OD_API_INPUT_SIZE = 300;
    private static final boolean TF_OD_API_IS_QUANTIZED = true;

    /**
     * One array per Y, U and V plane, allocated on the first frame and reused for later frames.
     */
    private byte[][] yuvBytes = new byte[3][];

    private ObjectDetectionResultCallback odrCallback = null;

    /**
     * Synchronized together with runInBackground and stopHandlerThread so the handler field is
     * read and replaced consistently.
     */
    private synchronized void startHandlerThread() {
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private synchronized void stopHandlerThread() {
        // quitSafely lets messages that are already due finish, and join waits for the thread to
        // exit; the fields are cleared only if join is not interrupted.
        handlerThread.quitSafely();
        try {
            handlerThread.join();
            handlerThread = null;
            handler = null;
        } catch (final InterruptedException e) {
            LOGGER.e(e, "Exception!");
        }
    }

    void setObjectDetectionResultCallback(final ObjectDetectionResultCallback cb) {
        odrCallback = cb;
    }

    /**
     * Requires init to have set imageSize. rgbBytes is allocated once at width times height, e.g.
     * 320x240 gives 76800 ints, and any exception from detection is logged and swallowed here.
     */
    public void processCameraImage(Image camImage) {

        if (imageSize.getWidth() == 0 || imageSize.getHeight() == 0)
        {
            return;
        }
        if (rgbBytes == null) {
            rgbBytes = new int[imageSize.getHeight() * imageSize.getWidth()];
        }

        if(camImage == null)
        {
            return ;
        }

        try {
            detectObjectsInImage(camImage);
        }
        catch (Exception e){
            Log.e("CretileObjectDetector", "processCameraImage" + e.getMessage());

        }
        return ;
    }

    private void detectObjectsInImage(Image img)
    {
         // A dropped frame is closed at once so the ImageReader can reuse its buffer.
         if (isObjectDetectionInProgress) {
            LOGGER.w("Dropping frame!");
            readyForNextImage(img);
            return;
        }
        isObjectDetectionInProgress = true;

        // Pixels are copied out before the image is closed, because a closed image's planes can no
        // longer be read.
        rgbBitmap.setPixels(getRGBBytes(img), 0, imageSize.getWidth(), 0, 0, imageSize.getWidth(), imageSize.getHeight());

        readyForNextImage(img);

        final Canvas canvas = new Canvas(croppedBitmap);
        // Drawing through frameToCropTransform scales the full frame into the model's square
        // input.
        canvas.drawBitmap(rgbBitmap, frameToCropTransform, null);

        runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                final List<Classifier.Recognition> results = detector.recognizeImage(croppedBitmap);

                                final ArrayList<Classifier.Recognition> mappedRecognitions =
                                        new ArrayList<Classifier.Recognition>();

                                for (final Classifier.Recognition result : results) {
                                    final RectF location = result.getLocation();
                                    if (location != null && result.getConfidence() >= minimumConfidence) {
                                        // mapRect rewrites the box in place, from crop coordinates
                                        // to frame coordinates.
                                        cropToFrameTransform.mapRect(location);

                                        result.setLocation(location);
                                        mappedRecognitions.add(result);
                                    }
                                }

                                doResultsCallback(mappedRecognitions);
                                // Cleared only after the callback returns, so the next frame is
                                // accepted once the results have been delivered.
                                isObjectDetectionInProgress = false;
                            }
                        }
        );

    }
    /**
     * Posts nothing while handler is null, for example after cleanup.
     */
    private synchronized void runInBackground(Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    private void doResultsCallback(ArrayList<Classifier.Recognition> results)
    {

        for(Classifier.Recognition r : results)
        {
            Log.d("CretileObjectDetector","label " + r.getTitle() + " confidence " + r.getConfidence());
        }
        if(odrCallback != null)
            odrCallback.onResultsAvailable(results);

    }

    private void readyForNextImage(Image camImage) {
        camImage.close();
    }

    private int[] getRGBBytes(Image img)
    {
        final Image.Plane[] planes = img.getPlanes();
        fillBytes(planes, yuvBytes);

        // Strides are read from every frame because rows may be padded wider than the image.
        yRowStride = planes[0].getRowStride();
        final int uvRowStride = planes[1].getRowStride();
        final int uvPixelStride = planes[1].getPixelStride();
        ImageUtils.convertYUV420ToARGB8888(
                yuvBytes[0],
                yuvBytes[1],
                yuvBytes[2],
                imageSize.getWidth(),
                imageSize.getHeight(),
                yRowStride,
                uvRowStride,
                uvPixelStride,
                rgbBytes);

        return rgbBytes;
    }

    private void fillBytes(final Image.Plane[] planes, final byte[][] yuvBytes) {
        // Because of the variable row stride it's not possible to know in
        // advance the actual necessary dimensions of the yuv planes.
        for (int i = 0; i < planes.length; ++i) {
            final ByteBuffer buffer = planes[i].getBuffer();
            if (yuvBytes[i] == null) {
                Log.d("CretileObjectDetector", "fillBytes i=" + i + " buffer_capacity " + buffer.capacity());
                // Sized by the first frame's buffer capacity; buffer.get fills the whole array, so
                // later buffers must have at least that many bytes remaining.
                yuvBytes[i] = new byte[buffer.capacity()];
            }
            buffer.get(yuvBytes[i]);
        }
    }

    private void setImageSize(Size size)
    {
       imageSize = size;
    }

    /**
     * Starts the handler thread only when none exists, which covers both the first call and a call
     * after cleanup.
     */
    void init(Size size,
              int rotation,
              int screenOrientation,
              Context applicationContext) {

        if (handler == null)
        {
            startHandlerThread();
        }

        setImageSize(size);
        mApplicationContext = applicationContext;

        try {
            detector = TFLiteObjectDetectionAPIModel.create(
                    applicationContext.getAssets(),
                    TF_OD_API_MODEL_FILE,
                    TF_OD_API_LABELS_FILE,
                    TF_OD_API_INPUT_SIZE,
                    TF_OD_API_IS_QUANTIZED);
            // Assigned only when the model loads; otherwise cropSize keeps its 300 default.
            this.cropSize = TF_OD_API_INPUT_SIZE;

        } catch (final IOException e) {
            e.printStackTrace();
            LOGGER.e(e, "Exception initializing classifier!");

        }

        // The difference is passed to the transform as the rotation between the sensor and the
        // crop.
        sensorOrientation = rotation - screenOrientation;

        rgbBitmap = Bitmap.createBitmap(imageSize.getWidth(), imageSize.getHeight(), Bitmap.Config.ARGB_8888);
        croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);

        frameToCropTransform =
                ImageUtils.getTransformationMatrix(
                        imageSize.getWidth(), imageSize.getHeight(),
                        cropSize, cropSize,
                        sensorOrientation, MAINTAIN_ASPECT);
        cropToFrameTransform = new Matrix();
        // invert fills cropToFrameTransform so boxes can be mapped from the crop back to the
        // frame.
        frameToCropTransform.invert(cropToFrameTransform);
    }

    void cleanup()
    {
        if (handler != null)
        {
            stopHandlerThread();
        }
    }

}

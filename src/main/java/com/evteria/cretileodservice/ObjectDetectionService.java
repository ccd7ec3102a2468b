/*
 * A foreground service that lets one bound client drive camera-based object detection through
 * Messenger messages. IncomingHandler records the client's replyTo and handles start and stop
 * commands. start opens the first back-facing camera at the supported YUV size closest to 320x200,
 * and the capture session streams frames into an ImageReader. The reader's listener feeds each
 * frame to CretileObjectDetector, whose callback converts the results to DetectedObject items and
 * sends them to the client as MSG_OBJECTS_DETECTED. stopCamera releases the session, device and
 * reader and clears their fields, which the callbacks check.
 */
package com.evteria.cretileodservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.evteria.cretilemqttservice.R;
import com.evteria.cretileodcommon.CretileAIConstants;
import com.evteria.cretileodcommon.DetectedObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ObjectDetectionService extends Service   {



    static final String CHANNEL_ID = "cretile_notification_ch_id";
    static final String CHANNEL_NAME = "cretile_notification_ch_name";
    static final int ONGOING_NOTIFICATION_ID = 1234;

    /**
     * Created lazily by initCamera and reused across later starts; onDestroy stops its thread.
     */
    CretileObjectDetector objectDetector;
    CameraManager cameraManager = null;
    Size previewSize = null;
    CameraDevice cameraDevice = null;
    CaptureRequest captureRequest = null;
    CameraCaptureSession captureSession = null;
    ImageReader imageReader= null;
    /**
     * Holds a single client: REGISTER replaces any earlier one, while UNREGISTER or a failed send
     * clears it.
     */
    Messenger mClient;
    private Integer sensorOrientation;

    public ObjectDetectionService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bound client gets the same Messenger, so all commands arrive as Messages at
        // IncomingHandler.
        return mMessenger.getBinder();
    }


    /**
     * onOpened stores the device and builds the capture session; on disconnect or error the device
     * is closed and everything is released through stopCamera.
     */
    CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice camera)
        {
            // Must be assigned before createCaptureSession, which builds the request from
            // cameraDevice.
            cameraDevice =camera;
            createCaptureSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
            stopCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            stopCamera();
        }
    };

    ImageReader.OnImageAvailableListener imageListener= new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage drops any older queued frames and returns null when no frame is
            // ready.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            Log.d("CretileCamera", "Got Image " + image.getHeight() + " " + image.getWidth());
            objectDetector.processCameraImage(image);

            image.close();


        }
    };

    /**
     * Both overrides only defer to the base class, so capture results go unused.
     */
    CameraCaptureSession.CaptureCallback captureCallback = new  CameraCaptureSession.CaptureCallback(){
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The service goes to the foreground as soon as it is created, whether it was bound or
        // started.
        startForegroundServiceWithNotification();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(cameraDevice != null)
        {
            stopCamera();
        }
        if (objectDetector != null) {
            objectDetector.cleanup();
        }

    }

    void start()
    {
      // Closes any running session first, so a repeated START reopens the camera cleanly at a
      // target size of 320x200.
      stopCamera();
      initCamera(320,200);
    }

    /**
     * Confidence is scaled to an int in thousandths, e.g. 0.42 becomes 420, and box edges are
     * rounded and passed in top, left, bottom, right order; locations are non-null because the
     * detector drops null boxes.
     */
    ArrayList<DetectedObject> makeDetectedObjectList(ArrayList<Classifier.Recognition> OD_results)
    {
        ArrayList<DetectedObject> detectedObjectsList = new ArrayList<DetectedObject>();
        for(Classifier.Recognition rec : OD_results)
        {
            detectedObjectsList.add(new DetectedObject(rec.getTitle(), Math.round(rec.getConfidence()*1000), Math.round(rec.getLocation().top),Math.round(rec.getLocation().left),
                    Math.round( rec.getLocation().bottom), Math.round(rec.getLocation().right)));
        }

        return detectedObjectsList;
    }
    void initCamera(Integer width, Integer height)
    {
        cameraManager = (CameraManager)getSystemService(CAMERA_SERVICE);
        if(cameraManager != null)
        {
            try {

                String[] cameraIDList =  cameraManager.getCameraIdList();
                String id = null;
                // Takes the first camera whose lens faces the back.
                for(String cid: cameraIDList)
                {
                    CameraCharacteristics characteristics=cameraManager.getCameraCharacteristics(cid);

                    // Use the back-facing camera.
                    Integer camDir = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (camDir == CameraCharacteristics.LENS_FACING_BACK) {
                        id = cid;
                        break;
                    }

                }



                // Chosen before openCamera because createCaptureSession, run from onOpened, sizes
                // the ImageReader from previewSize.
                previewSize = chooseSupportedSize(id,width, height);
                // With a null handler, state callbacks arrive on this thread's looper, so onOpened
                // runs only after this method has returned and the detector has been initialised.
                cameraManager.openCamera(id,stateCallback, null);

                sensorOrientation = getSensorOrientation(id);
                if(objectDetector == null){
                    objectDetector = new CretileObjectDetector();

                }

                // Runs on the detector's inference thread, and the message is built even when no
                // client is registered.
                objectDetector.setObjectDetectionResultCallback(new ObjectDetectionResultCallback() {
                    @Override
                    public void onResultsAvailable(ArrayList<Classifier.Recognition> od_results)
                    {
                        Message msg = Message.obtain(null, CretileAIConstants.MSG_OBJECTS_DETECTED, 0, 0);
                        ArrayList<DetectedObject> detectedObjectList = makeDetectedObjectList(od_results);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("objectList",detectedObjectList);
                        msg.setData(bundle);
                        // mClient is read once into a local, because the main thread can clear it
                        // between the null check and the send.
                        Messenger client = mClient;
                        if (client == null) {
                            return;
                        }
                        try {
                            client.send(msg);
                        } catch (RemoteException e) {
                            // A failed send clears the client, so no further results are sent
                            // until a new REGISTER arrives.
                            mClient = null;

                        }
                    }
                });
                // The sensor orientation is passed as both rotation and screen orientation, so the
                // detector's difference, and the rotation it applies, is 0.
                objectDetector.init(previewSize,sensorOrientation,sensorOrientation,getApplicationContext());

            }
            catch (CameraAccessException excp)
            {
                Log.e("CretileCamera",excp.getMessage());
            }
            catch (SecurityException excp)
            {
                // openCamera throws SecurityException when the camera permission is not granted;
                // it is logged like an access failure.
                Log.e("CretileCamera",excp.getMessage());
            }
        }


    }

    /**
     * Maps the display's Surface rotation constant to degrees, and any other value falls through
     * to 0.
     */
    protected int getScreenOrientation() {
        //Returns orientation angle of the screen.

        Context context = getApplicationContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    void createCaptureSession()
    {
        try {
            ArrayList<Surface> targetlist = new ArrayList<Surface>();
            CaptureRequest.Builder requestBuider = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Uses YUV_420_888 to match the detector's three-plane conversion; with at most 2
            // buffered images, frames must be closed promptly.
            imageReader = ImageReader.newInstance(previewSize.getWidth(),previewSize.getHeight(), ImageFormat.YUV_420_888,2);
            imageReader.setOnImageAvailableListener(imageListener,null);
            targetlist.add(imageReader.getSurface());
            requestBuider.addTarget(imageReader.getSurface());
            requestBuider.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            requestBuider.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            cameraDevice.createCaptureSession(targetlist, new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session)
                        {
                            // Guards against the camera having been closed by stopCamera before
                            // configuration finished.
                            if(cameraDevice == null)
                                return;

                            captureSession = session;

                            try
                            {
                                captureRequest = requestBuider.build();
                                // The repeating request keeps streaming frames into the reader
                                // until the session is closed.
                                captureSession.setRepeatingRequest(captureRequest, captureCallback, null);

                            }
                            catch (CameraAccessException excp)
                            {
                                Log.e("CretileCamera",excp.getMessage());
                            }

                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e("CretileCamera","camera capture configuration failed");
                        }
                    }

            ,null);
        }
        catch (CameraAccessException e1)
        {
            Log.e("CretileCamera",e1.getMessage());
        }

    }
    /**
     * Sorts the YUV output sizes by how close their aspect ratio is to the target's, then by how
     * close their area is. For a target of 320x200 (aspect 0.625, area 64000), 320x240 and 640x480
     * both have aspect 0.75, and 320x240 wins on area (12800 off vs 243200). An empty list falls
     * back to 320x200.
     */
    Size chooseSupportedSize(String id,Integer tWidth,Integer tHeight)  throws CameraAccessException
    {
        CameraCharacteristics characteristics=cameraManager.getCameraCharacteristics(id);
        final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size[] supportedSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        Integer viewAreaSize = tWidth * tHeight;
        // Casting before the division gives 200/320 = 0.625 rather than integer 0, and using
        // shorter over longer side makes the ratio ignore orientation.
        Float tViewAspect = (float) Math.min(tWidth, tHeight) / Math.max(tWidth, tHeight);

        class SizeComparator implements Comparator<Size> {
            @Override
            public int compare(Size sza, Size szb) {

                Float aspectA = aspect(sza);
                Float aspectB = aspect(szb);
                Float dA = Math.abs(tViewAspect - aspectA);
                Float dB = Math.abs(tViewAspect - aspectB);
                if (Float.compare(dA, dB) != 0) {
                    return Float.compare(dA, dB);
                }
                // Ties on aspect are broken by the smaller absolute area difference; equal sizes
                // compare as 0.
                Integer aAreaSize = Math.abs(viewAreaSize - sza.getWidth() * sza.getHeight());
                Integer bAreaSize = Math.abs(viewAreaSize - szb.getWidth() * szb.getHeight());

                //== 0 if size same
                return aAreaSize - bAreaSize;


            }

            Float aspect(Size sz) {
                float valAspect = 0.0F;
                if (sz.getWidth() < sz.getHeight()) {
                    valAspect = sz.getWidth() / Float.valueOf(sz.getHeight());
                } else {
                    valAspect = sz.getHeight() / Float.valueOf(sz.getWidth());
                }
                return valAspect;
            }

        }
        Arrays.sort(supportedSizes, new SizeComparator());
        if(supportedSizes.length != 0)
        {
            Log.d("CretileCamera","supported size H :"+supportedSizes[0].getHeight() + " W:"+supportedSizes[0].getWidth());
            return supportedSizes[0];
        }
        else
            return new Size(320,200);

    }
    /**
     * Reads the sensor's mounting angle in degrees for the chosen camera.
     */
    Integer getSensorOrientation(String id)  throws CameraAccessException
    {
        CameraCharacteristics characteristics=cameraManager.getCameraCharacteristics(id);
        return characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    /**
     * Null-checked and idempotent, so it can be called from start, the STOP command, camera errors
     * and onDestroy in any order.
     */
    void stopCamera()
    {
        if (captureSession != null) {
            captureSession.close();
        }
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        if (imageReader != null) {
            imageReader.close();
        }

        // Clearing the fields turns later calls into no-ops and lets onConfigured detect that the
        // camera was closed.
        captureSession = null;
        cameraDevice = null;
        imageReader = null;
    }

    void startForegroundServiceWithNotification()
    {
        NotificationChannel channel;
        // Notification channels exist only from API 26, and the channel is created there before
        // the notification uses CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            m.createNotificationChannel(channel);

        }

        Notification notification = new NotificationCompat.Builder(this,CHANNEL_ID)
                .setSmallIcon(R.drawable.cretile_mqtt_notification)
                .setContentTitle("Cretile AI Service")
                .setContentText("CretileCameraService Started")
                .build();

        // A fixed id of 1234 keeps a single ongoing notification for the service.
        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    /**
     * Created during service construction on the main thread, so messages are handled on the main
     * looper, the same thread as the camera callbacks.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CretileAIConstants.MSG_REGISTER_CLIENT:
                    mClient = msg.replyTo;
                    break;
                case CretileAIConstants.MSG_UNREGISTER_CLIENT:

                    mClient = null;
                    break;
                 case CretileAIConstants.MSG_START_VIDEO_RECOGNITION:
                    start();
                    break;
                case CretileAIConstants.MSG_STOP_VIDEO_RECOGNITION:
                    // STOP closes only the camera; the detector and its thread stay alive for a
                    // later START.
                    stopCamera();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    final Messenger mMessenger =  new Messenger(new IncomingHandler());

}

/*
 * Acts as both the host and a client of ObjectDetectionService. addCameras installs a front and a
 * back camera in Robolectric's CameraManager, and the constructor creates the service, binds it
 * and registers a reply Messenger. detect pushes a frame into the detector and returns the objects
 * from the next reply. Callers add cameras before sending the start message.
 */
package com.evteria.cretileodservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Size;

import com.evteria.MainLooper;
import com.evteria.cretileodcommon.CretileAIConstants;
import com.evteria.cretileodcommon.DetectedObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part and a client's part around ObjectDetectionService under Robolectric: stand-in
 * cameras in ShadowCameraManager, the service created and bound, a registered reply Messenger, and
 * frames handed to the detector as the camera's ImageReader would.
 */
class OdHost {
    /**
     * The back camera's id, which is the camera the service is expected to open.
     */
    static final String BACK_CAMERA_ID = "1";

    final ServiceController<ObjectDetectionService> controller;
    final Messenger service;
    /**
     * Holds the replies that replyTo collects; CopyOnWriteArrayList lets waiting code read the
     * list while replies are being added.
     */
    final List<Message> received = new CopyOnWriteArrayList<>();
    final Messenger replyTo = MainLooper.replyTo(received);

    /** A front camera "0" and a back camera "1" that offers the given YUV_420_888 output sizes. */
    static void addCameras(Size... backSizes) {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : backSizes) {
            sizes.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        // Both cameras get the same size list, so only the lens facing tells them apart.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT, sizes));
        shadowOf(cameras).addCamera(BACK_CAMERA_ID, camera(CameraCharacteristics.LENS_FACING_BACK, sizes));
    }

    private static CameraCharacteristics camera(int facing, StreamConfigurationMapBuilder sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        return characteristics;
    }

    OdHost() throws RemoteException {
        controller = Robolectric.buildService(ObjectDetectionService.class).create();
        // onBind is called directly, and its IBinder is wrapped so messages can be sent as a
        // client would send them.
        service = new Messenger(controller.get().onBind(new Intent()));
        send(CretileAIConstants.MSG_REGISTER_CLIENT);
    }

    void send(int what) throws RemoteException {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyTo;
        service.send(msg);
        // Idling runs the service's handler now, so the message has been handled by the time send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the detector one frame and returns the objectList that comes back, read as a client
     * in another process reads it.
     */
    ArrayList<DetectedObject> detect(YuvFrame frame) {
        int before = received.size();
        controller.get().objectDetector.processCameraImage(frame);
        // Replies arrive asynchronously from inference, so this blocks until one more message than
        // before is present and then reads that first new one.
        MainLooper.await(() -> received.size() > before);
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back with DetectedObject's class loader
        // rebuilds each object from its parcelled form, as happens across processes.
        received.get(before).getData().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle data = parcel.readBundle(DetectedObject.class.getClassLoader());
        parcel.recycle();
        return data.getParcelableArrayList("objectList");
    }
}

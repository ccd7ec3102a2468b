package com.evteria.cretileodservice;

import static com.evteria.cretileodcommon.CretileAIConstants.MSG_START_VIDEO_RECOGNITION;
import static com.evteria.cretileodcommon.CretileAIConstants.MSG_STOP_VIDEO_RECOGNITION;
import static com.evteria.cretileodcommon.CretileAIConstants.MSG_UNREGISTER_CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.os.Looper;
import android.util.Size;

import com.evteria.MainLooper;
import com.evteria.cretileodcommon.DetectedObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowCameraDeviceOnCallerLooper.class)
public class ObjectDetectionServiceTest {

    /**
     * Builds a 320x240 frame that is black outside the half-open rectangle [left,right) x
     * [top,bottom), which is filled with argb; equal bounds fill nothing.
     */
    private static YuvFrame filled(int argb, int left, int top, int right, int bottom) {
        int[] pixels = new int[320 * 240];
        for (int y = top; y < bottom; y++) {
            Arrays.fill(pixels, y * 320 + left, y * 320 + right, argb);
        }
        return new YuvFrame(pixels, 320, 240);
    }

    private static OdHost started() throws Exception {
        OdHost.addCameras(new Size(960, 720), new Size(640, 480), new Size(320, 240), new Size(176, 144));
        OdHost host = new OdHost();
        host.send(MSG_START_VIDEO_RECOGNITION);
        ObjectDetectionService service = host.controller.get();
        // The camera opens and is configured through callbacks, so the start message alone does
        // not leave a session; waiting here lets each test rely on one.
        MainLooper.await(() -> service.captureSession != null);
        return host;
    }

    @Test
    public void createdServiceIsInTheForegroundOnItsChannel() throws Exception {
        ObjectDetectionService service = new OdHost().controller.get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(ObjectDetectionService.CHANNEL_ID, shown.getChannelId());
        assertNotNull(shown.getSmallIcon());
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(ObjectDetectionService.CHANNEL_ID));
    }

    @Test
    public void startOpensTheBackCameraNearest320x200AndStopClosesIt() throws Exception {
        OdHost host = started();
        ObjectDetectionService service = host.controller.get();
        // Of the four back-camera sizes offered, 320x240 is the one expected for a 320x200 target.
        assertEquals(new Size(320, 240), service.previewSize);
        CameraDevice camera = service.cameraDevice;
        assertEquals(OdHost.BACK_CAMERA_ID, camera.getId());

        host.send(MSG_STOP_VIDEO_RECOGNITION);
        assertNull(service.cameraDevice);
        // A closed CameraDevice rejects new requests with IllegalStateException, which is how the
        // test sees that it was closed.
        assertThrows(IllegalStateException.class, () -> camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    private static List<Thread> inferenceThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("inference"))
                .collect(Collectors.toList());
    }

    @Test
    public void destroyingTheServiceClosesTheCameraAndEndsTheInferenceThread() throws Exception {
        // Inference threads left over from earlier tests are subtracted, so exactly one new one
        // must appear.
        List<Thread> before = inferenceThreads();
        OdHost host = started();
        List<Thread> inference = inferenceThreads();
        inference.removeAll(before);
        assertEquals(1, inference.size());
        CameraDevice camera = host.controller.get().cameraDevice;

        host.controller.destroy();
        assertThrows(IllegalStateException.class, () -> camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        assertFalse(inference.get(0).isAlive());
    }

    @Test
    public void aBrightShapeIsFoundWhereItIsInTheFrameAndDimOrDarkFramesGiveNone() throws Exception {
        OdHost host = started();
        YuvFrame picture = YuvFrame.of(ImageIO.read(getClass().getResource("/bright-rectangle.png")));
        ArrayList<DetectedObject> found = host.detect(picture);
        assertEquals(1, found.size());
        DetectedObject object = found.get(0);
        assertEquals("person", object.title);
        assertTrue(object.confidence > 950);
        int[] box = {object.left, object.top, object.right, object.bottom};
        int[] drawn = {80, 60, 200, 180};
        for (int i = 0; i < 4; i++) {
            assertEquals(drawn[i], box[i], 2);
        }
        assertTrue(picture.closed);

        assertEquals(List.of(), host.detect(filled(0xFF505050, 40, 40, 120, 120)));
        assertEquals(List.of(), host.detect(filled(0xFF000000, 0, 0, 0, 0)));
    }

    @Test
    public void aFrameIsDroppedWhileOneIsInProgress() throws Exception {
        OdHost host = started();
        // Setting the busy flag by hand makes the frame look as if it arrived during a detection.
        host.controller.get().objectDetector.isObjectDetectionInProgress = true;
        YuvFrame frame = filled(0xFFFFFFFF, 0, 0, 320, 240);
        host.controller.get().objectDetector.processCameraImage(frame);
        assertTrue(frame.closed);
        // The sleep and the idle give any queued work time to post a reply before the list is
        // checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.received.isEmpty());
    }

    @Test
    public void afterUnregisterResultsReachNoClient() throws Exception {
        OdHost host = started();
        host.send(MSG_UNREGISTER_CLIENT);
        CretileObjectDetector detector = host.controller.get().objectDetector;
        detector.processCameraImage(filled(0xFFFFFFFF, 0, 0, 320, 240));
        // Waiting for the flag to clear shows that the frame was processed, so an empty list means
        // the reply was withheld, not late.
        MainLooper.await(() -> !detector.isObjectDetectionInProgress);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.received.isEmpty());
    }
}

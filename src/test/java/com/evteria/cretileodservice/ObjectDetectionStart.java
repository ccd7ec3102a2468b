package com.evteria.cretileodservice;

import static com.evteria.cretileodcommon.CretileAIConstants.MSG_START_VIDEO_RECOGNITION;
import static com.evteria.cretileodcommon.CretileAIConstants.MSG_STOP_VIDEO_RECOGNITION;

import android.util.Size;

import com.evteria.cretileodcommon.DetectedObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import javax.imageio.ImageIO;

/**
 * Runs ObjectDetectionService under Robolectric on one picture (setting "picture"): a stand-in back
 * camera of the picture's size, START_VIDEO_RECOGNITION, the picture handed over as a YUV frame,
 * each DetectedObject printed, then STOP_VIDEO_RECOGNITION.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowCameraDeviceOnCallerLooper.class)
public class ObjectDetectionStart {

    @Test
    public void run() throws Exception {
        YuvFrame frame = YuvFrame.of(ImageIO.read(new File(System.getProperty("picture"))));
        OdHost.addCameras(new Size(frame.getWidth(), frame.getHeight()));
        OdHost host = new OdHost();
        host.send(MSG_START_VIDEO_RECOGNITION);
        for (DetectedObject o : host.detect(frame)) {
            System.out.printf("DetectedObject title=%s confidence=%d top=%d left=%d bottom=%d right=%d%n",
                    o.title, o.confidence, o.top, o.left, o.bottom, o.right);
        }
        host.send(MSG_STOP_VIDEO_RECOGNITION);
    }
}

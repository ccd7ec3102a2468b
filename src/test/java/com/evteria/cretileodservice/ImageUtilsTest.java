/*
 * Checks ImageUtils against hand-worked values: YUV_420_888 bytes turned into packed ARGB pixels,
 * and the Matrix that maps camera-frame points into a square crop, with or without rotation and
 * aspect keeping.
 */
package com.evteria.cretileodservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void yuvWithPaddedRowsAndInterleavedChromaBecomesTheKnownColours() {
        // 4x2 frame: red on the left 2x2 block, blue on the right; luma rows padded to 6 bytes and
        // U and V interleaved (pixel stride 2), as many cameras give them.
        byte[] y = {82, 82, 41, 41, 0, 0, 82, 82, 41, 41, 0, 0};
        // The v array is uv shifted by one byte, so with a stride of 2 U is read as 90 and 240 and
        // V as 240 and 110, one pair for each 2x2 block.
        byte[] uv = {90, (byte) 240, (byte) 240, 110};
        byte[] v = {(byte) 240, (byte) 240, 110};
        int[] out = new int[8];
        ImageUtils.convertYUV420ToARGB8888(y, uv, v, 4, 2, 6, 4, 2, out);
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 4; col++) {
                int pixel = out[row * 4 + col];
                int[] expected = col < 2 ? new int[]{255, 0, 0} : new int[]{0, 0, 255};
                assertEquals(0xFF, pixel >>> 24);
                // Each channel may be off by 2, which allows for rounding in the conversion.
                assertEquals(expected[0], (pixel >> 16) & 0xFF, 2);
                assertEquals(expected[1], (pixel >> 8) & 0xFF, 2);
                assertEquals(expected[2], pixel & 0xFF, 2);
            }
        }
    }

    @Test
    public void frameToCropMatrixTurnsAndScales() {
        float[] corners = {0, 0, 640, 480};
        Matrix turned = ImageUtils.getTransformationMatrix(640, 480, 300, 300, 90, false);
        turned.mapPoints(corners);
        assertArrayEquals(new float[]{300, 0, 0, 300}, corners, 0.01f);

        float[] corner = {0, 0};
        ImageUtils.getTransformationMatrix(640, 480, 300, 300, 90, true).mapPoints(corner);
        // The expected -50 fits a single scale of 0.625 on both axes: the turned 480x640 frame
        // becomes 300x400, centred, so 50 rows hang above the crop.
        assertArrayEquals(new float[]{300, -50}, corner, 0.01f);

        float[] plain = {160, 120};
        ImageUtils.getTransformationMatrix(640, 480, 300, 300, 0, false).mapPoints(plain);
        // Without rotation or aspect keeping, each axis scales on its own: 160*300/640 and
        // 120*300/480 both give 75.
        assertArrayEquals(new float[]{75, 75}, plain, 0.01f);
    }
}

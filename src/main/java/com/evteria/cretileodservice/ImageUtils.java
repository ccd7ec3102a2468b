package com.evteria.cretileodservice;

import android.graphics.Matrix;

/**
 * Pixel format conversion and the frame-to-crop geometry for the detector.
 */
public class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Converts a YUV_420_888 frame, given as its three planes with their strides, into ARGB pixels,
     * one int a pixel, row after row. U and V hold one sample for each 2x2 block of pixels.
     */
    public static void convertYUV420ToARGB8888(byte[] yData, byte[] uData, byte[] vData, int width, int height,
                                               int yRowStride, int uvRowStride, int uvPixelStride, int[] out) {
        int outIndex = 0;
        for (int row = 0; row < height; row++) {
            int yRow = yRowStride * row;
            int uvRow = uvRowStride * (row >> 1);
            for (int col = 0; col < width; col++) {
                int uvIndex = uvRow + (col >> 1) * uvPixelStride;
                out[outIndex++] = yuvToArgb(yData[yRow + col] & 0xFF, uData[uvIndex] & 0xFF, vData[uvIndex] & 0xFF);
            }
        }
    }

    // BT.601 with video range luma (16..235).
    private static int yuvToArgb(int y, int u, int v) {
        float luma = 1.164f * (y - 16);
        int r = clamp(luma + 1.596f * (v - 128));
        int g = clamp(luma - 0.813f * (v - 128) - 0.391f * (u - 128));
        int b = clamp(luma + 2.018f * (u - 128));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Maps a srcWidth x srcHeight frame onto a dstWidth x dstHeight crop, turning it by
     * applyRotation degrees (a multiple of 90) about its centre. With maintainAspectRatio the frame
     * is scaled alike on both axes so that it fills the crop, the overflow cut off; else each axis is
     * stretched to fit.
     */
    public static Matrix getTransformationMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                                 int applyRotation, boolean maintainAspectRatio) {
        Matrix matrix = new Matrix();
        boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        int inWidth = transpose ? srcHeight : srcWidth;
        int inHeight = transpose ? srcWidth : srcHeight;

        matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
        matrix.postRotate(applyRotation);
        float scaleX = dstWidth / (float) inWidth;
        float scaleY = dstHeight / (float) inHeight;
        if (maintainAspectRatio) {
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        return matrix;
    }
}

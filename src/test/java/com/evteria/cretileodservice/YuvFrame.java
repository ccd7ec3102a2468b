/*
 * Converts ARGB pixels into three separate Y, U and V byte planes with pixel stride 1 and tight
 * row strides. It serves them through the Image interface, so the detector can take it in place of
 * a camera image. close only records that it was called, so tests can check it.
 */
package com.evteria.cretileodservice;

import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/**
 * A YUV_420_888 frame made from ARGB pixels, as a camera hands one to an ImageReader: a full
 * luma plane and one U and one V sample for each 2x2 block (BT.601, video range).
 */
class YuvFrame extends Image {
    private final int width;
    private final int height;
    private final Plane[] planes;
    /**
     * Set by close; nothing is released.
     */
    boolean closed;

    YuvFrame(int[] argb, int width, int height) {
        this.width = width;
        this.height = height;
        // Rounds up so that an odd width or height still gets a chroma sample for its last column
        // or row; for example, width 5 gives 3.
        int chromaWidth = (width + 1) / 2;
        byte[] y = new byte[width * height];
        byte[] u = new byte[chromaWidth * ((height + 1) / 2)];
        byte[] v = new byte[u.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = argb[row * width + col];
                int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
                // Worked example: pure red (255,0,0) gives Y 81.5, which rounds to 82, U 90 and V
                // 240. The byte cast keeps the low 8 bits, so 240 is stored as -16 and reads back
                // unsigned as 240.
                y[row * width + col] = (byte) Math.round(16 + 0.257f * r + 0.504f * g + 0.098f * b);
                // Chroma comes only from the top-left pixel of each 2x2 block; the four pixels are
                // not averaged.
                if (row % 2 == 0 && col % 2 == 0) {
                    int at = (row / 2) * chromaWidth + col / 2;
                    u[at] = (byte) Math.round(128 - 0.148f * r - 0.291f * g + 0.439f * b);
                    v[at] = (byte) Math.round(128 + 0.439f * r - 0.368f * g - 0.071f * b);
                }
            }
        }
        planes = new Plane[]{plane(y, width), plane(u, chromaWidth), plane(v, chromaWidth)};
    }

    static YuvFrame of(BufferedImage picture) {
        int width = picture.getWidth(), height = picture.getHeight();
        return new YuvFrame(picture.getRGB(0, 0, width, height, null, 0, width), width, height);
    }

    private static Plane plane(byte[] bytes, int rowStride) {
        return new Plane() {
            // Each plane's buffer is wrapped once, so every getBuffer call returns the same object
            // and readers share its position.
            private final ByteBuffer buffer = ByteBuffer.wrap(bytes);

            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        return planes;
    }

    @Override
    public void close() {
        closed = true;
    }
}

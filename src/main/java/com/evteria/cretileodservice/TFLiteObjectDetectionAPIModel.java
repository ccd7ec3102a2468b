/*
 * Reads the labels and the model from assets once in create, which also sizes a reusable input
 * buffer and pixel array to inputSize. recognizeImage then packs one bitmap into that buffer, runs
 * the interpreter into four preallocated output arrays and turns the reported detections into
 * Recognitions in pixels. Every call overwrites these shared fields, while each returned
 * Recognition keeps its own score and a new RectF.
 */
package com.evteria.cretileodservice;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an SSD object detection model through TensorFlow Lite. The model takes a square RGB image
 * and gives, for its best NUM_DETECTIONS boxes, the box (top, left, bottom, right, each 0..1), the
 * class, the score and how many of them hold a detection.
 */
public class TFLiteObjectDetectionAPIModel implements Classifier {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final int NUM_DETECTIONS = 10;
    // A float model takes each channel as (value - IMAGE_MEAN) / IMAGE_STD.
    private static final float IMAGE_MEAN = 128.0f;
    private static final float IMAGE_STD = 128.0f;

    private final List<String> labels = new ArrayList<>();
    private int inputSize;
    private boolean isModelQuantized;
    private int[] intValues;
    private ByteBuffer imgData;
    private Interpreter tfLite;

    /**
     * Shapes match the model outputs: one batch of NUM_DETECTIONS boxes of four coordinates, then
     * class numbers, scores and a single count.
     */
    private final float[][][] outputLocations = new float[1][NUM_DETECTIONS][4];
    private final float[][] outputClasses = new float[1][NUM_DETECTIONS];
    private final float[][] outputScores = new float[1][NUM_DETECTIONS];
    private final float[] numDetections = new float[1];

    private TFLiteObjectDetectionAPIModel() {
    }

    /**
     * labelFilename names an asset, with or without the file:///android_asset/ prefix; its first
     * line is the background class, which the model's class numbers leave out.
     */
    public static Classifier create(AssetManager assetManager, String modelFilename, String labelFilename,
                                    int inputSize, boolean isQuantized) throws IOException {
        TFLiteObjectDetectionAPIModel d = new TFLiteObjectDetectionAPIModel();
        // The prefix is stripped because AssetManager.open takes a path relative to the assets
        // folder.
        String labelAsset = labelFilename.startsWith(ASSET_PREFIX)
                ? labelFilename.substring(ASSET_PREFIX.length()) : labelFilename;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(labelAsset)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                d.labels.add(line);
            }
        }
        d.tfLite = new Interpreter(loadModelFile(assetManager, modelFilename));
        d.inputSize = inputSize;
        d.isModelQuantized = isQuantized;
        // A quantized model takes one byte a channel and a float model four; for inputSize 300
        // that is 270000 or 1080000 bytes.
        int bytesPerChannel = isQuantized ? 1 : 4;
        d.imgData = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * bytesPerChannel);
        d.imgData.order(ByteOrder.nativeOrder());
        d.intValues = new int[inputSize * inputSize];
        return d;
    }

    private static ByteBuffer loadModelFile(AssetManager assets, String modelFilename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = assets.open(modelFilename)) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                bytes.write(chunk, 0, n);
            }
        }
        // The Interpreter gets a direct buffer in native byte order, rewound so it reads the model
        // from position zero.
        ByteBuffer model = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
        model.put(bytes.toByteArray());
        model.rewind();
        return model;
    }

    /**
     * bitmap must be inputSize x inputSize. The boxes come back in its pixels.
     */
    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Rewinding makes each call overwrite the previous input from the start rather than write
        // past it.
        imgData.rewind();
        for (int pixel : intValues) {
            // Red, green, blue.
            for (int shift = 16; shift >= 0; shift -= 8) {
                int channel = (pixel >> shift) & 0xFF;
                if (isModelQuantized) {
                    imgData.put((byte) channel);
                } else {
                    // A channel of 51 becomes (51 - 128) / 128, about -0.60, and 255 becomes about
                    // 0.99.
                    imgData.putFloat((channel - IMAGE_MEAN) / IMAGE_STD);
                }
            }
        }

        // The keys are the model's output tensor indices, in the order locations, classes, scores,
        // count.
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, outputLocations);
        outputs.put(1, outputClasses);
        outputs.put(2, outputScores);
        outputs.put(3, numDetections);
        tfLite.runForMultipleInputsOutputs(new Object[]{imgData}, outputs);

        // The count comes back as a float and is capped at NUM_DETECTIONS, the length of the
        // output arrays.
        int count = Math.min(NUM_DETECTIONS, (int) numDetections[0]);
        List<Recognition> recognitions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            float[] box = outputLocations[0][i];
            // The model gives top, left, bottom, right while RectF takes left, top, right, bottom,
            // hence the index order; a box of 0.1, 0.2, 0.5, 0.6 with inputSize 300 becomes left
            // 60, top 30, right 180, bottom 150.
            RectF location = new RectF(box[1] * inputSize, box[0] * inputSize, box[3] * inputSize, box[2] * inputSize);
            // The +1 skips the background label on the first line, so class 0 names the second
            // line of the label file.
            String title = labels.get((int) outputClasses[0][i] + 1);
            recognitions.add(new Recognition(title, outputScores[0][i], location));
        }
        return recognitions;
    }
}

// Stand-in for TensorFlow Lite's Interpreter, whose native library cannot load off Android. It runs no
// model: it stands in for the quantized SSD detector and works its outputs out of the input image.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Takes a square RGB image, one byte a channel, and reports one box around the pixels that are not
 * dark, as class 0, scored by their mean brightness (0..1). A dark image gives no detection.
 */
public final class Interpreter {
    private static final float DARK = 0.1f;

    public Interpreter(ByteBuffer model) {
    }

    /**
     * outputs: 0 boxes float[1][n][4] (top, left, bottom, right, 0..1), 1 classes float[1][n],
     * 2 scores float[1][n], 3 the number of detections float[1].
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer image = (ByteBuffer) inputs[0];
        int side = (int) Math.round(Math.sqrt(image.capacity() / 3.0));
        int top = side, left = side, bottom = -1, right = -1, lit = 0;
        float brightnessSum = 0;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int at = (y * side + x) * 3;
                float brightness = ((image.get(at) & 0xFF) + (image.get(at + 1) & 0xFF) + (image.get(at + 2) & 0xFF)) / 765f;
                if (brightness > DARK) {
                    top = Math.min(top, y);
                    left = Math.min(left, x);
                    bottom = Math.max(bottom, y);
                    right = Math.max(right, x);
                    brightnessSum += brightness;
                    lit++;
                }
            }
        }
        float[] count = (float[]) outputs.get(3);
        count[0] = lit == 0 ? 0 : 1;
        if (lit == 0) {
            return;
        }
        float[] box = ((float[][][]) outputs.get(0))[0][0];
        box[0] = top / (float) side;
        box[1] = left / (float) side;
        box[2] = (bottom + 1) / (float) side;
        box[3] = (right + 1) / (float) side;
        ((float[][]) outputs.get(1))[0][0] = 0;
        ((float[][]) outputs.get(2))[0][0] = brightnessSum / lit;
    }
}

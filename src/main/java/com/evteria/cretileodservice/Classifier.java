package com.evteria.cretileodservice;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * Finds objects in a bitmap of the model's input size.
 */
public interface Classifier {

    List<Recognition> recognizeImage(Bitmap bitmap);

    /**
     * One detected object: its label, its score (0..1) and its box in the pixels of the image given.
     */
    class Recognition {
        private final String title;
        private final float confidence;
        private RectF location;

        public Recognition(String title, float confidence, RectF location) {
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }

        public void setLocation(RectF location) {
            this.location = location;
        }
    }
}

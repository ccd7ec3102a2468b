/*
 * Carries the filtered, frame-mapped detections from the detector to its owner.
 */
package com.evteria.cretileodservice;

import java.util.ArrayList;

interface ObjectDetectionResultCallback {
      void onResultsAvailable(ArrayList<Classifier.Recognition> list);
}

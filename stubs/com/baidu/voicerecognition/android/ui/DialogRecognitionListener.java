// Stand-in for the Baidu voice recognition UI SDK (not served): only the members this app calls.
package com.baidu.voicerecognition.android.ui;

import android.os.Bundle;

/**
 * Hears what the voice dialog recognised.
 */
public interface DialogRecognitionListener {

    /** Key of the candidate texts (an ArrayList of String, best first) in the results. */
    String RESULTS_RECOGNITION = "results_recognition";

    void onResults(Bundle results);
}

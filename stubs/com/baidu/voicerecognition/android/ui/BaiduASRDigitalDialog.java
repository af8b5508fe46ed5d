// Stand-in for the Baidu voice recognition UI SDK (not served): only the members this app calls.
package com.baidu.voicerecognition.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The voice input dialog. There is no speech recogniser here: the dialog only asks the user to speak, and
 * {@link #deliverResults} hands it the recognised texts, which it passes to its listener before closing.
 */
public class BaiduASRDigitalDialog extends Dialog {

    private DialogRecognitionListener listener;

    /** The params (keys, language…) are for the recogniser, which the stand-in does not have. */
    public BaiduASRDigitalDialog(Context context, Bundle params) {
        super(context);
        setTitle("语音搜索");
        TextView hint = new TextView(context);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        hint.setPadding(padding, padding, padding, padding);
        hint.setText("请说话");
        setContentView(hint);
    }

    public void setDialogRecognitionListener(DialogRecognitionListener listener) {
        this.listener = listener;
    }

    /** Ends the recognition with these candidates (best first): closes the dialog and tells the listener. */
    public void deliverResults(ArrayList<String> candidates) {
        Bundle results = new Bundle();
        results.putStringArrayList(DialogRecognitionListener.RESULTS_RECOGNITION, candidates);
        dismiss();
        if (listener != null) {
            listener.onResults(results);
        }
    }
}

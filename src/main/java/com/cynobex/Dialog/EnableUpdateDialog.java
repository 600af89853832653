/*
 * Asks whether to start the update and reports the answer to the listener passed to newInstance.
 */
package com.cynobex.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cynobex.R;

/**
 * Non-cancelable question; exactly one listener method runs when a button closes it.
 */
public class EnableUpdateDialog extends DialogFragment {
    public static final String TAG = EnableUpdateDialog.class.getSimpleName();

    public interface onClickListener {
        void onEnableUpdate();
        void onCancel();
    }

    private onClickListener listener;

    public EnableUpdateDialog() {
        // Making it non-cancelable here keeps it open through the back key and outside taps, so
        // one of the buttons has to be pressed.
        setCancelable(false);
    }

    /**
     * Stores the listener in a field only; an instance made with the bare constructor has no
     * listener for the buttons to call.
     */
    public static EnableUpdateDialog newInstance(onClickListener listener) {
        EnableUpdateDialog dialog = new EnableUpdateDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_enable_update)
                .setPositiveButton(R.string.dialog_start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Start leads to onEnableUpdate and Cancel leads to onCancel; the dialog
                        // closes itself after either.
                        listener.onEnableUpdate();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .create();
    }
}

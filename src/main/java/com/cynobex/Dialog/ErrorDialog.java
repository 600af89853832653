/*
 * Shows a message chosen by resource id and tells the listener each time the dialog is dismissed.
 */
package com.cynobex.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cynobex.R;

/**
 * A message with one OK button; the listener's onDismiss runs when it closes.
 */
public class ErrorDialog extends DialogFragment {
    public static final String TAG = ErrorDialog.class.getSimpleName();
    private static final String ARG_MESSAGE = "message";

    public interface onClickListener {
        void onDismiss();
    }

    private onClickListener listener;

    public static ErrorDialog newInstance(onClickListener listener, int messageId, boolean cancelable) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        // The id travels in the arguments bundle, so the message survives re-creation; the
        // listener does not.
        args.putInt(ARG_MESSAGE, messageId);
        dialog.setArguments(args);
        // With cancelable true, back presses and outside taps also close the dialog and still
        // reach onDismiss.
        dialog.setCancelable(cancelable);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener may be null, and then the dismissal is silent.
        if (listener != null) {
            listener.onDismiss();
        }
    }
}

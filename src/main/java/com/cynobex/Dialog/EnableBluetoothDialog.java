/*
 * Asks whether to turn Bluetooth on and reports the choice to the listener given to newInstance.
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
public class EnableBluetoothDialog extends DialogFragment {
    public static final String TAG = EnableBluetoothDialog.class.getSimpleName();

    public interface onClickListener {
        void onEnableBluetooth();
        void onCancel();
    }

    private onClickListener listener;

    public EnableBluetoothDialog() {
        // Set in the constructor so back presses and outside taps never dismiss it; only the two
        // buttons close it.
        setCancelable(false);
    }

    /**
     * The listener lives only in this field, not in the arguments, so it has to be supplied
     * through this factory.
     */
    public static EnableBluetoothDialog newInstance(onClickListener listener) {
        EnableBluetoothDialog dialog = new EnableBluetoothDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_enable_bluetooth)
                .setPositiveButton(R.string.dialog_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button reaches onEnableBluetooth and the negative one
                        // reaches onCancel; the dialog closes itself after either.
                        listener.onEnableBluetooth();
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

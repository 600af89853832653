/*
 * Asks the user to choose between two modes in a dialog that can't be dismissed without a choice,
 * and passes the choice to a callback. newInstance stores the listener, and onCreateDialog maps
 * the positive button to OTAMode and the negative button to ThreeByteMode. Either button also
 * closes the dialog.
 */
package com.cynobex.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cynobex.R;

public class ChooseOTAModeDialog extends DialogFragment {
    public static final String TAG = ChooseOTAModeDialog.class.getSimpleName();

    /**
     * Implemented by the caller; when a listener is set, each button press calls exactly one of
     * these methods.
     */
    public interface onClickListener {
        void OTAMode();
        void ThreeByteMode();
    }

    private onClickListener listener;
    public ChooseOTAModeDialog() {
        // Set in the constructor, so every instance, including one the system recreates, ignores
        // back presses and outside touches.
        setCancelable(false);
    }

    /**
     * This factory is the only place the listener is set. A dialog that the system recreates has
     * none, so its buttons only close it.
     */
    public static ChooseOTAModeDialog newInstance(onClickListener listener) {
        ChooseOTAModeDialog dialog = new ChooseOTAModeDialog();
        dialog.setOnClickListener(listener);
        return dialog;
    }

    private void setOnClickListener(onClickListener listener){ this.listener = listener;}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // With no title, the message alone explains the two buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(null)
                .setMessage(R.string.dialog_choose_mode)
                .setPositiveButton(R.string.dialog_ota, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.OTAMode();
                    }
                })
                .setNegativeButton(R.string.dialog_3byte, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.ThreeByteMode();
                    }
                });
        return builder.create();
    }
}

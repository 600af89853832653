/*
 * Screen for viewing and editing three four-digit hex codes that UuidManager stores as full UUIDs.
 * onCreateView inflates the layout and keeps the fields and buttons. onActivityCreated runs after
 * it, loads the saved Uuid into the fields and wires both buttons. Default refills the fields from
 * a newly constructed Uuid without saving. Save checks the three codes, turns each into a full
 * UUID by appending a fixed tail, stores them and reports the result in an ErrorDialog.
 */
package com.cynobex.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cynobex.Dialog.ErrorDialog;
import com.cynobex.R;
import com.cynobex.Utils;
import com.cynobex.Uuid;
import com.cynobex.UuidManager;

import java.util.UUID;

public class Setting extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Appended to a four-digit code to form a full UUID string. UUID.fromString reads the short
     * first group as hex, so "abcd" gives a UUID that prints as "0000abcd" followed by this tail.
     */
    private static final String UUID_TAIL = "-0000-1000-8000-00805f9b34fb";

    private EditText service, resp, write;
    private Button defaultBtn, saveBtn;
    private String mParam1, mParam2;

    /**
     * Puts both values in the argument bundle so they survive recreation of the fragment; onCreate
     * reads them back from there.
     */
    public static Setting newInstance(String param1, String param2) {
        Setting fragment = new Setting();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public Setting() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setting, container, false);
        service = view.findViewById(R.id.update_code_service);
        resp = view.findViewById(R.id.resp_indication_characteristic);
        write = view.findViewById(R.id.write_code_request_charateristic);
        defaultBtn = view.findViewById(R.id.setdefault);
        saveBtn = view.findViewById(R.id.save);
        // Each button is given half the device width, so the two together span the screen.
        defaultBtn.setLayoutParams(new LinearLayout.LayoutParams(Utils.getDeviceWidth(getActivity()) / 2, ViewGroup.LayoutParams.MATCH_PARENT));
        saveBtn.setLayoutParams(new LinearLayout.LayoutParams(Utils.getDeviceWidth(getActivity()) / 2, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hide the buttons while the soft keyboard takes up a large part of the screen
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: a root height of 1920 and a view height of 1200 give a difference of
                // 720, which is above 640, so the buttons are hidden. With a view height of 1700
                // the difference is 220 and they stay visible.
                int heightDiff = view.getRootView().getHeight() - view.getHeight();
                if (heightDiff > view.getRootView().getHeight() / 3) {
                    defaultBtn.setVisibility(View.INVISIBLE);
                    saveBtn.setVisibility(View.INVISIBLE);
                } else {
                    defaultBtn.setVisibility(View.VISIBLE);
                    saveBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fields assigned in onCreateView are used here, which relies on onCreateView having
        // run before this callback.
        UuidManager uuidManager = new UuidManager(getActivity());
        Uuid uuid = uuidManager.get();
        // A stored UUID printing as "0000abcd-..." splits to "0000abcd", and substring(4) leaves
        // "abcd", the same four-digit form that Save accepts. The first four hex digits of the
        // group are not shown.
        service.setText(uuid.getUUID_UPDATE_CODE_SERVICE().toString().split("-")[0].substring(4));
        resp.setText(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString().split("-")[0].substring(4));
        write.setText(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString().split("-")[0].substring(4));
        defaultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only fills the fields from a new Uuid's values; nothing is stored until Save
                // passes its checks.
                Uuid uuid = new Uuid();
                service.setText(uuid.getUUID_UPDATE_CODE_SERVICE().toString().split("-")[0].substring(4));
                resp.setText(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString().split("-")[0].substring(4));
                write.setText(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString().split("-")[0].substring(4));
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must be exactly four hex digits long. Otherwise nothing is
                // saved and the error dialog is shown instead.
                if (service.getText().toString().length() == 4 && resp.getText().toString().length() == 4 && write.getText().toString().length() == 4
                        && (service.getText().toString() + resp.getText() + write.getText()).matches("[0-9a-fA-F]*")) {
                    Uuid uuid = new Uuid();
                    // The code has already been checked as four hex digits, so code plus tail
                    // forms a well-formed UUID string for fromString.
                    uuid.setUUID_UPDATE_CODE_SERVICE(UUID.fromString(service.getText().toString() + UUID_TAIL));
                    uuid.setUUID_RESP_INDICATION_CHARACTERISTIC(UUID.fromString(resp.getText().toString() + UUID_TAIL));
                    uuid.setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID.fromString(write.getText().toString() + UUID_TAIL));
                    UuidManager uuidManager = new UuidManager(getActivity());
                    uuidManager.save(uuid);
                    // Success is also reported through ErrorDialog, using the success message; the
                    // empty onDismiss means closing it triggers nothing.
                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {

                        }
                    }, R.string.dialog_save_successfully, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                } else {
                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {

                        }
                    }, R.string.dialog_error_uuid, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                }


            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}

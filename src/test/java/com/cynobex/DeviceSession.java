package com.cynobex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cynobex.Ble.BleDevicesScanner;
import com.cynobex.FileChooser.FileChooser;
import com.cynobex.Fragment.BleDevicesList;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.StandInDevice;
import standin.StandInRadio;

/**
 * A user's session with one stand-in device: scan, open it, choose files, read the screen.
 */
public abstract class DeviceSession {
    protected final Host host = new Host();
    protected StandInRadio radio;
    protected MainActivity main;
    protected ActivityController<UpdateActivity> update;
    /** Runs after the tap, before the update screen starts connecting. */
    protected Runnable beforeShow = () -> { };
    /** Every text the status bar showed. */
    protected final List<String> stages = new ArrayList<String>();

    @After
    public void stop() {
        if (update != null && !update.get().isDestroyed()) {
            close();
        }
        radio.shutDown();
        // Statics outlive the test in Robolectric's one process: the next test starts unscanned.
        if (BleDevicesScanner.isScanning) {
            BleDevicesList.scanner.stop();
        }
    }

    /**
     * Leaves the update screen. Its onDestroy binds BleService and unbinds it at once, and
     * unregisters its receiver; Android then drops the connection callback and any broadcast
     * still queued for it, but Robolectric delivers them to the detached fragment, whose failures
     * there are let pass.
     */
    protected void close() {
        update.pause().stop().destroy();
        for (int late = 0; late < 5; late++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            } catch (NullPointerException | IllegalStateException lateDelivery) {
                // the next one, if any
            }
        }
    }

    /** Scans, taps the device's row and shows the update screen that the tap asks for. */
    protected UpdateActivity open(StandInDevice device) {
        radio = new StandInRadio(host.app, device);
        radio.switchOn();
        main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return reopen();
    }

    /** Taps the device again in the list, as after going back to it. */
    protected UpdateActivity reopen() {
        ((Button) main.findViewById(R.id.scan)).performClick();
        ListView list = main.findViewById(android.R.id.list);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        update = host.startNext(main, UpdateActivity.class);
        assertNotNull(update);
        Runnable release = radio.hold();
        beforeShow.run();
        Host.show(update);
        ((TextView) update.get().findViewById(R.id.status_bar)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                stages.add(s.toString());
            }
        });
        release.run();
        return update.get();
    }

    protected String text(int id) {
        return ((TextView) update.get().findViewById(id)).getText().toString();
    }

    protected boolean waitFor(java.util.function.BooleanSupplier condition) {
        return host.waitFor(condition, 20000);
    }

    protected boolean enabled(int id) {
        return update.get().findViewById(id).isEnabled();
    }

    protected void click(int id) {
        update.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog with this tag on the update screen, or null. */
    protected String dialog(String tag) {
        DialogFragment fragment = (DialogFragment) update.get().getFragmentManager().findFragmentByTag(tag);
        if (fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()) {
            return null;
        }
        return ((TextView) fragment.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected void press(String tag, int button) {
        DialogFragment fragment = (DialogFragment) update.get().getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a file under external storage. */
    protected static File store(String path, byte[] bytes) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Taps the choose button, walks the chooser through the given entries (folders, then the
     * file) and hands its result back to the update screen, as the system would.
     */
    protected <T extends FileChooser> T choose(int button, Class<T> type, String... taps) {
        update.pause();
        click(button);
        ActivityController<T> chooser = host.startNext(update.get(), type);
        assertNotNull(chooser);
        T activity = Host.show(chooser);
        for (String tap : taps) {
            ListView list = activity.getListView();
            int position = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i).equals(tap)) {
                    position = i;
                }
            }
            assertTrue("no entry " + tap, position >= 0);
            list.performItemClick(null, position, position);
        }
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        shadowOf(update.get()).receiveResult(new Intent(update.get(), type), Activity.RESULT_OK, result);
        update.resume();
        chooser.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}

package com.cynobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Host;
import standin.StandInDevice;
import standin.StandInRadio;

@RunWith(RobolectricTestRunner.class)
public class OpenDeviceTest {
    private final Host host = new Host();
    private StandInRadio radio;
    private ActivityController<UpdateActivity> update;
    private final List<String> stages = new ArrayList<String>();

    @After
    public void stop() {
        if (update != null) {
            update.pause().stop().destroy();
        }
        radio.shutDown();
    }

    /** Scans, taps the device's row and starts the update screen that the tap asks for. */
    private UpdateActivity open(StandInDevice device) {
        radio = new StandInRadio(host.app, device);
        radio.switchOn();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ((Button) main.findViewById(R.id.scan)).performClick();
        ListView list = main.findViewById(android.R.id.list);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        update = host.startNext(main, UpdateActivity.class);
        assertNotNull(update);
        Runnable release = radio.hold();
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

    private static String text(UpdateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anOtaDeviceShowsTheOtaIdsWhenConnected() {
        UpdateActivity activity = open(standin.StandIns.flow1());
        assertTrue(host.waitFor(() -> activity.findViewById(R.id.mainview).getVisibility() == View.VISIBLE, 10000));
        assertEquals("OTA Service ID:feba", text(activity, R.id.serviceid));
        assertEquals("OTA_CMD ID:fa11", text(activity, R.id.respcharid));
        assertEquals("OTA_DATA ID:fa10", text(activity, R.id.writecodeid));
        ImageView connect = activity.findViewById(R.id.connect);
        assertEquals(R.drawable.connect_checkmark, shadowOf(connect.getDrawable()).getCreatedFromResId());
        assertTrue(stages.contains(activity.getString(R.string.slave2master) + "\n->Services discovering<-"));
        assertTrue(stages.contains(activity.getString(R.string.master2slave) + "\n->Service found out, Initializing<-"));
    }

    @Test
    public void aThreeByteDeviceShowsTheUuidsInUse() {
        UpdateActivity activity = open(standin.StandIns.threeByte());
        assertTrue(host.waitFor(() -> activity.findViewById(R.id.mainview).getVisibility() == View.VISIBLE, 10000));
        assertEquals("Service ID:ffb0", text(activity, R.id.serviceid));
        assertEquals("Resp. Char. ID:ffb1", text(activity, R.id.respcharid));
        assertEquals("Write Code Char. ID:ffb2", text(activity, R.id.writecodeid));
        assertTrue(host.waitFor(() -> activity.findViewById(R.id.choosefile).isEnabled(), 5000));
    }
}

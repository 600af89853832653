/*
 * Opens one device of each flow and checks what the update screen shows once connected: the
 * service and characteristic ids, and for the OTA flow also the checkmark icon and two stages
 * recorded in DeviceSession.stages. Both tests wait for mainview to become visible before reading
 * the ids.
 */
package com.cynobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class OpenDeviceTest extends DeviceSession {

    @Test
    public void anOtaDeviceShowsTheOtaIdsWhenConnected() {
        UpdateActivity activity = open(StandIns.flow1());
        // mainview becoming visible marks the point where the ids are filled in.
        assertTrue(waitFor(() -> activity.findViewById(R.id.mainview).getVisibility() == View.VISIBLE));
        assertEquals("OTA Service ID:feba", text(R.id.serviceid));
        assertEquals("OTA_CMD ID:fa11", text(R.id.respcharid));
        assertEquals("OTA_DATA ID:fa10", text(R.id.writecodeid));
        ImageView connect = activity.findViewById(R.id.connect);
        assertEquals(R.drawable.connect_checkmark, shadowOf(connect.getDrawable()).getCreatedFromResId());
        // stages keeps every status bar text, so stages already replaced on screen can still be
        // checked.
        assertTrue(stages.contains(activity.getString(R.string.slave2master) + "\n->Services discovering<-"));
        assertTrue(stages.contains(activity.getString(R.string.master2slave) + "\n->Service found out, Initializing<-"));
    }

    @Test
    public void aThreeByteDeviceShowsTheUuidsInUse() {
        UpdateActivity activity = open(StandIns.threeByte());
        assertTrue(waitFor(() -> activity.findViewById(R.id.mainview).getVisibility() == View.VISIBLE));
        assertEquals("Service ID:ffb0", text(R.id.serviceid));
        assertEquals("Resp. Char. ID:ffb1", text(R.id.respcharid));
        assertEquals("Write Code Char. ID:ffb2", text(R.id.writecodeid));
        // The button is awaited on its own rather than taken from the visibility wait.
        assertTrue(waitFor(() -> enabled(R.id.choosefile)));
    }
}

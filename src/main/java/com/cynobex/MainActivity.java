package com.cynobex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.cynobex.Fragment.BleDevicesList;
import com.cynobex.Log.AmiccomLogWriter;

/**
 * The launcher activity: shows the device list. The static fields are shared with the fragments.
 */
public class MainActivity extends FragmentActivity {
    public static AmiccomLogWriter Log = new AmiccomLogWriter();
    /**
     * One preferences file for the whole app, so the device list and the update screen share it.
     */
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;
    public static boolean intoUpdate = false;
    public static int enterOnce = 0;
    public static int disOnce = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        if (savedInstanceState == null) {
            // The update notification opens this screen with a delay in seconds before the list
            // shows.
            long delay = getIntent().getLongExtra("MainPageDelay", 0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, BleDevicesList.newInstance())
                                .commitAllowingStateLoss();
                    }
                }
            }, delay * 1000);
        }
    }
}

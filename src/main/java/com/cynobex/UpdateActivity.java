/*
 * Shows the Update fragment and hands it the device name and address from the launching intent.
 */
package com.cynobex;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.cynobex.Fragment.Update;

/**
 * Hosts the update screen for the device named in the extras DEVICE_NAME and DEVICE_ADDRESS.
 */
public class UpdateActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // Runs only on first creation; after a re-creation the fragment manager restores the
        // existing fragment, so adding again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.update_container, Update.newInstance(
                            getIntent().getStringExtra(Update.EXTRAS_DEVICE_NAME),
                            getIntent().getStringExtra(Update.EXTRAS_DEVICE_ADDRESS)))
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counts every start in the counter shared through MainActivity, including returns from
        // other screens.
        MainActivity.enterOnce++;
    }
}

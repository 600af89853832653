/*
 * Drives the app under Robolectric and reports the scan result as printed text and as a rendered
 * image.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cynobex.MainActivity;
import com.cynobex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: runs the app in Robolectric beside the stand-in devices, taps Scan, lets
 * the scan run, prints the list and saves the screen to target/screen-devices.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        StandInRadio radio = new StandInRadio(host.app, StandIns.all());
        radio.switchOn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        host.waitFor(() -> activity.findViewById(R.id.scan) != null, 2000);
        ((Button) activity.findViewById(R.id.scan)).performClick();
        // A condition that never holds just runs the main looper for about two seconds, long
        // enough for several radio scan ticks.
        host.waitFor(() -> false, 2000);

        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.device_name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.device_address)).getText());
        }
        System.out.println(((TextView) activity.findViewById(R.id.device_number)).getText());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen-devices.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getPath());
        radio.shutDown();
    }
}

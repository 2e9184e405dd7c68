/*
 * Starts the kiosk under Robolectric, its host here: builds MainActivity and lets it run for
 * kiosk.seconds (default 60) of real time, the main looper's clock moving with it, printing each
 * screen the kiosk shows. Not a test: surefire runs it only when named, as the README shows.
 */
package ma.mogacode.mistersignage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Kiosk {
    @Test public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) root.getChildAt(0);
        String shown = null;
        for (int s = 0; s < Integer.getInteger("kiosk.seconds", 60); s++) {
            String now = status.getVisibility() == View.VISIBLE ? status.getText().toString() : "(player page)";
            if (!now.equals(shown)) System.out.println("kiosk at " + s + " s: " + (shown = now));
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}

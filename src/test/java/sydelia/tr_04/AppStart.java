package sydelia.tr_04;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HeaterController;

/**
 * Starts the app in Robolectric, its host here, against the heater controller's stand-in from
 * stubs/, which prints each command that the app sends. Not one of the tests; run it with
 * mvn -q test -Dtest=AppStart [-Dport=8899] [-Dseconds=20]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        HeaterController controller = new HeaterController(Integer.getInteger("port", 8899));
        controller.start();
        // The address is the one the app's settings screen would have saved.
        RuntimeEnvironment.getApplication().getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE)
                .edit().putString("IPAddress", "127.0.0.1")
                .putString("IPPort", String.valueOf(controller.getPort())).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int second = 1; second <= Integer.getInteger("seconds", 20); second++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(second + " s: set " + activity.tvTemperature.getText()
                    + ", measured " + activity.tvMeasureTemperature.getText());
        }
        activity.TCPDisconnect();
        controller.close();
    }
}

/*
 * Drives MainActivity under Robolectric against HeaterController servers on the loopback address,
 * and asserts what the screen shows, which commands reach the server and how the connection ends.
 * Each test saves an address and port to the app's preferences, builds the activity with start(),
 * then checks the views directly or waits for the client thread's results. The waitFor and idleFor
 * helpers keep running the main looper while the client thread works, so that UI updates it posts
 * get applied. Every server a test starts is recorded, so tearDown can stop the client thread and
 * then close each server.
 */
package sydelia.tr_04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.HeaterController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * HeaterController answers this command with every value it holds, each written as NAME=value
     * and ended by '\r'; any other command except Q_SPWR, Q_SMODE and Q_STEMP gets an empty reply.
     */
    private static final String POLL = "Q_ALL_USER_SET=?";

    /**
     * Holds every server a test started, including the second one in the reconnect test, so that
     * tearDown closes them all.
     */
    private final List<HeaterController> controllers = new ArrayList<>();
    /**
     * Kept so a test can call recreate on the same activity; activity is then reassigned, so
     * tearDown disconnects the new instance.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @After
    public void tearDown() throws IOException {
        // The client thread spins until it is told to stop.
        if (activity != null) {
            activity.TCPDisconnect();
        }
        // Closing a server closes both its listening socket and its current client socket, which
        // ends its accept loop and its reading thread.
        for (HeaterController controller : controllers) {
            controller.close();
        }
    }

    /**
     * Port 0 lets the system choose a free port. Each value must have the form NAME=value; it is
     * split at the first '=' and replaces that default.
     */
    private HeaterController controller(String... values) throws IOException {
        HeaterController controller = new HeaterController(0, values);
        controller.start();
        controllers.add(controller);
        return controller;
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE);
    }

    /** Starts the app pointed at this port, as saved by its own settings. */
    private MainActivity start(int port) {
        // commit writes synchronously, so the saved address is in place before setup() creates the
        // activity, which reads it while starting.
        preferences().edit().putString("IPAddress", "127.0.0.1")
                .putString("IPPort", String.valueOf(port)).commit();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        return activity;
    }

    /** A port on this machine where nothing listens: the client thread ends at once. */
    private static int closedPort() throws IOException {
        // The socket is closed by try-with-resources before the port is returned, so nothing
        // listens there when the app connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Checks the condition at least once, even when seconds is 0, and fails with "timed out" once
     * the deadline passes; with 5 seconds that is about 250 rounds of 20 ms.
     */
    private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Runs UI work posted by the client thread before the condition reads the views.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Keeps the main looper running for a fixed time without any condition, so a test can show
     * that something did not happen in that time.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private int icon(int id) {
        // Reads the drawable resource that the view's background was created from, so each icon
        // can be compared to R.drawable ids.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background() {
        // Assumes the layout background is a plain ColorDrawable, as the main and settings screens
        // set it.
        return ((ColorDrawable) activity.findViewById(R.id.layout_app).getBackground()).getColor();
    }

    private long vibration() {
        // The duration of the last vibration the app requested, in milliseconds.
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void assertIcons(int... expected) {
        // Two expected values select the power buttons; any other count selects the three mode
        // buttons, in the order fan, heating, timer.
        int[] ids = expected.length == 2 ? new int[] {R.id.button_power_on, R.id.button_power_off}
                : new int[] {R.id.button_arifan, R.id.button_heating, R.id.button_timer};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], icon(ids[i]));
        }
    }

    /** The screen after the replies Q_T1=235, Q_STEMP=22, Q_MAXTEMP=45, Q_SPWR=1 and Q_SMODE=2. */
    private void assertScreenShowsTheReplies() {
        SeekBar slider = activity.findViewById(R.id.seekBar_temperature);
        // Q_T1 is in tenths of a degree: 235 gives 23.5°C.
        assertEquals("23.5°C", text(R.id.textView_meas_temperature));
        assertEquals("22°C", text(R.id.textView_temperature));
        // The slider runs from 10 degrees up, so Q_MAXTEMP=45 gives a maximum of 45 - 10 = 35, and
        // Q_STEMP=22 gives progress 22 - 10 = 12.
        assertEquals(35, slider.getMax());
        assertEquals(12, slider.getProgress());
        // Q_SPWR=1 lights power-on; Q_SMODE=2 lights only the timer.
        assertIcons(R.drawable.ic_poweron_on, R.drawable.ic_poweroff_off);
        assertIcons(R.drawable.ic_airfan_off, R.drawable.ic_heating_off, R.drawable.ic_timer_on);
    }

    @Test
    public void startOpensTheMainScreenWithTheSavedAddressAndConnects() throws Exception {
        // With no values given, the server uses its defaults, including Q_VER=12.
        HeaterController controller = controller();
        start(controller.getPort());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_settings).getVisibility());
        assertEquals(Color.BLACK, background());
        assertEquals(3, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
        assertEquals("127.0.0.1", text(R.id.editTextIPAddress));
        assertEquals(String.valueOf(controller.getPort()), text(R.id.editTextIPPort));
        // The progress dialog is already showing when setup() returns.
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
    }

    @Test
    public void emptyOrMissingSavedAddressFallsBackToTheDefaults() throws Exception {
        // The activity starts first, then the preferences are changed and LoadSettings is called
        // again, so this checks reading alone: an empty address and a missing port each give the
        // default.
        start(closedPort());
        preferences().edit().putString("IPAddress", "").remove("IPPort").commit();

        activity.LoadSettings();

        assertEquals("10.10.100.254", activity.IPAddress);
        assertEquals("8899", activity.IPPort);
    }

    @Test
    public void pollAsksForAllSettingsAndTheVersionReplyClosesTheDialog() throws Exception {
        HeaterController controller = controller();
        start(controller.getPort());

        // The poll reply includes Q_VER, which this test expects to close the dialog.
        waitFor(() -> !dialog().isShowing(), 5);

        assertEquals(POLL, controller.received().get(0));
    }

    @Test
    public void dialogClosesByItselfAfterEightPollsWithNoVersionReply() throws Exception {
        start(closedPort());

        // Nothing answers on a closed port, so the dialog must still show at 11 seconds and close
        // within the following 8.
        idleFor(11000);
        assertTrue(dialog().isShowing());
        waitFor(() -> !dialog().isShowing(), 8);
    }

    @Test
    public void repliesFillTheScreen() throws Exception {
        HeaterController controller =
                controller("Q_T1=235", "Q_STEMP=22", "Q_MAXTEMP=45", "Q_SPWR=1", "Q_SMODE=2");
        start(controller.getPort());

        // A LinkedHashMap keeps a key in its first-inserted place, so Q_SMODE stays the last line
        // of the poll reply. Its default of 1 means heating, so the timer icon appears only once
        // that overridden line is parsed.
        waitFor(() -> icon(R.id.button_timer) == R.drawable.ic_timer_on, 5);

        assertScreenShowsTheReplies();
    }

    @Test
    public void powerButtonsSendTheirCommandSwapTheIconsAndVibrate() throws Exception {
        HeaterController controller = controller();
        start(controller.getPort());

        activity.findViewById(R.id.button_power_on).performClick();
        // The icons and vibration are checked straight after the click, because the command
        // reaches the server only later, on the client thread.
        assertIcons(R.drawable.ic_poweron_on, R.drawable.ic_poweroff_off);
        assertEquals(80, vibration());
        waitFor(() -> controller.received().contains("Q_SPWR=1"), 5);

        activity.findViewById(R.id.button_power_off).performClick();
        assertIcons(R.drawable.ic_poweron_off, R.drawable.ic_poweroff_on);
        waitFor(() -> controller.received().contains("Q_SPWR=0"), 5);
    }

    @Test
    public void modeButtonsSendTheirModeAndTheIconsFollow() throws Exception {
        HeaterController controller = controller();
        start(controller.getPort());

        activity.findViewById(R.id.button_arifan).performClick();
        assertIcons(R.drawable.ic_airfan_on, R.drawable.ic_heating_off, R.drawable.ic_timer_off);
        assertEquals(80, vibration());
        waitFor(() -> controller.received().contains("Q_SMODE=0"), 5);

        activity.findViewById(R.id.button_heating).performClick();
        assertIcons(R.drawable.ic_airfan_off, R.drawable.ic_heating_on, R.drawable.ic_timer_off);
        waitFor(() -> controller.received().contains("Q_SMODE=1"), 5);

        activity.findViewById(R.id.button_timer).performClick();
        assertIcons(R.drawable.ic_airfan_off, R.drawable.ic_heating_off, R.drawable.ic_timer_on);
        waitFor(() -> controller.received().contains("Q_SMODE=2"), 5);
    }

    @Test
    public void sliderShowsAndSendsTheTemperatureAndHoldsThePollOff() throws Exception {
        HeaterController controller = controller();
        start(controller.getPort());
        waitFor(() -> controller.received().contains(POLL), 5);
        SeekBar slider = activity.findViewById(R.id.seekBar_temperature);
        // The shadow returns the slider's registered listener, so the test can call it the way a
        // drag would: start, change with fromUser true, stop.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();

        listener.onStartTrackingTouch(slider);
        slider.setProgress(15);
        // Progress 15 plus the 10-degree offset gives 25°C.
        listener.onProgressChanged(slider, 15, true);
        assertEquals("25°C", text(R.id.textView_temperature));
        listener.onStopTrackingTouch(slider);
        waitFor(() -> controller.received().contains("Q_STEMP=25"), 5);

        // Counted after the send. No new poll may arrive within 4 seconds of release, and polling
        // must resume within the next 6.
        int polls = Collections.frequency(controller.received(), POLL);
        idleFor(4000);
        assertEquals(polls, Collections.frequency(controller.received(), POLL));
        waitFor(() -> Collections.frequency(controller.received(), POLL) > polls, 6);
    }

    @Test
    public void settingsShowTheFieldsAndSaveStoresThem() throws Exception {
        start(closedPort());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_settings).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_main).getVisibility());
        assertEquals(Color.WHITE, background());

        ((TextView) activity.findViewById(R.id.editTextIPAddress)).setText("127.0.0.2");
        ((TextView) activity.findViewById(R.id.editTextIPPort)).setText("9001");
        activity.findViewById(R.id.buttonIPSave).performClick();

        assertEquals("127.0.0.2", preferences().getString("IPAddress", null));
        assertEquals("9001", preferences().getString("IPPort", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_settings).getVisibility());
        assertEquals(Color.BLACK, background());
        assertEquals(80, vibration());
    }

    @Test
    public void reconnectDropsTheConnectionAndConnectsToTheSavedAddress() throws Exception {
        HeaterController first = controller();
        start(first.getPort());
        waitFor(() -> !dialog().isShowing(), 5);
        // Captured before the reconnect, so the test can check that the old thread ended and the
        // old socket closed.
        Thread client = activity.clientThread;
        Socket socket = activity.socket;
        // Only the port changes, so the saved address stays 127.0.0.1.
        HeaterController second = controller();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ((TextView) activity.findViewById(R.id.editTextIPPort)).setText(String.valueOf(second.getPort()));
        activity.findViewById(R.id.buttonIPSave).performClick();

        shadowOf(activity).clickMenuItem(R.id.action_reconnect);

        assertTrue(dialog().isShowing());
        waitFor(() -> !client.isAlive(), 5);
        assertTrue(socket.isClosed());
        waitFor(() -> second.received().contains(POLL), 5);
    }

    @Test
    public void recreatingTheScreenClosesTheOldConnectionAndStopsItsPoll() throws Exception {
        HeaterController controller = controller();
        MainActivity old = start(controller.getPort());
        waitFor(() -> !dialog().isShowing(), 5);
        Socket socket = old.socket;

        // recreate destroys the old instance and builds a new one, which connects again to the
        // same server.
        activity = screen.recreate().get();

        waitFor(socket::isClosed, 5);
        // If DataSend stays empty on the old instance, nothing still writes a poll into it.
        old.DataSend = "";
        idleFor(2500);
        assertEquals("", old.DataSend);
    }

    @Test
    public void aSavedPortThatIsEmptyOrOutOfRangeEndsTheConnectionWithoutACrash() throws Exception {
        start(closedPort());
        // Synchronized because the handler runs on the client thread, not the test thread.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records uncaught exceptions instead of letting them end the run; the earlier handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // An empty port, and 70000, which is above 65535, the highest TCP port.
            for (String port : new String[] {"", "70000"}) {
                shadowOf(activity).clickMenuItem(R.id.action_settings);
                ((TextView) activity.findViewById(R.id.editTextIPPort)).setText(port);
                activity.findViewById(R.id.buttonIPSave).performClick();
                shadowOf(activity).clickMenuItem(R.id.action_reconnect);
                // Read after the reconnect, so this is the thread started for the new port.
                Thread client = activity.clientThread;
                waitFor(() -> !client.isAlive(), 5);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void exitDropsTheConnectionAndEndsWithStatusZero() throws Exception {
        start(closedPort());
        Thread client = activity.clientThread;
        // A one-element array, so the anonymous class can store the exit code it sees.
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission but turns System.exit into an exception, so the JVM that runs
        // the tests keeps going.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                // Records the code before throwing; the exception stops the exit.
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            assertThrows(SecurityException.class,
                    () -> shadowOf(activity).clickMenuItem(R.id.action_exit));
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals(0, status[0]);
        // The client thread must end too, even though the exit itself was stopped.
        waitFor(() -> !client.isAlive(), 5);
    }

    @Test
    public void backKeyDoesNothing() throws Exception {
        start(closedPort());

        // Sends both the press and the release, so a handler on either one would finish the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertFalse(activity.isFinishing());
    }

    @Test
    public void repliesOutOfRangeOrWithNoDigitsLeaveTheScreenAsItWas() throws Exception {
        start(closedPort());
        // Parser is called directly on the test thread, so no network is involved, and the valid
        // replies set a known screen first.
        for (String reply : new String[] {"Q_T1=235", "Q_STEMP=22", "Q_MAXTEMP=45", "Q_SPWR=1", "Q_SMODE=2"}) {
            activity.Parser(reply);
        }

        // None of these should change the screen. The temperature rejects 9991 and a value with no
        // digits. The set temperature rejects 9 and 101. The maximum rejects 34 and 61, while 35
        // and 60 are accepted. Power rejects 2, and mode rejects 3.
        for (String reply : new String[] {"Q_T1=9991", "Q_T1=abc", "Q_STEMP=9", "Q_STEMP=101",
                "Q_MAXTEMP=34", "Q_MAXTEMP=61", "Q_SPWR=2", "Q_SMODE=3"}) {
            activity.Parser(reply);
        }

        assertScreenShowsTheReplies();
    }

    @Test
    public void noReadingShowsDashesAndTheMaximumSetsTheSliderRange() throws Exception {
        start(closedPort());
        SeekBar slider = activity.findViewById(R.id.seekBar_temperature);

        // 9990 means there is no reading.
        activity.Parser("Q_T1=9990");
        assertEquals("--.- °C", text(R.id.textView_meas_temperature));
        activity.Parser("Q_MAXTEMP=60");
        assertEquals(50, slider.getMax());
        activity.Parser("Q_MAXTEMP=35");
        assertEquals(25, slider.getMax());
    }
}

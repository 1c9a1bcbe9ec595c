package com.obvaza.adminv2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.obvaza.adminv2.pages.Login;
import com.obvaza.adminv2.pages.Setup_Activity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import app.model.AppContextHolder;
import stubserver.StubServer;

/** Base of the job tests: the stub server in-process on a free loopback port, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * Phone and password pairs passed to logIn.
     */
    protected static final String ADMIN = "9000000001", ADMIN_PASSWORD = "admin123";
    protected static final String PROFESSOR = "9000000002", PROFESSOR_PASSWORD = "prof123";
    protected static final String STAFF = "9000000003", STAFF_PASSWORD = "staff123";
    protected StubServer server;
    protected Application app;

    /**
     * The default zone is saved because startServer changes it for the whole JVM, and stopServer
     * puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startServer() throws Exception {
        // A device up for a day: Ion's network thread runs a queued task once SystemClock.elapsedRealtime() passes its
        // place in the queue, so on Robolectric's clock (100 ms at the start) a request queued behind ~100 others waits for ever.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // Local time is made noon, so classes set relative to now stay within today.
        int utcMinute = (int) (System.currentTimeMillis() / 60000 % 1440);
        // At 05:00 UTC utcMinute is 300, so the offset is (720-300)*60 = 25200 s, or +07:00, which
        // makes local time noon. The range -11:59 to +12:00 stays within ZoneOffset's limits.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((720 - utcMinute) * 60)));
        // Port 0 lets the server take any free port.
        server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        app = RuntimeEnvironment.getApplication();
        new AppContextHolder(app);
        // commit, not apply, so the value is written before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setup_url", server.baseUrl()).commit();
        // Robolectric does not create the manifest's providers; Picasso needs its own for a context.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // A device set to automatic date and time, which the marking screens require.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
    }

    @After
    public void stopServer() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** The stub server's seed data, to change before restartServer. */
    protected static JsonObject seed() throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The stub server again on this seed, the app pointed at it. */
    protected void restartServer(JsonObject seed) throws IOException {
        // The seed file is temporary and removed when the JVM exits.
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        file.toFile().deleteOnExit();
        server.stop();
        server = StubServer.start(0, file);
        // The restarted server may have a new port, so the address is stored again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setup_url", server.baseUrl()).commit();
    }

    /** The first run as a user makes it: the institute code DEMO on the setup screen. */
    protected void setUpInstitute() {
        Setup_Activity setup = Robolectric.buildActivity(Setup_Activity.class).setup().get();
        type(setup, R.id.et_code, "DEMO");
        setup.setup(null);
        // Setup finishes only on success, so a rejected code times out here.
        await(setup::isFinishing);
    }

    /** Logs in on the Login screen; returns the screen it starts. */
    protected Intent logIn(String phone, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pass, password);
        while (shadowOf(login).getNextStartedActivity() != null) ;
        // The loop above cleared older started intents, so await sees only the one this login
        // starts.
        login.lo(null);
        return await(() -> shadowOf(login).getNextStartedActivity());
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Runs the main looper until the value is there (not null, not false): server answers arrive on it. */
    protected static <T> T await(Supplier<T> value) {
        AsyncServer ion = Ion.getDefault(RuntimeEnvironment.getApplication()).getServer();
        // Wall-clock limit of 20 s. The looper clock is not advanced here.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            T result = value.get();
            // Boolean false counts as "not yet", so predicates can be waited on.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            // Ion's network thread can sleep through a task posted just as it goes to sleep (AndroidAsync's selector
            // clears a wake-up that comes before its select); an empty task wakes it again.
            ion.post(() -> { });
            sleep(20);
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** Starts the screen the activity started last, as the app started it. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Waits for the activity's next started intent and checks it opens the type. */
    protected static Intent started(Activity from, Class<?> type) {
        // Fails if another screen was started first, since only the next started intent is
        // checked.
        Intent intent = await(() -> shadowOf(from).getNextStartedActivity());
        Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Turns the device's network on (wifi) or off. */
    protected void setOnline(boolean online) {
        // A null active network reads as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    /** Stores the session key the app sends, e.g. a stale one the server refuses. */
    protected void sessionKey(String key) {
        app.getSharedPreferences("store", Context.MODE_PRIVATE).edit().putString("r", key).commit();
    }

    /** The text of the TextView with the id inside the view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the id in the dialog. */
    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs the main looper's tasks that are due. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock by the time, running the tasks that fall due. */
    protected static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The scanner's radio hears an iBeacon of uuid f7826da6-0aa2-4e98-8024-bc5b71e0093e, major 1 and this minor. */
    protected static void hear(int minor) {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Waits until the scanner has registered a callback; before that the record would be lost.
        await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The minor is split into a high and a low byte, so 258 gives 1 and 2. Only the low 16
        // bits of minor are kept.
        byte[] ad = {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15,
                (byte) 0xf7, (byte) 0x82, 0x6d, (byte) 0xa6, 0x0a, (byte) 0xa2, 0x4e, (byte) 0x98,
                (byte) 0x80, 0x24, (byte) 0xbc, 0x5b, 0x71, (byte) 0xe0, 0x09, 0x3e,
                0, 1, (byte) (minor >> 8), (byte) minor, (byte) 0xc5};
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(ad), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** "HH:mm" this many minutes from the current minute (which has at least 15 s left). */
    protected static String at(int minutes) {
        while (LocalTime.now().getSecond() > 45) sleep(500);
        // After 45 s into a minute, the loop waits for the next minute so it does not roll over
        // between reading and use. At 12:00:30, at(5) gives "12:05".
        return LocalTime.now().truncatedTo(ChronoUnit.MINUTES).plusMinutes(minutes).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure rather than being ignored.
            throw new AssertionError(e);
        }
    }
}

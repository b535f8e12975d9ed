/*
 * Shared base of the Robolectric tests. Once per test class it starts the Python API server on a
 * free local port. Before each test it points the singleton AbsensiModel at that server, gives the
 * device an ANDROID_ID, grants the location and phone permissions and lets sound play. Helpers
 * then start MainActivity, fill in and submit the login form, and poll until background work has
 * changed the screen.
 */
package id.go.valletia.absensi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Runs the web API stand-in (stubs/api_server.py) for a test class and drives the app's screens. */
abstract class AppTestBase {

    static final String NIP = "198001012005011001"; // an account of stubs/accounts.csv
    static final String PASSWORD = "rahasia";

    /**
     * Static, so one server process serves every test of a class and stopServer can end it.
     */
    private static Process server;
    private static String apiPath;

    final AbsensiModel model = AbsensiModel.getInstance();
    MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again so the
        // Python server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The script path is relative, so tests must run from the project root with python3 on the
        // PATH; the server's output is thrown away.
        server = new ProcessBuilder("python3", "stubs/api_server.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        apiPath = "http://127.0.0.1:" + port + "/api.php";
        // Polls until the server accepts a connection: up to 101 attempts 50 ms apart, about five
        // seconds, after which the last connection error fails the class.
        for (int i = 0; ; i++) {
            try (Socket up = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i == 100)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void pointAppAtServer() {
        // AbsensiModel is a singleton that outlives each test, so the API path is set again before
        // every one.
        model.API_PATH = apiPath;
        // a phone has an ANDROID_ID, Robolectric's settings none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3a9c1e2b7d4068");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Gives every data source empty media info, so the app's sound can be prepared and played
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.frag_utama);
    }

    void login(String user, String password) {
        ((EditText) activity.findViewById(R.id.text_username)).setText(user);
        ((EditText) activity.findViewById(R.id.text_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
    }

    void loginToHome() throws Exception {
        start();
        login(NIP, PASSWORD);
        waitUntil(() -> screen() instanceof HomeFragment);
    }

    /** Lets the background task and then the main looper run until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds; idling the main looper each round delivers
        // what the background task posted back.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("timed out");
    }
}

/*
 * Prepares every test by resetting the login part of AppData and the Facebook token, then giving a
 * fresh CoreoServer a temporary coreos folder, which it stops afterwards. Subclasses drive the app
 * through Robolectric activities while its network requests run on real threads, so the helpers
 * poll the main looper until a start, a dialog or a condition appears. post lets a test change the
 * server's users directly, and the start helpers put the app on the login choice screen.
 */
package com.rendalin.rendalin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.CoreoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the job tests: a clean app state, the stand-in server on the port that the app's
 * settings name, and ways to wait for replies and read what the app shows.
 */
public abstract class AppTest {

    /**
     * JUnit deletes the folder after each test, so every test's server begins with no coreos.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected CoreoServer server;
    protected File coreoDir;

    @Before
    public void cleanState() throws Exception {
        // The singleton outlives any single activity, so these fields are reset here rather than
        // by the app.
        AppData app = AppData.getInstance();
        app.loggedIn = false;
        app.tutorialShown = false;
        app.currentUser = null;
        AccessToken.setCurrentAccessToken(null);
        coreoDir = temp.newFolder("coreos");
        // The server is given coreoDir, which is the folder PositionSelectTest.image writes its
        // PNGs into before the app asks for them.
        server = new CoreoServer(8080, coreoDir);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds: the app's requests run on real threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 15 s deadline with 20 ms pauses allows roughly 750 polls before the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling runs the callbacks that the app's threads posted to the main thread; without
            // it no reply would reach the UI.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The intent of the next activity that the given one starts, once it does. */
    protected static Intent waitForStart(AppCompatActivity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found. Each
        // getNextStartedActivity call takes an intent off, so a later call waits for a further
        // start.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static void assertStarts(AppCompatActivity activity, Class<?> expected) throws Exception {
        // Compares class names from the intent's component, and waits through waitForStart up to
        // the same deadline.
        assertEquals(expected.getName(), waitForStart(activity).getComponent().getClassName());
    }

    /** The text of the message dialog that Util shows, once one is shown. */
    protected static String waitForMessage(AppCompatActivity activity) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Message Dialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Message Dialog");
        // Fails plainly if the fragment is found but its dialog was not built.
        assertNotNull(dialog.getDialog());
        // android.R.id.message is the TextView where an AlertDialog shows its message, so this is
        // the text that MessageDialog set.
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Sends a form to the stand-in server, as another user of the app would. */
    protected static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/" + path).openConnection();
        // setDoOutput makes the connection send a POST with the form as its body, so the form must
        // already be URL-encoded, as in "ann%40x.it".
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // reply as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Starts the app with the tutorial seen, so the login choice stays. */
    protected static ChooseLoginActivity startAtLoginChoice() {
        // The flag is written before the activity is built, because the activity reads it while
        // starting.
        prefs().edit().putBoolean("tutorial-shown", true).commit();
        return Robolectric.buildActivity(ChooseLoginActivity.class).setup().get();
    }

    /** Starts the app with the tutorial seen and clicks a button of the login choice. */
    protected static Intent openFromLoginChoice(int buttonId) throws Exception {
        ChooseLoginActivity start = startAtLoginChoice();
        start.findViewById(buttonId).performClick();
        return waitForStart(start);
    }

    /** Launches the activity that the intent names, as Android would. */
    protected static <T extends AppCompatActivity> T launch(Class<T> type, Intent intent) {
        // setup() runs the lifecycle through resume, so the screen's start-up work has already
        // begun when it returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

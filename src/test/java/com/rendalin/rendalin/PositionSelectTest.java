/*
 * Exercises position select and the colour screen end to end. Each test writes small PNGs into the
 * server's coreos folder, starts the app with a stored login, picks a coreo and a seat through
 * four spinners, and checks the colours that reach AppData. The expected values come from pixel(),
 * so every pixel and neighbour can be computed back from its position and seed. Other tests cover
 * the cached list and image files when offline, the periodic reload and its pause, the internet
 * prompt, logout, failed downloads and unsafe image names.
 */
package com.rendalin.rendalin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 to 12: position select, from the app's start with a stored login, against coreo
 * images that the test makes and the stand-in coreo server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionSelectTest extends AppTest {

    /** Every pixel of an image differs: red from x, green from y, blue from the seed. */
    static int pixel(int x, int y, int seed) {
        // Shifts bind tighter than |, so the parts land in their own bytes. With x below 40 and y
        // below 30, red stays at most 234 and green at most 232, and seeds up to 255 fit blue. For
        // x 6, y 13 and seed 10 the value is 0xFF24680A.
        return 0xFF000000 | (x * 6) << 16 | (y * 8) << 8 | seed;
    }

    private void image(String coreo, String name, int seed) throws Exception {
        // Each image is 40 wide and 30 high, so x 39 is the last column and y 29 the last row.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 30; y++)
                img.setRGB(x, y, pixel(x, y, seed));
        // The server keeps images in one folder per coreo, while the app saves them flat under
        // coreos, as the appFile checks below show.
        new File(coreoDir, coreo).mkdirs();
        ImageIO.write(img, "png", new File(coreoDir, coreo + "/" + name));
    }

    private static File appFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Util.CheckNetwork return false; the server keeps running
        // unless a test also stops it.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Starts the app with a stored login; it goes on to position select. */
    private ActivityController<PositionSelectActivity> start() throws Exception {
        // With a stored login, ChooseLoginActivity forwards straight to position select, and that
        // intent launches the screen under test.
        prefs().edit().putBoolean("login", true).commit();
        ChooseLoginActivity start = buildActivity(ChooseLoginActivity.class).setup().get();
        return buildActivity(PositionSelectActivity.class, waitForStart(start)).setup();
    }

    private static int coreoCount(PositionSelectActivity activity) {
        Spinner coreos = (Spinner) activity.findViewById(R.id.stadiumSpinner);
        // The adapter appears only once a list is loaded, so a missing one counts as no coreos.
        return coreos.getAdapter() == null ? 0 : coreos.getAdapter().getCount();
    }

    private static void select(PositionSelectActivity activity, int spinnerId, int position) throws Exception {
        Spinner s = (Spinner) activity.findViewById(spinnerId);
        // The lists fill from the app's background requests, so the wait needs the spinner enabled
        // and long enough to hold the position.
        waitFor(() -> s.isEnabled() && s.getAdapter() != null && s.getAdapter().getCount() > position);
        s.setSelection(position);
        // Idling lets the selection callback run before the next spinner is used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the coreo and the seat, then clicks Connect. */
    private static void connect(PositionSelectActivity activity, int coreo, int sector, int row, int seat) throws Exception {
        select(activity, R.id.stadiumSpinner, coreo);
        select(activity, R.id.sectorSpinner, sector);
        select(activity, R.id.rowSpinner, row);
        select(activity, R.id.seatSpinner, seat);
        assertTrue(activity.findViewById(R.id.connectButton).isEnabled());
        activity.findViewById(R.id.connectButton).performClick();
    }

    /** The colours that reached AppData, as "own: n0 n1 ... n7" per image, in their order. */
    private static List<String> colors() {
        List<String> found = new ArrayList<>();
        for (PixelColor c : AppData.getInstance().colors)
            found.add(Integer.toHexString(c.toColor()) + ": " + Arrays.toString(Arrays.copyOf(c.neighbors, 8)));
        return found;
    }

    /**
     * Builds the string that colors() gives for one seat: the own colour, then eight neighbours,
     * each 0 where present is false.
     */
    private static String expected(int seed, int x, int y, boolean... present) {
        int[] n = new int[8];
        // Offsets in order are above-left, above, above-right, right, below-right, below,
        // below-left and left, with y growing downward as in the image.
        int[][] at = { { -1, -1 }, { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 } };
        for (int i = 0; i < 8; i++)
            n[i] = present[i] ? pixel(x + at[i][0], y + at[i][1], seed) : 0;
        return Integer.toHexString(pixel(x, y, seed)) + ": " + Arrays.toString(n);
    }

    /**
     * Coreo "Himno" of three images, whose HashMap order is not the list's, and coreo "Ola" of one;
     * Himno, C2, row "15" (y 13, the sector's last), seat "37" (x 6, its first): no neighbour left
     * or below. Returns the activity; the intent that opens the colour screen is next.
     */
    private PositionSelectActivity connectToEdgeSeatOfC2() throws Exception {
        // Distinct seeds, 10, 100, 200 and 50, keep every image's colours apart, so a swapped
        // order shows in the comparison.
        image("Himno", "flag1.png", 10);
        image("Himno", "flag2.png", 100);
        image("Himno", "zeta.png", 200);
        image("Ola", "ola.png", 50);
        PositionSelectActivity activity = start().get();
        // These are spinner indices; the names they reach are checked in the test through AppData.
        connect(activity, 0, 1, 0, 27);
        return activity;
    }

    @Test
    public void connectDownloadsImagesAndHandsOnTheSeatColours() throws Exception {
        PositionSelectActivity activity = connectToEdgeSeatOfC2();
        assertStarts(activity, ColorActivity.class);

        AppData app = AppData.getInstance();
        // The three name fields hold the spinner names, not the pixel coordinates they map to.
        assertEquals("C2 15 37", app.sectorName + " " + app.rowName + " " + app.seatName);
        boolean[] inSector = { false, true, true, true, false, false, false, false };
        // Three images give three entries for the same seat, in the coreo's list order flag1,
        // flag2, zeta.
        assertEquals(Arrays.asList(expected(10, 6, 13, inSector), expected(100, 6, 13, inSector), expected(200, 6, 13, inSector)), colors());
        // The images are saved under coreos without their coreo's folder, next to the two cache
        // files.
        assertTrue(appFile("coreos/flag1.png").exists() && appFile("coreos/zeta.png").exists());
        assertTrue(appFile("coreoData.ser").exists() && appFile("imageMap.ser").exists());

        // A second coreo in the same session gives only its own colours.
        connect(activity, 1, 1, 0, 27);
        assertStarts(activity, ColorActivity.class);
        // The list is replaced, not added to, so only Ola's single colour remains.
        assertEquals(Arrays.asList(expected(50, 6, 13, inSector)), colors());
    }

    private static void assertTint(View shirt, int color) {
        assertEquals(View.VISIBLE, shirt.getVisibility());
        // The MULTIPLY filter tints the shirt image with the given colour.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY), ((ImageView) shirt).getColorFilter());
    }

    @Test
    public void colourScreenShowsShirtsAndSwitchesToNineColours() throws Exception {
        // Launches the colour screen from the intent position select produced, so the seat and
        // colours come only through AppData.
        ActivityController<ColorActivity> controller = buildActivity(ColorActivity.class, waitForStart(connectToEdgeSeatOfC2())).setup();
        ColorActivity colours = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each label is the string resource, a newline, then the name.
        assertEquals(string(R.string.color_sector) + "\nC2", ((TextView) colours.findViewById(R.id.sectorText)).getText().toString());
        assertEquals(string(R.string.color_seat) + "\n37", ((TextView) colours.findViewById(R.id.seatText)).getText().toString());

        // Rounds 2 and 3 come after a switch and a rotation, each with the mode it had.
        for (int round = 0; round < 4; round++) {
            if (round >= 2) {
                colours = controller.recreate().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Round 0 starts in single mode and every round ends with one switch click, so odd
            // rounds expect nine colours.
            boolean nine = round % 2 == 1;
            ViewGroup list = (ViewGroup) colours.findViewById(R.id.shirt_list_layout);
            // One header view plus one shirt per image of Himno gives 1 + 3 = 4 children.
            assertEquals(4, list.getChildCount());
            assertEquals(R.id.positionDataParent, list.getChildAt(0).getId());
            for (int i = 0; i < 3; i++) {
                PixelColor color = AppData.getInstance().colors.get(i);
                View shirt = list.getChildAt(i + 1);
                // Shirts are numbered from 1 in the images' order.
                assertEquals(String.valueOf(i + 1), ((TextView) shirt.findViewById(R.id.shirtText)).getText().toString());
                assertTint(shirt.findViewById(R.id.shirtView), color.toColor());
                assertEquals(nine, shirt.findViewById(R.id.shirtView1) != null);
                if (nine) {
                    // This seat's neighbour above, at index 1, tints shirtView1, while its
                    // above-left entry is 0 and shirtView0 stays invisible.
                    assertTint(shirt.findViewById(R.id.shirtView1), color.neighbors[1]);
                    assertEquals(View.INVISIBLE, shirt.findViewById(R.id.shirtView0).getVisibility());
                }
            }
            colours.findViewById(R.id.multiSwitchButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A click from single mode leaves the label multipixel_switch_b, and a click from
            // nine-colour mode leaves multipixel_switch_a.
            assertEquals(string(nine ? R.string.multipixel_switch_a : R.string.multipixel_switch_b),
                    ((TextView) colours.findViewById(R.id.multiTextView)).getText().toString());
        }
        colours.findViewById(R.id.backButton).performClick();
        assertTrue(colours.isFinishing());
    }

    /** Shows the internet prompt and presses its Retry button. */
    private static void retryFromPrompt(PositionSelectActivity activity) {
        // Shows the dialog directly under a test tag, while the app's own copy uses "Require
        // Internet Dialog".
        new RequireInternetDialog().show(activity.getSupportFragmentManager(), "prompt");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void internetPromptChecksTheSiteOrAsksAgain() throws Exception {
        PositionSelectActivity activity = start().get();
        retryFromPrompt(activity);
        // Online, the retry shows a progress dialog during the check, and it closes when the check
        // ends.
        ProgressDialog checking = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.checking_internet), shadowOf(checking).getMessage().toString());
        waitFor(() -> !checking.isShowing());

        setOffline();
        retryFromPrompt(activity);
        // Offline, no check runs and the prompt does not come back at once.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Require Internet Dialog"));
        // Within three seconds of looper time, the app shows the prompt again under its own tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Require Internet Dialog") != null);
    }

    @Test
    public void neighboursStayInsideTheSector() throws Exception {
        // Finale is the only coreo, so it is index 0.
        image("Finale", "a.png", 10);
        PositionSelectActivity activity = start().get();
        // C1, row "14" (y 16, the sector's first), seat "1" (x 39, the image's last column)
        connect(activity, 0, 0, 13, 0);
        waitForStart(activity);
        // Row y 15 lies outside C1, and x 40 is past the image's 40 columns, so only below,
        // below-left and left (indices 5 to 7) are set.
        assertEquals(Arrays.asList(expected(10, 39, 16, false, false, false, false, false, true, true, true)), colors());
    }

    @Test
    public void offlineStartFillsTheListFromCacheOrAsksForInternet() throws Exception {
        image("Finale", "a.png", 10);
        image("Encore", "b.png", 20);
        PositionSelectActivity online = start().get();
        // This online start fetches and stores the list that the offline starts below read back.
        waitFor(() -> coreoCount(online) == 2);

        setOffline();
        // With the network off and the server stopped, only the cached files can fill the list.
        server.stop();
        PositionSelectActivity activity = start().get();
        assertEquals(2, coreoCount(activity));
        // Encore is item 0 although it was written after Finale.
        assertEquals("Encore", ((Spinner) activity.findViewById(R.id.stadiumSpinner)).getAdapter().getItem(0).toString());

        // Without coreoData.ser the app asks for internet and leaves the list empty.
        appFile("coreoData.ser").delete();
        activity = start().get();
        assertEquals(string(R.string.request_connect_internet), waitForMessage(activity));
        assertEquals(0, coreoCount(activity));

        // Truncated files count as none; their read errors have no message of their own, and a
        // device's log refuses a null one.
        new FileOutputStream(appFile("coreoData.ser")).close();
        new FileOutputStream(appFile("imageMap.ser")).close();
        activity = start().get();
        assertEquals(string(R.string.request_connect_internet), waitForMessage(activity));
        // Two entries, one for each empty file.
        assertEquals(2, ShadowLog.getLogsForTag("File IO").size());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("File IO"))
            assertNotNull(item.msg);
    }

    @Test
    public void unusedImagesAreDeletedAndKeptOnesAreReadFromDisk() throws Exception {
        image("Finale", "a.png", 10);
        // A file under coreos that no coreo lists, put there before the app starts.
        appFile("coreos/old").mkdirs();
        new FileOutputStream(appFile("coreos/old/gone.png")).close();
        PositionSelectActivity activity = start().get();
        waitFor(() -> coreoCount(activity) == 1);
        // Loading the list removes it, because no coreo names it.
        assertFalse(appFile("coreos/old/gone.png").exists());

        connect(activity, 0, 0, 0, 0);
        waitForStart(activity);
        // With the server stopped and the colours cleared, the second Connect can only use the
        // saved a.png.
        server.stop();
        AppData.getInstance().colors = null;
        // The spinner choices from the first connect are still selected, so Connect is clicked
        // straight away.
        activity.findViewById(R.id.connectButton).performClick();
        waitForStart(activity);
        assertTrue(appFile("coreos/a.png").exists());
        assertEquals(1, AppData.getInstance().colors.size());
    }

    @Test
    public void reloadAddsNewCoreosAndPausesWhileColoursShow() throws Exception {
        image("Finale", "a.png", 10);
        ActivityController<PositionSelectActivity> controller = start();
        PositionSelectActivity activity = controller.get();
        waitFor(() -> coreoCount(activity) == 1);
        // The reload interval in seconds, read from the app's resources so the test follows any
        // change to it.
        int seconds = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.coreo_reload_check_time);

        image("Encore", "b.png", 20);
        // Advancing the looper by one interval fires a reload, which finds Encore.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        waitFor(() -> coreoCount(activity) == 2);

        connect(activity, 0, 0, 0, 0);
        waitForStart(activity);
        // Pausing and stopping position select, as the colour screen over it does, must halt the
        // reloads.
        controller.pause().stop();
        image("Third", "c.png", 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds * 2));
        // Gives any reload already running on a real thread time to post its result.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Third is not listed, so no reload ran while the screen was stopped.
        assertEquals(2, coreoCount(activity));

        // After resuming, the next interval lists Third.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        waitFor(() -> coreoCount(activity) == 3);
    }

    @Test
    public void logoutClearsTheLoginAndSignsFacebookOut() throws Exception {
        PositionSelectActivity activity = start().get();
        activity.findViewById(R.id.logoutButton).performClick();
        assertStarts(activity, ChooseLoginActivity.class);
        // The default of true makes this pass only if the app stored false, not if the key was
        // merely absent.
        assertFalse(prefs().getBoolean("login", true));

        // An unexpired token with the fblogin flag sets up a Facebook login, which the login
        // choice forwards again.
        AccessToken.setCurrentAccessToken(new AccessToken("4711", new Date(System.currentTimeMillis() + 86400000L)));
        prefs().edit().putBoolean("fblogin", true).commit();
        activity = buildActivity(PositionSelectActivity.class, waitForStart(buildActivity(ChooseLoginActivity.class).setup().get())).setup().get();
        activity.findViewById(R.id.logoutButton).performClick();
        assertStarts(activity, ChooseLoginActivity.class);
        assertFalse(prefs().getBoolean("fblogin", true));
        // Logout also clears the SDK's current token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void imageRules() throws Exception {
        // A failed download stops the chain with the general error and closes the loading dialog.
        image("Finale", "a.png", 10);
        PositionSelectActivity activity = start().get();
        waitFor(() -> coreoCount(activity) == 1);
        // Deleting the served file after the list has loaded makes the image download fail.
        new File(coreoDir, "Finale/a.png").delete();
        connect(activity, 0, 0, 0, 0);
        // The latest dialog right after the click is the loading spinner.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.error_general), waitForMessage(activity));
        assertFalse(loading.isShowing());
        // No colour screen is started after the failure.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Names that resolve outside the coreos folder are neither fetched nor saved.
        setOffline();
        // The coreo list's JSON is written as one serialized String, and with the network off the
        // app reads this list instead of asking the server.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(appFile("coreoData.ser")))) {
            out.writeObject("{\"coreos\":[{\"id\":\"1\",\"name\":\"Bad\",\"images\":[{\"id\":\"7\",\"name\":\"../evil.png\"},"
                    + "{\"id\":\"8\",\"name\":\".\"},{\"id\":\"9\",\"name\":\"b.png\"}]}]}");
        }
        // Of the three names, only b.png yields a colour.
        image("Finale", "b.png", 20);
        PositionSelectActivity cached = start().get();
        connect(cached, 0, 0, 0, 0);
        waitForStart(cached);
        assertEquals(1, AppData.getInstance().colors.size());
        // "../evil.png" under coreos would resolve to evil.png in the files dir, which is the file
        // checked here.
        assertFalse(appFile("evil.png").exists());
    }
}

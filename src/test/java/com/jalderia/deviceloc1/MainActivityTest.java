/*
 * Drives MainActivity in Robolectric and checks what its screen, its dialogs, its toasts, its mail
 * and store intents and its stored start count show after each step. Each test builds the activity
 * through start, which can grant fine location first. Every click and every simulated GPS fix is
 * followed by settle, so the main looper and the activity's other thread finish their work before
 * anything is asserted. Fixes are simulated on the GPS provider of Android's LocationManager.
 * MainActivity's static flags are reset before each test, and the last controller is destroyed
 * after it.
 */
package com.jalderia.deviceloc1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Corner coordinates in degrees. B and C lie 0.0009 and 0.0019 degrees beyond A, so the
     * squares measured here have sides of roughly 100 m and 211 m near the equator. That is where
     * 9970.35 m2 and 399.41 m, and 44435.74 m2 and 843.2 m, come from.
     */
    private static final double A = 0.001, B = 0.0019, C = 0.0029;
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * These flags are statics, so they outlast one test's activity; each test begins with both
     * false, whatever ran before.
     */
    @Before
    public void resetStatics() {
        MainActivity.permission_granted = false;
        MainActivity.locationservices_started = false;
    }

    /**
     * Destroys whichever activity start built last. Tests that destroyed and rebuilt an activity
     * earlier leave only the newest one here.
     */
    @After
    public void end() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * The grant must come before buildActivity, because setup() runs create, start and resume at
     * once; this way the grant is in place before any of those callbacks run.
     */
    private MainActivity start(boolean permitted) {
        if (permitted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /** Lets Android's clock pass a second and the worker thread a pass, then runs what they posted. */
    private void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Uses wall-clock time, unlike idleFor, which only moves the paused looper's virtual
        // clock. The other thread needs real time to run.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Settling after every click lets the work posted by the click handler finish before the
     * caller asserts.
     */
    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    private void fix(double latitude, double longitude) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Robolectric hands the fix to the listeners registered for this LocationManager's GPS
        // provider; settle then runs whatever they posted.
        shadowOf(lm).simulateLocation(location);
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts non-overlapping occurrences. Pattern.quote makes the part literal, and limit -1 keeps
     * trailing empty pieces. So count("a,b,", ",") splits into a, b and an empty string and gives
     * 2, where the default limit would drop the last piece and give 1.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * Assumes each listed position carries one "Lat:". The initial text "GPS-Position" has none,
     * so it counts 0.
     */
    private int points() {
        return count(text(R.id.gps_position), "Lat:");
    }

    /**
     * Fails unless the send button starts a chooser that wraps a mailto: SENDTO intent with the
     * fixed subject; it returns that intent's body text.
     */
    private String sentBody() throws InterruptedException {
        click(R.id.button_send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("GPS area measure", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Visits the corners in order round the square, so each pair of consecutive fixes forms one
     * side, all between a start click and a stop click.
     */
    private void measureSquare(double far) throws InterruptedException {
        click(R.id.button_start);
        fix(A, A);
        fix(A, far);
        fix(far, far);
        fix(far, A);
        click(R.id.button_stop);
    }

    @Test
    public void startShowsTheScreenAndCountsStarts() {
        start(false);
        // The count lives in shared preferences, so it survives destroy; after the fresh start
        // below it reads 2.
        assertEquals(1, app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("deviceloc1_start_count", 0));
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertEquals("GPS WALK", text(R.id.button_start));
        assertTrue(activity.findViewById(R.id.button_start).isEnabled());
        assertFalse(activity.findViewById(R.id.button_stop).isEnabled());
        assertTrue(activity.findViewById(R.id.button_setgps).isEnabled());
        // Send stays invisible until a walk has been stopped.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_send).getVisibility());
        assertEquals("GPS-Position", text(R.id.gps_position));
        for (int id : new int[] {R.id.area_m2, R.id.area_acre, R.id.area_hectare, R.id.area_squarefeet,
                R.id.length_m, R.id.length_feet, R.id.length_yards}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(activity.running);
        controller.destroy();
        start(false);
        assertEquals(2, app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("deviceloc1_start_count", 0));
    }

    @Test
    public void withoutPermissionAButtonExplainsAndOkAsksAndroid() throws InterruptedException {
        start(false);
        click(R.id.button_setgps);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location Permission Needed", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // 99 is the request code the activity uses, and the test answers with the same code below.
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // granted: positions start and each fix reaches onLocationChanged
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The test delivers Android's answer itself, and the grant above makes the app's
        // permission state agree with that answer.
        activity.onRequestPermissionsResult(99, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        fix(A, B);
        // A delta of 0 demands exactly the doubles that were passed to fix.
        assertEquals(A, activity.newLatitude, 0);
        assertEquals(B, activity.newLongitude, 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedPermissionClosesTheApp() throws InterruptedException {
        start(false);
        click(R.id.button_start);
        activity.onRequestPermissionsResult(99, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial must make the activity call finish.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void walkPauseStopMeasuresTheSquare() throws InterruptedException {
        start(true);
        click(R.id.button_start);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("PAUSE", text(R.id.button_start));
        fix(A, A);
        // A second fix at the same spot is expected to add no point, so these three fixes give
        // two.
        fix(A, A);
        fix(A, B);
        assertEquals(2, points());

        click(R.id.button_start);
        // A fix made while paused is not listed.
        fix(B, B);
        assertEquals(2, points());
        click(R.id.button_start);
        // Resuming lists a third point without any new fix being simulated.
        assertEquals(3, points());
        fix(B, A);
        click(R.id.button_stop);

        // The expected strings fit rounding to hundredths with trailing zeros dropped. For
        // example, 9970.35 / 4046.86 = 2.4637 acres shows as 2.46, 9970.35 / 10000 = 0.997
        // hectares shows as 1.0, and 399.41 * 3.28084 = 1310.40 feet shows as 1310.4.
        assertEquals("9970.35", text(R.id.area_m2));
        assertEquals("2.46", text(R.id.area_acre));
        assertEquals("1.0", text(R.id.area_hectare));
        assertEquals("107319.9", text(R.id.area_squarefeet));
        assertEquals("399.41", text(R.id.length_m));
        assertEquals("1310.4", text(R.id.length_feet));
        assertEquals("436.8", text(R.id.length_yards));
        assertEquals(4, points());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_send).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());
        String body = sentBody();
        assertEquals(4, count(body, "<trkpt "));
        // lat comes before lon, so this is corner (B, A), the last fix of the walk.
        assertTrue(body.contains("<trkpt lat=\"0.0019\" lon=\"0.001\"></trkpt>"));

        // the next walk clears the fields
        click(R.id.button_start);
        assertEquals("0", text(R.id.area_m2));
        assertEquals(0, points());

        // a rotation builds a new screen, which gets positions of its own
        controller.recreate();
        // recreate replaces the activity object, so the field must be read again before any
        // clicking.
        activity = controller.get();
        click(R.id.button_start);
        fix(A, C);
        assertEquals(1, points());
    }

    @Test
    public void setGpsStoresOneBluePoint() throws InterruptedException {
        start(true);
        click(R.id.button_setgps);
        fix(A, B);
        // After the first setgps click a fix lists nothing; only after a second click is the next
        // fix stored, as one point.
        assertEquals(0, points());
        click(R.id.button_setgps);
        fix(B, B);
        assertEquals(1, points());
        Spanned list = (Spanned) ((TextView) activity.findViewById(R.id.gps_position)).getText();
        // The stored point must carry exactly one span, coloured blue.
        ForegroundColorSpan[] blue = list.getSpans(0, list.length(), ForegroundColorSpan.class);
        assertEquals(1, blue.length);
        assertEquals(Color.BLUE, blue[0].getForegroundColor());
    }

    @Test
    public void gpsOffIsWarned() throws InterruptedException {
        // GPS is disabled before start, so the activity finds it off from the outset.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start(true);
        click(R.id.button_start);
        settle();
        assertEquals("please enable GPS (Location-service) in your Settings", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachMailHoldsItsOwnMeasurement() throws InterruptedException {
        start(true);
        measureSquare(B);
        measureSquare(C);
        // Only the second square may appear, and each of its values exactly once; the first
        // square's 9970.35 and 399.41 must be absent from this mail.
        String body = sentBody();
        for (String value : new String[] {"44435.74 m2", "10.98 acre", "4.44 hectares", "478302.28 squarefeet",
                "843.2 m", "2766.39 feet", "922.13 yards", "GPX-data:"}) {
            assertEquals(value, 1, count(body, value));
        }
        assertFalse(body.contains("9970.35"));
        assertFalse(body.contains("399.41"));
        assertTrue(body.contains("lat=\"0.0029\""));

        // With activity checking on, startActivity throws when no activity matches the intent.
        // Nothing here handles mailto:, so the test expects the activity to answer with this
        // toast.
        shadowOf(app).checkActivities(true);
        click(R.id.button_send);
        assertEquals("No email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Tells whether the action calls System.exit. A temporary security manager turns exit into a
     * SecurityException, which is caught below, and finally restores the previous manager.
     */
    private static boolean exits(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that every other permission check passes, including the one
            // System.setSecurityManager makes when the old manager is put back.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }

    @Test
    public void backOnTheThirdStartAsksForARatingThenEnds() {
        // The two arrays are paired by index: pressing buttons[k] is expected to store stored[k]
        // as the start count.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        int[] stored = {-1000, -2, -100};
        for (int k = 0; k < 3; k++) {
            // The count is preset to 2, so this start makes it 3, the start on which back offers a
            // rating instead of exiting.
            app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("deviceloc1_start_count", 2).commit();
            start(false);
            assertFalse(exits(activity::onBackPressed));
            final Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Rate my app ?", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
            final int button = buttons[k];
            assertTrue(exits(() -> {
                ((AlertDialog) dialog).getButton(button).performClick();
                // Runs what the click posted; the exit is expected to happen there.
                shadowOf(Looper.getMainLooper()).idle();
            }));
            assertEquals(stored[k], app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("deviceloc1_start_count", 0));
            controller.destroy();
        }
        // This is the store link that the rating dialog's positive button is expected to open.
        assertEquals("market://details?id=com.jalderia.deviceloc1", shadowOf(app).getNextStartedActivity().getDataString());

        // no app takes market: the store's web page opens
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // A browser that handles https VIEW intents is registered and activity checking is turned
        // on. The market: intent then finds no match, so rateApp is expected to fall back to the
        // web address.
        shadowOf(app).checkActivities(true);
        start(false);
        activity.rateApp();
        assertEquals("https://play.google.com/store/apps/details?id=com.jalderia.deviceloc1", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void backOnAnotherStartEndsAtOnce() {
        start(false);
        // A first start gives a count of 1, not the rating start, so back exits at once with no
        // dialog.
        assertTrue(exits(activity::onBackPressed));
        assertNull(ShadowDialog.getLatestDialog());
    }
}

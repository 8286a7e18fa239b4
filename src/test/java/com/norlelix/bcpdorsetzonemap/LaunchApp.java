/*
 * Plays one scripted session through Robolectric, calling show() after each user step. show()
 * feeds every queued start of ZoneService into a single ServiceController and destroys it once a
 * stop is queued. It then drains the main looper and prints the switch, notification 42, any
 * overlay circles, vibration and new toasts. The fields carry state across steps: service lives
 * from the first start seen to the next stop seen, startId grows by one per delivered start, and
 * toasts marks how many shown toasts were already printed.
 */
package com.norlelix.bcpdorsetzonemap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: plays the host's part for a user who opens the app, taps "Turn ON", allows
 * what it asks for, then travels through the fixes given as -Dfixes="lat,lon;lat,lon", and prints
 * what the user sees after each step. Run on demand only; surefire's default patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until a start intent is seen and again after a stop; it is kept between steps so that
     * repeat starts reach the same running instance, as they do on Android.
     */
    private ServiceController<ZoneService> service;
    /**
     * startId counts delivered starts, so the first is 1; toasts is the index of the first toast
     * not yet printed.
     */
    private int startId, toasts;

    @Test
    public void run() {
        // The manifest's launcher intent, so the screen opens as it would from the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity a = screen.get();
        // MainActivity sets the Switch itself as its content view, so it is child 0 of
        // android.R.id.content.
        Switch toggle = (Switch) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        show("Opened " + app.getApplicationInfo().loadLabel(app.getPackageManager()), toggle);

        // performClick flips the switch and fires onCheckedChanged, which saves bubbleOn, asks for
        // what is missing and queues a start of the service.
        toggle.performClick();
        show("Tapped " + toggle.getText(), toggle);

        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Null when nothing was missing; otherwise exactly the requested permissions are granted
        // and the answer is reported back, which makes MainActivity queue another start.
        if (asked != null) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            show("Allowed " + Arrays.toString(asked.requestedPermissions), toggle);
        }
        Intent settings = shadowOf(a).getNextStartedActivity();
        // The overlay settings screen, if MainActivity opened it; leaving it and coming back is
        // played as pause and stop, then restart and resume, and onResume queues a start because
        // bubbleOn is true.
        if (settings != null) {
            screen.pause().stop();
            ShadowSettings.setCanDrawOverlays(true);
            screen.restart().resume();
            show("Allowed " + settings.getAction() + " for " + settings.getDataString()
                    + ", then back to the app", toggle);
        }

        // Without -Dfixes the empty default splits into one empty piece, which is skipped below,
        // so only the setup steps print.
        String fixes = System.getProperty("fixes", "");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long time = 0;
        for (String fix : fixes.split(";")) {
            // Skips empty pieces such as the one between ";;" or the empty default.
            if (fix.trim().isEmpty()) continue;
            // Each fix must be "lat,lon"; without a comma ll[1] throws and the run fails.
            String[] ll = fix.split(",");
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(Double.parseDouble(ll[0].trim()));
            l.setLongitude(Double.parseDouble(ll[1].trim()));
            // Fixes a minute apart, so none falls inside the service's 3 s update interval.
            time += 60_000;
            l.setTime(time);
            // Elapsed realtime follows the same clock in nanoseconds: the first fix is at 60 000
            // ms, or 60 000 000 000 ns.
            l.setElapsedRealtimeNanos(time * 1_000_000);
            // Reaches whatever listeners were registered with the shadow LocationManager.
            shadowOf(lm).simulateLocation(l);
            show("Location fix " + fix.trim(), toggle);
        }
    }

    /** Hands started and stopped services their intents as Android would, then prints the screens. */
    private void show(String step, Switch toggle) {
        System.out.println("== " + step);
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // The first queued start also creates the service from that intent; each later start
            // reuses the same controller.
            if (service == null) service = Robolectric.buildService(ZoneService.class, i).create();
            // startId is incremented before use, so starts are numbered 1, 2, 3 and so on.
            service.withIntent(i).startCommand(0, ++startId);
            runLooper();
        }
        // At most one stop is taken per step, and only while a service exists; after destroy a
        // later start builds a fresh instance.
        if (service != null && shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            service = null;
        }
        runLooper();
        System.out.println("   Switch: " + toggle.getText() + (toggle.isChecked() ? " (on)" : " (off)"));
        if (service != null) {
            // Notification id 42, the same one ZoneServiceTest reads; its title and text come from
            // the extras.
            Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
            System.out.println("   Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (View v : views) {
            // Only a TextView with a GradientDrawable background is printed as a circle, so other
            // window views are skipped.
            if (!(v instanceof TextView) || !(v.getBackground() instanceof GradientDrawable)) continue;
            TextView c = (TextView) v;
            int fill = ((GradientDrawable) c.getBackground()).getColor().getDefaultColor();
            // Masking with 0xFFFFFF drops the alpha byte, so opaque rgb(11, 99, 206) prints as
            // #0B63CE.
            System.out.printf("   Circle: \"%s\", fill #%06X, text #%06X, \"%s\"%n", c.getText(),
                    fill & 0xFFFFFF, c.getCurrentTextColor() & 0xFFFFFF, c.getContentDescription());
        }
        Vibrator v = app.getSystemService(Vibrator.class);
        if (shadowOf(v).isVibrating()) {
            System.out.println("   Vibration: " + shadowOf(v).getMilliseconds() + " ms");
            // Moves main-looper time on by one second after a vibration is printed, so that it can
            // end before the next step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Runs what is posted to the main thread, then prints each toast shown since the last call. */
    private void runLooper() {
        // idle runs only tasks that are already due and does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
        List<Toast> shown = shadowOf(app).getShownToasts();
        // toasts keeps its place across calls, so each toast is printed once over the whole run.
        for (; toasts < shown.size(); toasts++) {
            System.out.println("   Toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
    }
}

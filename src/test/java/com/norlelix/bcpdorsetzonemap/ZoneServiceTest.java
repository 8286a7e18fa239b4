/*
 * Drives ZoneService through Robolectric controllers and shadows and checks what the user sees:
 * the foreground notification, the overlay circle in the window manager, vibration, toasts and the
 * saved bubbleOn. start() creates the service, delivers start id 1 and drains the main looper.
 * allowAll() grants fine location and overlay drawing, which the tests need for the circle and for
 * location updates. fix() gives each Location an elapsed realtime that matches its wall time, and
 * circle() takes the newest window view.
 */
package com.norlelix.bcpdorsetzonemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    private ServiceController<ZoneService> start() {
        ServiceController<ZoneService> c = Robolectric.buildService(ZoneService.class,
                new Intent(app, ZoneService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private void allowAll() {
        // Only fine location is granted; the tests expect that to be enough for location updates
        // to register.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static Location fix(String provider, double lat, double lon, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        // The same time in nanoseconds, so 20 000 ms becomes 20 000 000 000 ns.
        l.setElapsedRealtimeNanos(time * 1_000_000);
        return l;
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static TextView circle() {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        // Null when no window has a view, which is how a missing circle is asserted; the newest
        // view is taken to be a TextView.
        return views.isEmpty() ? null : (TextView) views.get(views.size() - 1);
    }

    private static int fill(TextView circle) {
        // The fill as a packed ARGB int, compared with Color.rgb values, which are opaque.
        return ((GradientDrawable) circle.getBackground()).getColor().getDefaultColor();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One pointer with no meta state, at view-local coordinates, with down time and event time
        // both set to now.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private boolean bubbleOn() {
        // Defaults to true, so assertFalse passes only when a false was actually written.
        return app.getSharedPreferences("zone", Context.MODE_PRIVATE).getBoolean("bubbleOn", true);
    }

    @Test
    public void startWaitsForGpsThenNamesTheZoneOfEachFix() {
        allowAll();
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 50.7154, -2.4367, 1000));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 50.7192, -1.8808, 1500));
        // Created but not yet started, so the notification checked next is the one already in the
        // foreground after onCreate.
        ServiceController<ZoneService> sc = Robolectric.buildService(ZoneService.class,
                new Intent(app, ZoneService.class)).create();
        ZoneService s = sc.get();
        assertEquals("Waiting for GPS…", text(shadowOf(s).getLastForegroundNotification()));
        sc.startCommand(0, 1);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        assertTrue(ZoneService.RUNNING);
        // Every provider the LocationManager lists gets exactly one request from a single start.
        for (String p : lm.getAllProviders()) assertEquals(p, 1, shadowOf(lm).getLocationRequests(p).size());
        // The newer cached fix, in Bournemouth, wins over the older one in Dorchester, and a
        // repeat start keeps its zone in the notification.
        assertEquals("You are in BCP", text(shadowOf(s).getLastForegroundNotification()));
        TextView c = circle();
        assertEquals("BCP", c.getText().toString());
        // rgb(11, 99, 206) is the fill expected for BCP; showing the first zone brings no
        // vibration.
        assertEquals(Color.rgb(11, 99, 206), fill(c));
        assertFalse(shadowOf(vibrator).isVibrating());

        // A GPS fix in Dorchester at 20 000 ms, later than both cached fixes, moves the zone from
        // BCP to Dorset; notification 42, the circle's text, amber fill and black text all follow,
        // with a 250 ms vibration.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 50.7154, -2.4367, 20000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You are in Dorset", text(shadowOf(nm).getNotification(42)));
        assertEquals("Dorset", c.getText().toString());
        assertEquals(Color.rgb(245, 164, 0), fill(c));
        assertEquals(0xFF000000, c.getCurrentTextColor());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(250, shadowOf(vibrator).getMilliseconds());

        // This point lies in neither outline, so the circle reads "Out" on grey and its content
        // description uses ZoneChecker.label's long form.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 50.6000, -1.8000, 40000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Out", c.getText().toString());
        assertEquals(Color.rgb(107, 114, 128), fill(c));
        assertEquals("You are in neither BCP nor Dorset. Tap to open the map, long press to stop.",
                c.getContentDescription().toString());
    }

    @Test
    public void notificationStopsTheServiceAndOpensTheApp() {
        allowAll();
        ServiceController<ZoneService> c = start();
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        // The content intent opens MainActivity, and the first action is titled Stop.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Stop", n.actions[0].title.toString());

        // Delivering the Stop action's saved intent as start 2 is expected to stop the service,
        // clear RUNNING and write bubbleOn false.
        c.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertFalse(ZoneService.RUNNING);
        assertFalse(bubbleOn());
    }

    @Test
    public void circleDragsOpensTheAppOnTapAndStopsOnLongPress() throws Exception {
        allowAll();
        ServiceController<ZoneService> c = start();
        TextView b = circle();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) b.getLayoutParams();
        // The window position before dragging is read from the circle's LayoutParams.
        int x = p.x, y = p.y;

        touch(b, MotionEvent.ACTION_DOWN, 100, 100);
        touch(b, MotionEvent.ACTION_MOVE, 160, 130);
        touch(b, MotionEvent.ACTION_UP, 160, 130);
        p = (WindowManager.LayoutParams) b.getLayoutParams();
        // A move of (60, 30) between down and up shifts the window by the same amounts, and a drag
        // opens nothing.
        assertEquals(x + 60, p.x);
        assertEquals(y + 30, p.y);
        assertNull(shadowOf(app).getNextStartedActivity());

        touch(b, MotionEvent.ACTION_DOWN, 160, 130);
        // A 1-pixel move between down and up counts as a tap: MainActivity opens and the service
        // keeps running.
        touch(b, MotionEvent.ACTION_UP, 161, 131);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());

        touch(b, MotionEvent.ACTION_DOWN, 160, 130);
        // The pause is real wall time from Thread.sleep, not main-looper time; held this long, the
        // press must stop the service and clear bubbleOn.
        Thread.sleep(700);
        touch(b, MotionEvent.ACTION_UP, 160, 130);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertFalse(bubbleOn());
    }

    @Test
    public void failedSetupStepsAreRetriedLater() {
        // Overlay not allowed: one toast however many starts, the circle on the start after.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<ZoneService> c = start();
        // A second start with the looper drained still leaves exactly one toast and no circle.
        c.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Floating icon needs 'Display over other apps' allowed. Open the app and tap Turn ON.",
                ShadowToast.getTextOfLatestToast());
        assertNull(circle());
        ShadowSettings.setCanDrawOverlays(true);
        c.startCommand(0, 3);
        // "…" is the circle's text before any fix has come in.
        assertEquals("…", circle().getText().toString());
        // Each part destroys its controller, and start() builds a new service for the next part.
        c.destroy();

        // No location permission: a toast, the service stays, a later start registers.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        c = start();
        assertEquals("Floating icon needs Location allowed. Open the app and tap Turn ON.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        // Without location the service keeps its foreground notification and does not stop itself.
        assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        c.startCommand(0, 2);
        // Listeners appear only once a later start runs with the permission granted.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        c.destroy();

        // No provider registered: onProviderEnabled retries.
        for (String p : lm.getAllProviders()) shadowOf(lm).removeProvider(p);
        c = start();
        // With every provider removed, the start has nothing to register with.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Called directly once GPS is enabled; exactly one GPS request shows that the retry
        // registers once.
        c.get().onProviderEnabled(LocationManager.GPS_PROVIDER);
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}

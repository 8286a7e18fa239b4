/*
 * Runs a started foreground service that shows a draggable coloured circle over other apps and
 * keeps a resident notification, both naming the zone of the latest location fix. onCreate and
 * onStartCommand go through the same steps: go foreground, add the overlay, then register location
 * listeners, with flags making repeat calls no-ops once each step has worked. Each fix goes to
 * onLocationChanged, which asks ZoneChecker for a zone number, then redraws the circle and
 * notification and vibrates when the zone changes. Failures at setup end in failCleanly, which
 * stops the service and shows a toast instead of crashing.
 */
package com.norlelix.bcpdorsetzonemap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Foreground service that keeps a small, always-on "which zone am I in?"
 * coloured dot on top of every other app.
 *
 * Every step of starting up wraps its own work in try/catch. If anything
 * cannot be set up, the service stops ITSELF cleanly and reports what
 * happened instead of crashing.
 */
public class ZoneService extends Service implements LocationListener {

    private static final String TAG = "ZoneMap";
    /**
     * Sent by the notification's Stop action back into onStartCommand, which stops the service
     * rather than starting it.
     */
    public static final String ACTION_STOP = "com.norlelix.bcpdorsetzonemap.STOP";
    /**
     * Used for both startForeground and later notify calls, so each status update replaces the
     * same notification.
     */
    private static final int NOTIF_ID = 42;

    /** Whether the service is running. */
    public static volatile boolean RUNNING = false;

    private WindowManager wm;
    private TextView bubble;
    private WindowManager.LayoutParams bubbleParams;

    private LocationManager lm;
    private ZoneChecker checker;
    /**
     * -1 means no fix has been seen yet; it selects the "Waiting for GPS…" text, the "…" label on
     * the circle, and skips vibration on the first fix.
     */
    private int zone = -1;
    private boolean bubbleShown = false;
    private boolean foregroundOk = false;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The checker must exist before startLocation, because a cached fix is fed to
            // onLocationChanged right away and that method returns early while it is null.
            checker = new ZoneChecker(this);
            // The channel is created before any notification is built, since from API 26 the
            // builder refers to channel "zone".
            createChannel();
            RUNNING = true;
            if (!goForeground("Waiting for GPS…")) {
                // Could not become a foreground service — give
                // back to the caller cleanly instead of crashing.
                failCleanly("startForeground failed in onCreate");
                return;
            }
            showBubble();
            startLocation();
        } catch (Throwable t) {
            // Last-ditch safety net: never let onCreate crash the process.
            Log.e(TAG, "ZoneService onCreate failed", t);
            failCleanly("onCreate: " + t);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent is allowed here, since a sticky restart may deliver none; that case
            // falls through to a normal start.
            if (intent != null && ACTION_STOP.equals(intent.getAction())) {
                RUNNING = false;
                clearBubbleOn();
                stopSelf();
                return START_NOT_STICKY;
            }
            RUNNING = true;
            // Repeat start commands rebuild the notification from the current zone, so a later
            // start does not reset the text to waiting once a fix exists.
            if (!goForeground(zone == -1 ? "Waiting for GPS…"
                    : "You are in " + ZoneChecker.label(zone))) {
                failCleanly("startForeground failed in onStartCommand");
                return START_NOT_STICKY;
            }
            // Both calls return at once if already done, so only a step that failed on an earlier
            // start is retried here.
            showBubble();
            startLocation();
            return START_STICKY;
        } catch (Throwable t) {
            Log.e(TAG, "ZoneService onStartCommand failed", t);
            failCleanly("onStartCommand: " + t);
            return START_NOT_STICKY;
        }
    }

    /** Stop ourselves cleanly, tell the user, and clear the saved "on" flag. */
    private void failCleanly(String reason) {
        Log.e(TAG, "ZoneService stopping cleanly: " + reason);
        RUNNING = false;
        foregroundOk = false;
        // Records the stored "bubbleOn" preference as false so it matches the stopped service.
        clearBubbleOn();
        toast("Floating icon could not start. Open the app and tap Turn ON, "
                + "and allow Location and 'Display over other apps'.");
        // Guarded because this also runs from catch blocks, where a second throw would escape the
        // safety net.
        try { stopSelf(); } catch (Throwable ignored) { }
    }

    /** Try to become a foreground service of type location, then without a type.
      * Returns true on success, false if both attempts failed. */
    private boolean goForeground(String status) {
        Notification n = buildNotification(status);
        // A null notification means both builder attempts failed, and startForeground cannot run
        // without one.
        if (n == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the location type is passed; if the platform refuses it, the catch
                // below retries the same notification without a type before giving up.
                startForeground(NOTIF_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID, n);
            }
            foregroundOk = true;
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "startForeground(type=location) failed", t);
            try {
                startForeground(NOTIF_ID, n);
                foregroundOk = true;
                return true;
            } catch (Throwable t2) {
                Log.e(TAG, "startForeground(no type) failed", t2);
                foregroundOk = false;
                return false;
            }
        }
    }

    private void clearBubbleOn() {
        try {
            // apply writes in the background, so this does not block the main thread.
            getSharedPreferences("zone", MODE_PRIVATE).edit().putBoolean("bubbleOn", false).apply();
        } catch (Throwable ignored) { }
    }

    // ---- Notification (resident; tap opens the app, Stop ends the service) ----

    private void createChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel("zone",
                        "Zone icon", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Shows which zone you are in");
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.createNotificationChannel(ch);
            }
        } catch (Throwable t) { Log.e(TAG, "createChannel failed", t); }
    }

    private Notification buildNotification(String status) {
        try {
            Intent open = new Intent(this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is needed from API 31, and FLAG_UPDATE_CURRENT refreshes any existing
            // PendingIntent for the same request code instead of reusing a stale one.
            PendingIntent openPi = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent stop = new Intent(this, ZoneService.class).setAction(ACTION_STOP);
            // Sending ACTION_STOP through startService lets onStartCommand handle the stop without
            // a separate receiver.
            PendingIntent stopPi = PendingIntent.getService(this, 1, stop,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(this, "zone")
                    : new Notification.Builder(this);

            return b.setContentTitle("BCP Dorset Zone Map is running")
                    .setContentText(status)
                    .setSmallIcon(android.R.drawable.ic_dialog_map)
                    .setContentIntent(openPi)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPi)
                    .build();
        } catch (Throwable t) {
            Log.e(TAG, "buildNotification failed", t);
            // Try an absolute minimal notification so startForeground can still run.
            try {
                // The fallback has no content intent or actions, so it cannot open the app or stop
                // the service, but it is still enough for startForeground.
                Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ? new Notification.Builder(this, "zone")
                        : new Notification.Builder(this);
                return b.setContentTitle("BCP Dorset Zone Map is running")
                        .setContentText(status)
                        .setSmallIcon(android.R.drawable.ic_dialog_map)
                        .build();
            } catch (Throwable t2) {
                Log.e(TAG, "fallback notification failed", t2);
                return null;
            }
        }
    }

    private void updateNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Math.max turns -1 into 0 so ZoneChecker.label never gets a negative value.
            Notification n = buildNotification("You are in " + ZoneChecker.label(Math.max(zone, 0)));
            if (n != null) nm.notify(NOTIF_ID, n);
        } catch (Throwable t) { Log.e(TAG, "updateNotification failed", t); }
    }

    // ---- Location ----

    private boolean hasLocationPermission() {
        // Either permission is enough; coarse-only gives less precise fixes but the same listener
        // path.
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Set only once at least one provider has been registered, so a failed attempt can be retried
     * later; onDestroy resets it.
     */
    private boolean locationStarted = false;

    /**
     * On no permission or no LocationManager this returns with locationStarted still false, so the
     * next onStartCommand tries again.
     */
    private void startLocation() {
        if (locationStarted) return;
        try {
            if (!hasLocationPermission()) {
                Log.e(TAG, "startLocation: no location permission");
                toast("Floating icon needs Location allowed. Open the app and tap Turn ON.");
                return; // retried on the next start
            }
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) { Log.e(TAG, "startLocation: no LocationManager"); return; }

            // Register on every provider the device has: fused (API 31+) first,
            // then GPS, network, passive.
            String[] provs;
            // FUSED_PROVIDER exists from API 31 (S); older devices get only the three classic
            // providers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                provs = new String[] {
                    LocationManager.FUSED_PROVIDER,
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER,
                };
            } else {
                provs = new String[] {
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER,
                };
            }

            List<String> enabled = null;
            // getAllProviders lists every provider the device knows, enabled or not; if the query
            // throws, the list stays null and every provider in provs is tried.
            try { enabled = lm.getAllProviders(); } catch (Throwable ignored) { }

            int registered = 0;
            for (String p : provs) {
                if (enabled != null && !enabled.contains(p)) continue;
                try {
                    // Updates come at most every 3000 ms and only after 5 m of movement, on the
                    // main looper, so callbacks run on the same thread that owns the overlay view.
                    lm.requestLocationUpdates(p, 3000L, 5f, this, Looper.getMainLooper());
                    registered++;
                } catch (Throwable t) {
                    Log.e(TAG, "requestLocationUpdates(" + p + ") failed", t);
                }
            }
            // Returns before setting locationStarted, so startLocation can be called again later.
            if (registered == 0) {
                // Every provider missing/refused — the service keeps running
                // and the notification stays.
                Log.e(TAG, "startLocation: no provider could be registered");
                return;
            }
            locationStarted = true;

            // Immediately use the best cached fix so the dot does not wait.
            Location best = null;
            for (String p : provs) {
                if (enabled != null && !enabled.contains(p)) continue;
                try {
                    Location l = lm.getLastKnownLocation(p);
                    // The newest fix by time wins; for example a GPS fix at time 1000 and a
                    // network fix at time 1500 gives the network fix.
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (Throwable t) {
                    Log.e(TAG, "getLastKnownLocation(" + p + ") failed", t);
                }
            }
            if (best != null) onLocationChanged(best);
        } catch (Throwable t) {
            Log.e(TAG, "startLocation failed", t);
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc == null) return;
        try {
            if (checker == null) return;
            int z = checker.zoneAt(loc.getLatitude(), loc.getLongitude());
            // The same zone returns early, so repeated fixes inside one zone neither redraw nor
            // vibrate.
            if (z == zone) return;
            // Example: zone -1, fix gives 2, so the circle and notification update with no
            // vibration; a later fix giving 1 updates them and vibrates for 250 ms.
            boolean firstFix = (zone == -1);
            zone = z;
            updateBubble();
            updateNotification();
            // Returning here, inside the try, skips the vibration block below on the first fix.
            if (firstFix) return;
        } catch (Throwable t) {
            Log.e(TAG, "onLocationChanged failed", t);
            return;
        }
        // Vibrate on a zone change (not on the first fix); best-effort.
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    // Before API 26 the plain duration overload is used, since VibrationEffect
                    // does not exist there.
                    v.vibrate(250);
                }
            }
        } catch (Throwable ignored) { }
    }

    @Override public void onProviderEnabled(String provider) {
        // If no provider could be registered at startup, try again now that
        // one has been enabled.
        if (!locationStarted) startLocation();
    }
    /**
     * A disabled provider stays registered, so its updates resume if it is turned back on.
     */
    @Override public void onProviderDisabled(String provider) { }
    @Override public void onStatusChanged(String p, int s, Bundle b) { }

    // ---- Floating bubble ----

    private int dp(int v) {
        // Converts density-independent pixels to pixels, rounded; for example at density 2.75,
        // dp(72) is 198 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Limits the overlay failure toasts to one until the circle is shown, since every start
     * command may call showBubble again.
     */
    private boolean bubbleToastShown = false;

    private void showBubble() {
        if (bubbleShown) return;
        try {
            if (!Settings.canDrawOverlays(this)) {
                Log.e(TAG, "showBubble: overlay permission not granted");
                // Tell the user — otherwise it looks like the switch "bounces".
                if (!bubbleToastShown) {
                    bubbleToastShown = true;
                    toast("Floating icon needs 'Display over other apps' allowed. Open the app and tap Turn ON.");
                }
                return;
            }

            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm == null) { Log.e(TAG, "showBubble: no WindowManager"); return; }

            bubble = new TextView(this);
            bubble.setText("…");
            bubble.setTextColor(0xFFFFFFFF);
            bubble.setTextSize(13f);
            bubble.setTypeface(Typeface.DEFAULT_BOLD);
            bubble.setGravity(Gravity.CENTER);

            int size = dp(72);
            // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26; older releases use
            // TYPE_PHONE.
            int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // Not focusable and not touch-modal: touches outside the icon go to
            // the apps beneath, while the icon itself stays touchable.
            bubbleParams = new WindowManager.LayoutParams(size, size, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            // With top-start gravity, x and y are offsets from the top-left corner, so the circle
            // starts 16 dp in and 120 dp down.
            bubbleParams.gravity = Gravity.TOP | Gravity.START;
            bubbleParams.alpha = 1f;
            bubbleParams.x = dp(16);
            bubbleParams.y = dp(120);

            // Drag to move; tap to open the app;
            // long-press (press and HOLD without moving) to stop the service.
            final long LONG_PRESS_MS = 700;
            bubble.setOnTouchListener(new View.OnTouchListener() {
                // sx and sy hold the window position at touch-down and tx and ty the raw touch
                // point; raw screen coordinates are used because the view moves under the finger
                // while dragging.
                private int sx, sy; private float tx, ty; private boolean moved;
                private long downAt;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    try {
                        switch (e.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                tx = e.getRawX(); ty = e.getRawY();
                                sx = bubbleParams.x; sy = bubbleParams.y;
                                downAt = System.currentTimeMillis();
                                moved = false;
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                int dx = Math.round(e.getRawX() - tx);
                                int dy = Math.round(e.getRawY() - ty);
                                // Movement over 8 dp in either axis counts as a drag (16 px at
                                // density 2), so small jitter during a tap or long press does not
                                // cancel it.
                                if (Math.abs(dx) > dp(8) || Math.abs(dy) > dp(8)) moved = true;
                                // The window follows the finger even within the 8 dp slop; only
                                // the tap and long-press decisions use moved.
                                bubbleParams.x = sx + dx; bubbleParams.y = sy + dy;
                                try { wm.updateViewLayout(bubble, bubbleParams); }
                                catch (Throwable te) { /* view may be detaching; ignore */ }
                                return true;
                            case MotionEvent.ACTION_UP:
                                // Hold time is measured on release, so a long press stops the
                                // service when the finger lifts, not while it is still down.
                                long held = System.currentTimeMillis() - downAt;
                                if (!moved && held >= LONG_PRESS_MS) {
                                    // Long-press: stop the whole service.
                                    clearBubbleOn();
                                    // RUNNING, location updates and the overlay are cleared by
                                    // onDestroy once the service stops.
                                    stopSelf();
                                } else if (!moved) {
                                    // Tap: open the app.
                                    Intent open = new Intent(ZoneService.this, MainActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    try { startActivity(open); }
                                    catch (Throwable te) { Log.e(TAG, "bubble tap open failed", te); }
                                }
                                return true;
                        }
                        // Other actions, such as cancel, are not consumed.
                        return false;
                    } catch (Throwable t) {
                        Log.e(TAG, "bubble touch failed", t);
                        return false;
                    }
                }
            });

            wm.addView(bubble, bubbleParams);
            // bubbleShown is set only after addView works, so a failed add leaves it false and the
            // next start retries.
            bubbleShown = true;
            bubbleToastShown = false;
            // Paints the current zone at once, since a fix may already have arrived before the
            // overlay could be added.
            updateBubble();
            Log.i(TAG, "Bubble shown");
        } catch (Throwable t) {
            Log.e(TAG, "showBubble addView failed", t);
            bubbleShown = false;
            if (!bubbleToastShown) {
                bubbleToastShown = true;
                toast("Floating icon could not be shown. Allow 'Display over other apps' for BCP Dorset Zone Map, then tap Turn ON again.");
            }
        }
    }

    private void updateBubble() {
        try {
            if (!bubbleShown || bubble == null) return;
            // -1 is treated as 0 for colour and labels, while the text still shows "…" until a
            // real fix arrives.
            int z = Math.max(zone, 0);
            // Zone 1 and zone 2 each get their own fill, and any other value is grey.
            int colour = (z == 1) ? Color.rgb(11, 99, 206)
                       : (z == 2) ? Color.rgb(245, 164, 0)
                       :            Color.rgb(107, 114, 128);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(colour);
            dot.setStroke(dp(3), 0xFFFFFFFF);
            bubble.setBackground(dot);
            bubble.setText(zone == -1 ? "…" : ZoneChecker.shortLabel(z));
            // Zone 2 gets black text on its lighter fill; every other zone gets white.
            bubble.setTextColor(z == 2 ? 0xFF000000 : 0xFFFFFFFF);
            bubble.setContentDescription("You are in " + ZoneChecker.label(z)
                    + ". Tap to open the map, long press to stop.");
        } catch (Throwable t) { Log.e(TAG, "updateBubble failed", t); }
    }

    private void toast(final String msg) {
        try {
            // Posting to the main looper lets this be called from any thread, since a toast must
            // be shown from a thread with a looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    try { Toast.makeText(ZoneService.this, msg, Toast.LENGTH_LONG).show(); }
                    catch (Throwable ignored) { }
                }
            });
        } catch (Throwable ignored) { }
    }

    @Override
    public void onDestroy() {
        // Resetting locationStarted and bubbleShown lets a new instance of the service start both
        // again.
        RUNNING = false;
        locationStarted = false;
        foregroundOk = false;
        // Remove notification + foreground state first.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) { }
        // Updates are removed before the view so no later location callback redraws a circle that
        // is being taken down.
        try { if (lm != null) lm.removeUpdates(this); } catch (Throwable ignored) { }
        try {
            // removeView runs only if addView worked, since removing a view that was never added
            // throws.
            if (bubbleShown && wm != null && bubble != null) wm.removeView(bubble);
        } catch (Throwable ignored) { }
        bubbleShown = false;
        super.onDestroy();
    }

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}

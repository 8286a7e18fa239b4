/*
 * Checks MainActivity's switch against Robolectric shadows: what a tap asks for, which service
 * starts and stops get queued, and how the saved bubbleOn steers the next launch. launch() builds
 * the activity through setup(), so onResume has already run and may have queued a start.
 * nextStartedService() pops one queued start per call, so each assertion uses up the start it
 * checks.
 */
package com.norlelix.bcpdorsetzonemap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * In the order MainActivity adds them, which assertArrayEquals needs; POST_NOTIFICATIONS is in
     * the list only from API 33, so the first test expects a Robolectric SDK of at least 33.
     */
    private static final String[] WANTED = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};

    /** Opens the screen as the launcher does and returns it. */
    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static Switch toggle(MainActivity a) {
        // The Switch is the content view, so it sits at child 0 of android.R.id.content.
        return (Switch) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String nextStartedService() {
        Intent i = shadowOf(app).getNextStartedService();
        // Returns the class name of the oldest queued start, or null when none is queued.
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void switchTurnsTheServiceOnAndOff() {
        MainActivity a = launch();
        Switch toggle = toggle(a);
        assertEquals("Turn ON", toggle.getText().toString());
        assertFalse(toggle.isChecked());
        assertNull(nextStartedService());

        // Nothing is allowed yet, so the tap asks for all three permissions and opens the overlay
        // screen for this package, and it still queues a start.
        toggle.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(WANTED, asked.requestedPermissions);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.norlelix.bcpdorsetzonemap", settings.getDataString());
        assertEquals(ZoneService.class.getName(), nextStartedService());

        // Grants the permissions and then reports the answer, as the dialog would; the callback
        // alone queues one more start.
        shadowOf(app).grantPermissions(WANTED);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});
        assertEquals(ZoneService.class.getName(), nextStartedService());

        // The second tap turns the switch off, which queues a stop and saves bubbleOn false; the
        // getBoolean default of true makes a missing key fail.
        toggle.performClick();
        assertEquals(ZoneService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("zone", Context.MODE_PRIVATE).getBoolean("bubbleOn", true));
    }

    @Test
    public void asksOnlyForWhatIsMissingAndRestartsWhatWasOn() {
        // Everything already allowed: no permission dialog and no settings screen.
        shadowOf(app).grantPermissions(WANTED);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = launch();
        toggle(a).performClick();
        // Null because requestPermissions was never called when nothing was missing.
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(ZoneService.class.getName(), nextStartedService());

        // Reopened with bubbleOn saved: the switch shows it and the service is started again.
        MainActivity again = launch();
        // onResume reads the bubbleOn true saved by the first tap, checks the switch with the
        // listener detached and queues a start.
        assertTrue(toggle(again).isChecked());
        assertEquals(ZoneService.class.getName(), nextStartedService());

        // Reopened after the service cleared bubbleOn: the switch is off and nothing starts.
        app.getSharedPreferences("zone", Context.MODE_PRIVATE).edit().putBoolean("bubbleOn", false).apply();
        // With bubbleOn false, onResume leaves the switch off and skips startZoneService, so
        // nothing is queued.
        assertFalse(toggle(launch()).isChecked());
        assertNull(nextStartedService());
    }
}

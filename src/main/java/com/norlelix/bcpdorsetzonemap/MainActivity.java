/*
 * The app's one screen: a "Turn ON" switch for ZoneService. The choice is kept as "bubbleOn" in
 * the SharedPreferences file "zone", which ZoneService clears when it stops. Turning on asks for
 * whatever is still missing (location and, from API 33, notification permissions, then the
 * 'Display over other apps' setting) and starts the service; each later resume and each permission
 * answer starts it again, so ZoneService.onStartCommand retries any step that failed before.
 */
package com.norlelix.bcpdorsetzonemap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    private Switch toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toggle = new Switch(this);
        toggle.setText("Turn ON");
        setContentView(toggle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean on = prefs().getBoolean("bubbleOn", false);
        // The listener is off while the saved choice is shown, so showing it asks for nothing.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(on);
        toggle.setOnCheckedChangeListener(this);
        if (on) startZoneService();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean on) {
        prefs().edit().putBoolean("bubbleOn", on).apply();
        if (!on) {
            stopService(new Intent(this, ZoneService.class));
            return;
        }
        List<String> missing = new ArrayList<>();
        List<String> wanted = new ArrayList<>();
        wanted.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }
        for (String p : wanted) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 1);
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        startZoneService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Location may be allowed now, so the service retries registering its listeners.
        startZoneService();
    }

    private void startZoneService() {
        Intent i = new Intent(this, ZoneService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
        else startService(i);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("zone", MODE_PRIVATE);
    }
}

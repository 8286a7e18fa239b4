/*
 * Tells which zone a location fix lies in. The zone outlines ship as the asset zones.txt, one
 * point a line as "zone,lat,lon", each zone's points in order round its outline. zoneAt tests BCP
 * first, so the Dorset outline may be drawn round the whole county, BCP included.
 */
package com.norlelix.bcpdorsetzonemap;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Zone numbers: 1 is BCP (Bournemouth, Christchurch and Poole), 2 is Dorset (the Dorset Council
 * area), 0 is neither.
 */
public class ZoneChecker {

    /** Outline points of zone 1 and zone 2, each a {lat, lon} pair; index 0 stays empty. */
    private final List<List<double[]>> outlines = new ArrayList<>();

    public ZoneChecker(Context context) throws IOException {
        for (int i = 0; i < 3; i++) outlines.add(new ArrayList<double[]>());
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                context.getAssets().open("zones.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.trim().split(",");
                if (f.length != 3) continue;
                outlines.get(Integer.parseInt(f[0])).add(
                        new double[] { Double.parseDouble(f[1]), Double.parseDouble(f[2]) });
            }
        }
    }

    /** Returns 1 inside BCP, else 2 inside Dorset, else 0. */
    public int zoneAt(double lat, double lon) {
        if (inside(outlines.get(1), lat, lon)) return 1;
        if (inside(outlines.get(2), lat, lon)) return 2;
        return 0;
    }

    /** Ray casting: counts the outline's edges crossed by a line due east of the point. */
    private static boolean inside(List<double[]> pts, double lat, double lon) {
        boolean in = false;
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            double[] a = pts.get(i), b = pts.get(j);
            if ((a[0] > lat) != (b[0] > lat)
                    && lon < a[1] + (lat - a[0]) * (b[1] - a[1]) / (b[0] - a[0])) {
                in = !in;
            }
        }
        return in;
    }

    /** Completes "You are in …". */
    public static String label(int zone) {
        return zone == 1 ? "BCP" : zone == 2 ? "Dorset" : "neither BCP nor Dorset";
    }

    /** The word on the circle. */
    public static String shortLabel(int zone) {
        return zone == 1 ? "BCP" : zone == 2 ? "Dorset" : "Out";
    }
}

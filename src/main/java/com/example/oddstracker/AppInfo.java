package com.example.oddstracker;

import android.content.Context;
import android.os.Build;

import java.net.HttpURLConnection;

/**
 * The app's version as the manifest gives it, the device/app fields sent with every request,
 * and the dotted-version comparison behind the update prompt.
 */
final class AppInfo {
    private AppInfo() {}

    // stays "" until init has read the manifest's versionName
    private static String version = "";

    /** Reads the version name once, at start. */
    static void init(Context c) {
        try {
            String v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            if (v != null) version = v;
        } catch (Exception ignored) {}
    }

    static String version() { return version; }

    /** Tells the server which app version, device and Android release is asking. */
    static void addHeaders(HttpURLConnection c) {
        c.setRequestProperty("X-App-Version", version);
        c.setRequestProperty("X-Device", Build.MODEL);
        c.setRequestProperty("X-Android", Build.VERSION.RELEASE);
    }

    /**
     * True only when latest is a higher dotted version than current, part by part as numbers:
     * "1.10" is newer than "1.9"; a missing or non-numeric part counts as 0, so "1.0" is not
     * newer than "1".
     */
    static boolean isNewer(String latest, String current) {
        String[] a = latest.trim().split("\\."), b = current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && a[i].matches("\\d{1,18}") ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && b[i].matches("\\d{1,18}") ? Long.parseLong(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }
}

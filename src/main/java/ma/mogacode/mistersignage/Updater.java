/*
 * APK self-updater that MainActivity starts. start() returns at once and runs one check on a
 * background thread: it reads the version document {"versionCode": N, "url": "<APK address>"},
 * and when N is newer than the installed versionCode it downloads that APK and hands it to the
 * platform PackageInstaller. Any failure is swallowed, so the app goes on untouched.
 */
package ma.mogacode.mistersignage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class Updater {

    /**
     * Version document on the player's own origin; the system property mistersignage.updateUrl
     * points it elsewhere (a host on this machine for runs and tests).
     */
    private static final String VERSION_URL = "https://player.example/apk/version.json";
    private final Context context;

    Updater(Context context) {
        this.context = context;
    }

    /** One update check on a background thread; never throws into the caller. */
    void start() {
        new Thread(new Runnable() { @Override public void run() {
            try { check(); } catch (Exception ignored) {}   // no network, bad JSON, HTTP error...
        } }, "Updater").start();
    }

    private void check() throws Exception {
        URL doc = new URL(System.getProperty("mistersignage.updateUrl", VERSION_URL));
        JSONObject v = new JSONObject(new String(get(doc), "UTF-8"));
        // The installed version code, read as NativeBridge.version() reads it.
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        if (v.getLong("versionCode") <= installed) return;   // not newer: nothing to do
        // The APK address may be absolute or relative to the version document.
        byte[] apk = get(new URL(doc, v.getString("url")));

        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        PackageInstaller.Session session = installer.openSession(id);
        try {
            OutputStream out = session.openWrite("update.apk", 0, apk.length);
            out.write(apk);
            session.fsync(out);
            out.close();
            // The platform reports the install's status to this broadcast.
            PendingIntent status = PendingIntent.getBroadcast(context, id,
                    new Intent("ma.mogacode.mistersignage.UPDATE_STATUS").setPackage(context.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(status.getIntentSender());
        } finally {
            session.close();
        }
    }

    /** GET a whole body; any answer other than 200 is a failure. */
    private static byte[] get(URL url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new java.io.IOException("HTTP " + c.getResponseCode() + " for " + url);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toByteArray();
        } finally {
            c.disconnect();
        }
    }
}

package com.cyrazo.care;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import stubs.CyrazoStubs;

/**
 * Test helpers: one cloud stand-in for the test run (cyrazo.origin points at it before CloudApi
 * loads), and a user's way of reading and pressing what a screen shows.
 */
final class StandIns {
    /** The registration codes of the robots the cloud knows. */
    static final Set<String> ROBOTS = ConcurrentHashMap.newKeySet();
    static final CyrazoStubs.Cloud CLOUD;

    static {
        try { CLOUD = new CyrazoStubs.Cloud(0, ROBOTS); }
        catch (Exception error) { throw new IllegalStateException(error); }
        System.setProperty("cyrazo.origin", "http://127.0.0.1:" + CLOUD.port());
    }

    /** CloudApi keeps one client for the process; each test starts with a new one. */
    static void reset() throws Exception {
        Field shared = CloudApi.class.getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text view that shows text, or that is described by it, as buttons and fields are. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString()) || text.equals(view.getContentDescription()))) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity activity, String label) {
        find(activity, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

    static boolean shows(Activity activity, String text) { return find(activity, text) != null; }

    /** Plays the browser: follows nothing and returns where the address redirects. */
    static String browse(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        return connection.getHeaderField("Location");
    }

    static void signIn(CloudApi api) throws Exception {
        api.load();
        api.exchange(Uri.parse(browse(api.authorize("google"))));
    }

    /** The robot posting an event with its registration code. */
    static void postEvent(String device, String code, String title, String message) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(CloudApi.ORIGIN + CloudApi.API + "/devices/" + device + "/events").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + code);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"title\":\"" + title + "\",\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(connection.getResponseCode() == 200);
    }
}

/*
 * Base for the Robolectric tests. Each test gets a fresh server on a free port with users 1 and 2
 * (tokens t1 and t2) and starts MainActivity instances through intents that point at it. Helpers
 * find views by their text and tap them. waitFor is how steps wait for replies, since NativeApi
 * answers on IO threads and reaches the activity only when the main looper runs. Subclasses
 * override settings or server to change the server.
 */
package com.galtatra.yueyu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtatra.yueyu.server.ApiServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import okhttp3.RequestBody;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts the API server stand-in and MainActivity as a user starts it, and drives the views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ApiServer server;
    String address;
    final List<ActivityController<MainActivity>> started = new ArrayList<>();

    Properties settings() {
        // Port 0 makes start pick a free port. Each user entry is id:nickname:token.
        Properties p = new Properties(); p.setProperty("port", "0"); p.setProperty("users", "1:小明:t1,2:小红:t2");
        p.setProperty("ice_servers", "[{\"urls\":\"stun:127.0.0.1:3478\"}]"); return p;
    }

    ApiServer server(Properties settings) { return new ApiServer(settings); }

    @Before public void startServer() throws IOException { server = server(settings()); address = "http://127.0.0.1:" + server.start(); }

    /**
     * Pausing each activity sets foreground to false and removes the invitation poll, so no
     * request reaches a stopped server.
     */
    @After public void stopServer() { for (ActivityController<MainActivity> c : started) c.pause(); server.stop(); }

    MainActivity start(long user) {
        // The token "t" + user matches the settings only for users 1 and 2; any other id sends a
        // token the server refuses.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("server", address).putExtra("token", "t" + user).putExtra("user", user);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup(); started.add(c); return c.get();
    }

    /** Lets the main looper run, the clock move and the requests come back until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // 400 rounds of 100 ms of looper time add up to 40 s, enough for the 3 s invitation poll
        // and other delayed posts. The 15 ms real sleep in each round gives the IO threads time to
        // answer.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out");
    }

    static List<TextView> views(View v, List<TextView> out) {
        // Buttons are TextViews too. Views that are not shown are skipped, so hidden panels are
        // never matched.
        if (v instanceof TextView && v.isShown()) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The last shown view whose text starts with the given one: the topmost overlay's. */
    static TextView find(MainActivity a, String text) {
        // Depth-first order puts later-added children last, so when several views match, the one
        // in the topmost overlay wins.
        TextView found = null; for (TextView t : views(a.layer, new ArrayList<>())) if (t.getText().toString().startsWith(text)) found = t;
        return found;
    }

    static boolean shows(MainActivity a, String text) { return find(a, text) != null; }

    static void tap(MainActivity a, String text) { waitFor(() -> shows(a, text)); assertTrue(find(a, text).performClick()); }

    /**
     * Only the latest toast is compared, so a notice followed by another toast no longer matches.
     */
    static boolean toast(String text) { return text.equals(ShadowToast.getTextOfLatestToast()); }

    /** A request as another client of the server would send it. */
    JSONObject request(long user, String method, String path, JSONObject body) throws Exception {
        Request r = new Request.Builder().url(address + path).header("Authorization", "Bearer t" + user)
                .method(method, body == null ? null : RequestBody.create(NativeApi.JSON, body.toString())).build();
        // Runs synchronously on the test thread, outside NativeApi.call. An error reply comes back
        // as its JSON with an error field instead of throwing.
        return new JSONObject(NativeApi.HTTP.newCall(r).execute().body().string());
    }
}

/*
 * The app's start: a full-screen layer that hosts NativeChat and NativeCall. The signed-in user
 * (token and id) and, optionally, the server address come from the launching intent. While in the
 * foreground and no call runs, it asks every 3 s for ringing calls and opens the invitation panel.
 */
package com.galtatra.yueyu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /** The API server on this machine; a launching intent's "server" extra replaces it. */
    static final String SERVER = "http://127.0.0.1:8080";
    FrameLayout layer;
    boolean foreground;
    NativeChat chat;
    NativeCall call;
    NativeApi api;
    long me;
    final Runnable invitations = new Runnable() { public void run() {
        if (!foreground) return;
        if (call == null) api.call("/calls", "GET", null, (body, error) -> {
            JSONArray items = body == null ? null : body.optJSONArray("items");
            if (items == null || items.length() == 0 || !foreground || call != null) return;
            JSONObject invitation = items.optJSONObject(0);
            call = new NativeCall(MainActivity.this, api, invitation.optLong("caller"), invitation.optString("kind"), invitation);
        });
        NativeApi.UI.postDelayed(this, 3000);
    } };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent intent = getIntent(); String server = intent.getStringExtra("server");
        api = new NativeApi(server == null ? SERVER : server, intent.getStringExtra("token")); me = intent.getLongExtra("user", 0);
        layer = new FrameLayout(this); setContentView(layer);
        Button messages = new Button(this); messages.setText("消息");
        messages.setOnClickListener(v -> { if (chat == null) chat = new NativeChat(this, api, me, 0); });
        layer.addView(messages, new FrameLayout.LayoutParams(-2, -2));
        chat = new NativeChat(this, api, me, 0);
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1);
    }

    @Override protected void onResume() { super.onResume(); foreground = true; NativeApi.UI.post(invitations); }

    @Override protected void onPause() { super.onPause(); foreground = false; NativeApi.UI.removeCallbacks(invitations); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 31 && result == RESULT_OK && chat != null && data != null) chat.photo(data.getData());
    }

    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    void notice(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    void startNativeCall(NativeApi api, long peer, String kind) { if (call == null) call = new NativeCall(this, api, peer, kind, null); }

    void acceptNativeCall() { if (call != null) call.accept(); }
}

/*
 * The app's HTTP client for one server address and one signed-in user. Requests run on IO with
 * the bearer token and JSON bodies; the answer, or the server's error text, comes back on UI.
 */
package com.galtatra.yueyu;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one JSON request per call to the fixed server address with the user's bearer token. call
 * builds the request, runs it on the shared IO pool and parses the reply, then posts either the
 * parsed object or an error text to the main thread. object builds request bodies. The HTTP
 * client, the pool and the main-thread handler are static, so every instance shares them.
 */
final class NativeApi {
    interface Callback { void done(JSONObject body, String error); }
    static final Handler UI = new Handler(Looper.getMainLooper());
    static final Executor IO = Executors.newCachedThreadPool();
    static final OkHttpClient HTTP = new OkHttpClient();
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    final String server, token;

    NativeApi(String server, String token) { this.server = server; this.token = token; }

    static JSONObject object(Object... keyValues) {
        JSONObject o = new JSONObject();
        // Keys sit at even indexes and each value follows its key; a trailing key with no value is
        // skipped, so object("a", 1, "b") gives {"a":1}.
        try { for (int i = 0; i + 1 < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }

    void call(String path, String method, JSONObject body, Callback done) {
        IO.execute(() -> {
            JSONObject answer = null; String error;
            Request request = new Request.Builder().url(server + path).header("Authorization", "Bearer " + token)
                    .method(method, body == null ? null : RequestBody.create(JSON, body.toString())).build();
            try (Response response = HTTP.newCall(request).execute()) {
                // An empty reply body counts as an empty object. A body that is not JSON, even on
                // a 2xx status, goes to the catch below and is reported as a network failure.
                String text = response.body().string(); JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if (response.isSuccessful()) { answer = json; error = null; } else error = json.optString("error", "请求失败（" + response.code() + "）");
            } catch (IOException | JSONException e) { error = "网络连接失败，请检查网络"; }
            // The lambda needs effectively final copies; done then runs on the main thread, so
            // callers may touch views.
            JSONObject result = answer; String failure = error;
            UI.post(() -> done.done(result, failure));
        });
    }
}

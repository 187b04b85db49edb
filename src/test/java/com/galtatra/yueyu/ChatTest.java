/*
 * Tests the chat overlay against the server: the conversation list with unread counts, message
 * alignment and polling, text sending with its empty-input check and retry, photo picking with
 * downscale and upload, image viewing, and refusal of an unknown token. Other users' messages are
 * put on the server directly with request. openChat starts user 1 with the conversation with user
 * 2 open.
 */
package com.galtatra.yueyu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galtatra.yueyu.server.ApiServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatTest extends AppTest {
    /** When set, the first POST /messages is stored but answered with an error, as a lost reply is. */
    boolean loseFirstReply;

    /**
     * super.route stores the message before the failure is thrown, so the client sees an error
     * although the server kept the message.
     */
    @Override ApiServer server(Properties settings) {
        return new ApiServer(settings) {
            @Override protected JSONObject route(User me, String method, String path, String query, JSONObject body) throws org.json.JSONException {
                JSONObject answer = super.route(me, method, path, query, body);
                // Clearing the flag first lets the retry get a normal reply.
                if (loseFirstReply && method.equals("POST") && path.startsWith("/messages/")) { loseFirstReply = false; throw new Failure(503, "服务器繁忙"); }
                return answer;
            }
        };
    }

    /**
     * The request_id equals the text, so the server keeps one message when the same user sends the
     * same text twice.
     */
    JSONObject say(long from, long to, String text) throws Exception { return request(from, "POST", "/messages/" + to, NativeApi.object("content", text, "request_id", text)); }

    /**
     * after=0 returns the whole conversation. Reading it as user marks the messages addressed to
     * that user as read.
     */
    int count(long user, long peer) throws Exception { return request(user, "GET", "/messages/" + peer + "?after=0", null).getJSONArray("items").length(); }

    MainActivity openChat() {
        // The title switches to the peer's nickname once the conversation has loaded.
        MainActivity a = start(1); a.chat.open(2); waitFor(() -> a.chat.title.getText().toString().equals("小红")); return a;
    }

    @Test public void startShowsTheEmptyConversationList() {
        MainActivity a = start(1);
        waitFor(() -> shows(a, "还没有聊天"));
        assertEquals("消息（0 未读）", a.chat.title.getText().toString());
    }

    @Test public void listShowsUnreadAndBackClosesIt() throws Exception {
        say(2, 1, "你好"); say(2, 1, "在吗");
        MainActivity a = start(1);
        // A list row is the nickname, the unread part "  · N 条未读", a newline and the last
        // message's text.
        waitFor(() -> shows(a, "小红  · 2 条未读\n在吗"));
        assertEquals("消息（2 未读）", a.chat.title.getText().toString());
        tap(a, "返回");
        // 返回 on the list closes the chat overlay completely. Because a.chat is null, the 消息 button
        // in MainActivity can open a new one.
        assertNull(a.chat); assertFalse(shows(a, "小红"));
        tap(a, "消息"); waitFor(() -> shows(a, "小红"));
    }

    @Test public void conversationShowsMessagesAndPollsForNewOnes() throws Exception {
        say(1, 2, "我先说"); say(2, 1, "你好");
        MainActivity a = openChat();
        waitFor(() -> shows(a, "你好"));
        // Masking drops the vertical gravity bits. Own messages sit on the right and the peer's on
        // the left.
        assertEquals(Gravity.RIGHT, ((LinearLayout) find(a, "我先说").getParent()).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.LEFT, ((LinearLayout) find(a, "你好").getParent()).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        say(2, 1, "新消息");
        waitFor(() -> shows(a, "新消息"));
        tap(a, "返回");
        // The row has no unread part, since the open conversation's polling already read 新消息 on
        // the server.
        waitFor(() -> shows(a, "小红\n新消息"));
    }

    @Test public void sendTextIgnoresEmptyInput() throws Exception {
        MainActivity a = openChat();
        // Neither the empty nor the whitespace-only input reaches the server, so only 第一句 is
        // counted below.
        tap(a, "发送"); a.chat.input.setText("   "); tap(a, "发送");
        a.chat.input.setText("第一句"); tap(a, "发送");
        waitFor(() -> a.chat.input.getText().length() == 0 && shows(a, "第一句"));
        assertEquals(1, count(2, 1));
        assertEquals("", a.chat.input.getText().toString());
    }

    @Test public void retryResendsTheSameRequestAndTheServerKeepsOne() throws Exception {
        MainActivity a = openChat();
        loseFirstReply = true; a.chat.input.setText("只说一次"); tap(a, "发送");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发送未确认，重试会自动去重", a.chat.status.getText().toString());
        // The positive button resends with the same request id. The server answers with the stored
        // message instead of adding another, so the count stays 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.chat.input.getText().length() == 0 && shows(a, "只说一次"));
        assertEquals(1, count(2, 1));
    }

    static byte[] png(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A blank RGB image of the given size, encoded as PNG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out); return out.toByteArray();
    }

    /**
     * A temporary file lets the content resolver open the picked Uri.
     */
    Uri file(byte[] data) throws Exception { File f = File.createTempFile("photo", ".png"); Files.write(f.toPath(), data); return Uri.fromFile(f); }

    void pick(MainActivity a, Uri uri) {
        tap(a, "照片");
        // The photo button starts ACTION_OPEN_DOCUMENT for a result. receiveResult hands the Uri
        // back through onActivityResult, which passes it to chat.photo.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void photoIsDownscaledUploadedAndSent() throws Exception {
        MainActivity a = openChat(); a.chat.input.setText("还没发");
        // A 4000×2000 photo must arrive 1000 pixels wide. A dialog asks for confirmation before it
        // is sent, and the unsent text in the input stays untouched.
        pick(a, file(png(4000, 2000)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shows(a, "查看图片"));
        // The fresh server has no other messages between users 1 and 2, so item 0 is the photo
        // message.
        JSONObject sent = request(2, "GET", "/messages/1?after=0", null).getJSONArray("items").getJSONObject(0);
        String data = request(2, "GET", "/chat-images/" + sent.getString("image_id"), null).getString("data");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
        assertEquals(1000, image.getWidth());
        assertEquals("还没发", a.chat.input.getText().toString());
    }

    /**
     * Native graphics mode makes BitmapFactory decode the real bytes, so the text file fails to
     * decode.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE) @Test public void fileThatIsNoImageGivesANotice() throws Exception {
        MainActivity a = openChat();
        pick(a, file("不是图片".getBytes("UTF-8")));
        waitFor(() -> toast("照片处理失败，请选择其他图片"));
        // A failed decode gives only the notice, with no confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void viewImageShowsItAndAFailedFetchReenablesTheButton() throws Exception {
        // The first message names image id 999, which was never stored, so viewing it gets the 404
        // text 图片不存在.
        String id = request(2, "POST", "/chat-images", NativeApi.object("data", Base64.getEncoder().encodeToString(png(40, 20)))).getString("id");
        request(2, "POST", "/messages/1", NativeApi.object("image_id", "999", "request_id", "a"));
        MainActivity a = openChat();
        tap(a, "查看图片");
        // After the failed fetch the button is enabled again so it can be retried.
        waitFor(() -> toast("图片不存在") && find(a, "查看图片").isEnabled());
        request(2, "POST", "/messages/1", NativeApi.object("image_id", id, "request_id", "b"));
        // Waits until both messages show a 查看图片 button; find then returns the second one.
        waitFor(() -> views(a.layer, new java.util.ArrayList<>()).stream().filter(t -> t.getText().toString().equals("查看图片")).count() == 2);
        Button second = (Button) find(a, "查看图片"); second.performClick();
        // A successful fetch removes the button from its parent.
        waitFor(() -> second.getParent() == null);
    }

    @Test public void requestWithoutAValidTokenIsRefused() throws Exception {
        // No user has token t9, so every request gets 401 with 请先登录, which the status line shows
        // with a note that it retries.
        MainActivity a = start(9);
        waitFor(() -> "请先登录 · 稍后自动重试".equals(a.chat.status.getText().toString()));
    }
}

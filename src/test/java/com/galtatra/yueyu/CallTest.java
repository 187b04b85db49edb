/*
 * Drives calls between activities of users 1 (小明) and 2 through the buttons 语音 and 视频 in an open
 * conversation. The tests check the invitation panel, status text, mute, speaker, camera choice
 * and flip, and how the panels close on hang-up, rejection and ring timeout. Cameras are
 * registered through Robolectric's shadow CameraManager.
 */
package com.galtatra.yueyu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public class CallTest extends AppTest {
    @Rule public TestName name = new TestName();

    @Override Properties settings() {
        // Only tests whose names start with "unanswered" get a 1 s ring time, so the missed case
        // ends quickly while the others keep the server's default.
        Properties p = super.settings(); if (name.getMethodName().startsWith("unanswered")) p.setProperty("ring_seconds", "1"); return p;
    }

    @Test public void voiceCallConnectsAndHangUpEndsBothSides() {
        MainActivity a = start(1), b = start(2);
        // Before any conversation is open, tapping 语音 gives a notice and starts no call.
        tap(a, "语音"); waitFor(() -> toast("请先打开一个聊天"));
        a.chat.open(2); tap(a, "语音");
        waitFor(() -> shows(b, "小明的来电"));
        tap(b, "接听");
        // Both sides must read 通话中 before the mute and speaker checks run.
        waitFor(() -> a.call != null && b.call != null && "通话中".equals(a.call.status.getText().toString()) && "通话中".equals(b.call.status.getText().toString()));
        tap(a, "静音"); assertFalse(a.call.audio.enabled()); assertTrue(shows(a, "取消静音"));
        tap(a, "扬声器"); assertTrue(a.getSystemService(AudioManager.class).isSpeakerphoneOn());
        tap(a, "挂断");
        // The caller's panel clears at once on its own tap. The other side only learns of the end
        // by polling, so it is waited for.
        assertNull(a.call);
        waitFor(() -> b.call == null && toast("通话已结束"));
    }

    void camera(MainActivity a, String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(a.getSystemService(CameraManager.class)).addCamera(id, c);
    }

    @Test public void videoCallPrefersFrontCameraFlipsAndRestoresAudio() {
        MainActivity a = start(1); AudioManager audio = a.getSystemService(AudioManager.class);
        // The back camera "0" is registered first, so choosing "1" shows a preference for the
        // front lens, not for the first camera listed.
        camera(a, "0", CameraCharacteristics.LENS_FACING_BACK); camera(a, "1", CameraCharacteristics.LENS_FACING_FRONT);
        a.chat.open(2); tap(a, "视频");
        waitFor(() -> a.call != null && a.call.capturer != null);
        NativeCall call = a.call;
        assertEquals("1", call.capturer.device); assertTrue(call.capturer.capturing); assertTrue(call.local.isShown());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode()); assertTrue(audio.isSpeakerphoneOn());
        tap(a, "翻转"); assertEquals("0", call.capturer.device);
        tap(a, "挂断");
        assertNull(a.call); assertTrue(call.capturer.disposed);
        // Hanging up restores the normal audio mode and turns the speaker off.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode()); assertFalse(audio.isSpeakerphoneOn());
    }

    @Test public void videoCallWithoutCameraClosesWithNotice() {
        MainActivity a = start(1); a.chat.open(2); tap(a, "视频");
        // No camera is registered, so starting video fails and the panel closes with this notice.
        waitFor(() -> toast("无法启动摄像头或麦克风，请检查权限"));
        assertNull(a.call); assertFalse(shows(a, "挂断"));
    }

    @Test public void rejectedCallClosesCallerPanel() {
        MainActivity a = start(1), b = start(2);
        a.chat.open(2); tap(a, "语音");
        waitFor(() -> shows(b, "小明的来电"));
        // Hanging up from the invitation panel rejects the call and clears b.call at once; the
        // caller notices by polling.
        tap(b, "挂断"); assertNull(b.call);
        waitFor(() -> a.call == null && toast("通话已结束"));
    }

    @Test public void unansweredCallIsMissed() {
        MainActivity a = start(1); a.chat.open(2); tap(a, "语音");
        waitFor(() -> a.call == null && toast("对方未接听"));
        assertFalse(shows(a, "挂断"));
    }
}

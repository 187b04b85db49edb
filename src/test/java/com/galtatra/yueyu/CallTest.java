package com.galtatra.yueyu;

import static org.junit.Assert.*;


import org.junit.Test;

public class CallTest extends AppTest {
    @Test public void voiceCallConnectsAndHangUpEndsBothSides() {
        MainActivity a = start(1), b = start(2);
        tap(a, "语音"); waitFor(() -> toast("请先打开一个聊天"));
        a.chat.open(2); tap(a, "语音");
        waitFor(() -> shows(b, "小明的来电"));
        tap(b, "接听");
        waitFor(() -> a.call != null && b.call != null && "通话中".equals(a.call.status.getText().toString()) && "通话中".equals(b.call.status.getText().toString()));
        tap(a, "静音"); assertFalse(a.call.audio.enabled()); assertTrue(shows(a, "取消静音"));
        tap(a, "挂断");
        assertNull(a.call);
        waitFor(() -> b.call == null && toast("通话已结束"));
    }
}

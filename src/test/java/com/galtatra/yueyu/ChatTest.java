package com.galtatra.yueyu;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChatTest extends AppTest {
    @Test public void startShowsTheConversationList() {
        MainActivity a = start(1);
        assertNotNull(a.chat);
        waitFor(() -> shows(a, "还没有聊天"));
        assertEquals("消息（0 未读）", a.chat.title.getText().toString());
    }
}

package com.tellalor.pet

import android.widget.EditText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    @get:Rule val net = TestHost()

    private fun sendAndWaitForReply(text: String): PetHistory.Item {
        val page = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        page.findViewById<EditText>(R.id.chatInput).setText(text)
        page.findViewById<android.view.View>(R.id.chatSend).performClick()
        waitUntil(20_000) { PetHistory.all(page).any { it.role == PetHistory.ROLE_PET } }
        assertTrue(PetSettings.chatSession(page).isNotBlank())
        return PetHistory.all(page).last()
    }

    @Test
    fun sendKeepsTheHostsReplyOverTheStream() {
        assertTrue(sendAndWaitForReply("你好，大肥鱼").text.contains("你好，大肥鱼"))
    }

    @Test
    fun sendKeepsTheHostsReplyOverPoll() {
        net.host.setPollOnly(true)
        assertTrue(sendAndWaitForReply("轮询也要到").text.contains("轮询也要到"))
    }
}

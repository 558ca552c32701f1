/*
 * Drives WXEntryActivity with intents built by the WeChat SDK's own send and reads what it emits
 * on its event channel. The activity finishes right after handling a response. An authorization
 * result is held until a listener attaches and is then sent once, while a listener that is already
 * attached receives it at once. Failures report the error code under "code", with a message chosen
 * per code.
 */
package com.obverix.hongbai.wxapi

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    private fun auth(errCode: Int, errStr: String? = null) = SendAuth.Resp().also { it.errCode = errCode; it.errStr = errStr }

    private fun sentFor(resp: BaseResp) =
        startFromWeChat(WXEntryActivity::class.java, resp::toBundle).get().listen(WXEntryActivity.CHANNEL)

    /**
     * On failure the error code travels under the same "code" key that carries the authorization
     * code on success.
     */
    private fun failure(code: Int, errStr: String) = listOf(mapOf("success" to false, "code" to code, "errStr" to errStr))

    @Test
    fun loginResultWaitsForFlutterAndIsSentOnce() {
        val resp = auth(0).also { it.code = "auth-code"; it.state = "login" }
        val activity = startFromWeChat(WXEntryActivity::class.java, resp::toBundle).get()
        assertTrue(activity.isFinishing)

        val success = mapOf("success" to true, "code" to "auth-code", "state" to "login", "errStr" to null)
        assertEquals(listOf(success), activity.listen(WXEntryActivity.CHANNEL))
        // A second listener gets nothing, so the held result is cleared once it has been
        // delivered.
        assertEquals(emptyList<Any?>(), activity.listen(WXEntryActivity.CHANNEL))
    }

    @Test
    fun failuresCarryTheirCodeAndMessage() {
        // For -2 and -4 a fixed message replaces errStr, while -5 keeps its errStr and falls back
        // to a fixed message only when errStr is null.
        assertEquals(failure(-2, "用户取消"), sentFor(auth(-2, "cancel")))
        assertEquals(failure(-4, "认证被拒绝"), sentFor(auth(-4)))
        assertEquals(failure(-5, "unsupported"), sentFor(auth(-5, "unsupported")))
        assertEquals(failure(-5, "未知错误"), sentFor(auth(-5)))
    }

    @Test
    fun responseToRunningActivityReachesItsListener() {
        val controller = Robolectric.buildActivity(WXEntryActivity::class.java).setup()
        val sent = controller.get().listen(WXEntryActivity.CHANNEL)

        controller.newIntent(weChatIntent(WXEntryActivity::class.java, auth(-2)::toBundle))
        assertEquals(failure(-2, "用户取消"), sent)
    }

    @Test
    fun requestsAndOtherResponsesCloseWithNothingSent() {
        for (message in listOf(LaunchFromWX.Req()::toBundle, SendMessageToWX.Resp()::toBundle)) {
            val activity = startFromWeChat(WXEntryActivity::class.java, message).get()
            assertTrue(activity.isFinishing)
            assertEquals(emptyList<Any?>(), activity.listen(WXEntryActivity.CHANNEL))
        }
    }
}

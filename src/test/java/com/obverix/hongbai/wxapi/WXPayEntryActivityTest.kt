/*
 * Drives WXPayEntryActivity with payment responses delivered as WeChat would deliver them, and
 * checks the maps it emits on its event channel. As in the login flow, the activity finishes at
 * once, holds the result until a listener attaches and sends it only once. A listener that is
 * already attached gets the result straight away. Payment failures use an "errCode" key, and some
 * codes are reported under a different code.
 */
package com.obverix.hongbai.wxapi

import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WXPayEntryActivityTest {
    private fun pay(errCode: Int, errStr: String? = null) = PayResp().also { it.errCode = errCode; it.errStr = errStr }

    private fun sentFor(resp: PayResp) =
        startFromWeChat(WXPayEntryActivity::class.java, resp::toBundle).get().listen(WXPayEntryActivity.CHANNEL)

    private fun failure(errCode: Int, errStr: String) = listOf(mapOf("success" to false, "errCode" to errCode, "errStr" to errStr))

    @Test
    fun paymentResultWaitsForFlutterAndIsSentOnce() {
        val activity = startFromWeChat(WXPayEntryActivity::class.java, pay(ErrCode.ERR_OK)::toBundle).get()
        assertTrue(activity.isFinishing)

        val success = mapOf("success" to true, "errCode" to 0, "errStr" to null)
        assertEquals(listOf(success), activity.listen(WXPayEntryActivity.CHANNEL))
        assertEquals(emptyList<Any?>(), activity.listen(WXPayEntryActivity.CHANNEL))
    }

    @Test
    fun failuresCarryTheirCodeAndMessage() {
        assertEquals(failure(ErrCode.ERR_USER_CANCEL, "用户取消"), sentFor(pay(ErrCode.ERR_USER_CANCEL, "cancel")))
        assertEquals(failure(ErrCode.ERR_AUTH_DENIED, "认证被拒绝"), sentFor(pay(ErrCode.ERR_AUTH_DENIED)))
        // A send failure is reported as ERR_COMM. It keeps its own errStr when one is given and
        // otherwise gets a fixed send-failure message.
        assertEquals(failure(ErrCode.ERR_COMM, "timeout"), sentFor(pay(ErrCode.ERR_SENT_FAILED, "timeout")))
        assertEquals(failure(ErrCode.ERR_COMM, "发送失败"), sentFor(pay(ErrCode.ERR_SENT_FAILED)))
        // ERR_UNSUPPORT has no fixed message of its own, so with a null errStr it falls back to
        // the shared fallback message.
        assertEquals(failure(ErrCode.ERR_UNSUPPORT, "未知错误"), sentFor(pay(ErrCode.ERR_UNSUPPORT)))
    }

    @Test
    fun resultToRunningActivityReachesItsListener() {
        val controller = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup()
        // Listening before newIntent means the sink is attached when the result arrives, so sent
        // already holds the result when the assertion runs.
        val sent = controller.get().listen(WXPayEntryActivity.CHANNEL)

        controller.newIntent(weChatIntent(WXPayEntryActivity::class.java, pay(ErrCode.ERR_USER_CANCEL)::toBundle))
        assertEquals(failure(ErrCode.ERR_USER_CANCEL, "用户取消"), sent)
    }

    @Test
    fun requestClosesWithNothingSent() {
        val activity = startFromWeChat(WXPayEntryActivity::class.java, LaunchFromWX.Req()::toBundle).get()
        assertTrue(activity.isFinishing)
        assertEquals(emptyList<Any?>(), activity.listen(WXPayEntryActivity.CHANNEL))
    }
}

/*
 * Receives WeChat SDK callbacks after a payment and reports the outcome to Dart as a map on its
 * own EventChannel. configureFlutterEngine sets up the SDK API, passes it the launching intent and
 * opens the stream, while onNewIntent handles later intents the same way. onResp forwards any
 * non-null BaseResp to sendPayResult, which builds the map, delivers it or parks it in the
 * companion's pendingPayResult, and then finishes. onListen sends and clears a parked result.
 */
package com.obverix.hongbai.wxapi

import android.content.Intent

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

/**
 * 微信支付结果回调入口
 *
 * 包名：com.obverix.hongbai.wxapi
 * 类名：WXPayEntryActivity
 */
class WXPayEntryActivity : FlutterActivity(), IWXAPIEventHandler {

    companion object {
        /**
         * Uses a different channel name from the authorization entry, so Dart subscribes to
         * payment results separately.
         */
        const val CHANNEL = "com.obverix.hongbai/wechat_pay"
        const val APP_ID  = "YOUR_WECHAT_APP_ID"

        /** 待 EventChannel 监听时取出发送的支付结果 */
        var pendingPayResult: BaseResp? = null
    }

    private var wxApi: IWXAPI? = null
    /**
     * Set while Dart listens on CHANNEL and cleared on cancel; null makes sendPayResult queue the
     * response.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true)
        wxApi?.registerApp(APP_ID)
        // This can trigger onResp before the stream handler below is attached.
        wxApi?.handleIntent(intent, this)

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                    pendingPayResult?.let { sendPayResult(it) }
                    // Cleared after sending so a repeated listen does not report the same payment
                    // twice.
                    pendingPayResult = null
                }
                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Keeps getIntent in step with the intent just handled.
        wxApi?.handleIntent(intent, this)
    }

    // ── IWXAPIEventHandler ──────────────────────────────────────────

    override fun onReq(baseReq: BaseReq?) { finish() }
    override fun onResp(baseResp: BaseResp?) {
        // A null response finishes without telling Dart; any non-null response is reported
        // whatever its subtype.
        if (baseResp != null) sendPayResult(baseResp) else finish()
    }

    private fun sendPayResult(resp: BaseResp) {
        val result = mutableMapOf<String, Any?>()
        // Unlike the authorization map, the key here is "errCode" and always holds an integer, for
        // example ERR_OK on success.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                result["success"] = true; result["errCode"] = BaseResp.ErrCode.ERR_OK; result["errStr"] = resp.errStr
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                result["success"] = false; result["errCode"] = BaseResp.ErrCode.ERR_USER_CANCEL; result["errStr"] = "用户取消"
            }
            BaseResp.ErrCode.ERR_SENT_FAILED -> {
                // 发送失败按通用错误码上报
                result["success"] = false; result["errCode"] = BaseResp.ErrCode.ERR_COMM; result["errStr"] = resp.errStr ?: "发送失败"
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                result["success"] = false; result["errCode"] = BaseResp.ErrCode.ERR_AUTH_DENIED; result["errStr"] = "认证被拒绝"
            }
            else -> {
                // Unlisted codes pass through unchanged, with the SDK's errStr when present.
                result["success"] = false; result["errCode"] = resp.errCode; result["errStr"] = resp.errStr ?: "未知错误"
            }
        }
        // With no listener attached yet, the result waits for onListen.
        if (eventSink == null) pendingPayResult = resp
        // Runs after the queuing check; if the sink is null the call is skipped and only finish
        // runs.
        eventSink?.success(result)
        finish()
    }
}

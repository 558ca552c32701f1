/*
 * Receives WeChat SDK callbacks after an authorization attempt and forwards the outcome to Dart as
 * a map on an EventChannel. configureFlutterEngine creates and registers the SDK API, hands the
 * launching intent to it, and opens the stream. onNewIntent feeds later intents through the same
 * path. The SDK calls onResp, which sends a SendAuth.Resp through sendResult; any other response
 * or request just closes the activity. If Dart is not yet listening, the response is kept in the
 * companion's pendingResult until onListen sends and clears it.
 */
package com.obverix.hongbai.wxapi

import android.content.Intent

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

/**
 * 微信登录/授权回调入口
 */
class WXEntryActivity : FlutterActivity(), IWXAPIEventHandler {

    /**
     * Companion fields are static, so pendingResult can be stored by one instance and delivered by
     * the onListen of another.
     */
    companion object {
        const val CHANNEL = "com.obverix.hongbai/wechat"
        const val APP_ID  = "YOUR_WECHAT_APP_ID"

        /** 待 EventChannel 监听时发送给 Flutter 的授权结果 */
        var pendingResult: SendAuth.Resp? = null
    }

    private var wxApi: IWXAPI? = null
    /**
     * Non-null only between onListen and onCancel; sendResult checks it to decide between
     * delivering and queuing.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 初始化微信 SDK
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true)
        // handleIntent runs before the EventChannel below exists, so onResp can fire with no
        // listener, which is why sendResult can queue.
        wxApi?.registerApp(APP_ID)

        // 将 WXEntryActivity 自己交给微信 SDK 回调
        wxApi?.handleIntent(intent, this)

        // 建立 EventChannel：微信授权结果 → Flutter
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                    // 如果有待处理的授权结果，立即发送
                    pendingResult?.let { sendResult(it) }
                    // Clearing after sending stops a later onListen from delivering the same
                    // response again.
                    pendingResult = null
                }
                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes getIntent return this one, not the intent the activity
        // was launched with.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    // ── IWXAPIEventHandler ────────────────────────────────────────────────

    override fun onReq(baseReq: BaseReq?) {
        finish()
    }

    override fun onResp(baseResp: BaseResp?) {
        if (baseResp is SendAuth.Resp) {
            sendResult(baseResp)
        } else {
            finish()
        }
    }

    private fun sendResult(resp: SendAuth.Resp) {
        val result = mutableMapOf<String, Any?>()
        // On ERR_OK, "code" carries the authorization code string from the response; on failure it
        // carries the integer error code instead, so Dart must read "success" before treating
        // "code" as a string.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                result["success"]  = true
                result["code"]     = resp.code
                result["state"]    = resp.state
                result["errStr"]   = resp.errStr
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> { result["success"] = false; result["code"] = BaseResp.ErrCode.ERR_AUTH_DENIED; result["errStr"] = "认证被拒绝" }
            BaseResp.ErrCode.ERR_USER_CANCEL -> { result["success"] = false; result["code"] = BaseResp.ErrCode.ERR_USER_CANCEL; result["errStr"] = "用户取消" }
            else -> { result["success"] = false; result["code"] = resp.errCode; result["errStr"] = resp.errStr ?: "未知错误" }
        }
        // With no listener attached yet, the response waits for onListen.
        if (eventSink == null) pendingResult = resp
        // With a null sink this safe call does nothing, and the activity finishes either way.
        eventSink?.success(result)
        finish()
    }
}

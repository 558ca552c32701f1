package com.obverix.hongbai.wxapi

import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import io.flutter.embedding.android.FlutterActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts [activity] as WeChat does: the SDK's own send puts [toBundle]'s message and its checksum in the intent. */
fun <T : FlutterActivity> startFromWeChat(activity: Class<T>, toBundle: (Bundle) -> Unit) =
    Robolectric.buildActivity(activity, weChatIntent(activity, toBundle)).setup()

fun weChatIntent(activity: Class<*>, toBundle: (Bundle) -> Unit): android.content.Intent {
    val app = RuntimeEnvironment.getApplication()
    val bundle = Bundle().also(toBundle)
    bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
    MMessageActV2.send(app, MMessageActV2.Args().also {
        it.targetPkgName = app.packageName
        it.targetClassName = activity.name
        it.content = "weixin://sendresp"
        it.bundle = bundle
    })
    return shadowOf(app).nextStartedActivity
}

/** Listens on [channel] as the Dart side does; the list fills as events arrive. */
fun FlutterActivity.listen(channel: String) = flutterEngine!!.dartExecutor.binaryMessenger.listen(channel)

package com.torrorex

import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import provider.DeviceProvider

/** What the Dart side got back from a method call. */
class Reply(val value: Any?, val error: String? = null, val notImplemented: Boolean = false)

/** Plays the Dart side over the Flutter stand-in's messenger. */
class Dart(private val messenger: BinaryMessenger) {
    /** What the platform sent to Dart, per channel, in order. */
    val received = HashMap<String, MutableList<MethodCall>>()

    fun listen(channel: String) = messenger.setDartListener(channel) {
        received.getOrPut(channel) { mutableListOf() }.add(it)
    }

    fun sent(channel: String, method: String): List<Any?> =
        received[channel].orEmpty().filter { it.method == method }.map { it.arguments }

    /** A call whose answer may come later. */
    class Pending { var reply: Reply? = null }

    fun send(channel: String, method: String, args: Any? = null) = Pending().also { pending ->
        messenger.dartInvoke(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { pending.reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { pending.reply = Reply(null, errorCode) }
            override fun notImplemented() { pending.reply = Reply(null, notImplemented = true) }
        })
    }

    fun reply(channel: String, method: String, args: Any? = null): Reply {
        val pending = send(channel, method, args)
        idleUntil { pending.reply != null }
        return pending.reply!!
    }

    fun call(channel: String, method: String, args: Any? = null): Any? =
        reply(channel, method, args).also { check(it.error == null && !it.notImplemented) { "$method: ${it.error}" } }.value
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds, giving worker threads time to post back. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/** MainActivity started as the launcher starts it, with the Dart side attached. */
fun launch(intent: Intent? = null): Pair<ActivityController<MainActivity>, Dart> {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    return controller to Dart(controller.get().flutterEngine!!.dartExecutor.binaryMessenger)
}

/** Registers the device-provider stand-in under [authority] with its tables. */
fun deviceProvider(authority: String, vararg schema: String): DeviceProvider =
    Robolectric.buildContentProvider(DeviceProvider::class.java).create(authority).get()
        .also { provider -> schema.forEach { provider.db.execSQL(it) } }

/** A document another app offers (a picker's or a sharer's content:// uri) named [name]. */
fun document(name: String, content: String): Uri {
    val docs = deviceProvider("docs.test", "CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT)")
    docs.db.execSQL("INSERT INTO files (_display_name) VALUES (?)", arrayOf(name))
    return Uri.parse("content://docs.test/files/1").also { uri ->
        app.contentResolver.openOutputStream(uri)!!.use { it.write(content.toByteArray()) }
    }
}

/** Hands the starts of [T] the app asked for to this one running instance, as Android would. */
fun <T : Service> ServiceController<T>.runStarts(): T {
    val type = get().javaClass.name
    generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == type }
        .forEach { withIntent(it).startCommand(0, 0) }
    return get()
}

/** The views the app shows over other apps. */
fun overlayViews(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

/** Every text a view tree shows. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

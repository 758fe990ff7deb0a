package com.draneren.smartstorage

import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The start: Robolectric, as the Android host, starts MainActivity, and this plays the Dart side.
 * -Dcalls='backup getBackupTimestamp name=a.db; ml isGmsAvailable' sends each call to its
 * channel and prints the reply; -Dgms, -Dhms and -Dwifi (true or false) set the device.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        device(gms = System.getProperty("gms") == "true", hms = System.getProperty("hms") == "true")
        wifi(System.getProperty("wifi") == "true")
        val activity = start()
        for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            val args = words.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
            println("$line -> ${send(activity, words[0], words.getOrElse(1) { "" }, args)}")
        }
    }
}

/** What the Dart side gets back for one call. */
class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        value = errorMessage
        done = true
    }

    override fun notImplemented() {
        notImplemented = true
        done = true
    }

    override fun toString() = when {
        notImplemented -> "notImplemented"
        errorCode != null -> "error $errorCode: $value"
        else -> "$value"
    }
}

/** Installs Google services and HMS on the device, as asked. */
fun device(gms: Boolean = false, hms: Boolean = false) {
    val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    for ((name, installed) in listOf("com.google.android.gms" to gms, "com.huawei.hwid" to hms)) {
        if (installed) packages.installPackage(PackageInfo().apply { packageName = name })
    }
}

fun wifi(on: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Starts MainActivity as the Flutter host does. */
fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends one call on channel `ml` or `backup` and runs the main looper until the reply comes. */
fun send(activity: MainActivity, channel: String, method: String, args: Map<String, Any?> = emptyMap()): Reply {
    val reply = Reply()
    activity.flutterEngine!!.dartExecutor.binaryMessenger
        .send("com.draneren.smartstorage/$channel", MethodCall(method, args), reply)
    val deadline = System.currentTimeMillis() + 120_000
    while (!reply.done) {
        check(System.currentTimeMillis() < deadline) { "no reply to $method" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return reply
}

/*
 * Drives CellularServicePlugin once through the stub messenger and asserts nothing, so its only
 * output is the printed replies. Attach must come first, since the test file expects
 * notImplemented from a plugin that is not attached. Grants are checked on each call, so granting
 * them after attach still counts.
 */
package com.example.signalscout

import android.Manifest
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the Flutter engine's part under Robolectric: attaches the plugin, sends it each call on
 * "cellular_service" and prints the replies. Device state is whatever Robolectric's shadows hold.
 */
@RunWith(RobolectricTestRunner::class)
class CellularServiceExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val messenger = BinaryMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
        val plugin = CellularServicePlugin()
        plugin.onAttachedToEngine(binding)
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
        )
        // scanWifi is not a plugin method, so the test file expects it to print notImplemented.
        for (method in listOf(
            "getCurrentCellularNetwork", "getNearbyCellularTowers", "getCellularNetworkDetails",
            "isCellularScanningAvailable", "getCellularPermissionsStatus", "scanWifi",
        )) {
            // The stub messenger runs the handler before send returns, so each reply prints before
            // the next call is sent.
            messenger.send("cellular_service", MethodCall(method), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$method -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("$method -> notImplemented")
            })
        }
        // Detach comes after every send, because a send after it would print notImplemented.
        plugin.onDetachedFromEngine(binding)
    }
}

// Stand-in for the Flutter engine's MethodChannel: it registers its handler with the messenger
// under the channel's name.
package io.flutter.plugin.common

/**
 * Has no codec or invokeMethod, unlike Flutter's MethodChannel.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to one call: exactly one of these is called. */
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}

// Stand-in for the Flutter engine's messenger: it keeps one handler per channel name and delivers
// the host's calls to it. There is no Dart side and no encoding; calls pass as objects.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends a call on a channel, as the Dart side does; with no handler set the reply is notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Runs the handler synchronously, unlike Flutter, which delivers messages asynchronously.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

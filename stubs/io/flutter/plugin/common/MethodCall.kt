// Stand-in for the Flutter engine's MethodCall: the method name alone, which is all the plugin reads.
package io.flutter.plugin.common

class MethodCall(val method: String)

// Stand-in for the Flutter engine's BinaryMessenger: carries method calls between Java channels and the Dart side (standin.DartSide).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, String method, Object arguments);
}

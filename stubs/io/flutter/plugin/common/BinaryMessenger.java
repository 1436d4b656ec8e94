// Stand-in for the Flutter embedding (the host, not served): the messenger between the platform
// side and whatever plays the Dart side (the example, tests). It carries method calls both ways.
package io.flutter.plugin.common;

/**
 * Unlike Flutter's messenger, which sends ByteBuffers, this one carries MethodCall objects.
 */
public interface BinaryMessenger {
    /** Hands a call that the platform side makes on a channel to the Dart side. */
    void send(String channel, MethodCall call);

    /** Sets (or, with null, removes) the handler of the Dart side's calls on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}

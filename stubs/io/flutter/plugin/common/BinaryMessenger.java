// Stand-in for the Flutter engine (not served from the registries here): the messenger between
// the platform side and the Dart side. Messages are plain objects instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Platform side: answers the messages that the Dart side sends on a channel; null removes. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Platform side: sends a message to the Dart side of a channel. */
    void send(String channel, Object message);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        /** null stands for "no handler" (notImplemented), as in the real engine. */
        void reply(Object reply);
    }
}

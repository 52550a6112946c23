// Stand-in for the Flutter engine (not served from the registries here): the engine's messenger.
// The platform side registers its channel handlers here; the Dart side (the start's host) calls
// them with dispatch and hears what the platform sends through its listener.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message) {
        if (dartListener != null) {
            dartListener.onMessage(channel, message);
        }
    }

    /** Dart side: a message to the platform handler of a channel; no handler replies null. */
    public void dispatch(String channel, Object message, BinaryReply reply) {
        // Runs the handler at once on the caller's thread; Flutter posts it to the platform
        // thread.
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    /** Dart side: hears every message that the platform sends. */
    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    public interface DartListener {
        void onMessage(String channel, Object message);
    }
}

// Stand-in for the Flutter engine (not served from the registries here): a named stream of
// events to Dart. Dart sends "listen" and "cancel" calls; each event goes to Dart as
// ["success", event] or ["error", code, message, details], and the end of the stream as null.
package io.flutter.plugin.common;

import java.util.Arrays;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            // Unlike Flutter, a second listen cancels no earlier stream, and sinks still send
            // after cancel.
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override public void success(Object event) {
                        messenger.send(name, Arrays.asList("success", event));
                    }

                    @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
                        messenger.send(name, Arrays.asList("error", errorCode, errorMessage, errorDetails));
                    }

                    @Override public void endOfStream() {
                        messenger.send(name, null);
                    }
                });
            } else {
                handler.onCancel(call.arguments);
            }
            reply.reply(Arrays.asList("success", null));
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}

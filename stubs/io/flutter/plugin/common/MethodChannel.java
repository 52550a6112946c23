// Stand-in for the Flutter engine (not served from the registries here): a named channel of
// method calls from Dart. A reply is ["success", value] or ["error", code, message, details], or
// null for a method that is not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
            handler.onMethodCall((MethodCall) message, new Result() {
                @Override public void success(Object result) {
                    reply.reply(Arrays.asList("success", result));
                }

                @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.reply(Arrays.asList("error", errorCode, errorMessage, errorDetails));
                }

                @Override public void notImplemented() {
                    reply.reply(null);
                }
            }));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}

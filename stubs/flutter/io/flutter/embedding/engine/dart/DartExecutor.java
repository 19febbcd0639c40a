// Stand-in for Flutter's DartExecutor and its binary messenger. No codecs: calls pass as objects.
// The app side registers handlers by channel name; the Dart side, which is played by a test or
// the start example, sends calls in with callFromDart and hears what the app invokes through
// setDartListener. Every handler here answers before it returns.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    private BiConsumer<String, MethodCall> dartListener = (channel, call) -> {};

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(
            final String channel, final MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(
            final String channel, final MethodCall call, final MethodChannel.Result callback) {
        dartListener.accept(channel, call);
    }

    /**
     * The Dart side's call into a channel. Answers "success: VALUE", "error: CODE: MESSAGE" or
     * "not implemented" (also for a channel without a handler).
     */
    public String callFromDart(final String channel, final String method, final Object arguments) {
        final String[] answer = {"not implemented"};
        final MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                @Override
                public void success(final Object result) {
                    answer[0] = "success: " + result;
                }

                @Override
                public void error(final String code, final String message, final Object details) {
                    answer[0] = "error: " + code + ": " + message;
                }

                @Override
                public void notImplemented() {}
            });
        }
        return answer[0];
    }

    public void setDartListener(final BiConsumer<String, MethodCall> listener) {
        dartListener = listener;
    }
}

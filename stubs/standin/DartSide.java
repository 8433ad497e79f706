// Stand-in for the Dart side of the Flutter messenger: sends method calls to Java channel handlers and receives what Java invokes.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DartSide {
    public interface Listener {
        void onInvoke(String channel, String method, Object arguments);
    }

    private static final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private static volatile Listener listener;

    private static final BinaryMessenger MESSENGER = new BinaryMessenger() {
        @Override
        public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }

        @Override
        public void invokeMethod(String channel, String method, Object arguments) {
            Listener l = listener;
            if (l != null) {
                l.onInvoke(channel, method, arguments);
            }
        }
    };

    /** The messenger engines hand to their plugins. */
    public static BinaryMessenger messenger() {
        return MESSENGER;
    }

    /** Delivers a method call to the handler registered for the channel, on the calling thread. */
    public static void call(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    public static void reset() {
        handlers.clear();
        listener = null;
    }
}

/*
 * Replays a calls file against the app under Robolectric, taking the part of the Flutter engine
 * and the Dart side, and prints every outcome to standard output. run sets stub.world to the world
 * file's absolute path, starts CloudServer and MainActivity, then dispatches each non-blank,
 * non-comment line on its first word and settles for 300 ms after it. settle is where the main
 * looper is pumped and started activities are drained; it builds each BHARootActivity into page
 * and records lastStarted, which later js and result lines rely on. lastUrl and lastJs hold the
 * last printed values so that each change prints only once.
 */
package com.zenlerex.aliiot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.sdk.lighter.runtime.activity.BHARootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;

import io.flutter.plugin.common.MethodChannel;
import standin.CloudServer;
import standin.DartSide;

/**
 * The example: plays the Flutter engine's and the Dart side's part. It starts the app (MainActivity)
 * with the IoT cloud stand-in on a free loopback port, then runs a calls file, one call a line:
 * <pre>
 *   call CHANNEL METHOD [JSON arguments]   a method call from Dart; prints the reply
 *   js FUNCTION [JSON array of arguments]  a page script's call of window.bha.FUNCTION on the open page
 *   result CODE [JSON extras]              the page last started for a result finishes with CODE
 *   wait MILLIS                            lets background work and notifications come
 * </pre>
 * Files: -Dcalls (default example/calls.txt) and -Dworld (default example/world.json).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * page is the most recent BHARootActivity built by settle, and lastStarted is the latest
     * started Intent, which result lines answer.
     */
    private Activity page;
    private Intent lastStarted;
    private String lastJs;
    private String lastUrl;

    @Test
    public void run() throws Exception {
        System.setProperty("stub.world", new File(System.getProperty("world", "example/world.json")).getAbsolutePath());
        CloudServer cloud = CloudServer.start();
        try {
            DartSide.setListener((channel, method, arguments) ->
                    print("notify " + channel + " " + method + " " + arguments));
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
                // Splitting into at most four parts keeps JSON arguments that contain spaces whole
                // in part[3].
                String[] part = line.trim().split("\\s+", 4);
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                print("> " + line.trim());
                switch (part[0]) {
                    case "call":
                        call(part[1], part[2], part.length > 3 ? JSON.parse(part[3]) : null);
                        break;
                    case "js":
                        // js and result lines are split again into three parts because their JSON
                        // begins at the third word. For "js f [1, 2]", part[3] would be only "2]",
                        // while the three-way split gives "[1, 2]".
                        js(part[1], part.length > 2 ? JSON.parseArray(line.trim().split("\\s+", 3)[2]) : new JSONArray());
                        break;
                    case "result":
                        Intent data = new Intent();
                        JSONObject extras = part.length > 2 ? JSON.parseObject(line.trim().split("\\s+", 3)[2]) : new JSONObject();
                        // Every extra is stored as its string form, for example the number 5
                        // becomes "5".
                        extras.forEach((k, v) -> data.putExtra(k, String.valueOf(v)));
                        // The result is delivered to MainActivity as the answer to lastStarted.
                        shadowOf(main.get()).receiveResult(lastStarted, Integer.parseInt(part[1]), data);
                        break;
                    case "wait":
                        settle(Long.parseLong(part[1]));
                        break;
                    default:
                        print("unknown line kind: " + part[0]);
                }
                // This settle runs after every line, including wait lines, so work triggered by
                // the line has time to surface before the next one.
                settle(300);
            }
        } finally {
            cloud.stop();
        }
    }

    private void call(String channel, String method, Object arguments) {
        Object[] reply = new Object[1];
        DartSide.call(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // A byte array reply is printed only as its length, which keeps binary data out of
                // the output.
                reply[0] = "reply " + method + " " + (result instanceof byte[] ? "bytes[" + ((byte[]) result).length + "]" : result);
            }

            @Override
            public void error(String code, String message, Object details) {
                reply[0] = "error " + method + " " + code + " " + message + " " + details;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented " + method;
            }
        });
        // Pumps in 20 ms steps for up to ten seconds, because the reply may arrive only after
        // looper or background work.
        long end = System.currentTimeMillis() + 10_000;
        while (reply[0] == null && System.currentTimeMillis() < end) {
            settle(20);
        }
        print(reply[0] == null ? "no reply " + method : (String) reply[0]);
    }

    private void js(String function, JSONArray args) throws Exception {
        WebView webView = page == null ? null : findWebView(page.getWindow().getDecorView());
        if (webView == null) {
            print("no page is open");
            return;
        }
        // Looks up the object the page registered as its bha JavaScript interface.
        Object bha = shadowOf(webView).getJavascriptInterface("bha");
        for (Method m : bha.getClass().getMethods()) {
            if (m.getName().equals(function) && m.getParameterCount() == args.size()) {
                // Each argument is passed as its toString text: a JSON string gives its raw value,
                // an object or array gives its JSON text, and null stays null. The first public
                // method with the right name and argument count is invoked.
                Object[] values = args.stream().map(a -> a == null ? null : a.toString()).toArray();
                print("js " + function + " -> " + m.invoke(bha, values));
                return;
            }
        }
        print("js " + function + " not found");
    }

    /** Runs the main looper for a while, printing started activities, loaded URLs and evaluated JavaScript. */
    private void settle(long millis) {
        // The do-while runs at least one pass, so settle(0) still pumps once.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drains every queued start, not just one, so no Intent is missed. The extras keys are
            // sorted for stable output.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                lastStarted = started;
                print("start " + started.getComponent().getClassName() + " " + started.getData()
                        + " " + (started.getExtras() == null ? "" : new TreeSet<>(started.getExtras().keySet())));
                // Only container starts are built into page; other components are printed and left
                // alone.
                if (BHARootActivity.class.getName().equals(started.getComponent().getClassName())) {
                    page = Robolectric.buildActivity(BHARootActivity.class, started).setup().get();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            WebView webView = page == null ? null : findWebView(page.getWindow().getDecorView());
            if (webView != null) {
                ShadowWebView shadow = shadowOf(webView);
                String url = shadow.getLastLoadedUrl();
                if (url != null && !url.equals(lastUrl)) {
                    lastUrl = url;
                    print("page url " + url + " title " + page.getTitle());
                }
                String js = shadow.getLastEvaluatedJavascript();
                if (js != null && !js.equals(lastJs)) {
                    lastJs = js;
                    print("page js " + js);
                }
            }
            try {
                // The short sleep gives background threads time to post their work between looper
                // passes. An interrupt ends settle early.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Depth-first search in child order that returns the first WebView it finds, or null if there
     * is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(String line) {
        System.out.println(line);
    }
}

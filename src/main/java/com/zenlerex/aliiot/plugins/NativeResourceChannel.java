/*
 * Serves two Dart calls on its own channel: returning the raw bytes of an app asset, and playing a
 * bundled raw sound. postInit runs once the base class has attached. It fills the name-to-handler
 * map and loads the sound into a new SoundPool, and onMethodCall dispatches each call through that
 * map. The SoundPool lives from attach until detach, when it is released.
 */
package com.zenlerex.aliiot.plugins;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.util.Log;

import com.zenlerex.aliiot.R;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class NativeResourceChannel extends BasePlugin {

    private static final String CHANNEL_NAME = "plugins.linkjob.top/native_resource_channel";

    private static final String METHOD_NAME_GET_IMAGE = "getNativeImage";
    private static final String METHOD_NAME_PLAY_SOUND = "playSound";


    // error code

    private static final String ERR_ILLEGAL_STATE = "1001";
    /**
     * Filled by initMethodHandlers from postInit; its keys are the Dart method names this channel
     * accepts.
     */
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();

    private SoundPool soundPool;
    private final String TAG = getClass().getName();
    /**
     * Id returned by SoundPool.load. Loading is asynchronous, so a play call made before it
     * finishes may produce no sound.
     */
    private int soundID = 0;

    protected MethodChannel methodChannel;

    @Override
    protected String getMethodChannelName() {
        return CHANNEL_NAME;
    }

    @Override
    protected void postInit() {
        super.postInit();
        initMethodHandlers();
        // Uses the builder defaults; a new pool is created on every attach, matching the release
        // on detach.
        this.soundPool = new SoundPool.Builder().build();
        Context context = getApplication();
        this.soundID = this.soundPool.load(context, R.raw.deng, 1);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        super.onDetachedFromEngine(binding);
        // The next attach creates a new SoundPool in postInit.
        this.soundPool.release();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        MethodChannel.MethodCallHandler handler = methodHandlers.get(call.method);
        if (handler == null) {
            Log.e(TAG, "no handler found for method: " + call.method);
            result.notImplemented();
            return;
        }
        Log.i(TAG, String.format("on method call: %s, arguments; %s", call.method, call.arguments));
        handler.onMethodCall(call, result);
    }


    protected void initMethodHandlers() {
        methodHandlers.put(METHOD_NAME_GET_IMAGE, this::getNativeImage);
        methodHandlers.put(METHOD_NAME_PLAY_SOUND, this::playSound);
    }

    private void getNativeImage(MethodCall call, MethodChannel.Result result) {
        if (pluginBinding == null) {
            // Before attach or after detach there is no context to read assets from, so it replies
            // with the failure JSON instead.
            methodChannelFail(result, ERR_ILLEGAL_STATE, R.string.version_upgrade_str_1001);
            return;
        }

        Log.d(TAG, "call method getNativeImage(): " + call.arguments);
        String item = call.arguments.toString();
        Context context = getApplication();
        AssetManager assets = context.getAssets();
        // The argument's string form is used as the asset path. A missing asset raises
        // IOException, which leads to a failure reply carrying the exception text. Null arguments
        // throw before the try block is reached.
        try (InputStream open = assets.open(call.arguments.toString())) {
            // One read may return fewer bytes than the asset holds, so it reads until the end.
            ByteArrayOutputStream iconBytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = open.read(buffer)) != -1) {
                iconBytes.write(buffer, 0, n);
            }
            // The bytes go back as a raw byte array, not wrapped in ChannelResult JSON as the
            // failure path is.
            result.success(iconBytes.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, String.format("read image failed, img => %s", item), e);
            methodChannelFail(result, ERR_ILLEGAL_STATE, R.string.version_upgrade_str_1001, e.toString());
        }

    }

    private void playSound(MethodCall call, MethodChannel.Result result) {
        // Plays once at normal rate, since loop is 0 and rate is 1, with left volume 0.1, right
        // volume 0.5 and priority 0. It replies true without checking the stream id that play
        // returns.
        this.soundPool.play(soundID, 0.1f, 0.5f, 0, 0, 1);
        result.success(true);
    }
}

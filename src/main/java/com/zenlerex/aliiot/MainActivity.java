/*
 * Registers the app's channel plugins when the Flutter engine is configured, and routes one
 * activity result back into a plugin. AliIoTSDKPlugin and AliApiSDKPlugin come from getInstance.
 * The other four are created here.
 */
package com.zenlerex.aliiot;

import android.content.Intent;

import com.zenlerex.aliiot.plugins.AliApiSDKPlugin;
import com.zenlerex.aliiot.plugins.AliBoneSDKPlugin;
import com.zenlerex.aliiot.plugins.AliDeviceSDKPlugin;
import com.zenlerex.aliiot.plugins.AliFeedbackSDKPlugin;
import com.zenlerex.aliiot.plugins.AliIoTSDKPlugin;
import com.zenlerex.aliiot.plugins.AliNetworkSDKPlugin;
import com.zenlerex.aliiot.plugins.NativeResourceChannel;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's start: adds the seven plugins to the Flutter engine and hands the config page's result
 * to the Bone plugin.
 */
public class MainActivity extends FlutterActivity {

    /**
     * Kept as a field so the same object added to the engine also receives the network config
     * result in onActivityResult.
     */
    private final AliBoneSDKPlugin bonePlugin = new AliBoneSDKPlugin();

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // super runs first, so the engine's default setup is done before these plugins are added.
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(AliIoTSDKPlugin.getInstance());
        flutterEngine.getPlugins().add(AliApiSDKPlugin.getInstance());
        flutterEngine.getPlugins().add(bonePlugin);
        flutterEngine.getPlugins().add(new AliDeviceSDKPlugin());
        flutterEngine.getPlugins().add(new AliFeedbackSDKPlugin());
        flutterEngine.getPlugins().add(new AliNetworkSDKPlugin());
        flutterEngine.getPlugins().add(new NativeResourceChannel());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super still receives every result. The Bone plugin gets only its own request code, with
        // the raw resultCode and data.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AliBoneSDKPlugin.REQUEST_CODE_NETWORK_CONFIG) {
            bonePlugin.handleNetworkConfigResult(resultCode, data);
        }
    }
}

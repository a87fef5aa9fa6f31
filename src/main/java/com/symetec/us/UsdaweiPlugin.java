package com.symetec.us;

import androidx.annotation.NonNull;

import com.symetec.us.plugins.impls.UsSymetecHostApiImpl;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Holds one UsSymetecHostApiImpl for the plugin's lifetime; attach calls init on it and detach calls
 * finalize.
 */
public class UsdaweiPlugin implements FlutterPlugin {

    private UsSymetecHostApiImpl usSymetecHostApi = new UsSymetecHostApiImpl();

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        usSymetecHostApi.init(flutterPluginBinding);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        usSymetecHostApi.finalize(binding);
    }
}

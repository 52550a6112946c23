package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine, as the Flutter tool generates it.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        // A new IxvazaPlugin is built on each call, one for each engine.
        flutterEngine.getPlugins().add(new app.ixvaza.IxvazaPlugin());
    }
}

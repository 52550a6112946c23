// Stand-in for the Flutter engine (not served from the registries here): a plugin and what the
// engine hands it.
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * Flutter's binding also gives the engine and the texture and platform-view registries; this
     * one does not.
     */
    class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;
        private final FlutterAssets flutterAssets;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger,
                                    FlutterAssets flutterAssets) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
            this.flutterAssets = flutterAssets;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        public FlutterAssets getFlutterAssets() {
            return flutterAssets;
        }
    }

    interface FlutterAssets {
        /** The path of a Dart package's asset inside the app's assets, as the Flutter tool lays it. */
        String getAssetFilePathByName(String assetFileName, String packageName);
    }
}

/*
 * Sets up the Flutter engine by registering the generated plugins and then handling the "flavor"
 * method channel, so Dart code can ask which build flavor is running.
 */
package com.dalraria.fudo_mobile_app_v3

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Every call on the "flavor" channel is answered with the flavor
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flavor").setMethodCallHandler { method: MethodCall, res: MethodChannel.Result ->
            getFlavor(method, res)
        }
    }

    private companion object {
        /**
         * The method name and arguments are ignored, and the reply is always the fixed string
         * "prod".
         */
        fun getFlavor(method: MethodCall, res: MethodChannel.Result) {
            res.success("prod")
        }
    }
}

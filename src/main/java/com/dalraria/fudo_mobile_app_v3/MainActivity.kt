package com.dalraria.fudo_mobile_app_v3

import channel.ChannelCall
import channel.PlatformChannel
import host.FlutterHostActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterHostActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Plugins are registered before the channel handler so Flutter code can reach both once
        // the engine starts.
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Every call on the "flavor" channel is answered with the flavor
        PlatformChannel(flutterEngine.k().j(), "flavor").setCallHandler { method: ChannelCall, res: PlatformChannel.Result ->
            getFlavor(method, res)
        }
    }

    private companion object {
        /**
         * The method name and arguments are ignored; every caller receives the same fixed flavor
         * string.
         */
        fun getFlavor(method: ChannelCall, res: PlatformChannel.Result) {
            res.success("prod")
        }
    }
}

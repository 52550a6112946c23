// Stand-in for the Flutter engine (not served from the registries here): the activity that the
// engine hands an ActivityAware plugin.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Flutter's binding also adds result and permission listeners.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}

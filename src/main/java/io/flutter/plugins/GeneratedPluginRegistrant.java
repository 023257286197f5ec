package io.flutter.plugins;

import unnamed.FlutterEngine;

/**
 * The app's plugin registrant, which FlutterEngine.register() finds by reflection. The app uses
 * no plugins, so there is nothing to register.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}

package io.flutter.embedding.engine.renderer;

import android.view.Surface;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * Stand-in for the Flutter engine's renderer (io.flutter.embedding.engine.renderer.FlutterRenderer):
 * passes the rendering surface on to the engine's native interface.
 */
public class FlutterRenderer {
    public final FlutterJNI flutterJNI;

    public FlutterRenderer(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }

    /** Starts rendering to surface. */
    public void startRenderingToSurface(Surface surface) {
        this.flutterJNI.onSurfaceCreated(surface);
    }

    /** Stops rendering to the surface. */
    public void stopRenderingToSurface() {
        this.flutterJNI.onSurfaceDestroyed();
    }
}

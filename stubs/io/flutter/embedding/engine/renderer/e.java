package io.flutter.embedding.engine.renderer;

import android.view.Surface;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * Stand-in for the Flutter engine's renderer (io.flutter.embedding.engine.renderer.e, the
 * FlutterRenderer): passes the rendering surface on to the engine's native interface a.
 */
public class e {
    public final FlutterJNI a;

    public e(FlutterJNI a) {
        this.a = a;
    }

    /** Starts rendering to surface. */
    public void b(Surface surface) {
        this.a.onSurfaceCreated(surface);
    }

    /** Stops rendering to the surface. */
    public void c() {
        this.a.onSurfaceDestroyed();
    }
}

package io.flutter.embedding.engine;

import android.util.Log;
import android.view.Surface;

import java.util.HashMap;

/**
 * Stand-in for the Flutter engine's native interface (io.flutter.embedding.engine.FlutterJNI):
 * keeps what the app hands to the native side (log lines, decoded image header sizes, whether it
 * renders to a surface and the surface width) where the platform side can read it back.
 */
public class FlutterJNI {
    /** Header sizes {width, height} reported per native image generator address. */
    public static final HashMap<Long, int[]> imageHeaders = new HashMap<>();

    public boolean rendering;
    public int width;

    /** The engine's log: writes message to the Android log under "flutter". */
    public static void a(String message) {
        Log.i("flutter", message);
    }

    /** The decoded header of the image that the generator at address is decoding. */
    public static void b(long address, int width, int height) {
        imageHeaders.put(address, new int[]{width, height});
    }

    public void onSurfaceCreated(Surface surface) {
        this.rendering = true;
    }

    public void onSurfaceChanged(int width, int height) {
        this.width = width;
    }

    public void onSurfaceDestroyed() {
        this.rendering = false;
    }
}

/*
 * Relays SurfaceHolder lifecycle events to a SurfaceRendererHost: creation and destruction record
 * whether a surface exists, and only when the host has a renderer and is not paused does each
 * event resize, connect or stop rendering.
 */
package unnamed;

import android.view.SurfaceHolder;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final SurfaceRendererHost owner;

    public SurfaceCallback(SurfaceRendererHost owner) {
        this.owner = owner;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        SurfaceRendererHost surfaceRendererHost = this.owner;
        FlutterRenderer renderer = surfaceRendererHost.renderer;
        if (renderer != null && !surfaceRendererHost.paused) {
            if (renderer != null) {
                // Only width and height reach the engine; the pixel format is not passed on.
                renderer.flutterJNI.onSurfaceChanged(width, height);
                return;
            }
            Errors.error("changeSurfaceSize() should only be called when flutterRenderer is non-null.");
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        SurfaceRendererHost surfaceRendererHost = this.owner;
        // Set before the renderer check, so availability is tracked even while paused or with no
        // renderer attached.
        surfaceRendererHost.surfaceAvailable = true;
        if (surfaceRendererHost.renderer != null && !surfaceRendererHost.paused) {
            surfaceRendererHost.connectSurface();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        SurfaceRendererHost surfaceRendererHost = this.owner;
        surfaceRendererHost.surfaceAvailable = false;
        FlutterRenderer renderer = surfaceRendererHost.renderer;
        if (renderer != null && !surfaceRendererHost.paused) {
            if (renderer != null) {
                // Rendering stops here, and surfaceAvailable has already been cleared even when
                // this step is skipped.
                renderer.stopRenderingToSurface();
                return;
            }
            Errors.error("disconnectSurfaceFromRenderer() should only be called when flutterRenderer is non-null.");
        }
    }
}

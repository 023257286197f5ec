package unnamed;

import android.view.SurfaceHolder;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final SurfaceRendererHost owner;

    public SurfaceCallback(SurfaceRendererHost owner) {
        this.owner = owner;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        SurfaceRendererHost surfaceRendererHost = this.owner;
        io.flutter.embedding.engine.renderer.e eVar = surfaceRendererHost.renderer;
        // Size changes are forwarded only while a renderer is attached and the host is not paused.
        // Otherwise they are dropped.
        if (eVar != null && !surfaceRendererHost.paused) {
            if (eVar != null) {
                eVar.a.onSurfaceChanged(i2, i3);
                return;
            }
            Errors.error("changeSurfaceSize() should only be called when flutterRenderer is non-null.");
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        SurfaceRendererHost surfaceRendererHost = this.owner;
        // Set before the renderer check, so the flag tracks the surface even while paused or
        // without a renderer.
        surfaceRendererHost.surfaceAvailable = true;
        if (surfaceRendererHost.renderer != null && !surfaceRendererHost.paused) {
            surfaceRendererHost.connectSurface();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        SurfaceRendererHost surfaceRendererHost = this.owner;
        // Cleared before the renderer check, so the flag stays accurate even when nothing is
        // disconnected.
        surfaceRendererHost.surfaceAvailable = false;
        io.flutter.embedding.engine.renderer.e eVar = surfaceRendererHost.renderer;
        if (eVar != null && !surfaceRendererHost.paused) {
            if (eVar != null) {
                eVar.c();
                return;
            }
            Errors.error("disconnectSurfaceFromRenderer() should only be called when flutterRenderer is non-null.");
        }
    }
}

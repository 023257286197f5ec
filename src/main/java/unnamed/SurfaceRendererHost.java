package unnamed;

import android.content.Context;
import android.view.SurfaceView;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

/**
 * A surface the renderer draws on while it is attached and not paused; SurfaceCallback follows
 * the surface's life.
 */
public class SurfaceRendererHost extends SurfaceView {
    public FlutterRenderer renderer;
    public boolean paused;
    public boolean surfaceAvailable;

    public SurfaceRendererHost(Context context) {
        super(context);
        getHolder().addCallback(new SurfaceCallback(this));
    }

    /** Starts the renderer on this view's surface. */
    public void connectSurface() {
        this.renderer.startRenderingToSurface(getHolder().getSurface());
    }
}

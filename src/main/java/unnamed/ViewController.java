package unnamed;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps the platform views by id; channelHandler answers the views channel's dispose.
 */
public class ViewController {
    public final SparseArray<View> views = new SparseArray<>();
    public final ChannelHandler channelHandler = new ChannelHandler();

    public final class ChannelHandler {
        /** Removes the view from the controller and from its parent. */
        public void dispose(int viewId) {
            View view = views.get(viewId);
            views.remove(viewId);
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }
}

package unnamed;

import android.util.SparseArray;

/**
 * Listeners are notified first, then every view of both controllers is disposed.
 */
public final class ReleasableOwner implements Releasable {
   public final EngineCore engine;

   public ReleasableOwner(EngineCore engine) {
      this.engine = engine;
   }

   @Override
   public final void onDispose() {
      EngineCore engine = this.engine;

      for (Releasable listener : engine.listeners) {
         listener.onDispose();
      }

      // dispose every remaining view by its id
      ViewController viewController = engine.viewController;
      SparseArray views = viewController.views;
      // The loop needs dispose to remove the id from views; if the id stays, the loop never ends.
      while (views.size() > 0) {
         int viewId = views.keyAt(0);
         viewController.channelHandler.dispose(viewId);
      }

      SecondaryViewController secondaryViewController = engine.secondaryViewController;
      SparseArray secondaryViews = secondaryViewController.views;
      while (secondaryViews.size() > 0) {
         int viewId = secondaryViews.keyAt(0);
         secondaryViewController.channelHandler.dispose(viewId);
      }

      // The character code handler is cleared last, after all views are gone.
      engine.keyEventHandler.characterCodeHandler = null;
   }

   @Override
   public final void onStart() {
   }
}

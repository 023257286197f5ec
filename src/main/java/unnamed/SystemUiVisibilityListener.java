package unnamed;

import android.view.View;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
   public final View view;
   public final PlatformHost host;

   public SystemUiVisibilityListener(PlatformHost host, View view) {
      this.view = view;
      this.host = host;
   }

   /**
    * Posting defers handling to the view's message queue instead of running it inside this
    * callback.
    */
   @Override
   public final void onSystemUiVisibilityChange(int visibility) {
      DeferredTask task = new DeferredTask(visibility, 1, this);
      this.view.post(task);
   }
}

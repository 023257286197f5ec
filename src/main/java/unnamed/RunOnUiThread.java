package unnamed;

import com.solvazo.solvazo.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RunOnUiThread implements Function0 {
   public final MainActivity activity;
   public final MethodResult result;

   public RunOnUiThread(MainActivity activity, MethodResult result) {
      this.activity = activity;
      this.result = result;
   }

   /**
    * Wraps the result in a ResultTask posted to the activity's UI thread, so the result is
    * delivered there and not on the calling thread.
    */
   @Override
   public final Object invoke() {
      ResultTask task = new ResultTask(this.result, 0);
      this.activity.runOnUiThread(task);
      return Unit.INSTANCE;
   }
}

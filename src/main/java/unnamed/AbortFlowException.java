package unnamed;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
   public final transient FlowOwner source;

   public AbortFlowException(FlowOwner source) {
      super("Flow was aborted, no more elements needed");
      this.source = source;
   }

   /**
    * Leaves the stack trace empty, which keeps throwing this control-flow exception cheap.
    */
   @Override
   public final Throwable fillInStackTrace() {
      this.setStackTrace(new StackTraceElement[0]);
      return this;
   }
}

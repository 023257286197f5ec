package unnamed;

import kotlin.ResultKt;

public abstract class ResultWrapper {

    /**
     * An exceptional completion becomes a failed Result carrying its cause; any other value, null
     * included, becomes a success. The value returned is a Result's raw form, which Kotlin code
     * gets back as a Result through Result.success (a failure stays a failure).
     */
    public static final Object wrapResult(Object value) {
        if (value instanceof CompletedExceptionally) {
            return ResultKt.createFailure(((CompletedExceptionally) value).cause);
        } else {
            return value;
        }
    }
}

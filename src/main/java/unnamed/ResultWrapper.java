package unnamed;

import kotlin.Result;
import kotlin.ResultKt;

public abstract class ResultWrapper {

    /**
     * An exceptional completion becomes a failed Result carrying its cause; any other value, null
     * included, becomes a success.
     */
    public static final Object wrapResult(Object value) {
        if (value instanceof CompletedExceptionally) {
            Result.Companion companion = Result.Companion;
            return Result.constructor_impl(ResultKt.createFailure(((CompletedExceptionally) value).cause));
        } else {
            return Result.constructor_impl(value);
        }
    }
}

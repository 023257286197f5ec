package unnamed;

/**
 * Answers a channel call when run, on the thread it is posted to. Kind 0 (the one used)
 * answers success(null).
 */
public final class ResultTask implements Runnable {
    public final MethodResult result;

    public ResultTask(MethodResult result, int kind) {
        this.result = result;
    }

    @Override
    public final void run() {
        this.result.success(null);
    }
}

/*
 * Wraps one listener; toString embeds the listener's own string form inside WaiterEB(...).
 */
package unnamed;

public final class WaiterHolder {
    public final WaiterListener listener;

    public WaiterHolder(WaiterListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        return "WaiterEB(" + this.listener + ")";
    }
}

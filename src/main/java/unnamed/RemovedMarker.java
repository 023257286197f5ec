/*
 * Wraps a QueuePayload as a removal marker, shown as Removed[payload] in toString.
 */
package unnamed;

public final class RemovedMarker {
    public final QueuePayload value;

    public RemovedMarker(QueuePayload queuePayload) {
        this.value = queuePayload;
    }

    @Override
    public final String toString() {
        return "Removed[" + this.value + "]";
    }
}

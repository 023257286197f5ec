package unnamed;

/**
 * What a WaiterListener is told about.
 */
public interface EventPayload {
}

/*
 * Receives an event payload together with an int token.
 */
package unnamed;

public interface WaiterListener {
    void onEvent(EventPayload payload, int token);
}

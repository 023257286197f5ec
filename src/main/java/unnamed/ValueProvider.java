/*
 * Extends ValueSupplier with a getValue method returning an Object.
 */
package unnamed;

public interface ValueProvider extends ValueSupplier {
    Object getValue();
}

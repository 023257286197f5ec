package unnamed;

/**
 * Something that holds a value; ValueProvider adds the accessor.
 */
public interface ValueSupplier {
}

package unnamed;

/**
 * The second platform views controller, kept apart from the first.
 */
public final class SecondaryViewController extends ViewController {
}

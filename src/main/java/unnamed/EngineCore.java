package unnamed;

import java.util.HashSet;

/**
 * The parts of the engine that ReleasableOwner clears on release.
 */
public final class EngineCore {
    public final HashSet<Releasable> listeners = new HashSet<>();
    public final ViewController viewController = new ViewController();
    public final SecondaryViewController secondaryViewController = new SecondaryViewController();
    public final KeyEventHandler keyEventHandler = new KeyEventHandler();

    /** Combines dead keys with the characters typed after them. */
    public static final class KeyEventHandler {
        public DeadKeyCombiner characterCodeHandler = new DeadKeyCombiner();
    }
}

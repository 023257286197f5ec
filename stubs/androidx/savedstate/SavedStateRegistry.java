package androidx.savedstate;

import android.os.Bundle;

/**
 * Stand-in for androidx.savedstate.SavedStateRegistry (AndroidX SavedState, served only as an
 * AAR): only its provider interface, which the app implements.
 */
public final class SavedStateRegistry {
    private SavedStateRegistry() {
    }

    /** Gives the state to keep for its owner when the owner saves. */
    public interface SavedStateProvider {
        Bundle saveState();
    }
}

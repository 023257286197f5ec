/*
 * Supplies a saved-state Bundle by delegating to a static method of an AndroidX component, with
 * kind choosing which type target is cast to and which method runs.
 */
package unnamed;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.SavedStateHandle;
import androidx.savedstate.SavedStateRegistry;

public final class StateSaver implements SavedStateRegistry.SavedStateProvider {
    public final int kind;
    public final Object target;

    public StateSaver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Bundle saveState() {
        // kind must match target's type or the cast throws ClassCastException; any kind other than
        // 0, 1 or 2 is treated as a SavedStateHandle.
        switch (this.kind) {
            case 0:
                return ComponentActivity.b((ComponentActivity) this.target);
            case 1:
                return FragmentActivity.f((FragmentActivity) this.target);
            case 2:
                return FragmentManager.b((FragmentManager) this.target);
            default:
                return SavedStateHandle.a((SavedStateHandle) this.target);
        }
    }
}

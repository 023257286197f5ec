/*
 * Exposes one Lifecycle for observers to read.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;

public interface LifecycleProvider {

    Lifecycle getLifecycle();
}

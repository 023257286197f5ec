package androidx.fragment.app;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment, served only as an AAR):
 * keeps the results fragments set and saves them, each under "result_" + its request key, as its
 * save-state hook b.
 */
public class FragmentManager {
    private final Map<String, Bundle> results = new LinkedHashMap<>();

    public final void setFragmentResult(String requestKey, Bundle result) {
        results.put(requestKey, result);
    }

    /** Save-state hook: the Bundle holding the manager's kept results. */
    public static Bundle b(FragmentManager manager) {
        Bundle state = new Bundle();
        for (Map.Entry<String, Bundle> result : manager.results.entrySet()) {
            state.putBundle("result_" + result.getKey(), result.getValue());
        }
        return state;
    }
}

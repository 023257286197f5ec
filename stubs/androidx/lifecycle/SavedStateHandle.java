package androidx.lifecycle;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for androidx.lifecycle.SavedStateHandle (AndroidX Lifecycle, served only as an AAR): a
 * key-value state seeded from a Bundle, whose save hook a writes it back as the library does: the
 * keys under "keys" and the values, in the same order, under "values".
 */
public final class SavedStateHandle {
    private final Map<String, Object> regular = new LinkedHashMap<>();

    public SavedStateHandle(Bundle initialState) {
        if (initialState != null) {
            for (String key : initialState.keySet()) {
                regular.put(key, initialState.get(key));
            }
        }
    }

    /** Save-state hook: the handle's keys and values as a Bundle. */
    public static Bundle a(SavedStateHandle handle) {
        ArrayList<String> keys = new ArrayList<>(handle.regular.keySet());
        ArrayList<Object> values = new ArrayList<>(handle.regular.values());
        Bundle state = new Bundle();
        state.putStringArrayList("keys", keys);
        state.putSerializable("values", values);
        return state;
    }
}

package androidx.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.SavedStateHandle;

/**
 * Stand-in for androidx.activity.ComponentActivity (AndroidX Activity, served only as an AAR): a
 * plain activity with the two static hooks the app calls, the library's lambdas under shrunk names.
 */
public class ComponentActivity extends Activity {
    /** Save-state hook: the Bundle the activity saves (its instance state). */
    public static Bundle b(ComponentActivity activity) {
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        return state;
    }

    /**
     * Lazy hook: the activity's default saved-state handle, seeded with the extras of the intent
     * that started it (an empty handle when there are none).
     */
    public static SavedStateHandle c(ComponentActivity activity) {
        Bundle extras = activity.getIntent() == null ? null : activity.getIntent().getExtras();
        return new SavedStateHandle(extras);
    }
}

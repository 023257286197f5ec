package androidx.fragment.app;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

/**
 * Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment, served only as an AAR):
 * an activity hosting fragments through its FragmentManager, with the save-state hook f.
 */
public class FragmentActivity extends ComponentActivity {
    private final FragmentManager fragments = new FragmentManager();

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    /** Save-state hook: the Bundle the activity saves for the fragments it hosts. */
    public static Bundle f(FragmentActivity activity) {
        return FragmentManager.b(activity.fragments);
    }
}

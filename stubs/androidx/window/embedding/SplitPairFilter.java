package androidx.window.embedding;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Stand-in for androidx.window.embedding.SplitPairFilter (AndroidX Window, served only as an AAR):
 * matches a primary and a secondary activity by component name and, when set, the secondary
 * intent's action.
 */
public final class SplitPairFilter {
    private final ComponentName primaryActivityName;
    private final ComponentName secondaryActivityName;
    private final String secondaryActivityIntentAction;

    public SplitPairFilter(ComponentName primaryActivityName, ComponentName secondaryActivityName,
            String secondaryActivityIntentAction) {
        this.primaryActivityName = primaryActivityName;
        this.secondaryActivityName = secondaryActivityName;
        this.secondaryActivityIntentAction = secondaryActivityIntentAction;
    }

    /**
     * Names are compared with plain equals here, unlike AndroidX Window, whose filters also accept
     * wildcard package and class names.
     */
    public boolean matchesActivityPair(Activity primaryActivity, Activity secondaryActivity) {
        return primaryActivityName.equals(primaryActivity.getComponentName())
                && secondaryActivityName.equals(secondaryActivity.getComponentName())
                && (secondaryActivityIntentAction == null
                        || secondaryActivityIntentAction.equals(secondaryActivity.getIntent().getAction()));
    }

    public boolean matchesActivityIntentPair(Activity primaryActivity, Intent secondaryActivityIntent) {
        return primaryActivityName.equals(primaryActivity.getComponentName())
                && secondaryActivityName.equals(secondaryActivityIntent.getComponent())
                && (secondaryActivityIntentAction == null
                        || secondaryActivityIntentAction.equals(secondaryActivityIntent.getAction()));
    }
}

package androidx.window.embedding;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

/**
 * Stand-in for androidx.window.embedding.EmbeddingAdapter (AndroidX Window, served only as an AAR):
 * the two pair tests it builds for a split pair rule, under the library's shrunk names.
 */
public final class EmbeddingAdapter {
    private EmbeddingAdapter() {
    }

    /** Whether any filter of the rule matches the (primary, secondary) activity pair. */
    public static boolean a(SplitPairRule rule, Pair pair) {
        for (SplitPairFilter filter : rule.filters) {
            if (filter.matchesActivityPair((Activity) pair.first, (Activity) pair.second)) {
                return true;
            }
        }
        return false;
    }

    /** Whether any filter of the rule matches the primary activity and the secondary's intent. */
    public static boolean h(SplitPairRule rule, Pair pair) {
        for (SplitPairFilter filter : rule.filters) {
            if (filter.matchesActivityIntentPair((Activity) pair.first, (Intent) pair.second)) {
                return true;
            }
        }
        return false;
    }
}

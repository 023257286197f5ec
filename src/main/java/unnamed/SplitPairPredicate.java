package unnamed;

import android.util.Pair;

import androidx.window.embedding.EmbeddingAdapter;
import androidx.window.embedding.SplitPairRule;
import androidx.window.extensions.core.util.function.Predicate;

/**
 * kind selects the adapter check: 0 uses EmbeddingAdapter.a and any other value uses h. The tested
 * object must be an android.util.Pair.
 */
public final class SplitPairPredicate implements Predicate {
    public final int kind;
    public final SplitPairRule rule;

    public SplitPairPredicate(SplitPairRule splitPairRule, int i) {
        this.kind = i;
        this.rule = splitPairRule;
    }

    @Override
    public final boolean test(Object obj) {
        int i = this.kind;
        SplitPairRule splitPairRule = this.rule;
        Pair pair = (Pair) obj;
        switch (i) {
            case 0:
                return EmbeddingAdapter.a(splitPairRule, pair);
            default:
                return EmbeddingAdapter.h(splitPairRule, pair);
        }
    }
}

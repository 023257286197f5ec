/*
 * Wraps a SplitPairRule as a window-extensions Predicate over android.util.Pair values, handing
 * each test to one of two EmbeddingAdapter methods chosen by kind.
 */
package unnamed;

import android.util.Pair;

import androidx.window.embedding.EmbeddingAdapter;
import androidx.window.embedding.SplitPairRule;
import androidx.window.extensions.core.util.function.Predicate;

public final class SplitPairPredicate implements Predicate {
    public final int kind;
    public final SplitPairRule rule;

    public SplitPairPredicate(SplitPairRule rule, int kind) {
        this.kind = kind;
        this.rule = rule;
    }

    @Override
    public final boolean test(Object object) {
        Pair pair = (Pair) object;
        // kind 0 calls a, and every other value calls h; the tested object must be a Pair or the
        // cast above throws.
        switch (this.kind) {
            case 0:
                return EmbeddingAdapter.a(this.rule, pair);
            default:
                return EmbeddingAdapter.h(this.rule, pair);
        }
    }
}

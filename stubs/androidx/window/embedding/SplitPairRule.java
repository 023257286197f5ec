package androidx.window.embedding;

import java.util.Set;

/**
 * Stand-in for androidx.window.embedding.SplitPairRule (AndroidX Window, served only as an AAR):
 * the filters that decide which activity pairs are shown side by side.
 */
public final class SplitPairRule {
    public final Set<SplitPairFilter> filters;

    public SplitPairRule(Set<SplitPairFilter> filters) {
        this.filters = filters;
    }
}

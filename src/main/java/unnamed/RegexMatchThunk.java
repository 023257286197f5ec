/*
 * Defers one Regex.find call on a captured input and start index; each invoke runs the search anew
 * and returns the match or null.
 */
package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;

public final class RegexMatchThunk implements Function0 {

    public final Regex regex;
    public final CharSequence input;
    public final int startIndex;

    public RegexMatchThunk(Regex regex, CharSequence input, int startIndex) {
        this.regex = regex;
        this.input = input;
        this.startIndex = startIndex;
    }

    @Override
    public final Object invoke() {
        return regex.find(input, startIndex);
    }
}

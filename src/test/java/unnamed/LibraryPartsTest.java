/*
 * Robolectric tests for small adapters around AndroidX, Kotlin standard library and Android calls:
 * state savers and split pair tests chosen by a kind number, dispatch lambdas over collections,
 * regexes and types, filters over strings and characters, a logging and span-building object, and
 * manifest metadata lookup. Most classes take a kind number and one captured value and cast that
 * value for the chosen kind, so a value of the wrong type is expected to end in
 * ClassCastException; assertFails checks that exact class, not a subclass.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.*;
import android.util.Pair;
import androidx.activity.ComponentActivity;
import androidx.core.util.Predicate;
import androidx.fragment.app.FragmentActivity;
import androidx.window.embedding.*;
import java.util.*;
import kotlin.Unit;
import kotlin.jvm.internal.*;
import kotlin.reflect.KTypeProjection;
import kotlin.text.*;
import kotlin.time.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    private static void assertFails(Class<? extends Throwable> type, Runnable run) {
        // fail is outside the try, so its own assertion error is not caught and taken for the
        // expected exception.
        try { run.run(); } catch (Throwable thrown) { assertEquals(type, thrown.getClass()); return; }
        fail();
    }

    @Test
    public void androidxHooksSaveStateAndMatchSplitPairs() {
        // Started with the extra plan=basic so the saved-state handle below has one entry to
        // write.
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class, new Intent().putExtra("plan", "basic")).setup().get();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertTrue(new StateSaver(0, activity).saveState().containsKey("android:viewHierarchyState"));
        // Kind 2 yields the activity's saved-state handle, seeded from the intent extras, and kind
        // 3 saves it as a key list and a value list in the same order.
        Bundle handle = new StateSaver(3, new DispatchProvider(2, activity).invoke()).saveState();
        assertEquals(List.of(List.of("plan"), List.of("basic")), List.of(handle.getStringArrayList("keys"), handle.getSerializable("values")));
        host.getSupportFragmentManager().setFragmentResult("pick", new Bundle());
        // Kind 1 saves from the activity and kind 2 from its fragment manager; both give the
        // result under "result_" plus its request key.
        assertTrue(new StateSaver(1, host).saveState().containsKey("result_pick") && new StateSaver(2, host.getSupportFragmentManager()).saveState().containsKey("result_pick"));
        // Kind 2 casts its target to a fragment manager, so an activity fails.
        assertFails(ClassCastException.class, () -> new StateSaver(2, activity).saveState());

        // With a null action the filter matches on the two component names only.
        SplitPairRule rule = new SplitPairRule(Set.of(new SplitPairFilter(activity.getComponentName(), host.getComponentName(), null)));
        // Kind 0 treats the pair's second value as an activity and kind 1 as an intent; a bare
        // activity instead of a pair fails the cast.
        assertTrue(new SplitPairPredicate(rule, 0).test(Pair.create(activity, host)));
        assertTrue(new SplitPairPredicate(rule, 1).test(Pair.create(activity, new Intent().setComponent(host.getComponentName()))));
        assertFails(ClassCastException.class, () -> new SplitPairPredicate(rule, 0).test(activity));

        // The handler gives Unit for any method, even with null arguments.
        assertEquals(Unit.INSTANCE, new EmbeddingInvocationHandler().invoke(null, Runnable.class.getMethods()[0], null));
    }

    @Test
    public void mendedStdlibLambdasDoTheLibrarysWork() {
        Regex regex = new Regex("a+");
        // The search starts at index 3, the x, so the first run at 1 to 2 is skipped and the match
        // is the "aa" at 4 to 5.
        assertEquals(new kotlin.ranges.IntRange(4, 5), ((MatchResult) new RegexMatchThunk(regex, "baaxaa", 3).invoke()).getRange());

        MatchGroupCollection groups = regex.find("aa", 0).getGroups();
        // A collection rendering itself as an element gives the marker text instead of recursing;
        // kind 1 does the same for a map value that is the map itself.
        assertEquals("(this Collection)", new DispatchLambda(0, groups).invoke(groups));
        kotlin.collections.AbstractMap<String, Object> map = new kotlin.collections.AbstractMap<>() {
            @Override public Set<Map.Entry<String, Object>> getEntries() { return Set.of(); }
        };
        assertEquals("k=(this Map)", new DispatchLambda(1, map).invoke(new AbstractMap.SimpleEntry<>("k", map)));
        // Kind 3 returns its captured value whatever the key.
        assertEquals("v", new DispatchLambda(3, "v").invoke("key"));
        assertEquals("aa", ((MatchGroup) new DispatchLambda(4, groups).invoke(0)).getValue());
        ArrayList<String> lines = new ArrayList<>();
        // Kinds 5 to 7 test membership in an array, a set and a list, 2 being absent from the set;
        // kind 8 appends the line to the list and returns Unit.
        assertEquals(List.of(true, false, true, Unit.INSTANCE, List.of("line")), List.of(new DispatchLambda(5, new Object[]{"a"}).invoke("a"),
                new DispatchLambda(6, Set.of(1)).invoke(2), new DispatchLambda(7, List.of(1)).invoke(1), new DispatchLambda(8, lines).invoke("line"), lines));
        // Kind 9 renders a star projection as "*".
        assertEquals("*", new DispatchLambda(9, new TypeReference(Reflection.getOrCreateKotlinClass(List.class), List.of(), false)).invoke(KTypeProjection.star));
        assertFails(ClassCastException.class, () -> new DispatchLambda(6, "no collection").invoke(1));

        // Kind 0 marks the current time of the captured source; kind 3 fails when given a string.
        assertTrue(new DispatchProvider(0, new TestTimeSource()).invoke() instanceof ComparableTimeMark);
        assertFails(ClassCastException.class, () -> new DispatchProvider(3, "T").invoke());

        ConnectionStartAction dropFirst = new ConnectionStartAction(new Ref.BooleanRef(), "x", 1);
        // The flag lets the first "x" through as false and then is set: "y" gives true, the first
        // "x" false, the second "x" true.
        assertEquals(List.of(true, false, true), List.of(dropFirst.invoke("y"), dropFirst.invoke("x"), dropFirst.invoke("x")));

        StringBuilder hits = new StringBuilder();
        for (int code = 7; code <= 12; code++)
            for (char c : "-Tt:5x".toCharArray())
                if ((Boolean) new VpnServiceAction(code).invoke(c)) hits.append(code).append(c).append(' ');
        // Each code matches its own characters: 7 and 8 the dash, 9 both cases of T, 10 and 11 the
        // colon, 12 the digit 5; a string instead of a character fails the cast.
        assertEquals("7- 8- 9T 9t 10: 11: 125 ", hits.toString());
        assertFails(ClassCastException.class, () -> new VpnServiceAction(7).invoke("-"));
    }

    @Test
    public void accountApiLogsSpansAndFindsTheNativeLibrary() {
        AccountApi api = new AccountApi();
        Locale locale = Locale.getDefault();
        // With a German default locale, 2.5 would normally format as "2,5", so the expected "2.5"
        // shows the log text is not formatted with the default locale; with no attachment set, the
        // first line is not logged at all.
        Locale.setDefault(Locale.GERMANY);
        api.log("skipped %d", 1);
        api.attachment = new LogTarget();
        api.log("used %d of %.1f", 5, 2.5);
        // The locale is restored before asserting, so a failed check does not leave it changed for
        // later tests.
        Locale.setDefault(locale);
        assertEquals(List.of("used 5 of 2.5"), ShadowLog.getLogsForTag("flutter").stream().map(l -> l.msg).toList());

        // A fresh object with no source gives null.
        assertNull(new AccountApi().toSpannable());
        api.source = "hello world";
        api.address = "https://link.example";
        api.environment = "fr";
        // Entry kind 1 over 0 to 5 yields a verbatim TTS span and a URL span with the address; the
        // locale entry yields a German span over 6 to 11, and the environment value yields a
        // French span over the whole text.
        api.attachment = List.of(new SpanEntry(1, 0, 5), new LocaleSpanEntry(2, 6, 11, "de"));
        SpannableString text = api.toSpannable();
        TtsSpan tts = text.getSpans(0, 11, TtsSpan.class)[0];
        assertEquals("android.type.verbatim 05 https://link.example", tts.getType() + " " + text.getSpanStart(tts) + text.getSpanEnd(tts) + " " + text.getSpans(0, 11, URLSpan.class)[0].getURL());
        Set<String> locales = new HashSet<>();
        for (LocaleSpan span : text.getSpans(0, 11, LocaleSpan.class)) locales.add(span.getLocale() + " " + text.getSpanStart(span) + text.getSpanEnd(span));
        assertEquals(Set.of("de 611", "fr 011"), locales);
        // Entry kind 2 with this setup fails with a ClassCastException.
        api.attachment = List.of(new SpanEntry(2, 0, 1));
        assertFails(ClassCastException.class, api::toSpannable);

        Context context = RuntimeEnvironment.getApplication();
        // Only with this reporter as the environment is the library file resolved, in the app's
        // "lib" directory; a plain string fails the cast.
        api.environment = new AccountFailureReporter();
        assertEquals(new java.io.File(context.getDir("lib", 0), "libflutter.so"), api.nativeLibraryFile(context));
        api.environment = "no loader";
        assertFails(ClassCastException.class, () -> api.nativeLibraryFile(context));
    }

    @Test
    public void appMetadataAndPlatformHelpers() {
        Context context = RuntimeEnvironment.getApplication();
        AppMetadata metadata = VpnUtils.appMetadata(context);
        assertEquals("https://updates.example/config.json https://updates.example/LICENSE.txt", metadata.configURL + " " + metadata.licenseURL);
        Bundle kept = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        // The primary keys are removed and only the fallback is set, so the config address comes
        // from the fallback and the license address is null.
        kept.remove(MetadataKeys.CONFIG_URL.value);
        kept.remove(MetadataKeys.LICENSE_URL.value);
        kept.putString(MetadataKeys.CONFIG_URL_FALLBACK.value, "https://fallback.example");
        metadata = VpnUtils.appMetadata(context);
        assertEquals("https://fallback.example null", metadata.configURL + " " + metadata.licenseURL);
        Context unknown = new ContextWrapper(context) {
            @Override public String getPackageName() { return "no.such.app"; }
        };
        // A package that cannot be found must end in a plain RuntimeException, not a subclass.
        assertFails(RuntimeException.class, () -> VpnUtils.appMetadata(unknown));

        VpnUtils.requirePositiveParallelism(1);
        // Parallelism 0 is refused with IllegalArgumentException.
        assertFails(IllegalArgumentException.class, () -> VpnUtils.requirePositiveParallelism(0));

        // Expected: index 2 for the 23-hour cycle, the bottom inset passed through as 7, 3 rows,
        // and a heading item.
        assertEquals(List.of(2, 7, 3, true), List.of(ApiCompat.hourCycle23Index(), ApiHelpers.bottomInsets(7).bottom,
                InsetsCompat.createCollectionInfoRows(3).getRowCount(), InsetsCompat.createCollectionItemInfoColumn(2, true).isHeading()));

        Predicate<Object> isA = Predicate.isEqual("a");
        // isEqual(null) matches only null, so isA.or(isNull) accepts null while isA.and(isNull)
        // rejects "a".
        Predicate<Object> isNull = Predicate.isEqual(null);
        assertEquals(List.of(true, false, true, true, false, true, false),
                List.of(isA.test("a"), isA.test(null), isNull.test(null), isA.or(isNull).test(null),
                        isA.and(isNull).test("a"), Predicate.not(isA).test("b"), isA.negate().test("a")));
        // and(null) throws at once, before any test runs.
        assertFails(NullPointerException.class, () -> isA.and(null));
    }
}

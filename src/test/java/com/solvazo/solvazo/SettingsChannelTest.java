/*
 * Drives the settings channel through DartSide.call and checks what MainActivity stores and
 * starts. The tests cover writing and reading settings with a sealed password, the files folder,
 * and the intents opened for registration, the invite and email. Each test installs
 * AndroidKeyStoreProvider and then sets up a new activity.
 */
package com.solvazo.solvazo;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import unnamed.EnvelopeException;

@RunWith(RobolectricTestRunner.class)
public class SettingsChannelTest {
    MainActivity activity;

    @Before
    public void start() {
        standin.AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Object settings(String method, Object arguments) {
        return DartSide.call(activity, "settings", method, arguments);
    }

    @Test
    public void writeSealsThePasswordAndReadDropsABrokenOne() {
        // A mutable HashMap is used rather than Map.of alone because the same values are written
        // again later with remember changed.
        var values = new HashMap<>(Map.of("english", true, "reconnect", "yes", "remember", true, "account", "ann", "password", "p\u00e4ss"));
        assertNull(settings("write", values));
        var store = activity.getSharedPreferences("solvazo", 0);
        // The sealed credential must be stored and non-empty, and no stored preference may contain
        // the plain password.
        assertFalse(store.getString("credential", "").isEmpty() || store.getAll().toString().contains("p\u00e4ss"));
        // Read gives the password back unsealed. autoConnect is false though it was never written,
        // and reconnect is false for the string that was written in its place.
        assertEquals(Map.of("english", true, "autoConnect", false, "reconnect", false, "remember", true, "account", "ann", "password", "p\u00e4ss"), settings("read", null));
        // Overwrites the sealed credential with a value that does not open. Read must then answer
        // an empty password and remove both credential and iv.
        store.edit().putString("credential", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertEquals("", ((Map<?, ?>) settings("read", null)).get("password"));
        assertFalse(store.contains("credential") || store.contains("iv"));
        values.put("remember", false);
        // With remember off, the stored account and the password that read returns are both empty
        // strings.
        settings("write", values);
        assertEquals(asList("", ""), asList(store.getString("account", null), ((Map<?, ?>) settings("read", null)).get("password")));
    }

    @Test
    public void directoryIsTheFilesFolder() {
        assertEquals(activity.getFilesDir().getAbsolutePath(), settings("directory", null));
    }

    void assertOpens(String method, String action, String uri) {
        settings(method, Map.of("email", "contact_002@mail.example"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only the ACTION_VIEW intents are expected to carry CATEGORY_BROWSABLE; the email intent
        // must not.
        assertEquals(asList(action, uri, action.equals(Intent.ACTION_VIEW)),
                asList(started.getAction(), started.getDataString(), started.hasCategory(Intent.CATEGORY_BROWSABLE)));
    }

    @Test
    public void openRegistrationOpensTheBrowser() {
        assertOpens("openRegistration", Intent.ACTION_VIEW, "https://vendor.example/register.html");
    }

    @Test
    public void openTelegramOpensTheInvite() {
        assertOpens("openTelegram", Intent.ACTION_VIEW, "https://t.me/+exampleinvite");
    }

    @Test
    public void contactEmailTakesOnlyTheTwoAddresses() {
        assertOpens("contactEmail", Intent.ACTION_SENDTO, "mailto:contact_002@mail.example");
        try {
            // Any other address is refused with the storage_error code, and no activity is started
            // for it.
            settings("contactEmail", Map.of("email", "someone@mail.example"));
            fail();
        } catch (EnvelopeException refused) {
            assertEquals("storage_error", refused.code);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

package androidx.window.embedding;

import java.lang.reflect.Method;

import kotlin.Unit;

/**
 * Stand-in for androidx.window.embedding.EmbeddingCompat (AndroidX Window, served only as an AAR):
 * only its companion's handler for the empty embedding component, used when the device has no
 * embedding extension.
 */
public final class EmbeddingCompat {
    private EmbeddingCompat() {
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Handles every call of the empty embedding component: the call does nothing and gives
         * Unit. Static, as the app calls it on the Companion class.
         */
        public static Object a(Object proxy, Method method, Object[] args) {
            return Unit.INSTANCE;
        }
    }
}

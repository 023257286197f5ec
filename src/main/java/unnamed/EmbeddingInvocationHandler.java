package unnamed;

import androidx.window.embedding.EmbeddingCompat;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class EmbeddingInvocationHandler implements InvocationHandler {
   @Override
   public final Object invoke(Object proxy, Method method, Object[] args) {
      // Forwards every proxied call with proxy, method and args unchanged.
      return EmbeddingCompat.Companion.a(proxy, method, args);
   }
}

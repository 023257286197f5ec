package unnamed;

/**
 * ReleasableOwner calls onDispose on each engine listener during release.
 */
public interface Releasable {
   void onDispose();

   void onStart();
}

/*
 * Holds one public, mutable reference that starts as null.
 */
package unnamed;

public final class ViewHolder {
    public io.flutter.view.b view;
}

package io.flutter.view;

/**
 * Stand-in for the Flutter engine's view class io.flutter.view.b that ViewHolder keeps; no member
 * of it is called.
 */
public class b {
}

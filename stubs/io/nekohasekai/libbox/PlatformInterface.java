package io.nekohasekai.libbox;

/** Stand-in for libbox's PlatformInterface: the app opens the tun device for the core. */
public interface PlatformInterface {
    /** Returns the tun device's file descriptor for the given "address/prefix" list and MTU. */
    int openTun(String[] addresses, int mtu) throws Exception;
}

package io.nekohasekai.libbox;

/** Stand-in for libbox's CommandServer, the app's handle on a running core. */
public final class CommandServer {
    private final BoxService service;

    public CommandServer(BoxService service) {
        this.service = service;
    }

    /** After a network change: drops the core's open connections so clients dial again. */
    public void resetNetwork() {
        service.closeConnections();
    }

    /** The stand-in has no command socket to close. */
    public void close() {
    }
}

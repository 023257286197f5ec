package io.nekohasekai.libbox;

import java.io.File;

/**
 * Stand-in for the sing-box core library (libbox): only the calls SolvaZoService makes. The core
 * runs from a working folder set up first; see BoxService for what the stand-in serves.
 */
public final class Libbox {
    static File workingDirectory;

    public static void setup(String workingPath) {
        File folder = new File(workingPath);
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("working folder missing: " + workingPath);
        }
        workingDirectory = folder;
    }

    public static BoxService newService(String configContent, PlatformInterface platform) throws Exception {
        if (workingDirectory == null) {
            throw new IllegalStateException("Libbox.setup was not called");
        }
        return new BoxService(configContent, platform);
    }
}

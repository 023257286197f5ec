package unnamed

/** What appMetadata reads from the application's manifest meta-data and info. */
class AppMetadata(
    @JvmField val configURL: String?,
    @JvmField val licenseURL: String?,
    @JvmField val nativeLibraryDir: String?,
)

/*
 * Maps each constant to the full manifest meta-data name it stands for, held in value: a main and
 * a fallback name each for the config and license addresses, plus two ignored names.
 */
package unnamed

/** The manifest meta-data names that appMetadata reads. */
enum class MetadataKeys(@JvmField val value: String) {
    CONFIG_URL("com.solvazo.solvazo.config_url"),
    CONFIG_URL_FALLBACK("com.solvazo.solvazo.config_url_fallback"),
    IGNORED_FIRST("com.solvazo.solvazo.ignored_first"),
    IGNORED_SECOND("com.solvazo.solvazo.ignored_second"),
    LICENSE_URL("com.solvazo.solvazo.license_url"),
    LICENSE_URL_FALLBACK("com.solvazo.solvazo.license_url_fallback"),
}

/*
 * The outcomes a stored license check can record, with MISSING_KEY as the default.
 */
package pl.garvorio.webflowmanual

enum class LicenseStatus {
    MISSING_KEY,
    ACTIVE,
    INVALID,
    INACTIVE,
    EXPIRED,
    NETWORK_ERROR
}

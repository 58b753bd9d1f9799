/*
 * Decides license access from the last stored result: unlocking needs a status that is not blocked
 * and a recent successful verification inside the grace window. A refresh is requested when
 * blocked, never verified, after a network error, or once the refresh interval passes.
 */
package pl.garvorio.webflowmanual

data class LicenseSnapshot(
    val key: String = "",
    val lastStatus: LicenseStatus = LicenseStatus.MISSING_KEY,
    val expires: String = "",
    val daysLeft: Int? = null,
    val lastSuccessfulVerificationAtMs: Long = 0L
) {
    fun isHardBlocked(): Boolean {
        return lastStatus == LicenseStatus.INVALID ||
            lastStatus == LicenseStatus.INACTIVE ||
            lastStatus == LicenseStatus.EXPIRED
    }

    fun hasOfflineGrace(nowMs: Long, offlineGraceMs: Long): Boolean {
        if (key.isBlank()) {
            return false
        }

        val lastVerificationAt = lastSuccessfulVerificationAtMs
        if (lastVerificationAt <= 0L) {
            return false
        }

        val age = nowMs - lastVerificationAt
        // A negative age, meaning the clock moved back, fails grace. For example, with
        // verification at 1000 and grace 500, now 1500 passes and 1501 does not.
        return age in 0..offlineGraceMs
    }

    fun isUnlocked(nowMs: Long, offlineGraceMs: Long): Boolean {
        if (isHardBlocked()) {
            return false
        }

        return hasOfflineGrace(nowMs, offlineGraceMs)
    }

    fun offlineGraceDeadlineAtMs(offlineGraceMs: Long): Long {
        val lastSuccessfulVerificationAt = lastSuccessfulVerificationAtMs
        // Returns 0 when never verified, so 0 means no deadline rather than a timestamp.
        if (lastSuccessfulVerificationAt <= 0L) {
            return 0L
        }

        return lastSuccessfulVerificationAt + offlineGraceMs
    }

    fun needsOnlineRefresh(nowMs: Long, refreshIntervalMs: Long): Boolean {
        if (key.isBlank()) {
            return false
        }

        if (isHardBlocked()) {
            return true
        }

        val lastVerificationAt = lastSuccessfulVerificationAtMs
        if (lastVerificationAt <= 0L) {
            return true
        }

        val age = nowMs - lastVerificationAt
        // A verification time in the future means the clock moved, so the computed age is not
        // trusted.
        if (age < 0L) {
            return true
        }

        if (lastStatus == LicenseStatus.NETWORK_ERROR) {
            return true
        }

        return age >= refreshIntervalMs
    }
}

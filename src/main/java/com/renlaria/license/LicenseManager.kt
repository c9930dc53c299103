/*
 * Reads the licence fields kept in the "license_prefs" file: the key, device id and activation
 * time, and from them the days left to the stored expiry time.
 */
package com.renlaria.license

import android.content.Context

/** Reads the licence activation kept on this device; nothing here activates one. */
object LicenseManager {
    class LicenseInfo(val licenseKey: String, val deviceId: String, val activationDate: Long)

    private const val DAY_MS = 24L * 60 * 60 * 1000

    private fun prefs(context: Context) = context.getSharedPreferences("license_prefs", Context.MODE_PRIVATE)

    fun getLicenseInfo(context: Context): LicenseInfo? {
        val p = prefs(context)
        // No stored key means no licence. When a key exists but the other fields don't, they
        // default to empty and zero.
        val key = p.getString("license_key", null) ?: return null
        return LicenseInfo(key, p.getString("device_id", "") ?: "", p.getLong("activation_date", 0))
    }

    /** Whole days left to the stored expiry, 0 once expired (or with no licence), negative with no expiry. */
    fun getRemainingDays(context: Context): Int {
        val p = prefs(context)
        if (getLicenseInfo(context) == null) return 0
        if (!p.contains("expiry_date")) return -1
        val left = p.getLong("expiry_date", 0) - System.currentTimeMillis()
        // Rounds up to whole days: 1 ms left gives 1, exactly two days gives 2, and two days plus
        // 1 ms gives 3.
        return if (left <= 0) 0 else ((left + DAY_MS - 1) / DAY_MS).toInt()
    }
}

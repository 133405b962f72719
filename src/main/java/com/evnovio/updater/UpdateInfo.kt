/*
 * Describes one app release; every field is nullable and may be absent.
 */
package com.evnovio.updater

data class UpdateInfo(
        val id: Int?,
        val appId: Int?,
        val appVersion: String?,
        val appVersionCode: Int?,
        val appUpTime: Long?,
        val appInstructions: String?,
        val appUrl: String?
)

/*
 * Holds a response with a success flag, a Data payload and an untyped error, each nullable.
 */
package com.evnovio.updater

data class AppInfoResp(
        val success: Boolean?,
        val `data`: Data?,
        val error: Any?
)

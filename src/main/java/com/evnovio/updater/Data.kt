/*
 * Pairs optional update info with an optional disable flag.
 */
package com.evnovio.updater

data class Data(
        val updateInfo: UpdateInfo?,
        val disable: Boolean?
)

/*
 * Declares a single callback taking a Boolean, for implementers reacting to playing-status
 * changes.
 */
package com.evnovio.oxygen6.impl

interface MusicUI {
    fun playingStatusChanged(byUser:Boolean)
}

/*
 * Holds a track's title, artist, album, duration and current seek position, all mutable.
 */
package com.evnovio.oxygen6.entity

data class DeviceMusic(var title: String, var artist: String, var album: String, var duration: Int, var currentSeek: Int)

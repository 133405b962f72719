package com.evnovio.oxygen6.entity

import android.net.Uri
import android.widget.ImageView

import com.evnovio.kutil.load
import com.evnovio.oxygen6.R

import java.io.Serializable

data class Music(val id: Int, val title: String, val duration: Long, val artist: Artist, val
album: Album, val path: String) : Serializable {

    /**
     * Built from id on each access (a Uri can't be serialized with the music); the album art path
     * depends only on this id.
     */
    val coverUri: Uri get() = Uri.parse("content://media/external/audio/media/$id/albumart")


    /**
     * Shows the disk placeholder image until the cover loads from coverUri.
     */
    fun loadArtInto(imageView: ImageView) {
        imageView.load(coverUri, placeholder = R.mipmap.img_disk_s)
    }

}

package com.evnovio.kutil

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.util.WeakHashMap
import java.util.concurrent.Executors

/**
 * Inflates layoutRes with this group's context and layout params, without attaching it.
 */
fun ViewGroup.inflate(layoutRes: Int): View =
        LayoutInflater.from(context).inflate(layoutRes, this, false)

private val imageExecutor = Executors.newFixedThreadPool(2) { runnable ->
    Thread(runnable, "kutil-image").apply { isDaemon = true }
}

/**
 * The uri each view was last asked to show (touched on the main thread only), so a slow load
 * does not overwrite a newer one on a recycled view.
 */
private val requestedUris = WeakHashMap<ImageView, Uri?>()

/**
 * Shows placeholder (nothing when 0) at once, then the image at uri, read off the main thread,
 * when it can be read.
 */
fun ImageView.load(uri: Uri?, placeholder: Int = 0) {
    if (placeholder != 0) setImageResource(placeholder) else setImageDrawable(null)
    requestedUris[this] = uri
    if (uri == null) return
    val resolver = context.contentResolver
    val mainHandler = Handler(Looper.getMainLooper())
    imageExecutor.execute {
        val bitmap = try {
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        if (bitmap != null) {
            mainHandler.post {
                if (requestedUris[this] == uri) setImageBitmap(bitmap)
            }
        }
    }
}

/*
 * Loads the picture picker's images through one shared instance from createEngine. Each load hands
 * the URL and target view to Glide, bound to the given context.
 */
package com.brivono.palm.util

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.engine.ImageEngine

/**
 * Loads the image picker's pictures with Glide.
 */
class GlideEngine private constructor() : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    companion object {
        private val instance = GlideEngine()

        fun createEngine(): GlideEngine = instance
    }
}

/*
 * Declares the assets each network's native ad exposes, as abstract properties that are read when
 * a CASNativeView is filled. Nullable assets may be missing, while video presence and the media
 * aspect ratio always have a value. Subclasses also create the media view on demand and release
 * their resources in destroy.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

/**
 * Assets of a native ad, read when it is rendered into a [CASNativeView].
 */
abstract class NativeAdContent {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?
    abstract val icon: Drawable?
    abstract val iconUri: Uri?
    abstract val mediaImage: Drawable?
    abstract val mediaImageUri: Uri?
    abstract val starRating: Double?
    abstract val advertiser: String?
    abstract val store: String?
    abstract val price: String?
    abstract val adChoicesContent: View?
    abstract val hasVideoContent: Boolean
    abstract val mediaContentAspectRatio: Float
    abstract val adLabel: String?
    abstract val reviewCount: String?

    abstract fun createMediaContentView(context: Context): View?

    abstract fun destroy()
}

/*
 * Small view and activity helpers: detaching a view, reading the activity's manifest entry, and
 * loading an image through the shared AppServices loader.
 */
package com.velvovik.internal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velvovik.internal.services.AppServices

/**
 * Removes the view from its parent, if any.
 */
fun View.detach() {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * Throws NameNotFoundException when the package manager has no entry for this activity's
 * component.
 */
@Throws(PackageManager.NameNotFoundException::class)
fun getActivityInfo(activity: Activity, flags: Int): ActivityInfo =
    activity.packageManager.getActivityInfo(activity.componentName, flags)

/**
 * Loads the image at [uri] into [view] off the main thread.
 */
fun loadImage(uri: Uri, view: ImageView) {
    AppServices.imageLoader.load(uri, view)
}

package com.drarirel.app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/** Opens web pages in a Custom Tab, or in whatever handles the link when no browser offers one. */
object CustomTabHelper {
    fun openUrl(context: Context, url: String) {
        val uri = Uri.parse(url)
        val customTab = CustomTabsIntent.Builder().setShowTitle(true).build()
        // NEW_TASK lets a non-activity context, such as the application, start the tab.
        customTab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            customTab.launchUrl(context, uri)
        } catch (_: ActivityNotFoundException) {
            // Falls back to any app that views the link. If there is none, the failure is only
            // logged and nothing opens.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                MobileLog.w("CustomTabHelper", "open_url_failed", mapOf("error_code" to MobileLog.errorCode(e)), e)
            }
        }
    }
}

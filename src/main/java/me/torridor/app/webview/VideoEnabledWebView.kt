/*
 * Declares a WebView subclass that hands context and attributes straight to WebView.
 */
package me.torridor.app.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class VideoEnabledWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)

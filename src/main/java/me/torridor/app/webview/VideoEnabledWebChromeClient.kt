/*
 * Declares a WebChromeClient subclass that adds and overrides nothing.
 */
package me.torridor.app.webview

import android.webkit.WebChromeClient

class VideoEnabledWebChromeClient : WebChromeClient()

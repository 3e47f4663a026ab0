/*
 * Shows a web page, named by the fragment's arguments, in a video-capable WebView and keeps a
 * loading dialog up while each page loads. onViewCreated reads the arguments, configures the
 * WebView through setWebView and starts the load. It then installs a client that shows the dialog
 * when a page starts and dismisses it when the page finishes. On the first finished page only, it
 * posts a view report with the stored user id on an IO thread and saves a Recent row to the local
 * database. The `sent` flag stops later navigations from repeating this.
 */
package me.torridor.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.roger.catloadinglibrary.CatLoadingView
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import me.torridor.app.data.Recent
import me.torridor.app.data.db.AppDatabase
import me.torridor.app.data.net.RetrofitClient
import me.torridor.app.webview.VideoEnabledWebChromeClient
import me.torridor.app.webview.VideoEnabledWebView
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

class WebViewFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    /**
     * Set by the first onPageFinished and never cleared, so each fragment instance reports and
     * records at most once.
     */
    private var sent = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The url, title and desc arguments must be present or the `!!` throws; a missing qr_id
        // reads as 0 instead of failing.
        val url = arguments?.getString("url")!!
        val title = arguments?.getString("title")!!
        val qrId = arguments?.getInt("qr_id")!!
        val desc = arguments?.getString("desc")!!

        setWebView()
        requireView().findViewById<VideoEnabledWebView>(R.id.webview)
            .loadUrl(url)


        val loader = CatLoadingView()
        loader.setCanceledOnTouchOutside(false)
        loader.setText("Loading $title")
        // The preferences are fetched once here, but user_id is read only when the report is sent.
        val pref = context!!.getSharedPreferences("app", Context.MODE_PRIVATE)

        val webView = requireView().findViewById<VideoEnabledWebView>(R.id.webview)
        webView.webViewClient = object : WebViewClient() {
            @SuppressLint("CheckResult")
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Report the view and record it as recent only once per fragment
                if (!sent){
                    sent = true
                    // When no user_id is stored, -1 is posted. A success is only logged and an
                    // error only printed, with no retry.
                    RetrofitClient.getService(context!!)
                        .postView(qrId, pref.getInt("user_id",-1))
                        .subscribeOn(Schedulers.io())
                        .subscribe ({
                            Log.i("post-s",it)
                        },{
                            it.printStackTrace()
                        })
                    val dao = AppDatabase.getInstance(context!!).recentDao()
                    // A random UUID key makes every recorded visit a new row rather than replacing
                    // an earlier one for the same qrId. The url is the one passed to this
                    // callback, which can differ from the argument after a redirect.
                    dao.insert(Recent(UUID.randomUUID().toString(), qrId, title, desc, url!!, Date()))
                }
                // Runs on every finish, pairing with the show in onPageStarted.
                loader.dismiss()

            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The page title also serves as the dialog's fragment tag.
                loader.show(childFragmentManager,title)
            }

            // Loading each link into the same view keeps navigation inside this fragment instead
            // of passing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url)
                return true
            }
        }
    }


    /**
     * Needs the inflated view, because requireView throws before onCreateView has returned one.
     * Turns on JavaScript, file access, DOM storage and script-opened windows, and lets media play
     * without a user gesture.
     */
    private fun setWebView() {
        requireView().findViewById<VideoEnabledWebView>(R.id.webview).settings.javaScriptEnabled = true
        requireView().findViewById<VideoEnabledWebView>(R.id.webview).settings.allowFileAccess = true
        requireView().findViewById<VideoEnabledWebView>(R.id.webview).settings.pluginState = WebSettings.PluginState.ON
        requireView().findViewById<VideoEnabledWebView>(R.id.webview).settings.domStorageEnabled = true
        requireView().findViewById<VideoEnabledWebView>(R.id.webview).settings.javaScriptCanOpenWindowsAutomatically = true
        requireView().findViewById<VideoEnabledWebView>(R.id.webview).webChromeClient = VideoEnabledWebChromeClient()
        requireView().findViewById<VideoEnabledWebView>(R.id.webview).settings.mediaPlaybackRequiresUserGesture = false
    }

    /**
     * Keeps links in the same view, ignores load errors and retries after HTTP error responses.
     */
    private inner class InsideWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            // Load errors are ignored
        }

        /**
         * Each HTTP error response schedules one reload of the page three seconds later.
         */
        @SuppressLint("CheckResult")
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            // Retry the page after a short delay
            Observable.just(1).delay(3, TimeUnit.SECONDS).subscribe{view.reload()}

        }
    }
}

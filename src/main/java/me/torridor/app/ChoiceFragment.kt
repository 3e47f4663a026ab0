/*
 * Shows a camera code scanner above a paged list of recently viewed entries, and both lead to the
 * same web view destination. Once the activity exists, setup builds the scanner on the inflated
 * view and starts its preview. The history list is then wired to a paged stream from the database,
 * and that subscription lives until the view is destroyed. A scanned code must be a JSON object
 * with url, id, title and desc, which become the navigation arguments, and history rows send the
 * same four keys.
 */
package me.torridor.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.paging.PagedList
import androidx.paging.toObservable
import androidx.recyclerview.widget.LinearLayoutManager
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.choice_fragment.view.*
import me.torridor.app.data.RecentE
import me.torridor.app.data.db.AppDatabase
import org.json.JSONObject

class ChoiceFragment : Fragment() {

    private lateinit var viewModel: MainViewModel
    /**
     * Created in setup and released in onPause, so onPause relies on setup having already run,
     * because reading an unassigned lateinit property throws.
     */
    private lateinit var codeScanner: CodeScanner
    lateinit var historyAdapter: HistoryAdapter
    /**
     * Stays null until onActivityCreated subscribes, so the safe call in onDestroyView covers a
     * view destroyed before that.
     */
    private var history: Disposable? = null
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.choice_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        // Setup calls requireView(), so it can only run after onCreateView has returned a view,
        // which holds by this callback.
        setup()
        historyAdapter = HistoryAdapter()
        requireView().hist_rec.layoutManager = LinearLayoutManager(context)
        requireView().hist_rec.adapter = historyAdapter
        val dao = AppDatabase.getInstance(requireContext()).recentDao()

        // Each DAO row is copied into a new RecentE whose last field comes from dao.countAd for
        // its adId, so one count query runs per loaded item; toObservable(50) sets the page size
        // to 50 rows.
        val pages: io.reactivex.Observable<PagedList<RecentE>> = dao.allRecent().map {
            RecentE(
                    it.id,
                    it.adId,
                    it.title,
                    it.desc,
                    it.url,
                    it.date,
                    dao.countAd(it.adId)
            )
        }.toObservable(50)

        // Every new paged list from the database replaces the adapter's list, and the adapter
        // diffs it against the old one, until the view is destroyed.
        history = pages.subscribe {
            historyAdapter.submitList(it)
        }
    }

    fun setup() {
        codeScanner = CodeScanner(requireContext(), requireView().scanner_view).apply {
            camera = CodeScanner.CAMERA_BACK

            formats = CodeScanner.ALL_FORMATS

            autoFocusMode = AutoFocusMode.SAFE

            // Single mode stops decoding after one result, so another scan needs startPreview
            // again, which the tap listener below provides.
            scanMode = ScanMode.SINGLE

            isAutoFocusEnabled = true

            isFlashEnabled = false

            decodeCallback = DecodeCallback {
                Log.i("qrcode", it.text)
                // The scanner decodes on its own thread; navigation must run on the main thread.
                activity?.runOnUiThread {
                    try {
                        // Input such as {"url":"u","id":7,"title":"t","desc":"d"} navigates with
                        // qr_id 7; non-JSON text, a missing key or a non-integer id throws here,
                        // and the catch only prints the trace, so nothing navigates.
                        val data = JSONObject(it.text)
                        requireView().let {
                            Navigation.findNavController(it).navigate(
                                    R.id.action_choiceFragment_to_webViewFragment,
                                    Bundle().apply {
                                        putString("url", data.getString("url"))
                                        putInt("qr_id", data.getInt("id"))
                                        putString("title", data.getString("title"))
                                        putString("desc", data.getString("desc"))
                                    })
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Scanner errors are dropped because this callback body is empty.
            errorCallback = ErrorCallback { // or ErrorCallback.SUPPRESS
            }
        }

        requireView().scanner_view.setOnClickListener {
            codeScanner.startPreview()
        }
        codeScanner.startPreview()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }
    @SuppressLint("CheckResult")
    override fun onResume() {
        super.onResume()

    }

    override fun onDestroyView() {
        // Disposing here stops submitList calls reaching an adapter whose list view is gone; a new
        // subscription is made if the view is created again.
        history?.dispose()
        super.onDestroyView()
    }

    override fun onPause() {
        // Frees the camera whenever the fragment leaves the foreground.
        codeScanner.releaseResources()
        super.onPause()
    }

}

/*
 * Drives the app's flows under Robolectric: the splash screen and its camera permission, Google
 * and Facebook sign-in, QR scanning, the ad web page and the history list. Rx timers on the
 * computation scheduler run on the TestScheduler clock, so time passes only when a test advances
 * it. The main looper is idled by hand, so posted work runs at known points. Calls to WebService
 * travel over real HTTP on other threads, so their results are awaited with waitFor, and
 * WebService's in-memory maps give the expected ids. A test sets SimpleAuth.signedIn and the
 * shared preferences before a flow starts, to choose its outcome.
 */
package me.torridor.app

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.Camera
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.budiyev.android.codescanner.CodeScanner
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jaychang.sa.SocialUser
import com.jaychang.sa.facebook.SimpleAuth
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import me.torridor.app.data.Recent
import me.torridor.app.data.db.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import webservice.WebService
import java.time.Duration
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** Starts the web service stand-in once and points the app at it. */
object Service {
    /**
     * Initialised once per JVM, on first access: it binds a free port and sets the base URL as the
     * system property service.url before any test screen is built.
     */
    val url: String = WebService.start().also { System.setProperty("service.url", it) }
}

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks the application again for the "app" preferences.
     */
    private val prefs get() = app.getSharedPreferences("app", 0)
    /**
     * setUp installs this as RxJava's computation scheduler, so a timer on that scheduler fires
     * only inside advanceTimeBy.
     */
    private val clock = TestScheduler()

    @Before
    fun setUp() {
        // Reading the property starts the server in the first test; later tests reuse the running
        // one.
        Service.url
        RxJavaPlugins.setComputationSchedulerHandler { clock }
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * Polls up to 1000 rounds: each runs 20 ms of queued main-looper work, then sleeps 10 ms of
     * real time so other threads can progress. That is about 10 s of real sleep before it fails.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Null when the nav controller has no current destination.
     */
    private fun destination(activity: Activity) =
        Navigation.findNavController(activity, R.id.nav_host).currentDestination?.id

    /**
     * The fragment on show inside nav_host; either !! throws if the host or its primary navigation
     * fragment is missing.
     */
    private fun screen(activity: AppCompatActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment!!

    /** The launcher activity after its 3 s on the splash screen. */
    private fun splash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(R.id.splashFragment, destination(splash))
        // Moves the virtual clock past the 3 s wait, then idles the looper so work posted by that
        // timer runs before the caller checks.
        clock.advanceTimeBy(3, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        return splash
    }

    private fun login(): SplashActivity {
        // Granted before the splash runs, so the helper can insist that the splash ended on the
        // login screen.
        shadowOf(app).grantPermissions(CAMERA)
        return splash().also { assertEquals(R.id.loginFragment, destination(it)) }
    }

    /**
     * Unset keys read as -1, null, null; failed sign-ins compare against exactly that list.
     */
    private fun stored() = listOf(prefs.getInt("user_id", -1), prefs.getString("user_fullname", null), prefs.getString("email", null))

    private fun assertSignedIn(login: Activity, name: String, email: String, mode: String) {
        // The sign-in result arrives after an HTTP round trip, so the test waits for the login
        // activity to finish.
        waitFor { login.isFinishing }
        // The expected id comes from WebService.users and is not hard-coded, because ids are
        // handed out as users.size + 1 across the whole JVM run. The first new email gets 1, the
        // next gets 2, in whatever order the tests run.
        assertEquals(listOf(WebService.users[email], name, email), stored())
        // modes keeps the mode last sent for that email: "gm" for Google, "fb" for Facebook.
        assertEquals(mode, WebService.modes[email])
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    private fun ad(url: String, id: Int, title: String, desc: String) = Bundle().apply {
        putString("url", url)
        putInt("qr_id", id)
        putString("title", title)
        putString("desc", desc)
    }

    private fun assertArgs(expected: Bundle, main: MainActivity) {
        assertEquals(R.id.webViewFragment, destination(main))
        val args = screen(main).requireArguments()
        // Bundle has no value equality, so both sides become key-to-value maps; an extra or
        // missing argument key also fails.
        assertEquals(expected.keySet().associateWith { expected.get(it) }, args.keySet().associateWith { args.get(it) })
    }

    @Test
    fun splashAsksForCameraThenOpensLoginOrMain() {
        // With no stored user_id and no camera grant, the first splash must ask for CAMERA.
        val first = splash()
        val ask = shadowOf(first).lastRequestedPermission
        assertEquals(listOf(CAMERA), ask.requestedPermissions.toList())
        println("Showing: " + screen(first).javaClass.simpleName)
        shadowOf(app).grantPermissions(CAMERA)
        // The shadow doesn't answer permission requests itself, so the test delivers the grant by
        // hand.
        first.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        waitFor { destination(first) == R.id.loginFragment }
        println("Showing: " + screen(first).javaClass.simpleName)

        // commit, not apply, so the value is written before the next splash reads it.
        prefs.edit().putInt("user_id", 7).commit()
        val known = splash()
        assertEquals(MainActivity::class.java.name, shadowOf(known).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusedCameraOrLeftSplashGoesNowhere() {
        val errors = ArrayList<Throwable>()
        // Collects errors RxJava could not deliver, so the test can assert that leaving the splash
        // early produced none.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        val splash = splash()
        val ask = shadowOf(splash).lastRequestedPermission
        splash.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.splashFragment, destination(splash))
        // generateSequence drains every started intent until null, so no MainActivity launch may
        // hide behind another intent.
        assertTrue(generateSequence { shadowOf(splash).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })

        // Left within its 3 s, the splash screen asks for nothing and doesn't fail.
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Destroyed before its 3 s pass; advancing the clock afterwards must neither ask for the
        // camera nor raise an Rx error.
        left.pause().stop().destroy()
        clock.advanceTimeBy(3, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(left.get()).lastRequestedPermission)
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun googleSignInRegistersUser() {
        val login = login()
        login.findViewById<ViewGroup>(R.id.gm_button).getChildAt(0).performClick()
        val asked = shadowOf(login).nextStartedActivityForResult
        val account = GoogleSignInAccount.zaa(null, null, "ann@example.org", "Ann Lee", null, null, null, 0L, "ann", emptySet())
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertSignedIn(login, "Ann Lee", "ann@example.org", "gm")
    }

    @Test
    fun facebookSignInRegistersUser() {
        val login = login()
        // With signedIn set, SimpleAuth.connectFacebook answers at once through onSuccess with
        // this user.
        SimpleAuth.signedIn = SocialUser(userId = "fb1", email = "bo@example.org", fullName = "Bo Kim")
        login.findViewById<View>(R.id.fb_button).performClick()
        assertSignedIn(login, "Bo Kim", "bo@example.org", "fb")
    }

    @Test
    fun failedSignInsStoreNothing() {
        val login = login()
        // Google answers with an error: ApiException.
        login.findViewById<ViewGroup>(R.id.gm_button).getChildAt(0).performClick()
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Facebook sign-in cancelled.
        SimpleAuth.signedIn = null
        // With signedIn null, connectFacebook answers through onCancel.
        login.findViewById<View>(R.id.fb_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(-1, null, null), stored())

        // The service refuses a user without a name; the wait dialog closes.
        SimpleAuth.signedIn = SocialUser(email = "cy@example.org", fullName = "")
        // WebService.user answers {"status":0} when the name or email is blank, so nothing is
        // registered.
        login.findViewById<View>(R.id.fb_button).performClick()
        val wait = ShadowDialog.getLatestDialog()
        assertEquals("Please wait..", wait.findViewById<TextView>(android.R.id.message).text.toString())
        waitFor { !wait.isShowing }
        assertEquals(listOf(-1, null, null), stored())
        // The service did answer, so the Facebook session is kept; revokeFacebook, the only thing
        // that clears signedIn, was not called.
        assertTrue(SimpleAuth.signedIn != null)

        // The service can't be reached: the Facebook session is revoked.
        SimpleAuth.signedIn = SocialUser(email = "di@example.org", fullName = "Di")
        // stop(0) closes the listener at once, so the next request cannot connect.
        WebService.stop()
        try {
            login.findViewById<View>(R.id.fb_button).performClick()
            waitFor { SimpleAuth.signedIn == null }
        } finally {
            WebService.start(Service.url.substringAfterLast(':').trimEnd('/').toInt())
        }
        assertEquals(listOf(-1, null, null), stored())
        assertFalse(login.isFinishing)
        assertEquals(R.id.loginFragment, destination(login))
    }

    @Suppress("DEPRECATION")
    @Test
    fun scannedQrCodeOpensAdPage() {
        // Registers one back-facing camera as id 0, the only one CodeScanner.startPreview's search
        // for CAMERA_BACK can find.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val choice = screen(main)
        // Reflection reads the fragment's private codeScanner; field then reads that scanner's
        // private members.
        val scanner = choice.javaClass.getDeclaredField("codeScanner").apply { isAccessible = true }.get(choice)
        fun field(name: String) = CodeScanner::class.java.getDeclaredField(name).apply { isAccessible = true }.get(scanner)
        // The cast throws while device is null, that is, before startPreview has opened a camera.
        fun camera() = field("device") as Camera
        fun show(camera: Camera, text: String) {
            val size = camera.parameters.previewSize
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
            // Builds a YUV 4:2:0 frame: width*height luma bytes, then half as many chroma bytes.
            // For 320x240 that is 76800 + 38400 = 115200. Pixel i maps to module (i % width, i /
            // width); a dark module gets 0 and a light one -1 (0xFF).
            val frame = ByteArray(size.width * size.height * 3 / 2) { i ->
                if (i < size.width * size.height && !code[i % size.width, i / size.width]) -1 else 0
            }
            // The callback queues the decode on CodeScanner's single decoder thread. The empty
            // task submitted and awaited next can only run after that decode, so the decode and
            // its callback are done before the looper is idled.
            shadowOf(camera).invokePreviewCallback(frame)
            (field("decoder") as ExecutorService).submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        show(camera(), "not an ad")
        // Text that is not an ad's JSON must leave the choice screen where it is.
        assertEquals(R.id.choiceFragment, destination(main))

        main.findViewById<View>(R.id.scanner_view).performClick()
        // Read after the click: each startPreview releases the old device and opens a new one, so
        // the earlier handle is stale.
        val camera = camera()
        show(camera, """{"url":"http://ads.example/5","id":5,"title":"Tea","desc":"Green tea"}""")
        assertArgs(ad("http://ads.example/5", 5, "Tea", "Green tea"), main)
        // The camera used for the successful scan must be released once the ad page opens.
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun adPageIsReportedAndKept() {
        // Stored so that the reported view is expected as the pair (9, 42).
        prefs.edit().putInt("user_id", 42).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Navigation.findNavController(main, R.id.nav_host)
            .navigate(R.id.action_choiceFragment_to_webViewFragment, ad("http://ads.example/9", 9, "Shoes", "Red shoes"))
        shadowOf(Looper.getMainLooper()).idle()
        val web = main.findViewById<WebView>(R.id.webview)
        assertEquals("http://ads.example/9", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        val client = shadowOf(web).webViewClient
        // Called by hand, as the shadow WebView never loads pages; the loading dialog must carry
        // the ad's title.
        client.onPageStarted(web, "http://ads.example/9", null)
        shadowOf(Looper.getMainLooper()).idle()
        val loading = ShadowDialog.getLatestDialog()
        assertEquals("Loading Shoes", loading.findViewById<TextView>(android.R.id.message).text.toString())

        // It finishes at a different URL than the one loaded, and the Recent row must keep this
        // finished URL.
        client.onPageFinished(web, "http://ads.example/9/page")
        // Waits for both the HTTP report reaching WebService and the dialog closing, since they
        // finish on different threads.
        waitFor { WebService.views.contains(9 to 42) && !loading.isShowing }
        val db = AppDatabase.getInstance(app)
        db.query("SELECT title, desc, url FROM Recent WHERE adId = ?", arrayOf(9)).use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("Shoes", "Red shoes", "http://ads.example/9/page"), (0..2).map(it::getString))
        }

        // A followed link loads in the same view and is not reported again.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://ads.example/9/more"))
        // Returning true above means the view loaded the link itself, so it becomes the last
        // loaded URL.
        assertEquals("http://ads.example/9/more", shadowOf(web).lastLoadedUrl)
        client.onPageStarted(web, "http://ads.example/9/more", null)
        client.onPageFinished(web, "http://ads.example/9/more")
        shadowOf(Looper.getMainLooper()).idle()
        // Still one Recent row and one reported view for ad 9 after the second page, so only the
        // first page was recorded.
        assertEquals(1, db.recentDao().countAd(9))
        assertEquals(1, WebService.views.count { it.first == 9 })
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun historyListsEachAdWithItsViews() {
        val dao = AppDatabase.getInstance(app).recentDao()
        // GregorianCalendar months count from 0, so month 2 appears as 03 in the expected text,
        // day first.
        val day = GregorianCalendar(2024, 2, 5).time
        dao.insert(Recent("h1", 71, "Cake", "Lemon cake", "http://ads.example/71", day))
        // A second Recent for adId 71 must merge into one row counted as viewed 2 times.
        dao.insert(Recent("h2", 71, "Cake", "Lemon cake", "http://ads.example/71", day))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.hist_rec)
        fun row(title: String) = (0 until list.childCount).map(list::getChildAt)
            .firstOrNull { it.findViewById<TextView>(R.id.title).text == title }
        fun texts(row: View) = listOf(R.id.desc, R.id.date, R.id.times).map { row.findViewById<TextView>(it).text.toString() }

        waitFor { row("Cake") != null }
        assertEquals(listOf("Lemon cake", "05/03/2024", "viewed 2 time(s)"), texts(row("Cake")!!))

        // Inserted while the screen is open, so the list must pick up new rows without being
        // rebuilt.
        dao.insert(Recent("h3", 72, "Milk", "Oat milk", "http://ads.example/72", Date()))
        waitFor { row("Milk") != null }
        assertEquals("viewed 1 time(s)", texts(row("Milk")!!)[2])

        // Clicking a history row must open the ad page with that row's ad as arguments.
        row("Cake")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertArgs(ad("http://ads.example/71", 71, "Cake", "Lemon cake"), main)
    }
}

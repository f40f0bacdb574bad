package ru.welrelia.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.net.URL
import java.security.Security
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.welrelia.stubs.AndroidKeyStoreStandIn
import ru.welrelia.stubs.StandInServer

/** The harness: the stand-in service is up and the stand-in key store registered for every test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun standIns() {
        StandInServer.start()
        Security.addProvider(AndroidKeyStoreStandIn())
    }

    @After
    fun keyStoreOut() {
        Security.removeProvider("AndroidKeyStore")
    }

    /** The app's workers post back to the main looper: run it until the screen shows the result. */
    fun waitFor(condition: () -> Boolean) {
        repeat(1500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("the screen never showed the expected result")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun assertHas(text: String, part: String) = assertTrue("«$text» lacks «$part»", part in text)

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    /** A test-only call to the stand-in service. */
    fun standIn(method: String, path: String): JSONObject {
        val connection = URL("https://welrelia.ru$path").openConnection() as HttpsURLConnection
        connection.requestMethod = method
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    /** A new user of the stand-in, signed in as the web sign-in would leave the session cookie. */
    fun signIn(balance: Long? = null): String {
        val email = "user-${UUID.randomUUID()}@example.org"
        val cookie = standIn("POST", "/stand-in/user?email=$email&password=secret-123" + (balance?.let { "&balance=$it" } ?: ""))
        CookieManager.getInstance().setCookie("https://welrelia.ru", cookie.getString("cookie"))
        return email
    }

    fun Activity.views(): List<View> = window.decorView.withDescendants()

    /** The view and every view inside it, depth first. */
    fun View.withDescendants(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).withDescendants() } else emptyList()

    /** The WebView that MainActivity shows as its content. */
    fun webView(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    fun Activity.texts(): List<String> = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun Activity.label(text: String): TextView = views().filterIsInstance<TextView>().first { it.text.toString() == text }

    fun Activity.field(hint: String): EditText = views().filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity
}

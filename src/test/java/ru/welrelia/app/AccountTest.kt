/*
 * Robolectric tests for the profile, privacy, tariffs and payment-return flows, run against the
 * service reached through AppTest's standIn and signIn helpers. Work the app starts on background
 * threads is awaited with waitFor. Started activities are read with nextStarted, which takes each
 * intent off Robolectric's queue. WebView routing is checked by calling the host's WebViewClient
 * directly and idling the main looper before reading lastLoadedUrl.
 */
package ru.welrelia.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.TextView
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class AccountTest : AppTest() {
    /**
     * Ids of the six purchase buttons; they are checked as a group for the signed-out and
     * signed-in states.
     */
    private val plans = listOf(R.id.buy_1m, R.id.buy_3m, R.id.buy_10m, R.id.buy_starter, R.id.buy_basic, R.id.buy_pro)

    private fun Activity.click(id: Int) = findViewById<Button>(id).performClick()

    private fun Activity.shown(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Builds the link the payment page returns to, with the given query appended after "?".
     */
    private fun paymentReturn(query: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://welrelia.ru/app/payment-return?$query"))

    /** A pending payment made by the app's own client for the signed-in user's team. */
    private fun payment(): Pair<String, String> {
        // The non-null assertion makes the test fail at once if the signed-in session has no team.
        val team = NativeSessionClient.fetchSession().teamSlug!!
        // The last path segment of the payment page address is used as the return id, which has
        // the /pay/<uuid> form checked in the tariffs test.
        return team to Uri.parse(NativePaymentClient.createPayment("basic", team)).lastPathSegment!!
    }

    @Test
    fun profileShowsTheAccountAndOpensEachPlace() {
        signIn(balance = 1234)
        val profile = open(NativeProfileActivity::class.java)
        // The session is fetched on a worker thread in onResume, so the balance is polled until it
        // appears.
        waitFor { profile.shown(R.id.profileBalance) == "Баланс: 1234 токенов" }
        assertEquals("Тест", profile.shown(R.id.profileName))
        assertEquals("Версия 1.0", profile.shown(R.id.profileVersionLabel))
        profile.click(R.id.profileTariffsButton)
        // nextStarted removes each intent from the queue, so each check sees only the activity its
        // own click started.
        assertEquals(NativeTariffsActivity::class.java.name, profile.nextStarted()!!.component!!.className)
        profile.click(R.id.profilePrivacyButton)
        assertEquals(NativePrivacyActivity::class.java.name, profile.nextStarted()!!.component!!.className)
        // Each external link must be a VIEW intent for the site's host.
        for (id in listOf(R.id.profileWebsiteButton, R.id.profileSupportButton, R.id.profileMaxButton, R.id.profileUpdatesButton)) {
            profile.click(id)
            val link = profile.nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, link.action)
            assertEquals("welrelia.ru", link.data!!.host)
        }
        profile.click(R.id.profileAboutButton)
        // The about dialog repeats the version shown on the screen.
        assertEquals("Версия 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        profile.click(R.id.profileLogoutButton)
        val login = profile.nextStarted()!!
        assertEquals(NativeLoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // After logout no cookie remains for the site.
        assertNull(CookieManager.getInstance().getCookie("https://welrelia.ru"))
        val chat = open(NativeChatActivity::class.java)
        // A chat opened after logout finds no session and asks the user to sign in.
        waitFor { chat.shown(R.id.chatStatus) == "Войдите через Яндекс" }
        profile.click(R.id.profileBackButton)
        assertTrue(profile.isFinishing)
    }

    @Test
    fun privacyPageShowsEightSections() {
        val privacy = open(NativePrivacyActivity::class.java)
        // Only lines that start with one digit, a dot, a space and a non-space count. The headings
        // must be exactly 1 to 8, in that order.
        assertEquals((1..8).toList(), privacy.texts().mapNotNull { Regex("^(\\d)\\. \\S").find(it)?.groupValues?.get(1)?.toInt() })
    }

    @Test
    fun tariffsCreateAPaymentAndOpenItsPage() {
        // Cookies are cleared so the first screen loads signed out.
        CookieManager.getInstance().removeAllCookies(null)
        val signedOut = open(NativeTariffsActivity::class.java)
        waitFor { signedOut.shown(R.id.tariffsBalance) == "Для покупки необходимо войти в аккаунт" }
        // Signed out, no plan can be bought.
        assertTrue(plans.none { signedOut.findViewById<Button>(it).isEnabled })
        signIn()
        val tariffs = open(NativeTariffsActivity::class.java)
        // 5000 is the balance signIn gives when no balance is passed.
        waitFor { tariffs.shown(R.id.tariffsBalance) == "Баланс: 5000 токенов" }
        assertTrue(plans.all { tariffs.findViewById<Button>(it).isEnabled })
        assertEquals("Базовый — 1 190 ₽/мес", tariffs.findViewById<Button>(R.id.buy_basic).text.toString())
        tariffs.click(R.id.buy_basic)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The confirmation button is found by its label in the dialog's view tree.
        dialog.window!!.decorView.findViewWithText("К оплате").performClick()
        // The payment is created on a worker thread, so the test waits until an activity start is
        // queued.
        waitFor { shadowOf(tariffs).peekNextStartedActivity() != null }
        val page = tariffs.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, page.action)
        // 36 characters of hex digits and dashes fit a UUID in its text form.
        assertTrue(Regex("https://welrelia.ru/pay/[0-9a-f-]{36}").matches(page.dataString!!))
    }

    /**
     * first throws if no view in the tree carries the text.
     */
    private fun View.findViewWithText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()

    @Test
    fun paymentReturnShowsEachStatus() {
        signIn()
        val (team, returnId) = payment()
        // MainActivity takes the return link and starts NativePaymentResultActivity; that started
        // intent is fed into the result screen.
        val main = open(MainActivity::class.java, paymentReturn("teamSlug=$team&returnId=$returnId"))
        val result = open(NativePaymentResultActivity::class.java, main.nextStarted())
        waitFor { result.shown(R.id.paymentResultTitle) == "Платёж обрабатывается" }
        // Marks the payment as succeeded on the service before the screen asks again.
        standIn("POST", "/stand-in/payment?returnId=$returnId&status=succeeded")
        result.click(R.id.paymentCheckAgainButton)
        waitFor { result.shown(R.id.paymentResultTitle) == "Оплата подтверждена" }
        // 6005000 is the 5000 starting balance plus 6000000 credited for the basic plan payment.
        assertEquals("Баланс: 6005000 токенов", result.shown(R.id.paymentResultBalance))
        val canceled = payment().second
        standIn("POST", "/stand-in/payment?returnId=$canceled&status=canceled")
        // The result screen also accepts the return id directly as an extra.
        val second = open(NativePaymentResultActivity::class.java, Intent().putExtra("returnId", canceled))
        waitFor { second.shown(R.id.paymentResultTitle) == "Оплата отменена" }
        // A random UUID matches no payment.
        val unknown = open(NativePaymentResultActivity::class.java, Intent().putExtra("returnId", UUID.randomUUID().toString()))
        waitFor { unknown.shown(R.id.paymentResultTitle) == "Платёж не найден" }
    }

    @Test
    fun webViewHostOpensBillingOnceAndHandsOtherLinksOn() {
        // A link with only teamSlug loads the team's billing page with payment_return=1.
        val main = open(MainActivity::class.java, paymentReturn("teamSlug=team-1"))
        val web = webView(main)
        assertEquals("https://welrelia.ru/teams/team-1/billing?payment_return=1", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        val returnId = UUID.randomUUID().toString()
        val link = "https://welrelia.ru/app/payment-return?teamSlug=team-1&returnId=$returnId"
        // A return link inside the WebView is intercepted, and the billing page loads with the
        // returnId appended.
        assertTrue(client.shouldOverrideUrlLoading(web, link))
        idle()
        assertEquals("https://welrelia.ru/teams/team-1/billing?payment_return=1&returnId=$returnId", shadowOf(web).lastLoadedUrl)
        // The same id in upper case counts as already handled, so the chat page loads instead of
        // billing.
        client.shouldOverrideUrlLoading(web, link.replace(returnId, returnId.uppercase()))
        idle()
        assertEquals("https://welrelia.ru/chat.html", shadowOf(web).lastLoadedUrl)
        // An intent: link is handed to another app as a browsable intent with its component
        // removed.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://pay#Intent;scheme=bank;component=com.bank/.Pay;end"))
        val external = main.nextStarted()!!
        assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(external.component)
        // The site's own pages stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://welrelia.ru/chat.html"))
        val picked = mutableListOf<Uri>()
        // The callback collects every URI the chooser returns.
        shadowOf(web).webChromeClient.onShowFileChooser(web, { picked += it.orEmpty() }, null)
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.action)
        // Two URIs in ClipData check that a multi-file pick reaches the callback in order.
        val files = ClipData.newRawUri("", Uri.parse("content://files/a")).apply { addItem(ClipData.Item(Uri.parse("content://files/b"))) }
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().apply { clipData = files })
        assertEquals(listOf("content://files/a", "content://files/b"), picked.map { it.toString() })
    }

    @Test
    fun paymentReturnLinksAreCheckedBeforeUse() {
        // An encoded slash in the team slug is rejected; nothing is started and the chat page
        // loads.
        val badSlug = open(MainActivity::class.java, paymentReturn("teamSlug=bad%2Fslug&returnId=${UUID.randomUUID()}"))
        assertNull(badSlug.nextStarted())
        assertEquals("https://welrelia.ru/chat.html", shadowOf(webView(badSlug)).lastLoadedUrl)
        // A return id that is not a UUID also falls back to the chat page.
        val badId = open(MainActivity::class.java, paymentReturn("teamSlug=team-1&returnId=not-a-uuid"))
        assertEquals("https://welrelia.ru/chat.html", shadowOf(webView(badId)).lastLoadedUrl)
        // Only the 30 newest return ids are remembered: the first of 31 opens billing again.
        val web = webView(badId)
        val ids = List(31) { UUID.randomUUID().toString() }
        // 31 new ids, then the first again: the 31st pushes the first out of the 30 remembered, so
        // it opens billing once more.
        for (id in ids + ids.first()) {
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://welrelia.ru/app/payment-return?teamSlug=team-1&returnId=$id")
            idle()
        }
        assertEquals("https://welrelia.ru/teams/team-1/billing?payment_return=1&returnId=${ids.first()}", shadowOf(web).lastLoadedUrl)
    }
}

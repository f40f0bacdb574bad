/*
 * Drives the sign-in screens end to end under Robolectric: each test opens an activity, types into
 * fields found by their labels, clicks, then checks the texts shown and which activity was started
 * next. Server answers come from StandInServer, whose replies for credential sign-in,
 * registration, password reset and the chat session decide which messages the screens must show.
 * Steps that wait on network replies use waitFor. Field checks are asserted at once because they
 * happen before anything is sent.
 */
package ru.welrelia.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    /**
     * The callbackUrl decodes to /chat.html, which the server's credentials sign-in hands back as
     * the URL to go to after signing in.
     */
    private val loginPage = "https://welrelia.ru/auth/login?callbackUrl=%2Fchat.html"

    @Test
    fun launcherStartOpensTheLoginScreen() {
        // A launcher start shows nothing itself: MainActivity starts NativeLoginActivity and
        // finishes.
        val main = open(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        val next = main.nextStarted()!!
        assertEquals(NativeLoginActivity::class.java.name, next.component?.className)
        assertTrue(main.isFinishing)
        val login = open(NativeLoginActivity::class.java, next)
        println("Login screen: " + login.texts().filter { it.isNotBlank() })
        assertTrue(login.texts().containsAll(listOf("Войти", "Войти через Яндекс", "Создать аккаунт", "Забыли пароль?")))
    }

    @Test
    fun signInLandsInChatAndAWrongPasswordShowsTheServersReason() {
        val email = signIn(balance = 700)
        // Clears the cookie store so the login screen starts without any session cookie from the
        // sign-in above.
        CookieManager.getInstance().removeAllCookies(null)
        val login = open(NativeLoginActivity::class.java)
        login.field("Электронная почта").setText(email)
        login.field("Пароль").setText("wrong-password")
        login.label("Войти").performClick()
        // The server answers a wrong password with a login URL carrying error=invalid-credentials;
        // the screen must turn that into this message and start no activity.
        waitFor { "Неверная электронная почта или пароль." in login.texts() }
        assertNull(login.nextStarted())
        login.field("Пароль").setText("secret-123")
        login.label("Войти").performClick()
        waitFor { login.isFinishing }
        val chat = open(NativeChatActivity::class.java, login.nextStarted())
        // 700 is the balance given to signIn; the server's session endpoint reports it, and the
        // chat screen must show it.
        waitFor { "Баланс: 700 токенов" in chat.texts() }
    }

    @Test
    fun signInFieldsAreCheckedBeforeAnythingIsSent() {
        val login = open(NativeLoginActivity::class.java)
        login.field("Электронная почта").setText("not-an-email")
        login.label("Войти").performClick()
        // Asserted without waiting: the bad address is rejected before any request, then the
        // missing password is rejected, and the button stays enabled because nothing was sent.
        assertTrue("Введите корректный адрес электронной почты." in login.texts())
        login.field("Электронная почта").setText("someone@example.org")
        login.label("Войти").performClick()
        assertTrue("Введите пароль." in login.texts())
        assertTrue(login.label("Войти").isEnabled)
    }

    @Test
    fun webSignInHandsOverToNativeChatOnlyWithASession() {
        val login = open(NativeLoginActivity::class.java)
        login.label("Войти через Яндекс").performClick()
        val web = open(MainActivity::class.java, login.nextStarted())
        val webView = webView(web)
        // Robolectric's WebView loads no pages, so the test fires the page events itself through
        // the client that the activity installed.
        assertEquals(loginPage, shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, loginPage, null)
        client.onPageFinished(webView, loginPage)
        assertEquals(View.INVISIBLE, webView.visibility)
        webView.loadUrl("https://welrelia.ru/chat.html")
        client.onPageFinished(webView, "https://welrelia.ru/chat.html")
        // Finishing chat.html without a session sends the WebView back to the login page instead
        // of handing over to the native chat.
        waitFor { shadowOf(webView).lastLoadedUrl == loginPage }
        assertNull(web.nextStarted())
        client.onPageStarted(webView, loginPage, null)
        assertEquals(View.VISIBLE, webView.visibility)
        signIn()
        // After signIn there is a session, so finishing chat.html now closes the web screen and
        // starts NativeChatActivity.
        client.onPageFinished(webView, "https://welrelia.ru/chat.html")
        waitFor { web.isFinishing }
        assertEquals(NativeChatActivity::class.java.name, web.nextStarted()?.component?.className)
    }

    @Test
    fun registrationCreatesTheAccountOnceAndNeedsAName() {
        val login = open(NativeLoginActivity::class.java)
        login.label("Создать аккаунт").performClick()
        val register = open(NativeRegisterActivity::class.java, login.nextStarted())
        // Server state lives for the whole JVM, so each run needs an address that no earlier
        // registration used.
        val email = "new-${System.nanoTime()}@example.org"
        register.field("Ваше имя").setText("Анна")
        register.field("Электронная почта").setText(email)
        register.field("Пароль").setText("12345678")
        register.label("Зарегистрироваться").performClick()
        waitFor { "Аккаунт создан. Теперь можно войти." in register.texts() }
        register.field("Пароль").setText("12345678")
        register.label("Зарегистрироваться").performClick()
        // The server rejects a second join with the same email with a 400 reply, which the screen
        // shows in Russian.
        waitFor { "Аккаунт с такой электронной почтой уже существует." in register.texts() }
        register.field("Ваше имя").setText("")
        register.label("Зарегистрироваться").performClick()
        assertTrue("Укажите ваше имя." in register.texts())
    }

    @Test
    fun passwordResetIsRequestedForAValidAddressOnly() {
        // signIn makes the address known to the server, which records resets only for known
        // addresses but answers unknown ones the same way, so the final check reads the recorded
        // list.
        val email = signIn()
        val login = open(NativeLoginActivity::class.java)
        login.label("Забыли пароль?").performClick()
        val reset = open(NativeForgotPasswordActivity::class.java, login.nextStarted())
        reset.field("Электронная почта").setText("not-an-email")
        reset.label("Восстановить пароль").performClick()
        assertTrue("Введите корректный адрес электронной почты." in reset.texts())
        reset.field("Электронная почта").setText(email)
        reset.label("Восстановить пароль").performClick()
        waitFor { reset.texts().any { it.startsWith("Проверьте почту.") } }
        assertTrue(standIn("GET", "/stand-in/resets").getJSONArray("emails").toString().contains(email))
    }

    @Test
    fun resetLinkReturnsToTheLoginScreen() {
        val main = open(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("welrelia://login")))
        assertEquals(NativeLoginActivity::class.java.name, main.nextStarted()?.component?.className)
        assertTrue(main.isFinishing)
    }
}

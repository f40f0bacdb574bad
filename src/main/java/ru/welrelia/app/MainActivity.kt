/*
 * Runs the web app in a WebView and routes incoming intents before any web content loads: launcher
 * starts, login deep links and complete payment returns are handed to native activities, and this
 * activity finishes. In login mode, the page loads hidden and the login button is clicked
 * automatically. When the chat page is reached, a background session check decides whether to move
 * to NativeChatActivity. Both the WebViewClient callbacks and onNewIntent read the activity's
 * current intent, so setIntent keeps their LOGIN_MODE checks up to date. Billing pages are
 * reshaped by injected JavaScript, and file uploads go through the system document picker.
 */
package ru.welrelia.app

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Locale

/**
 * Hosts the LLM COD web interface in a WebView inside a native Activity.
 */
class MainActivity : ComponentActivity() {

    /**
     * Held so that onNewIntent and the background login check can load a new URL into the same
     * WebView that onCreate set as content; it stays null if onCreate finished early.
     */
    private var appWebView: WebView? = null
    /**
     * Holds the callback of the pending upload from onShowFileChooser until onActivityResult
     * answers it. Only one can be pending at a time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set the first time a login page finishes loading in login mode and never cleared. This
     * limits the scheduled auto-click and safety timeout to one attempt per activity instance, and
     * it also decides whether onPageStarted hides the login page.
     */
    private var yandexAutoLoginAttempted = false
    private var loginCompleted = false
    /**
     * Stops a second session check from starting while one is still running, for example when the
     * chat page finishes loading twice in quick succession.
     */
    private var loginCheckInProgress = false
    private val fileChooserRequestCode = 1001

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These checks run in order and each finishes the activity when it handles the intent, so
        // no WebView is created. A complete payment return reaches NativePaymentResultActivity,
        // but one with a valid teamSlug and no returnId falls through to paymentReturnTarget
        // below.
        if (isLauncherIntent(intent)) {
            startActivity(Intent(this, NativeLoginActivity::class.java))
            finish()
            return
        }
        if (openNativePasswordReturn(intent)) {
            finish()
            return
        }
        if (openNativePaymentResult(intent)) {
            finish()
            return
        }

        // Every setting below is applied before loadUrl, so the first request already carries the
        // user-agent marker.
        val webView = WebView(this).also { appWebView = it }
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true

        // Add application identifier inside WebView User-Agent string
        if (!webView.settings.userAgentString.contains("WELRELIAAndroidApp")) {
            webView.settings.userAgentString = webView.settings.userAgentString + " WELRELIAAndroidApp"
        }

        // Both shouldOverrideUrlLoading overloads delegate to handleExternalUrl. The String
        // overload is the deprecated form that older WebView versions call.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean = handleExternalUrl(view, request.url.toString())

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                handleExternalUrl(view, url)

            // Called on in-page history changes as well as full loads, so client-side navigation
            // between chat and billing also re-runs the injected navigation script.
            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                applyAppNavigation(view, url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // In login mode the chat page stays hidden, and so does the login page until the
                // auto-login click has been tried. The click and the hand-off to native chat happen
                // without the web UI showing; a login page loaded after that shows for the user.
                if (intent.getBooleanExtra("ru.welrelia.app.LOGIN_MODE", false)) {
                    val parsedUrl = Uri.parse(url)
                    val isChat = parsedUrl.scheme == "https" && parsedUrl.host == "welrelia.ru" && parsedUrl.path == "/chat.html"
                    val isLogin = parsedUrl.scheme == "https" && parsedUrl.host == "welrelia.ru" && parsedUrl.path == "/auth/login"
                    view.visibility = if (isChat || (isLogin && !yandexAutoLoginAttempted)) View.INVISIBLE else View.VISIBLE
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                applyAppNavigation(view, url)
                checkNativeLoginCompletion(url)

                // Auto-login step in login mode
                val isLoginMode = this@MainActivity.intent.getBooleanExtra("ru.welrelia.app.LOGIN_MODE", false)
                val parsedUrl = Uri.parse(url)

                // yandexAutoLoginAttempted makes the automatic click happen at most once per
                // activity instance. It stays true after the failed check below reloads the login
                // page, which onPageStarted then shows.
                if (isLoginMode && !yandexAutoLoginAttempted && parsedUrl.scheme == "https" && parsedUrl.host == "welrelia.ru" && parsedUrl.path == "/auth/login") {
                    // Set before the delayed tasks are posted, so a second onPageFinished for the
                    // login URL during the 800 ms wait does not schedule another click.
                    yandexAutoLoginAttempted = true
                    val activity = this@MainActivity

                    // Give the login page a moment to render before clicking the Yandex button
                    view.postDelayed({
                        // The activity may have finished or login may have completed during the
                        // delay. In that case nothing is clicked and the WebView is not touched.
                        if (!activity.isFinishing && !activity.isDestroyed && !activity.loginCompleted) {
                            val currentUrl = view.url ?: ""
                            val parsedCurrentUrl = Uri.parse(currentUrl)
                            // Verify still on login page before attempting auto-login
                            if (parsedCurrentUrl.host == "welrelia.ru" && parsedCurrentUrl.path == "/auth/login") {
                                // The button is found only by the d attribute of its SVG path, so
                                // a change to that icon's markup makes the script return false and
                                // leads to the visible fallback.
                                val js = """
                                    (function() {
                                        const path = document.querySelector(
                                            'button svg path[d="M5 4h4l3 6 3-6h4l-5 9v7h-4v-7L5 4z"]'
                                        );
                                        const button = path && path.closest('button');
                                        if (!button) return false;
                                        button.click();
                                        return true;
                                    })();
                                """.trimIndent()

                                // evaluateJavascript reports the value as a JSON string, so a
                                // successful click arrives as the text "true". Anything else,
                                // including null or "false", shows the page and a hint toast.
                                view.evaluateJavascript(js) { result ->
                                    if (result != "true" && !activity.isFinishing && !activity.isDestroyed) {
                                        // Auto-login button not found – show WebView so user can interact
                                        view.visibility = View.VISIBLE
                                        Toast.makeText(activity, "Нажмите «Войти через Яндекс»", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        }
                    }, 800)

                    // Safety timeout: show the WebView after 10 seconds if login has not
                    // completed and it is still on the login page
                    view.postDelayed({
                        // This check runs whether or not the click succeeded, so a login page that
                        // is still hidden after the click becomes usable after ten seconds.
                        if (!activity.isFinishing && !activity.isDestroyed && !activity.loginCompleted) {
                            val currentUrl = view.url ?: ""
                            val parsedCurrentUrl = Uri.parse(currentUrl)
                            if (parsedCurrentUrl.host == "welrelia.ru" && parsedCurrentUrl.path == "/auth/login") {
                                if (view.visibility != View.VISIBLE) {
                                    view.visibility = View.VISIBLE
                                }
                            }
                        }
                    }, 10000)
                }

                // Cookies are flushed after a logout URL so the cleared session is written to
                // storage rather than left only in memory.
                if (url.contains("loggedOut=1")) {
                    CookieManager.getInstance().flush()
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier request is answered with null before being replaced, so the WebView
                // is not left waiting on a chooser that will never report back.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                // ACTION_OPEN_DOCUMENT with any MIME type and multiple selection allowed.
                // onActivityResult handles both the single-item and the multi-item result shapes.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                startActivityForResult(intent, fileChooserRequestCode)
                return true
            }
        }

        // The WebView starts hidden in login mode, and the page callbacks above decide when it
        // becomes visible.
        val isLoginMode = intent.getBooleanExtra("ru.welrelia.app.LOGIN_MODE", false)
        if (isLoginMode) {
            webView.visibility = View.INVISIBLE
        }
        // A payment-return deep link takes priority over both defaults. Without one, login mode
        // starts at the login page with callbackUrl set to /chat.html, and other starts open the
        // chat page directly.
        val targetUrl = paymentReturnTarget(intent)
            ?: if (isLoginMode) {
                "https://welrelia.ru/auth/login?callbackUrl=%2Fchat.html"
            } else {
                "https://welrelia.ru/chat.html"
            }
        webView.loadUrl(targetUrl)
        // Pads the WebView by the system bar insets so page content sits below the status bar and
        // above the navigation bar. The insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(webView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(0, systemBars.top, 0, systemBars.bottom)
            insets
        }
        setContentView(webView)
    }

    /**
     * Flushes cookies whenever the activity leaves the foreground so the web session survives the
     * process being killed.
     */
    override fun onPause() {
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent comes first so the routing below and the WebViewClient's later LOGIN_MODE
        // reads use the new intent.
        setIntent(intent)
        if (isLauncherIntent(intent)) {
            startActivity(Intent(this, NativeLoginActivity::class.java))
            finish()
            return
        }
        if (openNativePasswordReturn(intent)) {
            finish()
            return
        }
        if (openNativePaymentResult(intent)) {
            finish()
            return
        }

        // A payment return reaching an already running instance is loaded into the existing
        // WebView. Other intents leave the current page as it is.
        val webViewTarget = paymentReturnTarget(intent)
        if (webViewTarget != null) {
            appWebView?.loadUrl(webViewTarget)
        }
    }

    private fun checkNativeLoginCompletion(url: String) {
        val isLoginMode = intent.getBooleanExtra("ru.welrelia.app.LOGIN_MODE", false)
        // Only login mode on the exact chat URL triggers a check. loginCompleted keeps it from
        // running again after a successful hand-off.
        if (!isLoginMode || loginCheckInProgress || loginCompleted) return

        val parsedUrl = Uri.parse(url)
        val isChatPage = parsedUrl.scheme == "https" && parsedUrl.host == "welrelia.ru" && parsedUrl.path == "/chat.html"
        if (!isChatPage) return

        // The session request runs on a plain background thread, and its outcome is applied on the
        // UI thread where the flags and WebView are changed.
        loginCheckInProgress = true
        val activity = this
        Thread {
            // Any exception from fetchSession counts as not authenticated, so a network failure
            // takes the same path as a rejected session.
            val authenticated = runCatching { NativeSessionClient.fetchSession().authenticated }.getOrDefault(false)
            runOnUiThread {
                loginCheckInProgress = false
                // The flag is cleared before this early return, so a later chat load can still
                // start a new check if the activity is still alive.
                if (activity.isFinishing || activity.isDestroyed || activity.loginCompleted) return@runOnUiThread

                if (authenticated) {
                    loginCompleted = true
                    activity.startActivity(Intent(activity, NativeChatActivity::class.java))
                    activity.finish()
                } else {
                    // A failed check sends the WebView back to the login page. Since
                    // yandexAutoLoginAttempted is already true, no auto-click follows and
                    // onPageStarted makes that page visible.
                    appWebView?.loadUrl("https://welrelia.ru/auth/login?callbackUrl=%2Fchat.html")
                    Toast.makeText(activity, "Не удалось подтвердить вход. Попробуйте ещё раз.", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Matches only the MAIN action together with the LAUNCHER category, so deep links and other
     * explicit starts are not redirected.
     */
    private fun isLauncherIntent(intent: Intent?): Boolean =
        intent?.action == Intent.ACTION_MAIN &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER)

    private fun openNativePasswordReturn(source: Intent?): Boolean {
        if (source?.action != Intent.ACTION_VIEW) return false
        val data = source?.data ?: return false
        if (data.scheme != "welrelia" || data.host != "login") return false

        startActivity(
            Intent(this, NativeLoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        return true
    }

    /**
     * Returns true only when both teamSlug and returnId are present and well formed. Any missing
     * or malformed value returns false and leaves the intent to paymentReturnTarget.
     */
    private fun openNativePaymentResult(source: Intent?): Boolean {
        if (source?.action != Intent.ACTION_VIEW) return false
        val data = source?.data ?: return false
        if (data.scheme != "https" || data.host != "welrelia.ru" || data.path != "/app/payment-return") {
            return false
        }
        val teamSlug = data.getQueryParameter("teamSlug") ?: return false
        // One to 63 letters, digits or hyphens: "team-1" passes, while "team_1" and an empty value
        // fail.
        if (!Regex("[A-Za-z0-9-]{1,63}").matches(teamSlug)) return false
        val returnId = data.getQueryParameter("returnId") ?: return false
        // Accepts the 8-4-4-4-12 hex layout with a version digit of 1 to 8 and a variant digit of
        // 8, 9, a or b in either case.
        val uuidPattern =
            Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}")
        if (!uuidPattern.matches(returnId)) return false

        startActivity(
            Intent(this, NativePaymentResultActivity::class.java)
                .putExtra(NativePaymentResultActivity.EXTRA_RETURN_ID, returnId),
        )
        return true
    }

    /**
     * Maps a payment-return link to the WebView URL to open, or null for any other intent. A
     * malformed, missing or already handled part falls back to the chat page rather than to null.
     */
    private fun paymentReturnTarget(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val data = intent?.data ?: return null
        if (data.scheme != "https" || data.host != "welrelia.ru" || data.path != "/app/payment-return") {
            return null
        }

        // From onCreate and onNewIntent, this point is reached only when openNativePaymentResult
        // declined the link. From handleExternalUrl it is reached for every in-page payment
        // return, including ones that have both values.
        val teamSlug = data.getQueryParameter("teamSlug")
            ?: return "https://welrelia.ru/chat.html"
        if (!Regex("[A-Za-z0-9-]{1,63}").matches(teamSlug)) {
            return "https://welrelia.ru/chat.html"
        }

        val returnId = data.getQueryParameter("returnId")
        val uuidPattern =
            Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}")
        // A missing returnId is allowed and yields a billing URL without that parameter, while a
        // malformed one falls back to chat.
        if (returnId != null) {
            if (!uuidPattern.matches(returnId)) {
                return "https://welrelia.ru/chat.html"
            }
            // Lowercasing makes the same id written with upper- or lowercase hex count as one
            // entry in the handled list.
            val normalizedReturnId = returnId.lowercase()
            val preferences = getSharedPreferences("welrelia_payment_return", MODE_PRIVATE)
            // The handled ids are stored as one string joined with the same separator used here in
            // split. Blank pieces are dropped, so an empty stored value gives an empty list.
            val handled = preferences.getString("handled_return_ids", "")
                .orEmpty()
                .split("\\n")
                .filter { it.isNotBlank() }
                .toMutableList()
            if (normalizedReturnId in handled) {
                return "https://welrelia.ru/chat.html"
            }
            handled += normalizedReturnId
            // Keeps at most 30 ids with the oldest first. Adding a 31st removes the entry at index
            // 0, so a very old return could be accepted again.
            while (handled.size > 30) handled.removeAt(0)
            preferences.edit()
                .putString("handled_return_ids", handled.joinToString("\\n"))
                .apply()
        }

        val target = Uri.parse("https://welrelia.ru/teams/$teamSlug/billing")
            .buildUpon()
            .appendQueryParameter("payment_return", "1")
            .apply {
                if (returnId != null) appendQueryParameter("returnId", returnId)
            }
            .build()
        return target.toString()
    }

    /**
     * Returning false lets the WebView load the URL itself, and returning true means the URL was
     * handled here. A URL without a scheme returns false.
     */
    private fun handleExternalUrl(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme == "https" && uri.host == "welrelia.ru" && uri.path == "/app/payment-return") {
            // The conversion runs through the same checks and handled-id list as a deep link, by
            // wrapping the URI in a VIEW intent.
            val target = paymentReturnTarget(Intent(Intent.ACTION_VIEW, uri))
                ?: "https://welrelia.ru/chat.html"
            // Posted so the new load starts after this override callback has returned, instead of
            // from inside it.
            view.post { view.loadUrl(target) }
            return true
        }

        // Web and local schemes stay inside the WebView. Any other scheme is sent to another app
        // below.
        if (scheme in setOf("http", "https", "about", "javascript", "data", "blob", "file", "content")) {
            return false
        }

        try {
            // intent: URLs are parsed into an Intent and given the BROWSABLE category. Other
            // schemes become a plain VIEW intent on the URI.
            val externalIntent = if (scheme == "intent") {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    // Clearing the explicit component and the selector means the system resolves
                    // the target from the action, data and categories alone.
                    component = null
                    selector = null
                    // Clears the four URI-permission grant bits from whatever flags the parsed URL
                    // carried, and keeps every other bit.
                    flags = flags and (
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                        ).inv()
                }
            } else {
                // Разрешаем открыть пользователю внешний банк/приложение сразу
                // через кастомную схему.
                Intent(Intent.ACTION_VIEW, uri)
            }
            startActivity(externalIntent)
            return true
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Не удалось открыть приложение для оплаты. Установите СберБанк Онлайн или выберите другой способ оплаты.",
                Toast.LENGTH_LONG
            ).show()
            // Also returns true after a parse or launch failure, so the WebView does not try to
            // load the unsupported scheme itself.
            return true
        }
    }

    /**
     * Injected on every finished load and history update. The window flag installs the observers
     * once per document, and later calls only re-run the apply function. Inline hiding of
     * developer access, the header dropdowns and logout items is not undone. The billing changes
     * are undone only in the non-billing branch and only if the style element exists. The billing
     * regex accepts /teams/acme/billing and /teams/acme/billing/ but not /teams/acme/billing/x.
     */
    private fun applyAppNavigation(view: WebView, url: String) {
        // Hides developer access and logout items; on billing pages also hides the sidebars
        // and account/team links and adds a back-to-chat link
        val js = """
    (function() {
        if (window.__welreliaAndroidNavInstalled) {
            if (window.__welreliaAndroidApplyNav) window.__welreliaAndroidApplyNav();
            return;
        }
        window.__welreliaAndroidNavInstalled = true;

        window.__welreliaAndroidApplyNav = function() {
            const dev = document.getElementById('developerAccess');
            if (dev) dev.style.setProperty('display', 'none', 'important');
            document.querySelectorAll('div.sticky.top-0 div.dropdown.dropdown-end').forEach(function(dropdown) {
                dropdown.style.setProperty('display', 'none', 'important');
            });

            document.querySelectorAll('ul.dropdown-content button').forEach(function(button) {
                const label = (button.innerText || button.textContent || '')
                    .trim().toLocaleLowerCase();

                if (label.includes('выйти') || label === 'logout' ||
                    label === 'log out' || label === 'sign out') {
                    const item = button.closest('li') || button;
                    item.style.setProperty('display', 'none', 'important');
                }
            });

            const path = location.pathname;
            const billing = /^\/teams\/[^/]+\/billing\/?$/.test(path);
            let style = document.getElementById('welreliaAndroidBillingStyles');

            if (billing) {
                if (!style) {
                    style = document.createElement('style');
                    style.id = 'welreliaAndroidBillingStyles';
                    document.head.appendChild(style);
                }
                const css =
                    '.welreliaAndroidHidden{display:none!important}' +
                    '.welreliaAndroidBillingContent{padding-left:0!important}';
                if (style.textContent !== css) style.textContent = css;

                document.querySelectorAll('div').forEach(function(el) {
                    const c = el.classList;

                    if (c.contains('hidden') && c.contains('lg:fixed') &&
                        c.contains('lg:inset-y-0') && c.contains('lg:z-50') &&
                        c.contains('lg:flex')) {
                        el.classList.add('welreliaAndroidHidden');
                    }

                    if (c.contains('relative') && c.contains('z-50') &&
                        c.contains('lg:hidden')) {
                        el.classList.add('welreliaAndroidHidden');
                    }

                    if (c.contains('relative') && c.contains('lg:pl-72')) {
                        el.classList.add('welreliaAndroidBillingContent');
                    }
                });

                document.querySelectorAll('button').forEach(function(el) {
                    if (el.classList.contains('lg:hidden') &&
                        el.closest('div.sticky.top-0')) {
                        el.classList.add('welreliaAndroidHidden');
                    }
                });

                document.querySelectorAll('a').forEach(function(a) {
                    let linkPath = '';
                    try {
                        linkPath = new URL(a.href, location.href).pathname;
                    } catch (e) {}

                    const label = (a.innerText || a.textContent || '')
                        .trim().toLocaleLowerCase();

                    const hideLink =
                        linkPath === '/settings/account' ||
                        /^\/teams\/[^/]+\/all-users\/?$/.test(linkPath) ||
                        /^\/teams\/[^/]+\/settings\/?$/.test(linkPath) ||
                        label === 'участники' ||
                        label === 'members';

                    if (hideLink) {
                        const item = a.closest('li') || a;
                        item.classList.add('welreliaAndroidHidden');
                    }
                });

                const header = document.querySelector('header') || document.querySelector('div.sticky.top-0');
                const actions = header && header.querySelector('div.flex.flex-1.items-center.justify-end');
                if (actions && !document.getElementById('welreliaAndroidBackToChat')) {
                    const link = document.createElement('a');
                    link.id = 'welreliaAndroidBackToChat';
                    link.href = 'https://welrelia.ru/chat.html';
                    link.textContent = '← В чат';
                    link.className = 'inline-flex min-h-10 items-center rounded-xl border px-3 text-sm font-semibold';
                    actions.prepend(link);
                }
            } else if (style) {
                document.querySelectorAll('.welreliaAndroidHidden, .welreliaAndroidBillingContent')
                    .forEach(function(el) {
                        el.classList.remove('welreliaAndroidHidden', 'welreliaAndroidBillingContent');
                    });
                style.remove();
                const back = document.getElementById('welreliaAndroidBackToChat');
                if (back) back.remove();
            }
        };

        window.__welreliaAndroidApplyNav();
        new MutationObserver(function() {
            window.__welreliaAndroidApplyNav();
        }).observe(document.documentElement, {childList:true, subtree:true});
        setInterval(window.__welreliaAndroidApplyNav, 1000);

        const oldPush = history.pushState;
        history.pushState = function() {
            const result = oldPush.apply(this, arguments);
            window.__welreliaAndroidApplyNav();
            return result;
        };
        addEventListener('popstate', window.__welreliaAndroidApplyNav);
    })();
""".trimIndent()

        // The apply function is triggered by the MutationObserver, a one-second interval, wrapped
        // pushState and popstate. Its checks for an existing style element, unchanged CSS text and
        // an existing back link keep repeated runs from adding duplicates.
        view.evaluateJavascript(js, null)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored, so only the file chooser's result reaches
        // filePathCallback.
        if (requestCode != fileChooserRequestCode) return
        
        // A multi-item pick arrives as clipData and a single pick as data.data. A cancelled pick
        // or an empty result produces null.
        val uris = if (resultCode == RESULT_OK && data != null) {
            val clipData = data.clipData
            if (clipData != null) {
                Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
            } else {
                data.data?.let { arrayOf(it) }
            }
        } else {
            null
        }
        
        // The callback is answered exactly once and then dropped, so a later onShowFileChooser
        // finds nothing pending to cancel.
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }
}

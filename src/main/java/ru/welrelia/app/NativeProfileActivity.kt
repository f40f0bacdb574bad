/*
 * Shows the profile screen from activity_native_profile. onCreate wires the buttons once: back,
 * tariffs, privacy, four external links, about and logout. onResume refetches the session on a
 * background thread every time the screen becomes visible, so name, balance and status stay
 * current after returning from another screen. Logout clears the WebView cookies and restarts at
 * NativeLoginActivity in a fresh task.
 */
package ru.welrelia.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity

class NativeProfileActivity : ComponentActivity() {
    /**
     * Each pair maps a button id to the page it opens in an external browser.
     */
    private val links = listOf(
        R.id.profileWebsiteButton to "https://welrelia.ru/",
        R.id.profileSupportButton to "https://welrelia.ru/support",
        R.id.profileMaxButton to "https://welrelia.ru/max",
        R.id.profileUpdatesButton to "https://welrelia.ru/download",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_profile)
        // versionName can be null; it then shows as "Версия " with nothing after it.
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        findViewById<TextView>(R.id.profileVersionLabel).text = "Версия $version"
        findViewById<Button>(R.id.profileBackButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.profileTariffsButton).setOnClickListener {
            startActivity(Intent(this, NativeTariffsActivity::class.java))
        }
        findViewById<Button>(R.id.profilePrivacyButton).setOnClickListener {
            startActivity(Intent(this, NativePrivacyActivity::class.java))
        }
        links.forEach { (id, link) ->
            findViewById<Button>(id).setOnClickListener {
                // If no app handles the link, startActivity throws; the failure becomes a toast
                // instead of a crash.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
                    .onFailure { Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_LONG).show() }
            }
        }
        findViewById<Button>(R.id.profileAboutButton).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("WELRELIA")
                .setMessage("Версия $version")
                .setPositiveButton("OK", null)
                .show()
        }
        findViewById<Button>(R.id.profileLogoutButton).setOnClickListener {
            // Clears every WebView cookie, then flushes so the removal is written to storage
            // before the login screen opens.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            startActivity(
                Intent(this, NativeLoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        val status = findViewById<TextView>(R.id.profileStatus)
        status.text = "Проверяем авторизацию..."
        Thread {
            val result = runCatching { NativeSessionClient.fetchSession() }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A failed fetch and an unauthenticated session both give null here, which blanks
                // the name and balance.
                val session = result.getOrNull()?.takeIf { it.authenticated }
                findViewById<TextView>(R.id.profileName).text = session?.name.orEmpty()
                findViewById<TextView>(R.id.profileBalance).text = session?.let { "Баланс: ${it.balance} токенов" }.orEmpty()
                // Failure is checked first, so a network error is not reported as being signed
                // out.
                status.text = when {
                    result.isFailure -> "Не удалось проверить авторизацию"
                    session == null -> "Вы не вошли в аккаунт"
                    else -> "Вы вошли в аккаунт WELRELIA"
                }
            }
        }.start()
    }
}

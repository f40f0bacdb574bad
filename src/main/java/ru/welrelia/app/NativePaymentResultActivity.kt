/*
 * Screen shown after a payment that polls the server for the payment's outcome and displays it.
 * Each resume resets the attempt count and calls checkPayment. That method fetches the status on a
 * background thread and, only when the payment succeeded, also the session balance, then hands the
 * outcome to the main thread. A pending status schedules another check 4 seconds later, up to 8
 * checks in a row. onPause increments generation and clears queued callbacks, so results from
 * checks started earlier are dropped.
 */
package ru.welrelia.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity

class NativePaymentResultActivity : ComponentActivity() {
    companion object {
        const val EXTRA_RETURN_ID = "returnId"
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while a background check is in flight; it stops checkPayment from starting a second
     * one.
     */
    private var checking = false
    /**
     * True between onResume and onPause; checks and their results are ignored while false.
     */
    private var active = false
    /**
     * Counts checks since the last resume or button press; polling stops once it reaches 8.
     */
    private var attempts = 0
    /**
     * Incremented on each pause; a result whose captured value differs comes from an earlier
     * session and is discarded.
     */
    private var generation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_payment_result)
        findViewById<Button>(R.id.paymentCheckAgainButton).setOnClickListener {
            // Resetting the count gives a manual retry a fresh run of up to 8 polls.
            attempts = 0
            checkPayment()
        }
        findViewById<Button>(R.id.paymentToTariffsButton).setOnClickListener {
            startActivity(Intent(this, NativeTariffsActivity::class.java)); finish()
        }
        findViewById<Button>(R.id.paymentToChatButton).setOnClickListener {
            startActivity(Intent(this, NativeChatActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish()
        }
    }

    override fun onResume() {
        super.onResume()
        active = true
        attempts = 0
        checkPayment()
    }

    override fun onPause() {
        active = false
        // The thread still running will be dropped by the generation test, so checking must be
        // cleared here or no later check could start.
        generation++
        handler.removeCallbacksAndMessages(null)
        checking = false
        super.onPause()
    }

    private fun showResult(icon: String, title: String, message: String) {
        findViewById<TextView>(R.id.paymentResultIcon).text = icon
        findViewById<TextView>(R.id.paymentResultTitle).text = title
        findViewById<TextView>(R.id.paymentResultMessage).text = message
    }

    private fun checkPayment() {
        if (!active || checking) {
            return
        }
        val returnId = intent.getStringExtra(EXTRA_RETURN_ID)
        // A missing id shows an error without setting checking, so later calls simply repeat this
        // message.
        if (returnId.isNullOrBlank()) {
            showResult("!", "Не удалось проверить платёж", "Отсутствует идентификатор платежа.")
            return
        }
        checking = true
        attempts++
        val currentGeneration = generation
        showResult(
            "◷",
            "Проверяем платёж",
            "Получаем состояние платежа с сервера WELRELIA...",
        )
        Thread {
            val statusCheck = runCatching {
                NativePaymentStatusClient.fetchStatus(returnId)
            }
            // The balance is fetched only after a successful status; any error or an
            // unauthenticated session leaves it null and the balance text unchanged.
            val balance: String? = statusCheck.getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.let {
                    runCatching { NativeSessionClient.fetchSession() }
                        .getOrNull()
                        ?.takeIf { it.authenticated }
                        ?.balance
                }
            runOnUiThread {
                // Drop results of a check started before the activity was last paused.
                if (!active || isFinishing || isDestroyed ||
                    currentGeneration != generation
                ) {
                    return@runOnUiThread
                }
                // Cleared only for results that pass the guard; stale ones rely on onPause having
                // cleared it already.
                checking = false
                statusCheck.onSuccess { status ->
                    when {
                        status.isSuccessful -> {
                            showResult(
                                "✓",
                                "Оплата подтверждена",
                                "Начисление токенов подтверждено сервером WELRELIA.",
                            )
                            balance?.let {
                                findViewById<TextView>(R.id.paymentResultBalance).text =
                                    "Баланс: $it токенов"
                            }
                        }
                        status.isCanceled -> showResult(
                            "×",
                            "Оплата отменена",
                            "Платёж отменён. Токены не начислены.",
                        )
                        status.isFailed -> showResult(
                            "!",
                            "Ошибка оплаты",
                            "Платёж не завершён. Попробуйте другой способ оплаты.",
                        )
                        else -> {
                            showResult(
                                "◷",
                                "Платёж обрабатывается",
                                "Ожидаем подтверждения ЮKassa и начисления токенов.",
                            )
                            // attempts was incremented before the fetch, so pending results on
                            // passes 1 to 7 schedule another check, and the eighth shows the
                            // not-confirmed message: about 7 × 4 s = 28 s of waiting plus fetch
                            // time.
                            if (attempts < 8) {
                                // The delayed call goes through checkPayment's guards, and onPause
                                // removes it if the screen leaves first.
                                handler.postDelayed({ checkPayment() }, 4_000)
                            } else {
                                showResult(
                                    "◷",
                                    "Оплата не подтверждена",
                                    "Подтверждение оплаты пока не получено. " +
                                        "Если вы вышли из ЮKassa без оплаты, " +
                                        "можно вернуться в чат или к тарифам. " +
                                        "При необходимости нажмите «Проверить " +
                                        "ещё раз».",
                                )
                            }
                        }
                    }
                }.onFailure { error ->
                    if (error.message == "Платёж не найден") {
                        // The error is matched by exact message text; any other failure, including
                        // network errors, gets the generic retry message.
                        showResult(
                            "!",
                            "Платёж не найден",
                            "Указанный платёж не найден или недоступен " +
                                "для этого аккаунта.",
                        )
                    } else {
                        showResult(
                            "!",
                            "Не удалось проверить платёж",
                            "Проверьте подключение и нажмите " +
                                "«Проверить ещё раз».",
                        )
                    }
                }
            }
        }.start()
    }
}

/*
 * Checks that every chat send carries a signature made with a device key the server knows.
 * sendTwice sends two prompts from a fresh chat screen and then reads the request log for the user
 * through the standIn attestation endpoint. keys reports how many keys the server holds for that
 * user.
 */
package ru.welrelia.app

import android.widget.Button
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AttestationTest : AppTest() {
    /**
     * between runs after the first prompt's reply and before the second prompt is typed.
     */
    private fun sendTwice(email: String, between: () -> Unit = {}): List<JSONObject> {
        val chat = open(NativeChatActivity::class.java)
        for (prompt in listOf("Раз", "Два")) {
            // The send button is enabled only when the screen is ready, so each prompt waits for
            // it before and after sending.
            waitFor { chat.findViewById<Button>(R.id.sendButton).isEnabled }
            chat.findViewById<EditText>(R.id.messageInput).setText(prompt)
            chat.findViewById<Button>(R.id.sendButton).performClick()
            waitFor { chat.findViewById<Button>(R.id.sendButton).isEnabled }
            if (prompt == "Раз") between()
        }
        val requests = standIn("GET", "/stand-in/attestation?email=$email").getJSONArray("requests")
        // Only the requests of this test's user are kept.
        return (0 until requests.length()).map { requests.getJSONObject(it) }.filter { it.getString("user") == email }
    }

    private fun keys(email: String) = standIn("GET", "/stand-in/attestation?email=$email").getInt("keys")

    @Test
    fun firstSendEnrollsTheKeyAndLaterSendsReuseIt() {
        val email = signIn()
        val requests = sendTwice(email)
        assertEquals(2, requests.size)
        assertTrue(requests.all { it.getBoolean("signed") && it.getBoolean("verified") })
        // The key enrolled on the first send is reused on the second.
        assertEquals(requests[0].getString("keyId"), requests[1].getString("keyId"))
        assertEquals(1, keys(email))
    }

    @Test
    fun aKeyRemovedOnTheServerIsEnrolledAgain() {
        val email = signIn()
        // The key is removed after the first send; the second send enrolls a new one, and the
        // server still holds exactly one.
        val requests = sendTwice(email) { standIn("POST", "/stand-in/attestation/remove?email=$email") }
        assertTrue(requests.all { it.getBoolean("signed") && it.getBoolean("verified") })
        assertNotEquals(requests[0].getString("keyId"), requests[1].getString("keyId"))
        assertEquals(1, keys(email))
    }
}

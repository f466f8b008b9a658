/*
 * Checks that the admin config is fetched from a local server and that purchase messages are
 * posted as JSON to the webhook that config names. The server returns whatever config holds at
 * /config.json. Under /hook it queues the path, the Content-type and the text field of each posted
 * message. ConfigRepository is a singleton, so values loaded in one test remain for the next; each
 * test loads its own config first.
 */
package com.android.apps.extensions

import android.os.Looper
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.config.ConfigRepository.PaymentMethod
import com.android.billingclient.api.SkuDetails
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SlackTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    private val messages = LinkedBlockingQueue<String>()
    private var config = ""
    private val repository = ConfigRepository.getInstance()

    @Before
    fun setUp() {
        server.createContext("/config.json") { exchange ->
            val body = config.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/hook") { exchange ->
            val text = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject["text"].asString
            // The queued line puts the path, content type and text together, so a single
            // comparison checks all three.
            messages += "${exchange.requestURI.path} ${exchange.requestHeaders.getFirst("Content-type")} $text"
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun load(json: String, path: String = "/config.json") {
        config = json
        // join waits for the request; idling the main looper then runs any callback posted there
        // before values are checked.
        repository.load(base + path).join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Both config fields are built from the hook path, so the asserts can tell which config was
     * applied.
     */
    private fun config(hook: String) = """{"slackWekHookURL": "$base$hook", "iAPProVersion": "Pro $hook"}"""

    @Test
    fun configIsLoadedAndKeptWhenItCannotBeRead() {
        load(config("/hook/1"))
        load("not json")
        // Unreadable JSON and a 404 (no context serves /missing.json) must both leave the values
        // of the first load.
        load(config("/hook/2"), "/missing.json")
        assertEquals("$base/hook/1", repository.slackWekHookURL)
        assertEquals("Pro /hook/1", repository.iAPProVersion)
    }

    @Test
    fun purchaseMessageGoesToTheConfiguredWebhook() {
        load(config("/hook/1"))
        // With SkuDetails, the message is expected to take the price string from it and the IAP
        // title from the config's iAPProVersion.
        val sku = SkuDetails("""{"productId": "pro", "type": "inapp", "price": "4,99 €"}""")
        Slack.sendMessage(skuDetails = sku, price = 1f, sku = "pro", appName = "Reader", type = PaymentMethod.GOOGLE, location = "VN")
        assertEquals(
            "/hook/1 application/json App: Reader (example.manga.reader)\nIAP: Pro /hook/1 (pro)\nPrice: 4,99 € (Google - VN)",
            messages.poll(10, TimeUnit.SECONDS)
        )
        // Reloading points later messages at the second hook.
        load(config("/hook/2"))
        // Without SkuDetails, the price float is expected to be printed with a dollar sign and the
        // title to come from iapTitle.
        Slack.sendMessage(price = 4.99f, iapTitle = "Gold", sku = "gold", appName = "Reader", type = PaymentMethod.PAYPAL, location = "US")
        assertEquals(
            "/hook/2 application/json App: Reader (example.manga.reader)\nIAP: Gold (gold)\nPrice: 4.99$ (Paypal - US)",
            messages.poll(10, TimeUnit.SECONDS)
        )
    }
}

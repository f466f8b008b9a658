/*
 * Posts a purchase notice to a webhook URL read from ConfigRepository, giving the app name, the
 * purchased item, its price and the payment method.
 */
package com.android.apps.extensions

import android.util.Log
import com.android.apps.repository.config.ConfigRepository
import com.android.billingclient.api.SkuDetails
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson

object Slack {

    private val URL: String
        get() {
            return ConfigRepository.getInstance().slackWekHookURL
        }

    fun sendMessage(
        skuDetails: SkuDetails? = null,
        price: Float? = null,
        iapTitle: String? = null,
        sku: String,
        appName: String,
        type: ConfigRepository.PaymentMethod,
        location: String
    ) {
        // Falls back to the configured pro-version title when no title is given.
        val iAPProVersion = iapTitle ?: ConfigRepository.getInstance().iAPProVersion
        // The store-formatted price wins; otherwise the raw number gets a trailing dollar sign,
        // e.g. 4.99 becomes "4.99$".
        val priceText = skuDetails?.price ?: "${price}$"
        // Any method other than GOOGLE is labelled Paypal.
        val typeStr = if(type == ConfigRepository.PaymentMethod.GOOGLE) "Google" else "Paypal"
        val value = "App: $appName (example.manga.reader)\nIAP: $iAPProVersion ($sku)\nPrice: $priceText ($typeStr - $location)"
        val data = Gson().toJson(MessageSlack(value))
        Log.d("data", data)
        // Sent asynchronously with an empty handler, so the caller is not blocked and the response
        // is ignored.
        URL.httpPost()
            .header("Content-type", "application/json")
            .body(data)
            .responseString { _, _, _ -> }
    }
}

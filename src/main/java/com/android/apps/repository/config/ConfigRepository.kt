package com.android.apps.repository.config

import com.github.kittinunf.fuel.httpGet
import com.google.gson.Gson

/**
 * The admin config of the app.
 */
class ConfigRepository private constructor() {

    enum class PaymentMethod { GOOGLE, PAYPAL }

    var slackWekHookURL = ""
        private set
    var iAPProVersion = ""
        private set

    /**
     * load the admin config JSON; a config that can't be fetched or read keeps the current values
     * @param url the url of the config
     */
    fun load(url: String) = url.httpGet().responseString { result ->
        runCatching { Gson().fromJson(result.get(), ConfigRepository::class.java)!! }.onSuccess {
            slackWekHookURL = it.slackWekHookURL
            iAPProVersion = it.iAPProVersion
        }
    }

    companion object {
        private val instance = ConfigRepository()

        fun getInstance() = instance
    }
}

package com.android.apps.extensions

/**
 * The body of a Slack webhook message.
 */
data class MessageSlack(val text: String)

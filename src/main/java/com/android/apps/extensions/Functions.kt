package com.android.apps.extensions

import java.security.MessageDigest
import java.util.Date

/**
 * the MD5 of this string in lower-case hex
 */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * the earliest date, for a date that is not known
 */
fun createFirstDate(): Date = Date(0)

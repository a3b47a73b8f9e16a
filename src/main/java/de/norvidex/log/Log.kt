/*
 * Thin logging helpers that send every message to Android's Log under one shared tag, as String
 * and Throwable extensions in short and long names.
 */
package de.norvidex.log

import android.util.Log

fun logAs(instance: Any?, name: String) : String {
    return "<$name=$instance>"
}

const val LOG_TAG = "Norvidex"

fun t() {
    Thread.currentThread().stackTrace[3].toString().d()
}

fun String.d() = debug()
fun String.debug() {
    Log.d(LOG_TAG, this)
}
fun String.i() = info()
fun String.info() {
    Log.i(LOG_TAG, this)
}

fun String.e() = error()
fun String.error() {
    Log.e(LOG_TAG, this)
}
fun String.e(cause: Throwable) = error(cause)
fun String.error(cause: Throwable) {
    Log.e(LOG_TAG, this, cause)
}
fun Throwable.e(message: String?) = error(message)
fun Throwable.error(message:String?) {
    // When the message is null, the throwable's own message is logged instead.
    Log.e(LOG_TAG, message ?: this.message, this)
}

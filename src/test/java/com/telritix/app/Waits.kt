package com.telritix.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds: replies from the stand-in server arrive on other threads. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A tap as the user makes it: the click, then what it posts to the main looper. */
fun android.view.View.tap() {
    performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

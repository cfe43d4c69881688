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

/** Runs the block with the stand-in server out of reach for one scheme: nothing listens on port 9. */
fun unreachable(scheme: String, block: () -> Unit) {
    val port = System.getProperty("$scheme.proxyPort")
    System.setProperty("$scheme.proxyPort", "9")
    try {
        block()
    } finally {
        System.setProperty("$scheme.proxyPort", port)
    }
}

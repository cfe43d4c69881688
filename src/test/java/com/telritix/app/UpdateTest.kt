/*
 * Answers the update check with a reply written by the test and checks the update dialog. It
 * covers the contact numbers the reply sets, the dialog's message, the download link its positive
 * button opens, and that a critical update cannot be dismissed.
 */
package com.telritix.app

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /** The stand-in server answers the update check with this file while it exists. */
    private val reply = File(System.getProperty("stub.dir"), "update.json")

    private fun startWith(critical: Boolean): Pair<MainActivity, AlertDialog> {
        // The reply is written before the activity starts, so the check reads it. param1 marks the
        // update as critical, and param2 holds two comma-separated numbers.
        reply.writeText("""{"data":{"content":"新功能","download_url":"https://updates.example/app.apk","param1":$critical,"version":9.5,"param2":"12345,67890"}}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return activity to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @After
    fun removeReply() {
        // Deleting the reply lets the other tests get the server's default answer.
        reply.delete()
    }

    @Test
    fun newerVersionOpensDialogAndSetsContacts() {
        val (activity, dialog) = startWith(critical = false)
        // The first number in param2 goes to One.qq and the second to One.group.
        assertEquals(12345L, One.qq)
        assertEquals(67890L, One.group)
        assertEquals("新功能", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertEquals("https://updates.example/app.apk", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun criticalUpdateStaysOpen() {
        val (activity, dialog) = startWith(critical = true)
        // A critical update cannot be cancelled. Its negative button only shows a toast, and the
        // dialog stays open after the download link is opened.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).tap()
        assertEquals("此版本重要更新,请立即更新", ShadowToast.getTextOfLatestToast())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertEquals("https://updates.example/app.apk", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(dialog.isShowing)
    }
}

/*
 * Opens the downloads page through the bottom navigation and checks it against the files in the
 * app's downloads folder. It covers the toast for a missing folder, newest-first order, the view
 * intent a tap starts, and whether a confirmed long-press deletion keeps the rows and the tap
 * targets lined up.
 */
package com.telritix.app

import android.content.Intent
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private fun openPage(): Pair<MainActivity, ListView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.item_3
        // The page is ready once the fragment in the container has built its view.
        waitFor("the downloads page") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container)?.view != null }
        return activity to activity.findViewById(R.id.downloadListView)
    }

    private fun shown(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    @Test
    fun emptyFolderIsToldOf() {
        openPage()
        // Nothing creates the downloads folder here, so the fragment takes its missing-folder
        // branch and shows a toast.
        assertEquals("下载目录为空", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapOpensAndLongPressDeletesTheFileShown() {
        val folder = File(RuntimeEnvironment.getApplication().filesDir, "downloads").apply { mkdirs() }
        val old = File(folder, "notes.txt").apply { writeText("a"); setLastModified(1_000_000_000_000) }
        val new = File(folder, "sky.mpkg").apply { writeText("b"); setLastModified(2_000_000_000_000) }
        // The files must exist before the page opens, because the fragment sets its tap listener
        // only when the folder exists at the time its view is created.
        val (activity, list) = openPage()
        // Newest modification time comes first: sky.mpkg at 2e12 ms is listed before notes.txt at
        // 1e12 ms.
        assertEquals(listOf("sky.mpkg", "notes.txt"), shown(list))

        list.performItemClick(null, 1, 1)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content://com.telritix.app.fileprovider/downloads/notes.txt", open.dataString)
        assertEquals("text/plain", open.type)
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The listener is called directly. It uses only the position, so a null view is enough.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertFalse(new.exists())
        assertTrue(old.exists())
        assertEquals(listOf("notes.txt"), shown(list))
        // Row 0 now opens notes.txt. That holds only if the deleted index was removed from both
        // the file list and the adapter.
        list.performItemClick(null, 0, 0)
        assertEquals("content://com.telritix.app.fileprovider/downloads/notes.txt", shadowOf(activity).nextStartedActivity.dataString)
    }
}

/*
 * Robolectric tests for WebViewActivity, each starting the activity from an intent whose "link"
 * extra holds the page address. They check that the page loads with JavaScript on and that
 * followed links open in a new activity. They also check back navigation and the toolbar icon, and
 * that downloads go to DownloadManager under an .mpkg name.
 */
package com.telritix.app

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * setup() drives the activity through create, start and resume, so the WebView has already
     * been configured and loaded by the time it is returned.
     */
    private fun open(link: String): WebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("link", link)
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    @Test
    fun pageLoadsAndOpensLinksInANewPage() {
        val activity = open("https://tipping.example/page")
        val web = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://tipping.example/page", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        // A true result means the WebView does not load the URL itself; the assertions below show
        // it is handed to a fresh WebViewActivity instead.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://tipping.example/next"))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        assertEquals("https://tipping.example/next", next.getStringExtra("link"))
    }

    @Test
    fun backButtonWalksHistoryThenLeavesAndTopBarLeaves() {
        val activity = open("https://tipping.example/page")
        val web = activity.findViewById<WebView>(R.id.webView)
        // Two pushed entries make an earlier page available, so the first tap must go back in the
        // WebView rather than finish the activity.
        shadowOf(web).pushEntryToHistory("https://tipping.example/page")
        shadowOf(web).pushEntryToHistory("https://tipping.example/second")
        activity.findViewById<View>(R.id.backButton).tap()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        // After one goBack there is no earlier entry left, so this tap finishes the activity.
        activity.findViewById<View>(R.id.backButton).tap()
        assertTrue(activity.isFinishing)

        val other = open("https://tipping.example/page")
        // The toolbar's navigation icon is its first ImageButton child, found by scanning the
        // children.
        val bar = other.findViewById<MaterialToolbar>(R.id.topAppBar)
        (0 until bar.childCount).map(bar::getChildAt).first { it is ImageButton }.tap()
        assertTrue(other.isFinishing)
    }

    @Test
    fun downloadGoesToDownloadManagerAsMpkg() {
        val activity = open("https://tipping.example/page")
        val web = activity.findViewById<WebView>(R.id.webView)
        shadowOf(web).downloadListener.onDownloadStart(
            "https://tipping.example/files/pack.zip", "Mozilla/5.0", "attachment; filename=\"pack.zip\"", "application/zip", 10)
        assertEquals("开始下载文件...", ShadowToast.getTextOfLatestToast())
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // requestCount - 1 selects the most recently enqueued request.
        val request = shadowOf(manager.getRequest(manager.requestCount - 1L))
        assertEquals(Uri.parse("https://tipping.example/files/pack.zip"), request.uri)
        // The ".zip" extension from the URL becomes ".mpkg", so "pack.zip" is titled and saved as
        // "pack.mpkg".
        assertEquals("pack.mpkg", request.title)
        val folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        assertEquals(Uri.fromFile(File(folder, "pack.mpkg")), request.destination)

        // A blob: URL only gets the error toast.
        shadowOf(web).downloadListener.onDownloadStart("blob:https://tipping.example/1f0c", "Mozilla/5.0", "", "application/zip", 10)
        assertEquals("无法下载此文件", ShadowToast.getTextOfLatestToast())
        // The count is still 1, so the blob download queued nothing.
        assertEquals(1, manager.requestCount)
    }
}

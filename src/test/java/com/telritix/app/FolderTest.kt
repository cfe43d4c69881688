/*
 * Follows a saved folder link from the import page through the folder dialog. It covers paging as
 * the list is scrolled, stopping after an empty page, keyword search, and downloading from a
 * result's page. A shadow records each WebView asked to load a URL. The test then does the
 * WebView's part itself: it calls onPageFinished and the download listener, and reads the page's
 * HTML directly.
 */
package com.telritix.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.net.URL

/**
 * Registers LoadedWebViews for every WebView created in this test class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FolderTest.LoadedWebViews::class])
class FolderTest {
    /** Keeps each WebView that is asked to load a page, so the test can do the WebView's part as Android would. */
    @Implements(WebView::class)
    class LoadedWebViews : ShadowWebView() {
        @RealObject
        private lateinit var webView: WebView

        @Implementation
        override fun loadUrl(url: String) {
            // super runs first, so ShadowWebView still records lastLoadedUrl for the test to read.
            super.loadUrl(url)
            loaded += webView
        }

        companion object {
            /**
             * This list is shared across tests and never cleared, so the test reads only its last
             * entry.
             */
            val loaded = mutableListOf<WebView>()
        }
    }

    /**
     * Several dialogs can be showing at once, so the dialog is picked by its title, taking the
     * newest match.
     */
    private fun shownDialog(title: String) = ShadowDialog.getShownDialogs().lastOrNull {
        it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title
    } as AlertDialog?

    private fun shownList(title: String): ListView? {
        val dialog = shownDialog(title) ?: return null
        // Relies on the dialog's custom layout holding a group whose second child is the ListView.
        return (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup).getChildAt(1) as ListView
    }

    private fun names(list: ListView) =
        (0 until list.adapter.count).map { (list.adapter.getItem(it) as WallpaperDimensionHandler.WallpaperInfo).name }

    @Test
    fun folderListsPagesSearchesAndDownloads() {
        // commit writes at once, so the link is saved before the activity reads it. The bracketed
        // form is the one a List's toString produces.
        RuntimeEnvironment.getApplication().getSharedPreferences("import", Context.MODE_PRIVATE).edit()
            .putString(MainActivity.IMPORT_KEY, "[https://wwa.lanzoux.com/b0demo]").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.item_2
        val links = activity.findViewById<View>(R.id.layout_import).findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the saved link") { links.childCount == 1 }
        links.getChildAt(0).tap()

        waitFor("the folder's first page") { shownList("壁纸列表")?.adapter?.count == 3 }
        // Selecting the last of three rows scrolls the list to its end, which requests the next
        // page.
        shownList("壁纸列表")!!.setSelection(2)
        waitFor("the next page, once the list is scrolled to its end") { shownList("壁纸列表")!!.adapter.count == 4 }
        assertEquals(listOf("山川日出.zip", "星空壁纸.zip", "星空夜景.zip", "海浪壁纸.zip"), names(shownList("壁纸列表")!!))
        // Reads the page number from the pg field of the last list request body.
        fun page() = Regex("&pg=(\\d+)&").find(WallpaperDimensionHandler.listPostData)!!.groupValues[1].toInt()
        shownList("壁纸列表")!!.setSelection(3)
        waitFor("the empty page past the last") { page() >= 3 }
        // About half a second more of idling shows that no request past page 3 follows.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals("paging stops after an empty page", 3, page())
        val folder = shownDialog("壁纸列表")!!
        val keyword = folder.findViewById<TextInputEditText>(R.id.editText)!!
        keyword.setText("星")
        folder.getButton(AlertDialog.BUTTON_NEUTRAL).tap()
        assertEquals("最少两个字哦！！", ShadowToast.getTextOfLatestToast())
        keyword.setText("星空")
        folder.getButton(AlertDialog.BUTTON_NEUTRAL).tap()
        waitFor("the search results") { shownList("搜索内容") != null }
        val found = shownList("搜索内容")!!
        assertEquals(listOf("星空壁纸.zip", "星空夜景.zip"), names(found))

        found.performItemClick(null, 0, 0)
        val page = LoadedWebViews.loaded.last()
        val url = shadowOf(page).lastLoadedUrl
        val crashes = mutableListOf<Throwable>()
        val onCrash = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions thrown on any thread, so a crash in the background fetch is recorded
        // instead of lost.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            unreachable("https") {
                // With https unreachable, the page fetch fails. The wait ends on either a
                // collected crash or the handler's error log.
                shadowOf(page).webViewClient.onPageFinished(page, url)
                waitFor("the failed page fetch") { crashes.isNotEmpty() || ShadowLog.getLogsForTag("WallpaperDimHandler").any { it.msg.startsWith("Error fetching page") } }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(onCrash)
        }
        assertEquals("a failed page fetch is no crash", emptyList<Throwable>(), crashes)
        shadowOf(page).webViewClient.onPageFinished(page, url)
        // The shadowed WebView renders nothing, so the download link is taken from the page's HTML
        // fetched directly.
        val link = Regex("href=\"([^\"]+)\" download").find(URL(url).readText())!!.groupValues[1]
        shadowOf(page).downloadListener.onDownloadStart(link, "Mozilla/5.0", "", "application/zip", 0)
        waitFor("the download") { ShadowToast.getTextOfLatestToast() == "下载完成啦!!!" }
        val saved = File(activity.filesDir, "downloads").listFiles()!!.single()
        // The saved name is the base name, then five digits, then the .mpkg extension.
        assertTrue(saved.name, saved.name.matches(Regex("星空壁纸\\d{5}\\.mpkg")))
        assertTrue(saved.readText().contains("星空壁纸"))
        // A name with a folder part still lands directly in the downloads folder, named after its
        // last segment.
        WallpaperDimensionHandler.downloadFile("壁纸/山川日出.zip", link, activity, null)
        assertTrue(File(activity.filesDir, "downloads").list()!!.any { it.matches(Regex("山川日出\\d{5}\\.mpkg")) })
    }
}

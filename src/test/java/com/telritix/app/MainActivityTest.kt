/*
 * Starts MainActivity under Robolectric and checks the toolbar menu, the home resource list,
 * network errors, and the contact and tipping actions. It also covers switching to the downloads
 * page, the import page's saved links, and copying a file opened from another app into downloads.
 * Network failures come from unreachable, which points one scheme's proxy at a closed port.
 */
package com.telritix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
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
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A null intent leaves Robolectric to launch with its default intent.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun startShowsToolbarMenuHomeListAndThreePages() {
        val activity = start()
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolBar)
        // Titles are compared in menu order, so reordering the items fails this check.
        assertEquals(listOf("加入群聊", "关于作者", "打赏一下"), (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it).title.toString() })
        // The home list and the import page's list share this id. findViewById returns the first
        // one found in the view tree.
        val home = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(View.VISIBLE, home.visibility)
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(listOf(R.id.item_1, R.id.item_2, R.id.item_3), (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
    }

    @Test
    fun homeListShowsResourcesAndOpensOnlyTypeOne() = unreachable("http") {
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the resource list") { list.childCount == 2 }
        assertEquals("动态壁纸合集", list.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        assertEquals("暂未开放的资源", list.getChildAt(1).findViewById<TextView>(R.id.descriptionTextView).text.toString())

        // The first resource's type opens its link in a view intent.
        list.getChildAt(0).tap()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://video.example/resources/1", opened.dataString)

        list.getChildAt(1).tap()
        // A resource of another type starts nothing and only shows a toast with its type.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals("Type is 0", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun homeListAndUpdateCheckTellOfANetworkError() = unreachable("https") {
        start()
        // Cutting https makes both the home list and the update check fail: the first logs under
        // MainActivity, and the second shows an error toast.
        waitFor("the network error") { ShadowLog.getLogsForTag("MainActivity").any { it.msg.startsWith("Network error: ") } }
        waitFor("the update check's error toast") { ShadowToast.showedToast("服务器连接错误") }
    }

    @Test
    fun toolbarMenuOpensQqAndTipping() {
        val activity = start()
        // The contact actions use numbers from the update reply, so the test waits until One.group
        // holds the value that reply sets.
        waitFor("the update reply") { One.group == 20002L }
        val menu = activity.findViewById<MaterialToolbar>(R.id.toolBar).menu
        menu.performIdentifierAction(1, 0)
        // The started intent wraps the real one in EXTRA_INTENT, and that inner intent carries the
        // group number and card type.
        val group = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(group.dataString!!.startsWith("mqqapi://") && group.dataString!!.contains("uin=20002&card_type=group"))
        menu.performIdentifierAction(2, 0)
        val qq = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(qq.dataString!!.endsWith("uin=10001"))
        menu.performIdentifierAction(3, 0)
        val tipping = shadowOf(activity).nextStartedActivity
        // The third item opens WebViewActivity, passing the target in its link extra.
        assertEquals(WebViewActivity::class.java.name, tipping.component!!.className)
        assertEquals("https://tipping.example/s/placeholder", tipping.getStringExtra("link"))
    }

    @Test
    fun bottomNavigationSwitchesToDownloadsPage() {
        val activity = start()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.item_3
        waitFor("the downloads page") { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is DownloadManagerFragment }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_container).visibility)
        // The fragment container takes the home list's place, and the home list is set to GONE.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerView).visibility)
    }

    @Test
    fun importPageAddsKeepsAndRemovesLinksAndOpensTutorial() {
        val activity = start()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.item_2
        val page = activity.findViewById<View>(R.id.layout_import)
        page.findViewById<View>(R.id.course).tap()
        assertEquals("https://video.example/tutorial", shadowOf(activity).nextStartedActivity.dataString)

        fun importLink(link: String): AlertDialog {
            page.findViewById<View>(R.id.add).tap()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<TextInputEditText>(R.id.editText)!!.setText(link)
            return dialog
        }
        // An empty link and a link of the wrong form are each refused with a toast. The neutral
        // button opens the tutorial instead of saving.
        importLink("").getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertEquals("请勿为空", ShadowToast.getTextOfLatestToast())
        importLink("https://example.com/x").getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertEquals("此链接不是有效链接", ShadowToast.getTextOfLatestToast())
        importLink("").getButton(AlertDialog.BUTTON_NEUTRAL).tap()
        assertEquals("https://video.example/tutorial", shadowOf(activity).nextStartedActivity.dataString)
        importLink("https://wwa.lanzoux.com/b0demo").getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertEquals(1, page.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        // A second activity in the same test shares the app's preferences, so it must show the
        // link saved above.
        val restarted = start()
        restarted.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.item_2
        val again = restarted.findViewById<View>(R.id.layout_import).findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the kept link") { again.childCount == 1 }
        assertEquals("https://wwa.lanzoux.com/b0demo", (again.getChildAt(0) as TextView).text.toString())
        // A long press removes the row and saves the emptied list, whose toString is the bracket
        // pair checked below.
        again.getChildAt(0).performLongClick()
        assertEquals(0, again.adapter!!.itemCount)
        assertEquals("[]", activity.getSharedPreferences("import", Context.MODE_PRIVATE).getString(MainActivity.IMPORT_KEY, null))
    }

    @Test
    fun fileOpenedWithTheAppIsCopiedIntoDownloads() {
        val uri = Uri.parse("content://other.app.files/42")
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        resolver.registerInputStream(uri, "壁纸内容".byteInputStream())
        // The cursor supplies the display name used for the copy. close does nothing because the
        // reader closes the cursor after use.
        resolver.setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun isNull(column: Int) = false
            override fun getString(column: Int) = "星空.mpkg"
            override fun close() {}
        })
        // Launching with a view intent for that content URI makes the activity copy the stream
        // into downloads under the display name.
        val activity = start(Intent(Intent.ACTION_VIEW, uri))
        val copy = File(activity.filesDir, "downloads/星空.mpkg")
        waitFor("the copied file") { ShadowToast.getTextOfLatestToast() == "导入成功, 请打开下载页查看" }
        assertEquals("壁纸内容", copy.readText())
    }
}

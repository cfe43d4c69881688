package com.telritix.app

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsToolbarMenuHomeListAndThreePages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolBar)
        assertEquals(listOf("加入群聊", "关于作者", "打赏一下"), (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it).title.toString() })
        val home = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertNotNull(home.layoutManager)
        assertEquals(View.VISIBLE, home.visibility)
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(listOf(R.id.item_1, R.id.item_2, R.id.item_3), (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
    }
}

package com.telritix.app

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeListTest {
    @Test
    fun listShowsResourcesAndOpensOnlyTypeOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the resource list") { list.childCount == 2 }
        assertEquals("动态壁纸合集", list.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        assertEquals("暂未开放的资源", list.getChildAt(1).findViewById<TextView>(R.id.descriptionTextView).text.toString())

        list.getChildAt(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://video.example/resources/1", opened.dataString)

        list.getChildAt(1).performClick()
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals("Type is 0", ShadowToast.getTextOfLatestToast())
    }
}

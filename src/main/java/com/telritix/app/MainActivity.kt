/*
 * Runs the app's main screen, where a bottom navigation bar switches with animations between a
 * remote resource list, a locally saved list of imported links and a download manager fragment. On
 * creation the views are bound first. Then the resource list is fetched with Retrofit, the import
 * list is rebuilt from shared preferences, and any file passed in through the launching intent's
 * data URI is copied into app storage. Fields carry the state these steps share: the views found
 * in initView, the preferences editor also handed to the import adapter, and the previous and
 * current navigation ids that togglePager reads.
 */
package com.telritix.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.textfield.TextInputEditText
import com.telritix.app.adapter.ImportAdapter
import com.telritix.app.adapter.ResourceAdapter
import com.telritix.app.model.ResourceResponse
import com.telritix.app.network.ResourceService
import com.telritix.app.utils.getFileNameFromUri

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Key under which the import list is stored in the "import" preferences file, saved as the
         * toString form of a list.
         */
        const val IMPORT_KEY: String = "1"
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var importView: View
    private lateinit var importRecyclerView: RecyclerView
    private lateinit var fragments: FragmentContainerView
    private lateinit var adapter: ResourceAdapter
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private val tutorialUrl: String = "https://video.example/tutorial"
    private val tippingUrl: String = "https://tipping.example/s/placeholder"
    /**
     * Overwritten with selectedItemId right before every togglePager call from the navigation
     * listener, so this start value is not read there.
     */
    private var previousItemId: Int = -1
    /**
     * Treats item_1, the resource list, as the current page before any selection is made.
     */
    private var selectedItemId: Int = R.id.item_1

    /**
     * Order matters: initView must run before initHomeList and importEvent because they use the
     * lateinit views, and sharedPreferences and editor must be set before importEvent reads and
     * writes the import list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        sharedPreferences = getSharedPreferences("import", MODE_PRIVATE)
        editor = sharedPreferences.edit()
        initView()
        initHomeList()
        importEvent()
        externalImport()
        // Runs in lifecycleScope, so the coroutine is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            One.update(this@MainActivity)
        }
    }


    /**
     * Returns at once when the activity was started without a data URI. Otherwise it copies the
     * URI's content into filesDir/downloads on the IO dispatcher and shows toasts on the main
     * thread.
     */
    private fun externalImport() {
        //处理外部调起
        val uri = intent.data ?: return
            lifecycleScope.launch {
               val importingToast = Toast.makeText(this@MainActivity, "正在导入中", Toast.LENGTH_SHORT)
                importingToast.show()
                withContext(Dispatchers.IO) {
                    // Keeps only the last path segment of the resolved name and falls back to
                    // temp_file.bin when the name is null, empty, "." or "..". For example,
                    // "a/b/report.pdf" becomes "report.pdf".
                    val fileName = getFileNameFromUri(this@MainActivity, uri)
                        ?.let { File(it).name }
                        ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                        ?: "temp_file.bin"
                    val downloadsDir = File(filesDir, "downloads")
                    val destFile = File(downloadsDir, fileName)
                    // Compares canonical paths, so the target must resolve to somewhere under
                    // downloads. Any name that resolves elsewhere leaves the block before anything
                    // is written.
                    if (!destFile.canonicalPath.startsWith(downloadsDir.canonicalPath + File.separator)) {
                        return@withContext
                    }
                    // Creates the folder first because FileOutputStream cannot open a file whose
                    // parent directory does not exist.
                    downloadsDir.mkdirs()
                    // When the resolver returns null, nothing is copied. A file that already has
                    // the same name is overwritten.
                    contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(destFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                // Runs after withContext returns, back on the coroutine's main dispatcher, so the
                // toasts are shown from the UI thread.
                importingToast.cancel()
                Toast.makeText(this@MainActivity, "导入成功, 请打开下载页查看", Toast.LENGTH_SHORT).show()
            }

    }

    private fun initHomeList() {
        // Starts with an empty list that loadResources fills later. A click opens the link with a
        // VIEW intent only when type is the string "1".
        adapter = ResourceAdapter(emptyList()) { resource ->
            if (resource.type == "1") {
                startActivity(Intent(Intent.ACTION_VIEW, resource.link.toUri()))
            } else {
                Toast.makeText(this, "Type is 0", Toast.LENGTH_SHORT).show()
            }
        }
        recyclerView.adapter = adapter
        loadResources()
    }

    private fun importEvent() {
        // Parses the string that importList.toString() writes below. For example, "[a, b]" becomes
        // ["a", "b"]. A missing value uses the default "" and comes out as an empty list, because
        // empty pieces are filtered out.
        val importList: MutableList<String>? = sharedPreferences.getString(IMPORT_KEY, "")
            ?.trim()   // 去掉首尾空格
            ?.removeSurrounding("[", "]") // 去掉首尾 [ ]
            ?.split(",")         // 按逗号分割
            ?.map { it.trim() }  // 去掉每个元素的前后空格
            ?.filter { it.isNotEmpty() } // 去掉空字符串
            ?.toMutableList()  // 转成 MutableList

        findViewById<Button>(R.id.course).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = tutorialUrl.toUri()
            })
        }

        println("数据数量" + importList?.size)

        // The adapter receives the same editor that the dialog below saves through.
        val adapter = ImportAdapter(importList!!, editor)
        importRecyclerView.adapter = adapter

        importView.findViewById<Button>(R.id.add).setOnClickListener {
            //使用布局添加文件
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null)
            val editText = view.findViewById<TextInputEditText>(R.id.editText)
            MaterialAlertDialogBuilder(this)
                .setMessage("外部导入")
                .setPositiveButton("导入") { _, _ ->
                    val link = editText.text.toString()
                    if (link.isNotEmpty()) {
                        // Accepts only links that contain the expected substring. The whole list
                        // is saved again in its toString form, which matches the parser above, and
                        // then the row at the new last index is announced to the adapter.
                        if (link.contains("lanzou")) {
                            importList.add(link)
                            editor.putString(IMPORT_KEY, importList.toString()).apply()
                            adapter.notifyItemInserted(importList.size - 1)
                        } else {
                            Toast.makeText(this, "此链接不是有效链接", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this, "请勿为空", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("取消") { _, _ -> }
                .setNeutralButton("导入教程") { _, _ ->
                    //开启浏览器
                    startActivity(Intent(Intent.ACTION_VIEW).apply {
                        data = tutorialUrl.toUri()
                    })
                }
                .setView(view).create().show()
        }
    }

    private fun initView() {
        recyclerView = findViewById(R.id.recyclerView)
        importView = findViewById(R.id.layout_import)
        // Looked up inside importView, so it resolves to the list within the import layout.
        importRecyclerView = importView.findViewById(R.id.recyclerView)
        fragments = findViewById(R.id.fragment_container)
        //设置底部导航栏背景颜色
        val typedValue = TypedValue()
        theme.resolveAttribute(
            com.google.android.material.R.attr.colorSurfaceContainer,
            typedValue,
            true
        )
        // Because resolveRefs is true, typedValue.data holds the final color int, which is applied
        // to the system navigation bar.
        window.navigationBarColor = typedValue.data // 拿到colorSurfaceContainer的颜色

        findViewById<NavigationBarView>(R.id.bottom_navigation).setOnItemSelectedListener {
            // Reselecting the already checked item does nothing, so the previous and selected ids
            // change only on a real page switch.
            if (it.isChecked) {
                return@setOnItemSelectedListener true
            }
            previousItemId = selectedItemId
            selectedItemId = it.itemId
            togglePager()
            return@setOnItemSelectedListener true
        }
        val toolbar = findViewById<MaterialToolbar>(R.id.toolBar)
        toolbar.menu.apply {
            // Ids 1, 2 and 3 are the values matched in the click listener below.
            add(0, 1, 0, "加入群聊")
            add(0, 2, 0, "关于作者")
            add(0, 3, 0, "打赏一下")
        }
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> {
                    addGroup(this, One.group)
                }

                2 -> addQQ(this, One.qq)
                3 -> {
                    // The tipping page opens inside WebViewActivity, with its address passed under
                    // the "link" extra.
                    val intent = Intent(this, WebViewActivity::class.java)
                    intent.putExtra("link", tippingUrl)
                    startActivity(intent)
                }
            }
            return@setOnMenuItemClickListener true
        }
    }

    /**
     * Builds a deep link that shows a personal contact card for number and lets the user choose
     * the handling app from a chooser.
     */
    fun addQQ(context: Context, number: Long) {
        val url =
            "mqqapi://card/show_pslcard?src_type=internal&source=sharecard&version=1&uin=${number}"
        val qq = Intent(Intent.ACTION_VIEW, url.toUri())
        context.startActivity(Intent.createChooser(qq, "选择QQ"))
    }

    /**
     * Same as addQQ, except that card_type=group and source=qrcode request a group card.
     */
    fun addGroup(context: Context, number: Long) {
        val url =
            "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=${number}&card_type=group&source=qrcode"
        val qq = Intent(Intent.ACTION_VIEW, url.toUri())
        context.startActivity(Intent.createChooser(qq, "选择QQ"))
    }


    /**
     * Builds a new OkHttp client with 10-second connect, read and write timeouts, plus a Retrofit
     * service with Gson conversion, on every call, then enqueues the request. Retrofit on Android
     * delivers these callbacks on the main thread, which is why they can touch views directly.
     */
    private fun loadResources() {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl("https://resources.example/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val service = retrofit.create(ResourceService::class.java)
        service.getResources().enqueue(object : Callback<ResourceResponse> {
            override fun onResponse(
                call: Call<ResourceResponse>,
                response: Response<ResourceResponse>
            ) {
                if (response.isSuccessful) {
                    // A null body or null data becomes an empty list, so updateResources always
                    // receives a non-null list.
                    val resources = response.body()?.data.orEmpty()
                    Log.d("MainActivity", "Loaded resources: ${resources.size}")
                    println(resources)
                    adapter.updateResources(resources)
                    // Fades from 0 to 1 and slides up from 200 px to 0 while staying at full
                    // scale.
                    val animationSet =
                    createAnimationSet(0f, 1f, 200f, 0f, 1f, 1f)
                    recyclerView.startAnimation(animationSet)
                } else {
                    Log.e("MainActivity", "Failed to load resources: ${response.message()}")
                    Toast.makeText(
                        this@MainActivity,
                        "Failed to load resources: ${response.message()}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onFailure(call: Call<ResourceResponse>, t: Throwable) {
                Log.e("MainActivity", "Network error: ${t.message}")
                Toast.makeText(this@MainActivity, "Network error: ${t.message}", Toast.LENGTH_SHORT)
                    .show()
            }
        })
    }

    private fun togglePager() {

        val to = if (recyclerView.visibility == View.VISIBLE) importView
        else recyclerView
        val from = if (recyclerView.visibility == View.VISIBLE) recyclerView
        else importView
        // A new DownloadManagerFragment replaces the container's content each time item_3 is
        // chosen, before the container is shown.
        if (selectedItemId == R.id.item_3) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.fragment_container, DownloadManagerFragment())
            fragmentTransaction.commit()
        }
        // Any id not listed falls back to the resource list, for both the entering and the exiting
        // view.
        val enterView = when (selectedItemId) {
            R.id.item_1 -> recyclerView
            R.id.item_2 -> importView
            R.id.item_3 -> fragments
            else -> recyclerView
        }

        val exitView = when (previousItemId) {
            R.id.item_1 -> recyclerView
            R.id.item_2 -> importView
            R.id.item_3 -> fragments
            else -> recyclerView
        }

        // 设置进入动画
        val enterAnimation = createAnimationSet(0f, 1f, 400f, 0f, 0.95f, 1f)
        enterView.startAnimation(enterAnimation)
        enterView.visibility = View.VISIBLE

        //设置退出动画
        val exitAnimation = createAnimationSet(1f, 0f, 0f, 200f, 1f, 0.95f)
        exitView.startAnimation(exitAnimation)
        exitView.visibility = View.GONE


    }

    private fun createAnimationSet(
        startAlpha: Float,
        endAlpha: Float,
        startTranslateY: Float,
        endTranslateY: Float,
        startScale: Float,
        endScale: Float
    ): AnimationSet {
        // Passing true makes all three children share the decelerate interpolator. Alpha and scale
        // last 400 ms and translation lasts 300 ms, so the slide finishes first. Scaling pivots on
        // the view's centre, at 0.5 of its own width and height.
        return AnimationSet(true).apply {
            interpolator = DecelerateInterpolator()
            addAnimation(AlphaAnimation(startAlpha, endAlpha).apply {
                duration = 400L
            })
            addAnimation(TranslateAnimation(0f, 0f, startTranslateY, endTranslateY).apply {
                duration = 300L
            })
            addAnimation(
                ScaleAnimation(
                    startScale, endScale,
                    startScale, endScale,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                ).apply {
                    duration = 400L
                })
        }
    }
}

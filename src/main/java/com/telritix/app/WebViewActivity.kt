/*
 * Shows the page given as the "link" extra in a WebView and hides some of the page's buttons after
 * each load. Every link followed inside the page opens a new WebViewActivity instead of navigating
 * in place. File downloads go to the system DownloadManager under a guessed name in which ".zip"
 * becomes ".mpkg", saved in the app's external downloads folder when that folder exists. Each
 * download registers its own completion receiver. downloadReceivers holds the receivers still
 * waiting, so onDestroy can unregister them.
 */
package com.telritix.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import java.io.File

class WebViewActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var backButton: Button
    /**
     * A receiver leaves this list when it unregisters itself on its own completion, so onDestroy
     * does not unregister it a second time.
     */
    private val downloadReceivers = mutableListOf<BroadcastReceiver>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        webView = findViewById(R.id.webView)

        // 设置 MaterialToolbar
        val topAppBar: MaterialToolbar = findViewById(R.id.topAppBar)
        topAppBar.setNavigationOnClickListener {
            // 处理导航按钮点击事件
            onBackPressedDispatcher.onBackPressed()
        }

        // 初始化返回按钮
        backButton = findViewById(R.id.backButton)

        // Without a "link" extra the WebView stays unconfigured and blank, and the back button
        // gets no listener.
        intent.getStringExtra("link")?.let {
            configureWebView()
            webView.loadUrl(it)
            backButton.setOnClickListener {
                onBackPressed()
            }
        }
    }

    private fun configureWebView() {
        // JavaScript must stay enabled for hideButtons' script to run; file and content URLs are
        // blocked.
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?,
            ): Boolean {
                // Any non-null URL opens in a new activity, and returning true stops this WebView
                // from loading it, so goBack here only covers history from the first load.
                url?.let {
                    val nextIntent = Intent(this@WebViewActivity, WebViewActivity::class.java)
                    nextIntent.putExtra("link", it)
                    startActivity(nextIntent)
                    return true
                }
                return false
            }

            // This runs after every finished page load, not only the first, so the buttons are
            // hidden again each time.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 在页面加载完成后，注入 JavaScript 代码以隐藏按钮
                hideButtons()
            }
        }
        webView.setDownloadListener {
            url : String,
            userAgent : String,
            contentDisposition : String,
            mimetype : String,
            _ : Long,
            ->
            var fileName = URLUtil.guessFileName(url, contentDisposition, mimetype) // 使用MIME类型来推测文件扩展名
            // Every ".zip" in the name is replaced: "a.zip" becomes "a.mpkg" and "x.zip.zip"
            // becomes "x.mpkg.mpkg".
            fileName = fileName.replace(".zip", ".mpkg")
            // DownloadManager takes only http(s) links; a blob: or data: link would throw here.
            val request = try {
                DownloadManager.Request(Uri.parse(url))
            } catch (e: IllegalArgumentException) {
                Toast.makeText(this, "无法下载此文件", Toast.LENGTH_SHORT).show()
                return@setDownloadListener
            }
            request.setMimeType(mimetype) // 设置文件MIME类型
            // Sending the WebView's user agent makes the download request look like it comes from
            // the same client as the page.
            request.addRequestHeader("User-Agent", userAgent)
            request.setTitle(fileName) // 设置下载文件名
            request.setDescription("正在下载文件...") // 设置下载描述
            Toast.makeText(this, "开始下载文件...", Toast.LENGTH_SHORT).show()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // 设置下载文件保存的路径到应用的专用目录
            val filesDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            // getExternalFilesDir returns null when shared storage is not available; only then is
            // the public Downloads folder used.
            if (filesDir != null) {
                val downloadFile = File(filesDir, fileName)
                request.setDestinationUri(Uri.fromFile(downloadFile))
            } else {
                // 如果无法获取应用专用目录，则保存到共享下载目录
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }

            val downloadManager =
                getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // The id returned by enqueue is what the completion receiver matches broadcasts
            // against.
            val downloadId = downloadManager.enqueue(request)

            // 注册广播接收器以获取下载完成的通知
            registerDownloadCompleteReceiver(downloadId, fileName)
        }
    }
    /**
     * One receiver is registered per download. It unregisters itself only after the broadcast for
     * its own id, so other downloads' broadcasts leave it registered; onDestroy unregisters those
     * still waiting.
     */
    private fun registerDownloadCompleteReceiver(downloadId: Long, originalName: String) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // The -1 default never equals a real id, so broadcasts without the extra are
                // ignored.
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id == downloadId) {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                    val cursor = downloadManager.query(query)
                    try {
                        // moveToFirst is false when the download no longer exists; then nothing is
                        // read.
                        if (cursor.moveToFirst()) {
                            // getColumnIndexOrThrow throws IllegalArgumentException when a column
                            // is missing, and the catch below turns that into a toast.
                            val statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                            val localUriIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
                            val status = cursor.getInt(statusIndex)
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                val downloadedFilePath = cursor.getString(localUriIndex)
                            }
                        }
                    } catch (e: IllegalArgumentException) {
                        // 向用户显示异常消息
                        Toast.makeText(this@WebViewActivity, "下载信息异常", Toast.LENGTH_SHORT).show()
                    } finally {
                        cursor.close()
                    }
                    // 注销广播接收器
                    downloadReceivers.remove(this)
                    unregisterReceiver(this)
                }
            }
        }

        // Each download adds a separate receiver for the same action, so every completion
        // broadcast reaches all pending receivers, and each one checks for its own id.
        registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        downloadReceivers += receiver


    }
    private fun hideButtons() {
        // The script hides the elements with ids rpt, save and mh_save1 if they are present; pages
        // without them are left unchanged.
        val js = """
                // 隐藏举报按钮
                var reportButton = document.getElementById('rpt'); // 替换为实际的按钮 ID
                if (reportButton) {
                    reportButton.style.display = 'none';
                }

                // 隐藏一键转存按钮
                var saveButton = document.getElementById('save'); // 替换为实际的按钮 ID
                if (saveButton) {
                    saveButton.style.display = 'none';
                }
                // 隐藏一键转存按钮
                var saveButton = document.getElementById('mh_save1'); // 替换为实际的按钮 ID
                if (saveButton) {
                    saveButton.style.display = 'none';
                }
            """.trimIndent()

        // The null callback means the script's result is ignored.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Back first steps through the WebView's history and closes the activity only when there is
     * none.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
    private var isPermissionGranted = false

    override fun onDestroy() {
        downloadReceivers.forEach(::unregisterReceiver)
        super.onDestroy()
    }

    /**
     * Repeats onCreate's view lookup and link loading, without the toolbar listener.
     */
    private fun initializeWebView() {
        webView = findViewById(R.id.webView)
        backButton = findViewById(R.id.backButton)

        intent.getStringExtra("link")?.let {
            configureWebView()
            webView.loadUrl(it)
            backButton.setOnClickListener {
                onBackPressed()
            }
        }
    }
}

/*
 * Checks a server for a newer app version and shows an update dialog when one is found. get runs a
 * blocking OkHttp GET on the IO dispatcher and returns the body or any error as a Result. update
 * calls it, reads the JSON "data" object, stores the two numbers from "param2" in the shared qq
 * and group fields, and compares "version" with the installed versionName. Only get switches
 * dispatcher, so update must be called from a coroutine on the main thread, because it shows
 * dialogs and toasts.
 */
package com.telritix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * qq and group are process-wide and stay 0 until a reply with a well-formed param2 pair arrives.
 */
object One {
    var qq:Long = 0
    var group:Long = 0
    /**
     * One shared client, so each get call reuses its connection pool; connect, read and write each
     * time out after 10 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Succeeds with the full body text only for a 2xx reply that has a body; non-2xx codes, a
     * missing body, network errors and timeouts all come back as failure rather than being thrown.
     */
    suspend fun get(url: String): Result<String> = withContext(Dispatchers.IO) {
        return@withContext try {
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            val response = client.newCall(request).execute()
            if(!response.isSuccessful) {
                // The body is never read on this path, so the response is closed here before
                // throwing.
                response.close()
                throw IllegalStateException("")
            }
            val body = response.body ?: throw IllegalStateException("")
            // use closes the body after string() reads it, and also when reading fails.
            body.use { Result.success(it.string()) }
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun update(context: Context) {
        val result = get("https://updates.example/api/index.php?api=get_update")
        // On a failed request this block is skipped, and the isFailure check at the end shows the
        // toast instead.
        result.getOrNull()?.let { content ->
            println(content)
            // A body that is not JSON is treated like a reply without "data".
            val jsonData = runCatching { JSONObject(content) }.getOrNull()
            val dataObject = jsonData?.optJSONObject("data")
            val con = dataObject?.optString("content")
            val url = dataObject?.optString("download_url")
            // param1 为 true 时为强制更新
            val isCritical = dataObject?.optBoolean("param1")
            val version = dataObject?.optDouble("version")
            // param2 格式为 "QQ号,群号"
            val params=dataObject?.optString("param2")
            // Only exactly two parts are used: "123,456" sets qq=123 and group=456, while "123" or
            // "1,2,3" leaves both unchanged.
            params?.split(",")?.let {
                if (it.size == 2) {
                    qq = it[0].toLong()
                    group = it[1].toLong()
                }
            }
            val currentVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            // Versions are compared as numbers, so "1.10" reads as 1.1 and counts as older than
            // "1.2".
            val currentVersionNumber = currentVersion.toDouble()
            // version is null when the response is not JSON or has no "data" object. A missing
            // version field gives NaN, which never compares greater, so no dialog is shown.
            if (version != null) {
                if (version > currentVersionNumber) {
                    val builder = MaterialAlertDialogBuilder(context)
                    builder.setTitle("有新版本")
                    builder.setMessage(con)
                    // The buttons get null listeners here and real ones after show(), because
                    // getButton returns the buttons only once the dialog is shown. A listener set
                    // directly on a button does not dismiss the dialog, so each handler decides
                    // itself whether to close.
                    builder.setPositiveButton("更新", null)
                    builder.setNegativeButton("取消", null)

                    if (isCritical==true) {
                        // With param1 true, the back key and a touch outside the dialog cannot
                        // close it.
                        builder.setCancelable(false)
                    }

                    val dialog = builder.create()
                    dialog.show()
                    val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton.setOnClickListener {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        context.startActivity(intent)
                        // A critical update keeps the dialog open after the link is opened, so the
                        // user cannot go on without updating.
                        if(isCritical == false){
                            dialog.dismiss()
                        }
                    }
                    val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    negativeButton.setOnClickListener {
                        if (isCritical == true){
                            Toast.makeText(context, "此版本重要更新,请立即更新", Toast.LENGTH_SHORT).show()
                        }else{
                            dialog.dismiss()
                        }
                    }
                }
        }  else {
                // A successful request without usable data gets the same toast as a failed one.
                Toast.makeText(context, "服务器连接错误", Toast.LENGTH_SHORT).show()
            }
        }
        if (result.isFailure) {
            Toast.makeText(context, "服务器连接错误", Toast.LENGTH_SHORT).show()
        }
    }

}

/*
 * Lists the files in the app-private downloads folder, newest first. A tap opens the file in
 * another app, and a long press deletes it after confirmation. currentFiles holds the File objects
 * in the same order as the list rows, so the click and delete handlers look files up by position.
 * refreshFileList re-reads the folder and attaches a new adapter; it runs when the view is created
 * and again after each confirmed delete. Files are opened through a FileProvider content URI with
 * a read grant and a MIME type chosen from the file extension.
 */
package com.telritix.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File
import java.util.Locale

class DownloadManagerFragment : Fragment() {

    private lateinit var downloadListView: ListView
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Each list position indexes straight into this list; refreshFileList replaces it as a whole.
     */
    private var currentFiles: MutableList<File> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_download_manager, container, false)

        // 初始化 ListView
        downloadListView = view.findViewById(R.id.downloadListView)

        // 首次加载文件列表
        refreshFileList()

        // 为 ListView 设置长按事件，弹出删除确认对话框
        downloadListView.setOnItemLongClickListener { _, _, position, _ ->
            showDeleteDialog(position)
            // Returning true consumes the long press, so no item click fires after it.
            true
        }

        // 读取下载目录并显示
        val downloadsFolder = File(requireContext().filesDir, "downloads")
        if (downloadsFolder.exists()) {
            // 提取文件名，展示到 ListView 上：refreshFileList 已按修改时间降序（最新的在首位）读好 currentFiles
            val fileNames = currentFiles.map { it.name }
            // Swaps the adapter set by refreshFileList for one using the item_download row layout,
            // binding each name into titleTextView.
            val adapter = object : ArrayAdapter<String>(requireContext(), R.layout.item_download, R.id.titleTextView, fileNames) {}
            downloadListView.adapter = adapter

            // 为每个列表项设置点击事件，点击后调用系统默认应用打开文件
            downloadListView.setOnItemClickListener { _, _, position, _ ->
                if (position < currentFiles.size) {
                    val file = currentFiles[position]
                    openFile(file)
                } else {
                    // Reached only when the tapped position lies beyond currentFiles.
                    Toast.makeText(requireContext(), "无效的文件位置", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Toast.makeText(requireContext(), "下载目录为空", Toast.LENGTH_SHORT).show()
        }
        return view
    }

    // 刷新文件列表
    private fun refreshFileList() {
        val downloadsFolder = File(requireContext().filesDir, "downloads")
        // A folder that does not exist yet yields an empty list.
        currentFiles = downloadsFolder.listFiles()?.sortedByDescending { it.lastModified() }?.toMutableList() ?: mutableListOf()

        val fileNames = currentFiles.map { it.name }
        // Building a new adapter from the freshly read names keeps row positions matched to the
        // re-sorted currentFiles.
        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, fileNames)
        downloadListView.adapter = adapter
    }

    // 弹出删除确认对话框
    private fun showDeleteDialog(position: Int) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除文件")
            .setMessage("确定要删除这个文件吗？")
            .setPositiveButton("删除") { _, _ ->
                deleteFile(position)
                // Re-reading the folder drops the deleted file and re-sorts the remaining entries.
                refreshFileList()  // 删除后刷新列表
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 删除文件
    private fun deleteFile(position: Int) {
        val file = currentFiles[position]

        // File.delete reports an ordinary failure by returning false, which takes the else branch
        // instead of the catch blocks.
        try {
            // 删除文件并更新 UI
            if (file.delete()) {
                // The same index is removed from currentFiles and the adapter so that their
                // positions stay matched.
                currentFiles.removeAt(position)
                adapter.remove(adapter.getItem(position))
                adapter.notifyDataSetChanged()
                Toast.makeText(requireContext(), "文件已删除", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(requireContext(), "删除失败，请重试", Toast.LENGTH_SHORT).show()
            }
        } catch (e: SecurityException) {
            Toast.makeText(requireContext(), "无文件删除权限", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // 打开文件
    private fun openFile(file: File) {
        // 使用 FileProvider 获取适配版本的文件 URI
        val fileUri: Uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", file)

        // 创建 Intent，使用系统默认应用打开文件
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, getMimeType(file.extension) ?: "*/*")
            // The receiving app needs this read grant to open the content URI for a file in
            // private storage.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Thrown when no installed app can handle the intent for this URI and type.
            Toast.makeText(requireContext(), "没有找到可以打开此文件的应用", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "文件打开失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // 根据文件扩展名获取 MIME 类型
    private fun getMimeType(fileExtension: String): String? {
        // Lowercasing with Locale.ROOT makes the match case-insensitive whatever the device
        // language; for example, PDF becomes pdf.
        return when (fileExtension.lowercase(Locale.ROOT)) {
            "mpkg" -> "application/mpkg"
            "txt" -> "text/plain"
            "pdf" -> "application/pdf"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "zip" -> "application/zip"
            "mp3" -> "audio/mpeg"
            "mp4" -> "video/mp4"
            "apk" -> "application/vnd.android.package-archive"
            else -> null
        }
    }
}

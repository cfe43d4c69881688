/*
 * Scrapes a shared-folder web page and shows its files in a dialog, where the user can page
 * through them, search, and download an item. handleDimensionWallpaper runs fetchWallpaperList on
 * a pool thread. That method reads request parameters out of the page's script, keeps them in the
 * static listPostData, and posts them through parseWallpaperResponse to a JSON endpoint. The
 * result is posted to showWallpaperDialog on the main thread. Scrolling to the end calls
 * loadMoreData, which bumps the page number inside listPostData. Search posts the keyword and a
 * sign scraped from the page, then shows the results through getWallpaperSouData in a second
 * dialog. Clicking an item opens its page in a WebView, and downloadFile saves any download that
 * page starts.
 */
package com.telritix.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallpaperDimensionHandler {
    private static final String BASE_URL = "https://whkj.lanzout.com/search/s.php";
    private static final String TAG = "WallpaperDimHandler";
    /**
     * Three worker threads shared by the list fetch, paging and downloads; the search and page
     * re-fetch use their own new threads instead.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * Results are posted back through this handler because views may only be changed on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards against overlapping page requests; onScroll reads and sets it, loadMoreData clears
     * it, and handleDimensionWallpaper resets it for each newly opened folder.
     */
    private boolean loadingMore = false;
    private final OkHttpClient client = new OkHttpClient(); // 创建OkHttpClient实例


    /**
     * Holds the form body of the last list request and is static, so every instance shares it. It
     * holds "0" until fetchWallpaperList stores a real body; before that, loadMoreData finds no pg
     * value, the parse throws, and the catch clears loadingMore.
     */
    static String listPostData = "0";

    /**
     * Clearing loadingMore here lets a new folder page again even if the previous one had reached
     * its last page.
     */
    public void handleDimensionWallpaper(final Activity context, String url) {
        loadingMore = false;
        executorService.execute(() -> {
            try {
                final List<WallpaperInfo> wallpaperList = fetchWallpaperList(url);
                mainHandler.post(() -> showWallpaperDialog(context, wallpaperList, url, false));
            } catch (Exception e) {
                Log.e(TAG, "Error fetching wallpaper list: " + e.getMessage());
                mainHandler.post(() -> Toast.makeText(context, "获取壁纸列表失败", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private List<WallpaperInfo> fetchWallpaperList(String url) {
        List<WallpaperInfo> wallpaperList = new ArrayList<>();
        String lx, fid, uid, pg, rep, t, k, up;

        try {
            String webContent = fetchWebContent(url);
            // The ajax request parameters are read out of the page's inline script
            String scriptContent = extractBetween(webContent, "<script type=\"text/javascript\">", "隐藏");

            // Each value is the raw text between its key and the next delimiter; lx, fid and up
            // end at a comma, while uid and rep end at the closing quote.
            lx = extractBetween(scriptContent, "lx':", ",");
            fid = extractBetween(scriptContent, "'fid':", ",");
            uid = extractBetween(scriptContent, "'uid':'", "'");
            rep = extractBetween(scriptContent, "'rep':'", "'");
            up = extractBetween(scriptContent, "up':", ",");

            // For pg, t and k the script names a variable instead of a value, so the name plus "
            // =" is used to find that variable's assignment. For a script containing 'pg':pgs, and
            // pgs =1; the pattern becomes "pgs =" and pg becomes "1".
            String pgPattern = extractBetween(scriptContent, "pg':", ",") + " =";
            pg = extractBetween(scriptContent, pgPattern, ";");

            String tPattern = extractBetween(scriptContent, "t':", ",") + " = '";
            t = extractBetween(scriptContent, tPattern, "'");

            String kPattern = extractBetween(scriptContent, "k':", ",") + " = '";
            k = extractBetween(scriptContent, kPattern, "'");

            String postData = "lx=" + lx + "&fid=" + fid + "&uid=" + uid + "&pg=" + pg + "&rep=" + rep + "&t=" + t + "&k=" + k + "&up=" + up;

            // Stored before the request is sent so that loadMoreData can later rewrite pg in this
            // same body.
            listPostData = postData;

            wallpaperList = parseWallpaperResponse(postData);

        } catch (Exception e) {
            Log.e(TAG, "Error fetching web content: " + e.getMessage());
        }
        return wallpaperList;
    }

    /**
     * Posts the form body with fixed browser-style headers and turns the JSON reply into items. A
     * zt value other than 1 gives an empty list, which loadMoreData treats as the end of the
     * folder. Items are added one by one, so an exception partway through still returns the items
     * parsed before it.
     */
    private List<WallpaperInfo> parseWallpaperResponse(String params) {
        List<WallpaperInfo> wallpaperList = new ArrayList<>();
        Map<String, String> headers = Map.of("User-Agent", "Mozilla/5.0 (iPad; U; CPU OS 6_0 like Mac OS X; zh-CN; iPad2)", "accept", "*/*", "accept-language", "zh-CN");
        try {
            String postResponse = doPost("https://lanzouw.com/filemoreajax.php", "utf-8", headers, params);
            JSONObject jsonObject = new JSONObject(postResponse);

            if (jsonObject.getInt("zt") == 1) {
                // The value is discarded, but getString throws if "info" is absent, which ends
                // parsing with an empty list.
                jsonObject.getString("info");
                JSONArray textArray = jsonObject.getJSONArray("text");

                for (int i = 0; i < textArray.length(); i++) {
                    JSONObject textObject = textArray.getJSONObject(i);
                    System.out.println("data数据" + postResponse);
                    String id = textObject.getString("id");
                    String name_all = textObject.getString("name_all");
                    String size = textObject.getString("size");
                    String time = textObject.getString("time");
                    String img = "https://image.woozooo.com/image/ico/" + (textObject.has("ico") ? textObject.getString("ico") : null);
                    // The item's own page, which the click handler later loads in a WebView.
                    String dataUrl = "https://wwa.lanzoux.com/" + id;
                    System.out.println("当前的url" + dataUrl);
                    wallpaperList.add(new WallpaperInfo(name_all, size, time, img, dataUrl));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing JSON: " + e.getMessage());
        }
        return wallpaperList;
    }


    /**
     * Resource id 0 is passed because getView inflates its own row layout. The list given to super
     * is the same one stored here, so rows appended through addAll show up after
     * notifyDataSetChanged.
     */
    private static class WallpaperAdapter extends ArrayAdapter<WallpaperInfo> {
        private final Context context;
        private final List<WallpaperInfo> wallpaperList;

        WallpaperAdapter(Context context, List<WallpaperInfo> wallpaperList) {
            super(context, 0, wallpaperList);
            this.context = context;
            this.wallpaperList = wallpaperList;
        }

        /**
         * Appends to the shared list without notifying the view; the caller must call
         * notifyDataSetChanged on the main thread, as loadMoreData does.
         */
        public void addAll(List<WallpaperInfo> newWallpapers) {
            wallpaperList.addAll(newWallpapers);
        }

        /**
         * A row layout is inflated only when no recycled view is offered; otherwise the cached
         * ViewHolder is reused and only the text and image are rebound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_wall, parent, false);
                holder = new ViewHolder();
                holder.nameTextView = convertView.findViewById(R.id.title);
                holder.sizeTextView = convertView.findViewById(R.id.size);
                holder.timeTextView = convertView.findViewById(R.id.time);
                holder.iconImageView = convertView.findViewById(R.id.img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WallpaperInfo wallpaper = wallpaperList.get(position);

            // Drops the last four characters of any name, so "sea.jpg" becomes "sea" and
            // "abc.mpkg" becomes "abc."; a name shorter than four characters is left unchanged.
            String nameWithoutExtension = wallpaper.name.replaceAll(".{4}$", "");

            holder.nameTextView.setText(nameWithoutExtension);
            holder.sizeTextView.setText("文件大小: " + wallpaper.size);
            holder.timeTextView.setText("发布时间: " + wallpaper.time);

            if (wallpaper.img != null && !wallpaper.img.isEmpty()) {
                Glide.with(context)
                        .load(wallpaper.img)
                        .into(holder.iconImageView);
            }

            return convertView;
        }

        /**
         * Caches a row's four child views so that findViewById runs only when the row is first
         * inflated.
         */
        private static class ViewHolder {
            TextView nameTextView;
            TextView sizeTextView;
            TextView timeTextView;
            ShapeableImageView iconImageView;
        }
    }

    /**
     * time is empty for search results, and url is the item page for list entries or a /tp/ page
     * for search entries.
     */
    public static class WallpaperInfo {
        String name;
        String size;
        String time;
        String img;
        String url;

        WallpaperInfo(String name, String size, String time, String img, String url) {
            this.name = name;
            this.size = size;
            this.time = time;
            this.img = img;
            this.url = url;
        }
    }


    /**
     * Builds the list dialog (isSearch false) or a search-result dialog (isSearch true, with no
     * search box, no paging and no search button). For search dialogs url is passed as an empty
     * string, since only the search handlers read it.
     */
    private void showWallpaperDialog(final Activity activity, final List<WallpaperInfo> wallpaperList, final String url, boolean isSearch) {
        ListView listView = new ListView(activity);
        listView.setDividerHeight(0);

        final WallpaperAdapter adapter = new WallpaperAdapter(activity, wallpaperList);
        listView.setAdapter(adapter);

        // Each click creates a new WebView for the item's page; the download dialog is built only
        // once that page has finished loading.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final WallpaperInfo wallpaper = wallpaperList.get(position);
            final WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, final String url) {
                    final AtomicReference<String> pageContent = new AtomicReference<>();
                    new Thread(() -> {
                        try {
                            pageContent.set(fetchWebContent(url));

                            activity.runOnUiThread(() -> {
                                System.out.println("网页数据" + pageContent);
                                String cutOut = extractBetween(pageContent.get(), "/tp/", "\"");
                                cutOut = "https://wwa.lanzoux.com/tp/" + cutOut;
                                System.out.println("截取数据1" + cutOut);
                                super.onPageFinished(view, cutOut);
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "Error fetching page: " + e.getMessage());
                        }
                    }).start();

                    // A view can have only one parent, so the WebView is detached before setView;
                    // adding it while it still has a parent would throw IllegalStateException if
                    // the page finishes again.
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }

                    MaterialAlertDialogBuilder webDialogBuilder = new MaterialAlertDialogBuilder(activity);
                    webDialogBuilder.setView(view)
                            .setTitle("下载")
                            .setNegativeButton("关闭", (dialog1, which) -> dialog1.dismiss());

                    AlertDialog webDialog = webDialogBuilder.create();
                    webDialog.show();

                    // When the page starts a download, the WebView is destroyed, the dialog is
                    // closed, and the file is fetched on the pool by downloadFile. The url
                    // parameter here is the download link, not the page URL.
                    view.setDownloadListener(new DownloadListener() {
                        @Override
                        public void onDownloadStart(String url, String userAgent, String contentDescription, String mimetype, long contentLength) {
                            view.destroy();
                            webDialog.dismiss();
                            executorService.execute(() -> {
                                try {
                                    downloadFile(wallpaper.name, url, activity, () -> activity.runOnUiThread(() -> Toast.makeText(activity, "下载完成啦!!!", Toast.LENGTH_LONG).show()));
                                } catch (Exception e) {
                                    Log.e(TAG, "Error downloading file: " + e.getMessage());
                                }
                            });
                        }
                    });
                }
            });
            // Loading starts here; everything above runs later from the WebView callbacks.
            webView.loadUrl(wallpaper.url);
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (isSearch) return;
                // This also fires on the first layout, so a list that fits on screen, or is empty
                // (0 + 0 >= 0), requests the next page without any scrolling. loadingMore keeps a
                // second request from starting until the first one posts back, and after an empty
                // page until another folder is opened.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount) && !loadingMore) {
                    loadingMore = true;
                    loadMoreData(activity, adapter);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // The dialog view is a vertical layout: a search row on top and the list below it.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        // In search dialogs this row stays empty but is still added to the layout.
        LinearLayout editTextLayout = new LinearLayout(activity);
        editTextLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        editTextLayout.setLayoutParams(layoutParams);

        // Inflated for every dialog because both search handlers read editText, but it is placed
        // in the row only in list mode.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_sou, null, false);
        TextInputEditText editText = dialogView.findViewById(R.id.editText);
        if (!isSearch) {
            editText.setHint("仅支持中文");

            LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            editTextLayout.addView(dialogView, editTextLayoutParams);

            Button searchButton = new Button(activity);
            searchButton.setText("搜索");
            LinearLayout.LayoutParams searchButtonLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            searchButton.setLayoutParams(searchButtonLayoutParams);

            // This in-row button and the neutral button wired after show run the same steps. They
            // fetch the list page again for a fresh sign, post the keyword, and open the results
            // in a new dialog on top of this one.
            searchButton.setOnClickListener(v -> {
                String keyword = editText.getText().toString();
                Toast.makeText(activity, "如果没有则多搜索几次，这个搜索不太稳", Toast.LENGTH_SHORT).show();
                // At least two UTF-16 units are required before a request is made.
                if (keyword.length() >= 2) {
                    // Runs on a plain thread outside the pool; failures are only logged, so the
                    // user sees nothing beyond the toast.
                    new Thread(() -> {
                        try {
                            String webContent = fetchWebContent(url);
                            String sign = extractBetween(webContent, "'sign':'", "',");
                            String res = sendPostRequest(keyword, sign);
                            List<WallpaperInfo> wallpaperSouList = getWallpaperSouData(res);
                            Log.e(TAG, "搜索内容List数量: " + wallpaperSouList.size());
                            activity.runOnUiThread(() -> {
                                showWallpaperDialog(activity, wallpaperSouList, "", true);
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "Error handling web content: " + e.getMessage());
                        }
                    }).start();
                } else {
                    Toast.makeText(activity, "最少两个字哦！！", Toast.LENGTH_SHORT).show();
                }
            });
        }

        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(editTextLayout);
        mainLayout.addView(listView);

        String title = isSearch ? "搜索内容" : "壁纸列表";

        builder.setView(mainLayout)
                .setTitle(title)
                .setNegativeButton("关闭", (dialog, which) -> dialog.dismiss());

        if (!isSearch) {
            // A null listener still creates the button; the real listener is attached after show,
            // which replaces the default click handling that would otherwise dismiss the dialog on
            // each search.
            builder.setNeutralButton("搜索", null);
        }

        AlertDialog dialog = builder.create();
        dialog.show();

        if (!isSearch) {
            // getButton returns the neutral button only after the dialog has been created, which
            // show has done by this point.
            Button searchButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            searchButton.setOnClickListener(v -> {
                String keyword = editText.getText().toString();
                Toast.makeText(activity, "如果没有则多搜索几次，这个搜索不太稳", Toast.LENGTH_SHORT).show();
                if (keyword.length() >= 2) {
                    new Thread(() -> {
                        try {
                            String webContent = fetchWebContent(url);
                            String sign = extractBetween(webContent, "'sign':'", "',");
                            String res = sendPostRequest(keyword, sign);
                            List<WallpaperInfo> wallpaperSouList = getWallpaperSouData(res);
                            Log.e(TAG, "搜索内容List数量: " + wallpaperSouList.size());
                            activity.runOnUiThread(() -> {
                                showWallpaperDialog(activity, wallpaperSouList, "", true);
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "Error handling web content: " + e.getMessage());
                        }
                    }).start();
                } else {
                    Toast.makeText(activity, "最少两个字哦！！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Appends a five-digit number from 10000 to 99999: Math.random() times 90000 truncates to 0
     * through 89999, and 10000 is added. For a random value of 0.5 and the name "sea", the result
     * is "sea55000.mpkg".
     */
    private static String generateFileName(String originalFilename) {
        int randomNumber = (int) (Math.random() * 90000.0) + 10000;
        return originalFilename + randomNumber + ".mpkg";
    }

    /**
     * Blocking I/O that runs on the caller's thread. Only an HTTP 200 writes a file. The callback
     * runs after a 200 and after any other status code. It is skipped when the folder cannot be
     * created or an exception is thrown.
     */
    public static void downloadFile(String fileName, String downloadUrl, Context context, Runnable onDownloadComplete) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        int responseCode = connection.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = connection.getInputStream();

            // The app's internal files directory, which needs no storage permission.
            File downloadDir = new File(context.getFilesDir(), "downloads");
            if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                Log.e(TAG, "无法创建下载目录");
                return;
            }

            // Same four-character trim as the list display before the random suffix is added. Only
            // the last path part is kept, so the file stays in downloadDir.
            String newFileName = fileName.replaceAll(".{4}$", "");
            String uniqueFileName = generateFileName(new File(newFileName).getName());
            File outputFile = new File(downloadDir, uniqueFileName);

            // The body is copied in 4 KB chunks until read returns -1.
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.close();
            inputStream.close();

            Log.d(TAG, "文件已保存：" + outputFile.getAbsolutePath());
        } else {
            Log.e(TAG, "文件下载失败。服务器回复 HTTP 状态码： " + responseCode);
        }

        connection.disconnect();

        if (onDownloadComplete != null) {
            onDownloadComplete.run();
        }
    }

    /**
     * Advances pg in listPostData by one and requests that page on the pool. listPostData is
     * rewritten before the request is sent, so the next call continues from the new page even if
     * this one comes back empty. For example, "...&pg=1&rep=..." becomes "...&pg=2&rep=...".
     */
    private void loadMoreData(final Activity activity, final WallpaperAdapter adapter) {
        executorService.execute(() -> {
            try {
                // Relies on rep following pg in the body built by fetchWallpaperList; a missing pg
                // makes parseInt throw, which the catch below handles.
                String pg = extractBetween(listPostData, "pg=", "&rep");

                String newPg = "&pg=" + (Integer.parseInt(pg) + 1);

                // Only the first "&pg=" field is replaced, and it always has a leading "&" because
                // pg is never the first parameter.
                listPostData = Pattern.compile("&pg=[^&]*").matcher(listPostData).replaceFirst(newPg);

                final List<WallpaperInfo> newWallpapers = parseWallpaperResponse(listPostData);

                mainHandler.post(() -> {
                    adapter.addAll(newWallpapers);
                    adapter.notifyDataSetChanged();
                    // An empty page is past the last one, so loadingMore stays set and the relayout
                    // after notifyDataSetChanged asks for no further page.
                    loadingMore = newWallpapers.isEmpty();
                });

            } catch (Exception e) {
                Log.e(TAG, "Error fetching next page: " + e.getMessage());
                // Cleared directly on the worker thread, whereas the success path clears it
                // through mainHandler.
                loadingMore = false;
            }
        });
    }

    /**
     * Reads the response line by line as UTF-8 and joins the lines with no separators.
     * extractBetween's "." cannot match a line break, so joining the lines lets markers that were
     * split across lines still match.
     */
    private String fetchWebContent(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("GET");

        try {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
                StringBuilder response = new StringBuilder();
                String line;

                while ((line = in.readLine()) != null) {
                    response.append(line);
                }

                return response.toString();
            }
        } catch (IOException e) {
            Log.e(TAG, "IO Exception: " + e.getMessage());
            // Rethrown so that each caller's own catch can log the error or show a toast; the
            // finally block disconnects on both paths.
            throw e;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Returns the text between the first start marker and the nearest end marker after it, or null
     * if there is none. Both markers are quoted, so they match literally. For "x'pg':7,y" with
     * "pg':" and ",", the result is "7".
     */
    public static String extractBetween(String text, String startMarker, String endMarker) {
        Pattern pattern = Pattern.compile(Pattern.quote(startMarker) + "(.*?)" + Pattern.quote(endMarker));
        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Sends the body as UTF-8 with the given headers and decodes the reply with charset.
     * getInputStream throws IOException on an error status. Every stream that was opened is closed
     * in finally.
     */
    public static String doPost(String url, String charset, Map<String, String> headers, String postData) throws IOException {
        HttpURLConnection httpURLConnection = null;
        DataOutputStream dataOutputStream = null;
        BufferedReader bufferedReader = null;

        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            dataOutputStream.write(postData.getBytes(StandardCharsets.UTF_8));
            dataOutputStream.flush();

            bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), charset));
            StringBuilder response = new StringBuilder();
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                response.append(line);
            }

            return response.toString();
        } finally {
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * A synchronous OkHttp call that must run off the main thread. The keyword is URL-encoded but
     * the sign is sent as scraped, and a non-success status becomes an IOException for the search
     * handler.
     */
    public String sendPostRequest(String wd, String sign) throws IOException {
        RequestBody body = RequestBody.create("wd=" + URLEncoder.encode(wd, "UTF-8") + "&sign=" + sign,
                MediaType.parse("application/x-www-form-urlencoded"));

        Request request = new Request.Builder()
                .url(BASE_URL)
                .post(body)
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 9; SM-G9750 Build/PQ3A.190705.12031730; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/91.0.4472.114 Mobile Safari/537.36")
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            return Objects.requireNonNull(response.body()).string();
        }
    }

    /**
     * Search replies list their items under "item" and carry no time, so time is left empty; any
     * exception is logged and the items parsed before it are returned.
     */
    public List<WallpaperInfo> getWallpaperSouData(String json) {
        List<WallpaperInfo> wallpaperList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.getInt("zt") == 1) {
                JSONArray textArray = jsonObject.getJSONArray("item");

                for (int i = 0; i < textArray.length(); i++) {
                    JSONObject textObject = textArray.getJSONObject(i);
                    String id = textObject.getString("id");
                    String name_all = textObject.getString("name_all");
                    String size = textObject.getString("size");
                    String img = "https://image.woozooo.com/image/ico/" + (textObject.has("ico") ? textObject.getString("ico") : null);
                    String dataUrl = "https://wwa.lanzoux.com/tp/" + id;

                    wallpaperList.add(new WallpaperInfo(name_all, size, "", img, dataUrl));
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "parseWallpaperResponse: " + e.getMessage());
        }
        return wallpaperList;
    }

}

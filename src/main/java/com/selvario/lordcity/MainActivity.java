/*
 * Runs a full-screen landscape WebView game whose pages come from the virtual host
 * appassets.local. Each request there is answered from the app's internal "web" directory when a
 * usable file exists, and otherwise from the APK's www assets. At startup the internal index.html
 * is reconciled against the APK copy by comparing version numbers parsed from a bundle-version
 * tag. The app then either loads index.html directly, or shows splash.html while the essential
 * files listed in a server manifest are downloaded. A JavaScript bridge named AndroidHost lets the
 * page proxy JSON requests, fetch audio and resources into the internal directory, check for
 * bundle or APK updates and switch to software rendering. Network work runs on background threads
 * that report back through evaluateJavascript on the UI thread, and servers are tried in order
 * with the optional override file first.
 */
package com.selvario.lordcity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Virtual origin served entirely by shouldInterceptRequest. URLs on appassets.local are
     * answered from internal files or APK assets and are never fetched over the network.
     */
    private static final String ORIGIN = "https://appassets.local/";
    /**
     * Main page, and the file whose head carries the bundle-version tag. The internal copy must
     * exceed 20000 bytes to be served, versioned or counted as a local bundle.
     */
    private static final String BUNDLE_NAME = "index.html";
    // 候选发布点。依次尝试、首个可达即用。
    private static final String[] DEFAULT_BASES = {
        "http://203.0.113.10:8010/",
        "http://10.0.2.2:18080/",
        "http://192.168.1.3:18080/",
    };

    /**
     * Set to null in onDestroy. Background threads and the progress helpers check for null before
     * posting script, so work that finishes after destruction does nothing.
     */
    private WebView web;
    private FrameLayout root;
    /**
     * Removed by whichever comes first, the splashGone bridge call or the 8-second timer. Setting
     * the field to null turns the later removal into a no-op.
     */
    private ImageView splashView;          // 开屏图(盖在WebView上,DOM就绪后移除)
    /**
     * The chooser callback waiting for onActivityResult. Only one is held at a time, and it is
     * cleared once answered so it is never invoked twice.
     */
    private ValueCallback<Uri[]> fileCallback;
    private PermissionRequest micPermissionRequest;   // 等待系统授权的 WebRTC 请求
    /**
     * Resource names the page asked for while micPermissionRequest waits for the system dialog.
     * onRequestPermissionsResult grants only from this list and then clears it.
     */
    private String[] pendingRes;

    /**
     * Request code that lets onActivityResult pick out results of the file chooser started by
     * onShowFileChooser.
     */
    private static final int REQ_FEED_FILE = 1001;
    private static final int REQ_MIC = 12545;          // 麦克风/相机权限请求码
    private int landTries = 0;                          // 强制横屏重试计数(够就停)
    /**
     * True while applyRotatedFallback's rotation is applied. Both the apply and undo methods check
     * it, so each acts only once per state change.
     */
    private boolean rotated = false;                    // 回退:整棵内容顺时针90°

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation, the no-title feature and window flags are set before setContentView further
        // down, because requestWindowFeature has no effect once content has been set.
        super.onCreate(savedInstanceState);
        // 固定横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 无标题栏 + 全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On Android P and above, layout extends into the short-edge display cutout so the
        // landscape game has no black bar beside the notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {   // 刘海屏：内容延伸到短边刘海区域
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Remote DevTools inspection of the WebView is enabled only when the app is built
        // debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);   // 透明底,露出底层容器底色
        // 默认硬件层；用户切换过软件渲染则用 SW 层
        if (getSharedPreferences("xiuxian", MODE_PRIVATE).getBoolean("sw_render", false))
              web.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        else  web.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        // The layer type is chosen just above from the sw_render preference that enableSoftware
        // writes. The settings below fix the viewport at device width and turn off zoom and system
        // text scaling, so the game's layout stays fixed.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);               // localStorage 持久化存档
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        // 用真实视口宽度，不按概览缩放
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        s.setSupportZoom(false);                          // 禁用缩放
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);                               // 不跟随系统字号缩放
        s.setOffscreenPreRaster(true);                    // 离屏预栅格化
        s.setMediaPlaybackRequiresUserGesture(false);     // 允许音频自动播放
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);        // 不用 WebView 缓存，始终取最新资源
        // Some settings calls are wrapped in try so that a WebView lacking them cannot abort
        // onCreate. Failures are ignored and leave the default in place.
        try { s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); } catch (Throwable ignored) {}
        try { s.setAllowFileAccessFromFileURLs(true);
              s.setAllowUniversalAccessFromFileURLs(true); } catch (Throwable ignored) {}

        // 桥：版本、检查更新、切渲染
        web.addJavascriptInterface(new Object() {
            // Bridge methods are called on a WebView background thread rather than the UI thread.
            // Anything touching views therefore goes through runOnUiThread or web.post, and
            // blocking calls stall only the calling script.
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void splashGone() {                       // 前端就绪→移除开屏图
                // The 250 ms delay keeps the splash image up briefly after the page reports
                // readiness, before it is pulled off the root layout.
                runOnUiThread(() -> root.postDelayed(() -> {
                    if (splashView != null) {
                        root.removeView(splashView);
                        splashView = null;
                    }
                }, 250));
            }
            @SuppressWarnings("unused")
            @JavascriptInterface
            public int bundleVersion() {                   // 展示「本地」版本:按真正在用的来源读
                int fv = localBundleFileVersion();         // 本地bundle就按它的真实版本(不读prefs)
                if (fv > 0) return fv;
                // When the internal file has no readable version (0), the version last recorded in
                // preferences is shown. This is the value syncEmbeddedBundle or checkUpdate
                // stored.
                return getSharedPreferences("xiuxian", MODE_PRIVATE).getInt("bundle_version", 0);
            }
            @SuppressWarnings("unused")
            @JavascriptInterface
            public String appVersion() {                   // 客户端版本号(展示用)
                // Returns "0" when the package lookup throws, so the page always receives a
                // string.
                try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
                catch (Exception e) { return "0"; }
            }
            // The bridge passes manual=true, so a page-started check reports progress and toasts
            // and reloads index.html on success. The silent startup check does none of this.
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void checkUpdate() { MainActivity.this.checkUpdate(true); }
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void checkApkUpdate() { MainActivity.this.checkApkUpdate(); }
            @SuppressWarnings("unused")
            @JavascriptInterface
            public String updateBase() {                   // 当前真正在用的Base(给前端显示)
                // Returns the override base if the file holds one, otherwise the first built-in
                // base. It does not probe whether that server is reachable.
                String ov = overrideBase();
                return ov != null ? ov : DEFAULT_BASES[0];
            }
            @SuppressWarnings("unused")
            @JavascriptInterface
            public String candidates() {                   // 候选地址JSON(排查用):用户自定义优先+内置
                // Builds a JSON array, override first, then the built-in bases. With override X
                // the result is ["X", base0, base1, base2]. The first flag puts commas only
                // between entries.
                StringBuilder sb = new StringBuilder("[");
                boolean first = true;
                String ov = overrideBase();
                if (ov != null) { sb.append(JSONObject.quote(ov)); first = false; }
                for (String b : DEFAULT_BASES) {
                    if (!first) sb.append(','); first = false;
                    sb.append(JSONObject.quote(b));
                }
                sb.append(']');
                return sb.toString();
            }
            @SuppressWarnings("unused")
            @JavascriptInterface
            public String apiBases() {                     // 内置Base列表(JSON)
                // JSON array of the built-in bases only, each escaped with JSONObject.quote.
                StringBuilder sb = new StringBuilder("[");
                for (int i = 0; i < DEFAULT_BASES.length; i++) {
                    if (i > 0) sb.append(',');
                    sb.append(JSONObject.quote(DEFAULT_BASES[i]));
                }
                sb.append(']');
                return sb.toString();
            }
            @SuppressWarnings("unused")
            @JavascriptInterface
            public String httpJson(String url, String method, String body, String token) {   // 由原生发 JSON 请求
                // Runs synchronously on the bridge thread. The page's call blocks for at most
                // about 3 s to connect plus 8 s per read, and the connection is always released in
                // finally.
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(3000);              // 短超时:连不上时快速失败
                    c.setReadTimeout(8000);
                    // A null method defaults to GET, and a body is written only for non-GET
                    // requests that have a non-empty body.
                    String m = method == null ? "GET" : method;
                    c.setRequestMethod(m);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    c.setRequestProperty("Accept", "application/json");
                    if (token != null && token.length() > 0)
                        c.setRequestProperty("x-token", token);   // 后端鉴权头
                    if (body != null && body.length() > 0 && !"GET".equals(m)) {
                        c.setDoOutput(true);
                        OutputStream os = c.getOutputStream();
                        os.write(body.getBytes("UTF-8")); os.flush(); os.close();
                    }
                    int code = c.getResponseCode();
                    // For status 400 or above the error stream is read instead, so the server's
                    // JSON error body reaches the page unchanged.
                    InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    // With no stream to read, a minimal JSON object carrying the status code is
                    // synthesized, e.g. {"ok":false,"msg":"HTTP 502"}.
                    if (is == null) return "{\"ok\":false,\"msg\":\"HTTP " + code + "\"}";
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] b = new byte[4096]; int n;
                    while ((n = is.read(b)) > 0) bo.write(b, 0, n);
                    // The whole response is buffered and decoded as UTF-8 in one go, so the page
                    // receives the complete text or an exception-path object.
                    is.close();
                    return new String(bo.toByteArray(), "UTF-8");   // 业务错误(HTTP 4xx)也原样返回,前端据 ok/msg 提示
                } catch (Exception e) {
                    // 网络异常标记 __neterr,供前端区分网络错误与业务错误
                    return "{\"ok\":false,\"__neterr\":1,\"msg\":\"" + String.valueOf(e.getMessage()).replace('"',' ') + "\"}";
                }
                finally { if (c != null) c.disconnect(); }
            }
            @SuppressWarnings("unused")
            @JavascriptInterface
            public String audioCached(String file) {  // 返 "1" 已缓存真文件, "0" 没有
                // Uses the same 20000-byte minimum that fetchAudio enforces before saving. A file
                // below it, for example a partial write, reports "0".
                try { File mf = new File(new File(getFilesDir(), "web/audio"), file);
                    return mf.exists() && mf.length() > 20000 ? "1" : "0";
                } catch (Exception e) { return "0"; }
            }
            // Blocks the bridge thread while fetchAudio tries every base, and returns its status
            // string: "ok", "badname" or the last error.
            @SuppressWarnings("unused")
            @JavascriptInterface
            public String downloadAudio(String file) { return fetchAudio(file); } // 阻塞版
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void downloadAudioAsync(String file, String cb) {                 // 非阻塞:后台下,完成回调JS
                // Each call starts its own thread. The result is passed as a quoted JS string to
                // the function named by cb; for example, cb onDone with result ok evaluates
                // onDone("ok").
                new Thread(() -> {
                    String r = fetchAudio(file);
                    // Skips the callback when the Activity was destroyed during the download,
                    // because web is then null.
                    if (web == null) return;
                    web.post(() -> { try { web.evaluateJavascript(cb + "(" + JSONObject.quote(r) + ")", null); } catch (Exception ignore) {} });
                }).start();
            }
            @SuppressWarnings("unused")
            @JavascriptInterface
            public String downloadResource(String rel) { return fetchResource(rel); } // 阻塞版
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void downloadResourceAsync(String rel, String cb) {                // 非阻塞:后台下,完成回调JS
                // Same pattern as downloadAudioAsync, with fetchResource's path and prefix checks
                // applied to rel.
                new Thread(() -> {
                    String r = fetchResource(rel);
                    if (web == null) return;
                    web.post(() -> { try { web.evaluateJavascript(cb + "(" + JSONObject.quote(r) + ")", null); } catch (Exception ignore) {} });
                }).start();
            }
            // Starts a fresh ensureEssentialResources thread on every call. Files already present
            // with the listed size are skipped, so a retry fetches only what is still missing.
            @JavascriptInterface public void retryEssential() { startEssentialDownload(); }   // essential 失败后手动重试
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void enableSoftware() {                 // 切软件渲染
                // The flag is persisted before recreate, because onCreate of the rebuilt Activity
                // reads sw_render to choose the software layer. The layer is not changed on the
                // live WebView.
                runOnUiThread(() -> {
                    getSharedPreferences("xiuxian", MODE_PRIVATE).edit()
                        .putBoolean("sw_render", true).apply();
                    recreate();   // 重建 Activity，按新层类型生效
                });
            }
        }, "AndroidHost");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (!"appassets.local".equals(u.getHost())) return null;   // 其它主机交给 WebView 正常加载
                String p = u.getPath();
                // The bare origin maps to index.html. A path such as /img/a.png becomes img/a.png,
                // resolved relative to both the internal web directory and the www assets.
                if (p == null || p.length() == 0 || "/".equals(p)) p = "/" + BUNDLE_NAME;
                if (p.startsWith("/")) p = p.substring(1);
                p = p.replace("..", "");     // 防路径穿越
                // 优先：后台更新写入的内部资源包
                File ext = new File(new File(getFilesDir(), "web"), p);
                // index.html must exceed 20000 bytes and any other file must be non-empty to win
                // over the asset. This is the same threshold that syncEmbeddedBundle relies on
                // when it truncates an old bundle.
                if (ext.exists() && ext.isFile() && ext.length() > (BUNDLE_NAME.equals(p) ? 20000 : 0)) {  // 资源包过小、其它文件为空视为损坏，回退APK内置
                    try { return new WebResourceResponse(mime(p), "utf-8", new FileInputStream(ext)); }
                    catch (IOException ignored) { }     // 读失败 → 落到APK内置兜底
                }
                // Fallback to the copy packaged under www in the APK, using the same MIME mapping.
                try {
                    InputStream in = getAssets().open("www/" + p);
                    return new WebResourceResponse(mime(p), "utf-8", in);
                } catch (IOException e) {
                    // A path missing from both places gets a plain-text body "404" rather than
                    // null, so the request never reaches the network.
                    return new WebResourceResponse("text/plain", "utf-8",
                        new ByteArrayInputStream("404".getBytes()));
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Switches to the UI thread because requestPermissions and the field updates below
                // must happen there.
                runOnUiThread(() -> {
                    String[] res = request.getResources();
                    boolean wantAudio = false, wantVideo = false;
                    for (String r : res) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) wantAudio = true;
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) wantVideo = true;
                    }
                    if (!wantAudio && !wantVideo) { request.deny(); return; }  // 只处理麦克风/相机,其它一律拒
                    ArrayList<String> grant = new ArrayList<>();
                    ArrayList<String> need = new ArrayList<>();
                    // The grant list holds every capture resource the page asked for. The need
                    // list holds only the Android runtime permissions not yet granted.
                    if (wantAudio) { grant.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                            need.add(Manifest.permission.RECORD_AUDIO); }
                    if (wantVideo) { grant.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                            need.add(Manifest.permission.CAMERA); }
                    if (need.isEmpty()) {
                        request.grant(grant.toArray(new String[0]));   // 权限已有 → 直接放行
                    } else {
                        // 挂起请求,等用户在系统弹窗授权后再 grant
                        micPermissionRequest = request;
                        pendingRes = grant.toArray(new String[0]);   // 记下网页真正请求的资源
                        // Answered later in onRequestPermissionsResult under REQ_MIC. A second
                        // page request arriving before then replaces micPermissionRequest.
                        requestPermissions(need.toArray(new String[0]), REQ_MIC);
                    }
                });
            }
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             WebChromeClient.FileChooserParams params) {
                // A still-pending earlier callback is answered with null before being replaced. An
                // unanswered callback would leave the page's earlier file input waiting forever.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                try {
                    Intent it = params.createIntent();
                    it.addCategory(Intent.CATEGORY_OPENABLE);   // 仅可打开的文件
                    it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // 单一 MIME 类型时按它过滤，否则不限类型
                    String[] accept = params.getAcceptTypes();
                    if (accept != null && accept.length == 1 && accept[0] != null
                            && !accept[0].isEmpty() && !accept[0].contains(",")) {
                        it.setType(accept[0]);
                    } else {
                        it.setType("*/*");
                    }
                    // Returns true to tell WebView the chooser was shown. If building the intent
                    // throws, the callback is dropped and false lets WebView answer it.
                    startActivityForResult(it, REQ_FEED_FILE);
                    return true;
                } catch (Exception e) { fileCallback = null; return false; }
            }
        });

        // Removes overscroll glow and scrollbars so the page behaves like a fixed game surface.
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        // 禁用长按选区/复制
        web.setLongClickable(false);
        web.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { return true; }   // 吞掉长按，阻止文本选区工具栏
        });

        // 先让内包版本与包内同步，再决定本次用本地还是首启下载必备资源
        syncEmbeddedBundle();
        // Checked only after syncEmbeddedBundle, which may just have removed an outdated internal
        // index.html and rewritten bundle_version.
        boolean hasLocal = hasLocalBundle();
        // 诊断信息写入 prefs
        String emode = embeddedShellMode();
        getSharedPreferences("xiuxian", MODE_PRIVATE).edit()
            .putString("dbg_mode", emode).putBoolean("dbg_local", hasLocal).apply();
        if (hasLocal) {                            // 本地已有资源包→直进
            // A local bundle exists, so the game page loads immediately.
            web.loadUrl(ORIGIN + BUNDLE_NAME);
        } else {                                   // 首启:先显示 splash 页并补必备资源,就绪再进主界面
            // No usable bundle yet, so splash.html is shown while startEssentialDownload fetches
            // the manifest's essential files. The download then loads index.html on success, or
            // calls window.__essFail on failure.
            web.loadUrl(ORIGIN + "splash.html");
            startEssentialDownload();
        }

        // 布局：WebView 铺满，开屏图盖最上层
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0E1614);     // 开屏底色=图底色,留白无缝
        root.addView(web, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splashView = new ImageView(this);
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);  // 等比铺满,无变形
        splashView.setBackgroundColor(0xFF0E1614);
        // The splash bitmap is decoded from the APK. A missing or undecodable image leaves just
        // the solid background color, which matches the image's.
        try (InputStream is = getAssets().open("www/intro/splash.jpg")) {
            Bitmap bm = BitmapFactory.decodeStream(is);
            if (bm != null) splashView.setImageBitmap(bm);
        } catch (Exception ignored) {}
        root.addView(splashView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The root frame is the content view, with the splash image stacked above the WebView. The
        // root frame is also the view that applyRotatedFallback rotates as a whole.
        setContentView(root);
        // Applied once here and again on focus and resume, because the system clears immersive
        // flags when bars are revealed.
        hideSystemUi();

        // 兜底：8s 后无论 JS 是否报就绪，也去掉开屏
        new Handler(getMainLooper()).postDelayed(() -> {
            // Fallback if the page never calls splashGone. Three delayed tasks are queued after
            // this: ensureLandscape at 800 ms and the silent bundle check at 3 s.
            if (splashView != null) {
                root.removeView(splashView);
                splashView = null;
            }
        }, 8000);
        // 800ms 后确认横屏
        new Handler(getMainLooper()).postDelayed(this::ensureLandscape, 800);
        // 启动后台检查新资源包
        new Handler(getMainLooper()).postDelayed(() -> checkUpdate(false), 3000);
    }

    /**
     * Reads the live permission state instead of the results array. Permissions granted earlier,
     * or only partly granted now, are therefore reflected correctly.
     */
    @Override
    public void onRequestPermissionsResult(int rc, String[] perms, int[] results) {
        super.onRequestPermissionsResult(rc, perms, results);
        if (rc != REQ_MIC || micPermissionRequest == null) return;
        PermissionRequest req = micPermissionRequest;
        // The field is cleared before granting or denying, so a repeated callback with the same
        // code cannot answer the same WebView request twice.
        micPermissionRequest = null;
        try {
            // 按当前真实权限状态决定放行哪些资源
            ArrayList<String> give = new ArrayList<>();
            boolean okA = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean okV = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            String[] want = pendingRes;            // 只给挂起时网页真正请求的资源
            if (want != null) for (String r : want) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && okA) give.add(r);
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && okV) give.add(r);
            }
            pendingRes = null;
            // Nothing usable was granted, so the page's request is denied and the user is told the
            // call cannot work.
            if (give.isEmpty()) { req.deny(); toast("没有麦克风/相机权限，通话用不了"); }
            else {
                req.grant(give.toArray(new String[0]));   // 给实际到手的
                // Audio was granted without the camera, so only audio capture is given and the
                // user is told video falls back to voice.
                if (!okV) toast("没给相机权限，视频会按语音接通");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Maps by file suffix, with anything unknown served as application/octet-stream. The
     * interceptor pairs every type with a utf-8 encoding, including binary files.
     */
    private static String mime(String p) {
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".webm")) return "video/webm";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".wav")) return "audio/wav";
        if (p.endsWith(".ogg") || p.endsWith(".oga")) return "audio/ogg";
        return "application/octet-stream";
    }

    /**
     * Safe to call from any thread, because it posts the toast to the UI thread. It behaves the
     * same as toastMain.
     */
    private void toast(final String s) {
        runOnUiThread(() -> android.widget.Toast.makeText(this, s,
            android.widget.Toast.LENGTH_SHORT).show());
    }

    // ---- 内包 bundle 同步 ----
    // APK 更新后，内部目录里的旧资源包可能仍被优先加载。
    // APK 随包版本 >= 本地生效版本时，删除内部覆盖层让 WebView 用 APK 内置新包。
    private void syncEmbeddedBundle() {
        // The internal index.html is dropped whenever the APK copy's version is at least the local
        // one. For example, local v12 with APK v12 drops the file and records 12, while local v13
        // with APK v12 keeps it. An APK copy without a tag (0) changes nothing.
        try {
            int localFile = localBundleFileVersion();
            int localVersion = localFile > 0 ? localFile
                                             : getSharedPreferences("xiuxian", MODE_PRIVATE).getInt("bundle_version", 0);
            int embedded = embeddedBundleVersion();
            if (embedded > 0 && embedded >= localVersion) {
                File ext = new File(new File(getFilesDir(), "web"), BUNDLE_NAME);
                if (ext.exists() && !ext.delete()) {
                    new FileOutputStream(ext).close();    // 删不掉就截空:过小的文件会被拒读(<20000),WebView回退加载APK内置包
                }
                getSharedPreferences("xiuxian", MODE_PRIVATE).edit()
                    .putInt("bundle_version", embedded).apply();
            }
        } catch (Exception ignored) { }
    }

    /**
     * Reads only the head of the asset. The loop breaks once more than 8192 bytes are seen, so
     * with 4096-byte reads at most 12288 bytes are scanned, and the bundle-version tag must appear
     * within them.
     */
    private int embeddedBundleVersion() {
        try {
            InputStream in = getAssets().open("www/" + BUNDLE_NAME);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n; long seen = 0;
            while ((n = in.read(b)) > 0) { bo.write(b, 0, n); seen += n; if (seen > 8192) break; }  // 只读头部提版本
            in.close();
            return parseVersion(bo.toString("UTF-8"));
        } catch (Exception e) { return 0; }
    }

    /**
     * Files of 20000 bytes or less count as version 0, matching the interceptor, which would not
     * serve them either. It is also used after a download to check the written file.
     */
    private int localBundleFileVersion() {
        try {
            File f = new File(new File(getFilesDir(), "web"), BUNDLE_NAME);
            if (!f.isFile() || f.length() <= 20000) return 0;
            InputStream in = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n; long seen = 0;
            while ((n = in.read(b)) > 0) { bo.write(b, 0, n); seen += n; if (seen > 8192) break; }
            in.close();
            return parseVersion(bo.toString("UTF-8"));
        } catch (Exception e) { return 0; }
    }

    // ---- 按需下载:依次尝试候选 Base,首个成功即写入内部 web 目录 ----
    private String fetchAudio(String name) {
        // A name containing / or .. is rejected, so audio is only ever written directly inside
        // web/audio. An empty or null name returns badname.
        if (name == null || name.length() == 0 || name.contains("/") || name.contains("..")) return "badname";
        String[] bases = updateBases();
        String ov = overrideBase();
        ArrayList<String> list = new ArrayList<>();
        if (ov != null) list.add(ov);
        for (String b : bases) list.add(b);
        String err = "no server";
        for (String base : list) {
            if (base == null) continue;
            // Bases without a trailing slash get one, so each joins as base/audio/name.
            if (!base.endsWith("/")) base = base + "/";
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(base + "audio/" + name).openConnection();
                c.setConnectTimeout(4000);
                c.setReadTimeout(15000);
                c.setRequestProperty("Cache-Control", "no-cache");
                int code = c.getResponseCode();
                // A non-200 status moves on to the next base. err keeps only the latest failure,
                // and that is what is returned if no base succeeds.
                if (code != 200) { err = "HTTP " + code; continue; }
                InputStream in = c.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                in.close();
                byte[] data = bo.toByteArray();
                if (data.length < 20000) { err = "too small"; continue; }   // 过小视为无效文件
                File dir = new File(getFilesDir(), "web/audio");
                // The directory is created on demand, and an existing file of the same name is
                // overwritten.
                if (!dir.exists()) dir.mkdirs();
                FileOutputStream fos = new FileOutputStream(new File(dir, name));
                fos.write(data); fos.close();
                return "ok";
            } catch (Exception e) {
                err = String.valueOf(e.getMessage());
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // Returns the error message from the last base tried. "ok" is returned only after a file
        // was written.
        return err;
    }

    private String fetchResource(String rel) {
        // Rejects .., backslashes and colons. The prefix check below then allows only img/, audio/
        // and intro/; for example img/a.png passes, while css/x.css returns badprefix.
        if (rel == null || rel.length() == 0 || rel.contains("..") || rel.contains("\\") || rel.contains(":")) return "badpath";
        if (!rel.startsWith("img/") && !rel.startsWith("audio/") && !rel.startsWith("intro/")) return "badprefix";   // 只允许这几个资源目录
        String[] bases = updateBases();
        String ov = overrideBase();
        ArrayList<String> list = new ArrayList<>();
        if (ov != null) list.add(ov);
        for (String b : bases) list.add(b);
        String err = "no server";
        for (String base : list) {
            if (base == null) continue;
            if (!base.endsWith("/")) base = base + "/";
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(base + rel).openConnection();
                c.setConnectTimeout(4000);
                c.setReadTimeout(15000);
                c.setRequestProperty("Cache-Control", "no-cache");
                int code = c.getResponseCode();
                if (code != 200) { err = "HTTP " + code; continue; }
                InputStream in = c.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                in.close();
                byte[] data = bo.toByteArray();
                // Any non-empty body is accepted here, unlike fetchAudio's 20000-byte minimum.
                if (data.length == 0) { err = "empty"; continue; }
                // Written under the internal web directory at the same relative path, which
                // shouldInterceptRequest then serves in place of the APK asset.
                File out = new File(new File(getFilesDir(), "web"), rel);
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                FileOutputStream fos = new FileOutputStream(out);
                fos.write(data); fos.close();
                return "ok";
            } catch (Exception e) {
                err = String.valueOf(e.getMessage());
            } finally {
                if (c != null) c.disconnect();
            }
        }
        return err;
    }

    // ---- 首启必备 essential 资源:splash 期间补齐 ----
    private JSONObject fetchManifest() throws Exception {
        // Tries each base from apkBaseList in order. A connection error, an HTTP error status or
        // unparseable JSON all move on to the next base.
        Exception last = null;
        for (String base : apkBaseList()) {
            if (base == null || base.length() == 0) continue;
            try {
                String u = base.endsWith("/") ? base + "api/manifest" : base + "/api/manifest";
                return new JSONObject(fetchText(u));
            } catch (Exception e) { last = e; }
        }
        // Rethrows the failure from the last base. The message for when no base was attempted says
        // the manifest could not be reached.
        throw (last != null) ? last : new IOException("连不上资源清单");
    }

    private boolean ensureEssentialResources() {
        JSONObject m;
        // A manifest failure is reported as progress 0 with the reason and returns false, which
        // leads startEssentialDownload to call window.__essFail.
        try { m = fetchManifest(); }
        catch (Exception e) { jsUpdateProgress(0, "资源清单获取失败：" + e.getMessage()); return false; }
        org.json.JSONArray files = m.optJSONArray("files");
        if (files == null) { jsUpdateProgress(100, "清单为空"); return true; }   // 空清单算过，别锁死启动
        ArrayList<JSONObject> ess = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            if (f != null && f.optBoolean("essential", false)) ess.add(f);
        }
        // Progress counts only files actually fetched. With 8 essential files and 3 done, the page
        // sees 3 * 100 / 8 = 37.
        int total = ess.size(), done = 0, bad = 0;
        for (JSONObject f : ess) {
            String p = f.optString("path", "");
            long size = f.optLong("size", 0);
            File lf = new File(new File(getFilesDir(), "web"), p);
            boolean have = lf.isFile() && lf.length() == size;   // 大小一致视为已有,跳过
            if (have) { done++; continue; }
            // Reuses fetchResource and its prefix rule, so an essential path outside img/, audio/
            // or intro/ comes back as badprefix and is counted as failed.
            if (!"ok".equals(fetchResource(p))) bad++;
            done++;
            jsUpdateProgress(total > 0 ? (int)(done * 100L / total) : 100,
                "正在下载必备资源… " + done + "/" + total);
        }
        return bad == 0;     // 有任一项下载失败→false,由前端提示并重试
    }

    /**
     * True in any of three cases. The first is a large enough internal index.html with a recorded
     * version above 0. The second is a shell-mode asset of full or essential. The third is no
     * shell-mode file at all combined with art present under www/img.
     */
    private boolean hasLocalBundle() {
        // 内部资源包有效且记录过版本 → 本地可用
        try {
            File f = new File(new File(getFilesDir(), "web"), BUNDLE_NAME);
            if (f.isFile() && f.length() > 20000
                    && getSharedPreferences("xiuxian", MODE_PRIVATE).getInt("bundle_version", 0) > 0) return true;
        } catch (Exception ignored) { }
        // Read again here rather than passed in; the value matches what onCreate records as
        // dbg_mode.
        String mode = embeddedShellMode();
        if ("full".equals(mode) || "essential".equals(mode)) return true;
        // 无 shell-mode 标记时,APK 内置了美术(www/img)即视为完整包
        return mode.length() == 0 && assetsHasArt();
    }

    /**
     * True only when the www/img asset folder lists at least one entry. Any exception counts as no
     * art.
     */
    private boolean assetsHasArt() {
        try { String[] a = getAssets().list("www/img"); return a != null && a.length > 0; }
        catch (Exception e) { return false; }
    }
    /**
     * Returns the trimmed text of www/shell-mode.txt, or "" when the asset is missing or
     * unreadable.
     */
    private String embeddedShellMode() {
        try {
            InputStream in = getAssets().open("www/shell-mode.txt");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[256]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            return bo.toString("UTF-8").trim();
        } catch (Exception e) { return ""; }   // 无此文件→""
    }

    /**
     * Runs the manifest download off the UI thread. The outcome is applied on the UI thread, only
     * while the WebView still exists.
     */
    private void startEssentialDownload() {
        new Thread(() -> {
            final boolean ok = ensureEssentialResources();
            runOnUiThread(() -> {
                if (web == null) return;             // 下载期间 Activity 已销毁(如重建)
                if (ok) web.loadUrl(ORIGIN + BUNDLE_NAME);
                else { try { web.evaluateJavascript(
                           "try{window.__essFail&&window.__essFail();}catch(e){}", null); } catch (Exception ignored) {} }
            });
        }).start();
    }

    // ---- 后台检查/下载新 index.html ----
    private void checkUpdate(final boolean manual) {   // manual=true 才向前端报进度/吐司(供"资源更新"按钮)
        // Order of work: fetch index.html from the first reachable base, compare versions, write
        // it to a temporary file, swap it in, verify it and then record the version. Any failure
        // aborts before the recorded version changes.
        new Thread(() -> {
            try {
                if (manual) jsUpdateProgress(10, "检查资源更新…");
                String[] bases = updateBases();
                String ov = overrideBase();
                // Slot 0 holds the override base and may be null, which the loop skips. The
                // built-in bases follow in their fixed order.
                String[] cand = new String[bases.length + 1];
                cand[0] = ov;                                 // 用户自定义优先
                for (int i = 0; i < bases.length; i++) cand[i + 1] = bases[i];
                String burl = null, nb = null;
                for (String b : cand) {                       // 依次尝试,首个可达即用
                    if (b == null) continue;
                    // burl records the URL of the base that answered. It is used only in the
                    // detail and toast text.
                    try { burl = b.endsWith("/") ? b + BUNDLE_NAME : b + "/" + BUNDLE_NAME; nb = fetchText(burl); break; }
                    catch (Exception e) { /* try next */ }
                }
                if (nb == null) throw new IOException("连不上资源服务");
                // A remote file without a parsable tag throws. For example, remote v15 against
                // local v14 proceeds, while remote v14 against local v14 stops as already current.
                int nv = parseVersion(nb);
                int cur = localBundleFileVersion();
                if (cur <= 0) cur = getSharedPreferences("xiuxian", MODE_PRIVATE).getInt("bundle_version", 0);
                if (nv <= 0) throw new IOException("资源包缺少版本标记");
                String detail = "本地 v" + cur + " \u00B7 远端 v" + nv + " \u00B7 " + hostOf(burl) + " \u00B7 " + nb.length() + "B";
                if (nv <= cur) { if (manual) { jsFinishUpdateProgress("资源已是最新"); toast("资源已是最新（" + detail + "）"); } return; }
                // A remote page of 20000 bytes or less would be ignored by the interceptor anyway,
                // so it is rejected before anything is written.
                if (nb.length() < 20000) throw new IOException("资源包内容异常");
                if (manual) jsUpdateProgress(45, "资源包已下载，准备写入…");
                File dir = new File(getFilesDir(), "web");
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, BUNDLE_NAME);
                // Writes to index.html.tmp first, so the old file is only deleted once the
                // complete new content is on disk.
                File tmp = new File(dir, BUNDLE_NAME + ".tmp");
                FileOutputStream fos = new FileOutputStream(tmp);
                fos.write(nb.getBytes("UTF-8")); fos.close();
                if (out.exists() && !out.delete()) throw new IOException("旧资源包占用，无法替换");
                if (!tmp.renameTo(out)) throw new IOException("资源包落盘失败");
                // Rereads the written file with the interceptor's own rules. A size at or below
                // 20000 bytes or a differing tag deletes it, so the APK copy is served again.
                int verified = localBundleFileVersion();
                if (verified != nv) {
                    if (out.exists()) out.delete();
                    throw new IOException("资源包写入校验失败（v" + verified + " != v" + nv + "）");
                }
                // The version is recorded only after verification succeeds, so preferences never
                // claim a bundle that failed its check.
                getSharedPreferences("xiuxian", MODE_PRIVATE).edit().putInt("bundle_version", nv).apply();
                // Only a manual check reloads the page. A silent startup update is served from the
                // internal file the next time index.html is loaded.
                if (manual) { jsUpdateProgress(100, "资源更新完成"); toast("资源已更新到 v" + nv + "（" + hostOf(burl) + " \u00B7 " + nb.length() + "B）"); runOnUiThread(() -> { if (web != null) web.loadUrl(ORIGIN + BUNDLE_NAME); }); }
            } catch (Exception e) { if (manual) { jsFinishUpdateProgress("检查更新失败"); toast("检查更新失败：" + e.getMessage()); } }
        }).start();
    }

    // ---- 客户端(APK)自更新：读清单 /apk/latest.json ----
    private void checkApkUpdate() {
        // Unlike checkUpdate, this always reports progress and toasts, since it is only reached
        // from the bridge.
        new Thread(() -> {
            try {
                jsUpdateProgress(10, "检查客户端版本…");
                String[] r = fetchApkManifest();
                JSONObject m = new JSONObject(r[0]);
                int rc = m.optInt("versionCode", 0);
                // Compares against the installed versionCode. A missing or zero versionCode in the
                // manifest throws before any download is offered.
                int cur = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                if (rc <= 0) throw new IOException("更新清单缺少 versionCode");
                if (rc <= cur) { jsFinishUpdateProgress("客户端已是最新"); toastMain("客户端已是最新版本"); return; }
                final String vn = m.optString("versionName", "v" + rc);
                final String note = m.optString("note", "");
                // Relative apkUrl values expand to one candidate per base, while absolute http(s)
                // URLs are used as given.
                List<String> urls = resolveApkUrls(m.optString("apkUrl", ""));
                if (urls.isEmpty()) throw new IOException("更新地址无效");
                jsUpdateProgress(30, "发现新版本，等待下载…");
                // The dialog must be built on the UI thread. The download starts only if the user
                // confirms.
                runOnUiThread(() -> showApkUpdateDialog(vn, note, urls));
            } catch (Exception e) { jsFinishUpdateProgress("检查客户端更新失败"); toastMain("检查客户端更新失败：" + e.getMessage()); }
        }).start();
    }

    /**
     * The override is included only when non-empty; overrideBase itself already requires more than
     * 6 characters. The built-in bases follow in order.
     */
    private List<String> apkBaseList() {
        ArrayList<String> bases = new ArrayList<>();
        String ov = overrideBase();
        if (ov != null && ov.length() > 0) bases.add(ov);
        for (String b : updateBases()) bases.add(b);
        return bases;
    }

    /**
     * Returns the manifest text together with the base that served it, trying bases in order just
     * as fetchManifest does.
     */
    private String[] fetchApkManifest() throws Exception {
        Exception last = null;
        for (String base : apkBaseList()) {
            if (base == null || base.length() == 0) continue;
            try {
                String u = base.endsWith("/") ? base + "apk/latest.json" : base + "/apk/latest.json";
                return new String[]{ fetchText(u), base };
            } catch (Exception e) { last = e; }
        }
        throw (last != null) ? last : new IOException("连不上更新服务");
    }

    /**
     * For example, apkUrl update-2.apk with no override yields base0/apk/update-2.apk,
     * base1/apk/update-2.apk and base2/apk/update-2.apk, each tried in turn.
     */
    private List<String> resolveApkUrls(String apkUrl) {
        ArrayList<String> urls = new ArrayList<>();
        if (apkUrl == null || apkUrl.trim().length() == 0) return urls;
        String path = apkUrl.trim();
        if (path.startsWith("http://") || path.startsWith("https://")) { urls.add(path); return urls; }
        for (String base : apkBaseList()) {
            if (base == null || base.length() == 0) continue;
            urls.add(base.endsWith("/") ? base + "apk/" + path : base + "/apk/" + path);
        }
        return urls;
    }

    /**
     * Uses the manifest note as the message when present, otherwise a default line saying
     * installation starts after the download.
     */
    private void showApkUpdateDialog(String versionName, String note, final List<String> urls) {
        String msg = (note == null || note.length() == 0) ? "下载完成后会自动拉起安装界面。" : note;
        new AlertDialog.Builder(this)
            .setTitle("发现新版本 " + versionName)
            .setMessage(msg)
            .setPositiveButton("下载安装", (d, w) -> downloadAndInstallApk(urls))
            .setNegativeButton("稍后", null)
            .show();
    }

    /**
     * Every candidate URL writes to the same files/apk/update.apk, so a later attempt overwrites a
     * partial file left by a failed one.
     */
    private void downloadAndInstallApk(final List<String> urls) {
        toastMain("正在下载新版本…");
        new Thread(() -> {
            try {
                File apkDir = new File(getFilesDir(), "apk");
                if (!apkDir.exists()) apkDir.mkdirs();
                File apk = new File(apkDir, "update.apk");
                Exception last = null;
                boolean done = false;
                for (String apkUrl : urls) {
                    HttpURLConnection c = null;
                    try {
                        c = (HttpURLConnection) new URL(apkUrl).openConnection();
                        c.setConnectTimeout(6000);
                        c.setReadTimeout(30000);
                        c.setRequestProperty("Cache-Control", "no-cache");
                        int code = c.getResponseCode();
                        if (code != 200) throw new IOException("HTTP " + code);
                        // When the server sends no length (-1), the file still downloads but no
                        // percentages are reported.
                        long total = c.getContentLengthLong();
                        try (InputStream in = c.getInputStream(); FileOutputStream os = new FileOutputStream(apk)) {
                            byte[] b = new byte[16384]; int n; long got = 0; int lastPct = -1;
                            while ((n = in.read(b)) > 0) {
                                os.write(b, 0, n); got += n;
                                if (total > 0) {
                                    // For example, 20 MB received of 40 MB gives 35 + 20 * 60 / 40
                                    // = 65. Progress is pushed to the page only when the whole
                                    // percentage changes.
                                    int pct = (int)(35 + got * 60 / total);              // 下载阶段 35→95
                                    if (pct != lastPct) { lastPct = pct; jsUpdateProgress(pct, "正在下载安装包…"); }
                                }
                            }
                        }
                        // Files under 100000 bytes are treated as an error page or a truncated
                        // download, and the next URL is tried.
                        if (apk.length() < 100000) throw new IOException("安装包内容异常");
                        // A file whose package name or signatures differ from the installed app is
                        // deleted and counts as a failed attempt.
                        if (!apkMatchesInstalled(apk)) { apk.delete(); throw new IOException("安装包签名不符"); }
                        done = true; break;
                    } catch (Exception e) { last = e; }
                    finally { if (c != null) c.disconnect(); }
                }
                // Rethrows the last URL's failure, so the toast shows why the final candidate
                // failed.
                if (!done) throw (last != null) ? last : new IOException("没有可用的下载地址");
                jsUpdateProgress(100, "下载完成，准备安装…");
                // installApk starts an Activity, so it runs on the UI thread. The progress bar is
                // then shown as finished.
                runOnUiThread(() -> { installApk(apk); jsFinishUpdateProgress("准备安装"); });
            } catch (Exception e) { jsFinishUpdateProgress("下载更新失败"); toastMain("下载更新失败：" + e.getMessage()); }
        }).start();
    }

    // 安装包须与当前应用同包名、同签名
    @SuppressWarnings("deprecation")
    private boolean apkMatchesInstalled(File apk) {
        // Reads signatures of both the archive and the installed package. Arrays.equals requires
        // the same count and order of signatures, and an archive with none fails.
        try {
            PackageManager pm = getPackageManager();
            android.content.pm.PackageInfo a = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            android.content.pm.PackageInfo cur = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (a == null || cur == null || !getPackageName().equals(a.packageName)) return false;
            if (a.signatures == null || cur.signatures == null || a.signatures.length == 0) return false;
            return java.util.Arrays.equals(a.signatures, cur.signatures);
        } catch (Exception e) { return false; }
    }

    private void installApk(File apk) {
        try {
            // The content URI is built from the package name and the fixed name update.apk, which
            // is the file name downloadAndInstallApk writes. The read grant lets the package
            // installer open it.
            Uri uri = Uri.parse("content://" + getPackageName() + ".fileprovider/update.apk");
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(it);
        } catch (Exception e) { toastMain("拉起安装器失败：" + e.getMessage()); }
    }

    /**
     * Posts the toast to the UI thread, so background threads may call it directly.
     */
    private void toastMain(final String s) {
        runOnUiThread(() -> android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show());
    }

    // ---- JS 端更新进度条 ----
    private void jsUpdateProgress(final int pct, final String status) {
        // Percentages are clamped to 0–100, so 130 shows as 100 and -5 as 0. The status is escaped
        // with JSONObject.quote before being spliced into the script.
        if (web == null) return;
        final int v = Math.max(0, Math.min(100, pct));
        runOnUiThread(() -> {
            try { web.evaluateJavascript("try{window.setUpdateProgress(" + v + "," + JSONObject.quote(status == null ? "" : status) + ");}catch(e){}", null); }
            catch (Exception ignored) {}
        });
    }
    /**
     * Each script is wrapped in try so that a page without these functions, such as the splash
     * page, ignores the call.
     */
    private void jsHideUpdateProgress() {
        if (web == null) return;
        runOnUiThread(() -> { try { web.evaluateJavascript("try{window.hideUpdateProgress();}catch(e){}", null); } catch (Exception ignored) {} });
    }
    private void jsFinishUpdateProgress(final String status) {   // 到100→1.2秒后收起
        jsUpdateProgress(100, status == null ? "完成" : status);
        if (web == null) return;
        // Hides the bar 1.2 s after it reaches 100, giving the final status time to be read.
        new Handler(getMainLooper()).postDelayed(() -> jsHideUpdateProgress(), 1200);
    }

    // ---- helpers ----
    // 从 URL 取主机部分(展示用)
    private String hostOf(String url) {
        if (url == null) return "无地址";
        String t = url.trim();
        int s = t.indexOf("://");
        if (s >= 0) t = t.substring(s + 3);
        int slash = t.indexOf('/');
        if (slash >= 0) t = t.substring(0, slash);
        return t;
    }

    /**
     * Reread on every call, so a changed update_url.txt in the files directory applies without a
     * restart. Only its trimmed first line counts, and only when longer than 6 characters.
     */
    private String overrideBase() {
        try {
            File f = new File(getFilesDir(), "update_url.txt");
            if (f.exists()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                String line = br.readLine(); br.close();
                if (line != null && line.trim().length() > 6) return line.trim();
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * The built-in array itself is returned, so callers iterate it in its fixed order.
     */
    private String[] updateBases() {   // 内置候选 Base,按序尝试
        return DEFAULT_BASES;
    }

    /**
     * Finds the first "bundle-version" and then the first content=" after it. For example, <meta
     * name="bundle-version" content="42"> gives 42. A missing tag or non-numeric content gives 0.
     */
    private static int parseVersion(String html) {
        String key = "bundle-version";
        int i = html.indexOf(key); if (i < 0) return 0;
        int c = html.indexOf("content=\"", i); if (c < 0) return 0;
        int s = c + "content=\"".length(); int e = html.indexOf('"', s);
        if (e < 0) return 0;
        try { return Integer.parseInt(html.substring(s, e).trim()); } catch (Exception x) { return 0; }
    }

    /**
     * No status check is needed, because HttpURLConnection.getInputStream throws for 4xx and 5xx
     * responses. Callers catch that and try the next base.
     */
    private String fetchText(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        try {
            c.setConnectTimeout(6000); c.setReadTimeout(60000);
            c.setRequestProperty("Cache-Control", "no-cache");
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            copy(in, bo); in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } finally { c.disconnect(); }
    }

    /**
     * Copies until read returns no more bytes, then flushes the destination.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[16384]; int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        out.flush();
    }

    /**
     * Each entry is written under destDir. Entries whose canonical path falls outside destDir are
     * skipped, and missing parent folders are created.
     */
    private static void unzip(File zip, File destDir) throws IOException {
        if (!destDir.exists() && !destDir.mkdirs()) throw new IOException("无法创建目录");
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        byte[] b = new byte[16384];
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            File out = new File(destDir, e.getName());
            if (!out.getCanonicalPath().startsWith(destDir.getCanonicalPath())) continue; // 防穿越
            if (e.isDirectory()) { out.mkdirs(); zin.closeEntry(); continue; }
            File parent = out.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            FileOutputStream os = new FileOutputStream(out);
            int n;
            while ((n = zin.read(b)) > 0) os.write(b, 0, n);
            os.close();
            zin.closeEntry();
        }
        zin.close();
    }

    /**
     * Removes a directory depth-first, deleting files before their parent folders.
     */
    private static void deleteDir(File d) {
        if (d == null || !d.exists()) return;
        File[] kids = d.listFiles();
        if (kids != null) for (File k : kids) { if (k.isDirectory()) deleteDir(k); else k.delete(); }
        d.delete();
    }

    /**
     * The sticky immersive flags hide both bars and let content lay out beneath them. A swipe
     * shows the bars only temporarily.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private boolean isLandscape() {   // 屏幕几何宽>=高 且 配置为横屏
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels >= dm.heightPixels
            && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Retries up to 3 times at 400 ms intervals. Starting at 800 ms, a device that never turns
     * ends with the rotated fallback after about 2 s.
     */
    private void ensureLandscape() {
        if (isLandscape()) { undoRotatedFallback(); return; }
        if (landTries < 3) {                          // 最多重试3次,不无限轮询
            landTries++;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            new Handler(getMainLooper()).postDelayed(this::ensureLandscape, 400);
            return;
        }
        applyRotatedFallback();                       // 三次仍非横屏,旋转整个画面兜底
    }

    // 回退:绕左上角顺时针旋转整棵内容90°,宽高互换并右移一个屏宽,占满竖屏
    private void applyRotatedFallback() {
        // On a 1080x2400 portrait screen the root becomes 2400 wide and 1080 tall and is rotated
        // about its top-left corner. It then spans -1080..0 horizontally, so shifting it right by
        // 1080 fills the screen.
        if (root == null || rotated) return;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        if (w >= h) return;                           // 已是横屏几何,不动
        rotated = true;
        root.setPivotX(0f);
        root.setPivotY(0f);
        root.setRotation(90f);
        // 盒子宽高互换:宽=屏高、高=屏宽
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(h, w);
        lp.leftMargin = 0; lp.topMargin = 0;
        root.setLayoutParams(lp);
        root.setTranslationX(w);                      // 绕(0,0)顺转90°后整块落在左侧,右移一个屏宽贴回屏内
        root.setTranslationY(0f);
    }

    /**
     * Restores full-size layout and clears rotation and translation. It is reached from
     * ensureLandscape once a real landscape configuration appears.
     */
    private void undoRotatedFallback() {
        if (root == null || !rotated) return;
        rotated = false;
        root.setRotation(0f);
        root.setTranslationX(0f);
        root.setTranslationY(0f);
        root.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies immersive mode each time focus returns, for example after a dialog or the
        // system bars were pulled down.
        if (hasFocus) hideSystemUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        if (!isLandscape()) {                 // 切回时可能丢横屏：重置重试并再强制一次
            // Resetting the counter gives ensureLandscape three fresh retries. Any rotated
            // fallback stays in place until a real landscape configuration is seen.
            landTries = 0;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            new Handler(getMainLooper()).postDelayed(this::ensureLandscape, 500);
        }
        if (web != null) {
            web.onResume();
            // Resumes the page's background music when the page exposes BGM.resume, after the
            // WebView itself is resumed.
            web.evaluateJavascript("try{if(window.BGM&&BGM.resume)BGM.resume();}catch(e){}", null);
        }
    }

    @Override
    protected void onPause() {
        if (web != null) {
            // 挂起 BGM + 通知前端进入后台并触发存档
            web.evaluateJavascript("try{if(window.BGM&&BGM.suspend)BGM.suspend();window.dispatchEvent(new Event('apphide'));save&&save();}catch(e){}", null);
            // Runs after the script is queued, so the page can suspend music and save before
            // WebView pauses.
            web.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only chooser results are handled. With no selection or a cancel, uris stays null, which
        // tells the page nothing was chosen.
        if (req != REQ_FEED_FILE) return;
        Uri[] uris = null;
        if (res == RESULT_OK && data != null) {
            // A multiple selection arrives as ClipData. A single pick arrives only as getData.
            if (data.getClipData() != null) {
                int n = data.getClipData().getItemCount();
                uris = new Uri[n];
                for (int i = 0; i < n; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data.getData() != null) {
                uris = new Uri[] { data.getData() };
            }
        }
        // The field is cleared before the callback is invoked, so each chooser callback is
        // answered exactly once.
        ValueCallback<Uri[]> cb = fileCallback; fileCallback = null;
        if (cb != null) cb.onReceiveValue(uris);
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);   // 退到后台而不结束
    }

    @Override
    protected void onDestroy() {
        // Loading about:blank first stops the page's scripts and media. Nulling the field signals
        // background threads to skip their UI updates.
        if (web != null) { web.loadUrl("about:blank"); web.destroy(); web = null; }
        super.onDestroy();
    }
}

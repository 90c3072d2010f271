/*
 * Runs the whole app as one full-screen WebView that shows bundled HTML from the assets/www folder
 * through a virtual https host, with a splash image on top until a page finishes loading. On first
 * launch it opens the intro page; the page then calls the JavaScript bridge to save that the intro
 * is done and switch to index.html. Deeplinks from ACTION_VIEW intents are reduced to a route,
 * checked against ROUTE_OK, and either passed to the page's __applyDeeplink function or held in
 * pendingRoute until a page other than the intro finishes. Umeng only pre-initializes at start and
 * fully initializes when the page reports consent.
 */
package com.branelix.yuanli;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {

  private static final String PREF = "yuanli";
  private static final String KEY_INTRO_DONE = "intro_done";
  private static final String ENTRY_INTRO = "intro.html";
  private static final String ENTRY_LOGIN = "index.html";
  private static final String ASSET_HOST = "appassets.androidplatform.net";
  private static final String PREFIX = "/assets/www/";
  private static final String BASE = "https://" + ASSET_HOST + PREFIX;

  /**
   * Anchored at both ends: one listed first segment, optionally followed by a single segment of 1
   * to 40 letters, digits, underscores or hyphens; "/post/abc_12" passes, while "/post/a/b",
   * "/post/" and "/home?x=1" fail.
   */
  private static final Pattern ROUTE_OK = Pattern.compile(
      "^/(home|neighbor|board|post|publish|notice|vote|messages|chat|friends|profile|my-posts|my-help|settings|about)(/[A-Za-z0-9_-]{1,40})?$");
  private static final int REQ_NOTIF = 1001;
  /**
   * The splash stays at least SPLASH_MIN_MS after onCreate even if the page is faster, and is
   * hidden after SPLASH_MAX_MS even if no page ever finishes.
   */
  private static final long SPLASH_MIN_MS = 1400;
  private static final long SPLASH_MAX_MS = 6000;

  private WebView web;
  private ImageView splash;
  private long startedAt;
  /**
   * Set by the first onPageFinished and never reset.
   */
  private boolean pageReady = false;
  private String pendingRoute;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Taken before any load so maybeHideSplash measures the minimum splash time from activity
    // creation.
    startedAt = System.currentTimeMillis();
    Umeng.preInit(this);

    Window window = getWindow();
    window.setStatusBarColor(getColor(R.color.bar_bg));
    window.setNavigationBarColor(getColor(R.color.bar_bg));

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(getColor(R.color.page_bg));

    web = new WebView(this);
    web.setBackgroundColor(getColor(R.color.web_bg));
    // Stays invisible behind the splash until hideSplash makes it visible just as the fade starts.
    web.setVisibility(View.INVISIBLE);
    FrameLayout.LayoutParams wlp =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    root.addView(web, wlp);

    splash = new ImageView(this);
    splash.setImageResource(R.drawable.splash);
    splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
    splash.setBackgroundColor(getColor(R.color.page_bg));
    FrameLayout.LayoutParams slp =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Added after the WebView so the FrameLayout draws it on top.
    root.addView(splash, slp);
    setContentView(root);

    configureWebView();
    // Registered before the first loadUrl so the first page can call YuanLiBridge.
    web.addJavascriptInterface(new Bridge(), "YuanLiBridge");
    Umeng.onAppStart(this);

    // A missing key counts as not done, so a fresh install or cleared data starts on intro.html.
    boolean firstRun = !prefs().getBoolean(KEY_INTRO_DONE, false);
    Log.i("YuanLi", "onCreate: introDone="
        + prefs().getBoolean(KEY_INTRO_DONE, false) + " firstRun=" + firstRun
        + " entry=" + (firstRun ? ENTRY_INTRO : ENTRY_LOGIN));
    web.loadUrl(BASE + (firstRun ? ENTRY_INTRO : ENTRY_LOGIN));
    // No page has finished yet, so an accepted launch deeplink always goes into pendingRoute here.
    handleDeeplink(getIntent());

    splash.postDelayed(new Runnable() {
      @Override public void run() { hideSplash(); }
    }, SPLASH_MAX_MS);
  }

  private SharedPreferences prefs() {
    return getSharedPreferences(PREF, MODE_PRIVATE);
  }

  private void configureWebView() {
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setUseWideViewPort(false);
    s.setLoadWithOverviewMode(false);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setTextZoom(100);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    web.setScrollbarFadingEnabled(true);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

    web.setWebViewClient(new WebViewClient() {
      // serveAsset returns null for any other host or path, which lets the WebView fetch that
      // request normally.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return serveAsset(request.getUrl());
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri u = request.getUrl();
        // Links on the asset host load in the WebView; any other URL goes to another app through
        // ACTION_VIEW, and any failure there, such as no handler, is ignored while the WebView
        // still skips the load.
        if (u != null && ASSET_HOST.equals(u.getHost())) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        return true;
      }
      @Override public void onPageFinished(WebView view, String url) {
        Log.i("YuanLi", "onPageFinished: " + url);
        pageReady = true;
        maybeHideSplash();
        // Fires for each finished load, so the held route waits through the intro and is sent once
        // index.html finishes; it is cleared before delivery so it is sent only once.
        if (pendingRoute != null && url != null && url.indexOf(ENTRY_INTRO) < 0) {
          String r = pendingRoute; pendingRoute = null;
          deliverRoute(r);
        }
      }
    });
    web.setWebChromeClient(new WebChromeClient());
  }

  /**
   * Maps a URL such as ".../assets/www/css/app.css" to the asset "www/css/app.css" served as
   * text/css in utf-8; "/assets/www/" alone serves index.html, and any path containing ".." or
   * naming a missing asset gets a 404.
   */
  private WebResourceResponse serveAsset(Uri uri) {
    if (uri == null || !ASSET_HOST.equals(uri.getHost())) return null;
    String path = uri.getPath();
    if (path == null || !path.startsWith(PREFIX)) return null;
    String rel = path.substring(PREFIX.length());
    if (rel.length() == 0) rel = "index.html";
    if (rel.contains("..")) return notFound();
    try {
      InputStream in = getAssets().open("www/" + rel);
      String mime = guessMime(rel);
      // Only text-like types get a charset: "application/javascript" matches "javascript" and
      // "image/svg+xml" matches "xml", while PNG or font files get null.
      boolean text = mime.startsWith("text/") || mime.contains("javascript")
          || mime.contains("json") || mime.contains("xml");
      WebResourceResponse resp = new WebResourceResponse(mime, text ? "utf-8" : null, in);
      Map<String, String> h = new HashMap<>();
      h.put("Cache-Control", "no-cache");
      resp.setResponseHeaders(h);
      return resp;
    } catch (IOException e) {
      return notFound();
    }
  }

  /**
   * Compares the lowercased name, so "LOGO.PNG" gives image/png; an unknown or missing extension
   * gives application/octet-stream.
   */
  private static String guessMime(String f) {
    String x = f.toLowerCase();
    if (x.endsWith(".html") || x.endsWith(".htm")) return "text/html";
    if (x.endsWith(".js"))  return "application/javascript";
    if (x.endsWith(".css")) return "text/css";
    if (x.endsWith(".json")) return "application/json";
    if (x.endsWith(".png")) return "image/png";
    if (x.endsWith(".jpg") || x.endsWith(".jpeg")) return "image/jpeg";
    if (x.endsWith(".webp")) return "image/webp";
    if (x.endsWith(".svg")) return "image/svg+xml";
    if (x.endsWith(".gif")) return "image/gif";
    if (x.endsWith(".ico")) return "image/x-icon";
    if (x.endsWith(".woff2")) return "font/woff2";
    if (x.endsWith(".woff")) return "font/woff";
    if (x.endsWith(".ttf")) return "font/ttf";
    return "application/octet-stream";
  }

  /**
   * A 404 with an empty body and no headers, built fresh on each call.
   */
  private static WebResourceResponse notFound() {
    Map<String, String> h = new HashMap<>();
    return new WebResourceResponse("text/plain", "utf-8", 404,
        "Not Found", h, new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Trace: a page finishing 500 ms after onCreate gives remain 900, so hiding is posted 900 ms
   * later; at 2000 ms remain is -600 and it hides at once. Once the splash is gone, later page
   * loads return early.
   */
  private void maybeHideSplash() {
    if (splash == null || splash.getVisibility() != View.VISIBLE) return;
    long elapsed = System.currentTimeMillis() - startedAt;
    long remain = SPLASH_MIN_MS - elapsed;
    if (remain <= 0) hideSplash(); else splash.postDelayed(new Runnable() {
      @Override public void run() { hideSplash(); }
    }, remain);
  }

  /**
   * Several timers can reach this; the visibility check makes calls after the fade has ended do
   * nothing.
   */
  private void hideSplash() {
    if (splash == null || splash.getVisibility() != View.VISIBLE) return;
    web.setVisibility(View.VISIBLE);
    splash.animate().alpha(0f).setDuration(260).withEndAction(new Runnable() {
      @Override public void run() { if (splash != null) splash.setVisibility(View.GONE); }
    }).start();
  }

  private void requestNotificationPermissionIfNeeded() {
    // Runtime notification permission exists only from API 33 (TIRAMISU), so older devices return
    // here; errors are logged, not thrown.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    try {
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          == PackageManager.PERMISSION_GRANTED) return;
      requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
      Log.i("YuanLi", "已弹出通知权限申请");
    } catch (Throwable t) {
      Log.w("YuanLi", "申请通知权限失败：" + t);
    }
  }

  /**
   * Picks the route in order: the "path" query parameter, then "url", then "/" + host + path, so a
   * URI with host "chat" and path "/u12" and no parameters becomes "/chat/u12". Empty results and
   * routes failing ROUTE_OK are logged and dropped.
   */
  private void handleDeeplink(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri u = intent.getData();
    if (u == null) return;
    String path = u.getQueryParameter("path");
    if (path == null || path.isEmpty()) path = u.getQueryParameter("url");
    if (path == null || path.isEmpty()) {
      String host = u.getHost();
      String p = u.getPath();
      if (host != null && !host.isEmpty()) path = "/" + host + (p == null ? "" : p);
    }
    if (path == null || path.isEmpty()) {
      Log.i("YuanLi", "deeplink: 无可用的 path 参数，" + u);
      return;
    }
    if (!ROUTE_OK.matcher(path).matches()) {
      Log.w("YuanLi", "deeplink: 路由未通过白名单，已忽略：" + path);
      return;
    }
    Log.i("YuanLi", "deeplink: 接受路由 " + path);
    // Before the first page finishes, or while the intro shows, only the latest route is kept, and
    // a later deeplink replaces an earlier unsent one.
    if (!pageReady || String.valueOf(web.getUrl()).indexOf(ENTRY_INTRO) >= 0) { pendingRoute = path; return; }
    deliverRoute(path);
  }

  /**
   * JSONObject.quote turns the route into a quoted JavaScript string literal; the && guard makes
   * the call do nothing when the page does not define __applyDeeplink, and the route is not
   * retried.
   */
  private void deliverRoute(final String route) {
    final String js = "window.__applyDeeplink&&window.__applyDeeplink(" + JSONObject.quote(route) + ")";
    // evaluateJavascript must run on the UI thread; deliverRoute is also reached from the
    // UI-thread onPageFinished, where this runs at once.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (web != null) { web.evaluateJavascript(js, null); Log.i("YuanLi", "deeplink: 已投递给 H5 -> " + route); }
      }
    });
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent returning the newest intent; a deeplink to the running activity passes the
    // same checks as at launch.
    setIntent(intent);
    handleDeeplink(intent);
  }

  @Override public void onBackPressed() {
    // Back steps through WebView history first and leaves the activity only when there is none.
    if (web != null && web.canGoBack()) { web.goBack(); return; }
    super.onBackPressed();
  }

  /**
   * Umeng calls here do nothing until Umeng.init has run.
   */
  @Override protected void onPause()  { if (web != null) web.onPause();  Umeng.onPause(this);  super.onPause(); }
  @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); Umeng.onResume(this); }
  @Override protected void onDestroy(){ if (web != null) web.destroy(); super.onDestroy(); }

  /**
   * Exposed to page scripts as YuanLiBridge; its methods run on a WebView background thread, so
   * each WebView call is posted through runOnUiThread.
   */
  public class Bridge {
    @JavascriptInterface public void enterYuanli() {
      Log.i("YuanLi", "enterYuanli() 被调用 -> 标记已看引导并进入登录页");
      // The flag is written before the reload, so later cold starts open index.html.
      prefs().edit().putBoolean(KEY_INTRO_DONE, true).apply();
      runOnUiThread(new Runnable() { @Override public void run() { web.loadUrl(BASE + ENTRY_LOGIN); } });
    }
    @JavascriptInterface public void replayIntro() {
      // Clearing the flag also makes the next cold start show the intro again until enterYuanli is
      // called.
      prefs().edit().putBoolean(KEY_INTRO_DONE, false).apply();
      runOnUiThread(new Runnable() { @Override public void run() { web.loadUrl(BASE + ENTRY_INTRO); } });
    }
    @JavascriptInterface public String platform() { return "android"; }
    @JavascriptInterface public void log(String msg) { Log.i("YuanLi", "[H5] " + msg); }

    @JavascriptInterface public void consent() {
      Log.i("YuanLi", "consent() 被调用 -> 用户已同意隐私政策，初始化友盟（统计 + 推送）");
      // Runs on the bridge thread; Umeng.init is synchronized and returns at once after its first
      // full run, so repeated consent calls only repeat the permission check, which returns early
      // once granted.
      Umeng.init(MainActivity.this);
      runOnUiThread(new Runnable() { @Override public void run() { requestNotificationPermissionIfNeeded(); } });
    }
  }
}

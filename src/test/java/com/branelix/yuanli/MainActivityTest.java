/*
 * Checks MainActivity under Robolectric: its first page, splash timing, asset serving and link
 * routing, the back key, bridge calls, deeplink delivery, consent with the Umeng start, and
 * WebView lifecycle. launch keeps the current controller, activity, WebView and WebViewClient in
 * fields for the helpers. finish plays onPageFinished for a bundled page, and idle advances the
 * main looper's clock so delayed posts run. SharedPreferences persist across launches within one
 * test, so a relaunch reads what the previous activity wrote.
 */
package com.branelix.yuanli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Every bundled page's URL starts with this. The tests expect only this host and path to be
   * served.
   */
  private static final String BASE = "https://appassets.androidplatform.net/assets/www/";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private WebViewClient client;

  private void launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = LaunchApp.webView(activity);
    client = shadowOf(web).getWebViewClient();
  }

  private void launch() {
    // No data, so no deeplink is pending.
    launch(new Intent(Intent.ACTION_MAIN));
  }

  private void finish(String page) {
    client.onPageFinished(web, BASE + page);
  }

  private MainActivity.Bridge bridge() {
    return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("YuanLiBridge");
  }

  private SharedPreferences prefs() {
    // The file the app keeps intro_done and privacy_consent_at in.
    return activity.getSharedPreferences("yuanli", 0);
  }

  private WebResourceResponse get(String url) {
    return client.shouldInterceptRequest(web, LaunchApp.request(url));
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static String deeplinkJs(String escapedRoute) {
    // The route is passed already escaped, each slash preceded by a backslash. Example:
    // /post/abc_12 is expected as \/post\/abc_12.
    return "window.__applyDeeplink&&window.__applyDeeplink(\"" + escapedRoute + "\")";
  }

  private static long logCount(String part) {
    // Counts every log of the test so far whose message contains part, regardless of tag or level.
    return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(part)).count();
  }

  @Test
  public void launchOpensIntroUnderSplashOnFirstRunAndIndexOnceIntroIsDone() {
    launch();
    assertEquals(BASE + "intro.html", shadowOf(web).getLastLoadedUrl());
    // The WebView stays invisible under the splash until the splash goes.
    assertEquals(View.INVISIBLE, web.getVisibility());
    assertEquals(View.VISIBLE, LaunchApp.splash(web).getVisibility());
    assertEquals(0xFFD9542C, activity.getWindow().getStatusBarColor());
    assertEquals(0xFFFFFFFF, shadowOf(web).getBackgroundColor());

    // commit writes synchronously, so the next launch sees intro_done and opens index.html.
    prefs().edit().putBoolean("intro_done", true).commit();
    launch();
    assertEquals(BASE + "index.html", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void splashStaysForAtLeast1400msAndGoesAt6sWithoutAFinishedPage() {
    launch();
    finish("intro.html");
    // The page has finished, yet the splash holds at 1300 ms and is gone by 1800 ms.
    idle(1300);
    assertEquals(View.VISIBLE, LaunchApp.splash(web).getVisibility());
    assertEquals(View.INVISIBLE, web.getVisibility());
    idle(500);
    assertEquals(View.GONE, LaunchApp.splash(web).getVisibility());
    assertEquals(View.VISIBLE, web.getVisibility());

    // This launch never finishes a page: the splash still shows at 5900 ms and is gone by 6400 ms.
    launch();
    idle(5900);
    assertEquals(View.VISIBLE, LaunchApp.splash(web).getVisibility());
    idle(500);
    assertEquals(View.GONE, LaunchApp.splash(web).getVisibility());
  }

  @Test
  public void servesBundledPagesAndAnswers404ForTraversalAndMissingFiles() throws Exception {
    launch();
    WebResourceResponse intro = get(BASE + "intro.html");
    assertEquals("text/html", intro.getMimeType());
    assertEquals("utf-8", intro.getEncoding());
    assertEquals("no-cache", intro.getResponseHeaders().get("Cache-Control"));
    assertArrayEquals(activity.getAssets().open("www/intro.html").readAllBytes(), intro.getData().readAllBytes());
    // BASE itself, a directory, is answered with index.html.
    assertArrayEquals(activity.getAssets().open("www/index.html").readAllBytes(), get(BASE).getData().readAllBytes());

    // A path climbing out of www and a missing file both get an empty 404 rather than null, which
    // would let the WebView load the URL itself.
    for (String bad : new String[] {BASE + "../AndroidManifest.xml", BASE + "missing.js"}) {
      WebResourceResponse r = get(bad);
      assertEquals(404, r.getStatusCode());
      assertEquals(0, r.getData().readAllBytes().length);
    }
    // Another host, or the asset host outside assets/www, is not intercepted.
    assertNull(get("https://example.com/assets/www/index.html"));
    assertNull(get("https://appassets.androidplatform.net/other/index.html"));
  }

  @Test
  public void linksOnTheAssetHostStayAndOthersGoToAnOutsideApp() {
    launch();
    assertFalse(client.shouldOverrideUrlLoading(web, LaunchApp.request(BASE + "index.html")));
    // true means the app took the navigation over and started a VIEW activity for it.
    assertTrue(client.shouldOverrideUrlLoading(web, LaunchApp.request("https://example.com/a")));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.parse("https://example.com/a"), started.getData());
  }

  @Test
  public void backGoesBackInTheWebViewElseClosesTheActivity() {
    launch();
    // The shadow's history is set by hand, since the activity decides by canGoBack.
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void bridgeMarksTheIntroDoneOrReplaysIt() {
    launch();
    bridge().enterYuanli();
    assertTrue(prefs().getBoolean("intro_done", false));
    assertEquals(BASE + "index.html", shadowOf(web).getLastLoadedUrl());

    // The relaunch reads the intro_done that enterYuanli wrote.
    launch();
    assertEquals(BASE + "index.html", shadowOf(web).getLastLoadedUrl());
    bridge().replayIntro();
    assertFalse(prefs().getBoolean("intro_done", true));
    assertEquals(BASE + "intro.html", shadowOf(web).getLastLoadedUrl());
    assertEquals("android", bridge().platform());
  }

  @Test
  public void deeplinkAtLaunchWaitsForTheFirstPageAfterTheIntroAndIsSentOnce() {
    launch(new Intent(Intent.ACTION_VIEW, Uri.parse("yuanli://post/abc_12")));
    finish("intro.html");
    // Nothing is evaluated while the intro is showing, so the deeplink stays pending.
    assertNull(shadowOf(web).getLastEvaluatedJavascript());

    bridge().enterYuanli();
    finish("index.html");
    assertEquals(deeplinkJs("\\/post\\/abc_12"), shadowOf(web).getLastEvaluatedJavascript());
    // The marker shows that a second finish of index.html evaluates nothing new.
    web.evaluateJavascript("marker", null);
    finish("index.html");
    assertEquals("marker", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void deeplinkWhileRunningWaitsOutTheIntroThenIsSentAtOnceWhenItsRouteIsAllowed() {
    launch();
    finish("intro.html");
    // Arrives after the intro finished, but still waits for the first page after the intro.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("yuanli://open?path=/home")));
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    bridge().enterYuanli();
    finish("index.html");
    assertEquals(deeplinkJs("\\/home"), shadowOf(web).getLastEvaluatedJavascript());
    // Once a page after the intro has finished, a deeplink is evaluated at once. Both the path and
    // url query parameters give the route.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("yuanli://open?url=/vote/7")));
    assertEquals(deeplinkJs("\\/vote\\/7"), shadowOf(web).getLastEvaluatedJavascript());
    // A post route with two segments is not allowed, so the last evaluated script stays the
    // previous one.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("yuanli://post/a/b")));
    assertEquals(deeplinkJs("\\/vote\\/7"), shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void consentStartsUmengOnceAndNothingWithoutAnAppKey() {
    launch();
    // Edits the shadow package manager's own package info, so the app's next metadata read sees
    // the change.
    Bundle meta = shadowOf(activity.getPackageManager())
        .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
    String key = meta.getString("UMENG_APPKEY");
    meta.remove("UMENG_APPKEY");
    bridge().consent();
    idle(100);
    assertFalse(Umeng.isInited());
    // With the key missing, the app logs its skip once and Umeng stays uninitialised.
    assertEquals(1, logCount("清单里没有 UMENG_APPKEY，跳过初始化"));

    meta.putString("UMENG_APPKEY", key);
    bridge().consent();
    idle(100);
    assertTrue(Umeng.isInited());
    long consentAt = prefs().getLong("privacy_consent_at", 0);
    assertTrue(consentAt > 0);
    // After consent, registration succeeds once and onAppStart is reported once.
    assertEquals(1, logCount("推送注册成功 deviceToken="));
    assertEquals(1, logCount("已上报 onAppStart"));
    // Consent also requests the notification permission.
    assertEquals("android.permission.POST_NOTIFICATIONS",
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    // Lets 10 ms pass so that a rewritten timestamp would differ.
    idle(10);
    bridge().consent();
    idle(100);
    // A repeated consent keeps the first timestamp and does not register again.
    assertEquals(consentAt, prefs().getLong("privacy_consent_at", 0));
    assertEquals(1, logCount("推送注册成功 deviceToken="));
  }

  @Test
  public void lifecycleResumesPausesAndDestroysTheWebView() {
    launch();
    // setup resumed the activity, which resumed its WebView.
    assertTrue(shadowOf(web).wasOnResumeCalled());
    controller.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    controller.stop().destroy();
    assertTrue(shadowOf(web).wasDestroyCalled());
  }
}

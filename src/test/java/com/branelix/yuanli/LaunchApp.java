/*
 * Plays a scripted session of MainActivity under Robolectric. run launches the activity, from a
 * VIEW intent if the deeplink property is set, then performs each action in turn. Whenever an
 * action changes the WebView's last loaded URL, show serves and finishes that page. controller,
 * activity and web always refer to the current activity and are replaced on every launch. The
 * static helpers are shared with MainActivityTest.
 */
package com.branelix.yuanli;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app in its host, Robolectric, doing the launcher's part and the WebView's.
 * {@code mvn -q test -Dtest=LaunchApp [-Ddeeplink=URI] [-Dactions=A,B]}: the user's actions in
 * order, each a bridge call that the page makes, a deeplink that reaches the running app, a link
 * the page opens, the back key, or closing the app and launching it again. Each page the app loads
 * is served through the app's own WebViewClient and finished.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  /**
   * Index of the next ShadowLog entry to print. It is never reset, so each log line is printed
   * once, even across relaunches.
   */
  private int logged;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  @Test
  public void run() throws Exception {
    String link = System.getProperty("deeplink");
    launch(link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    // An empty property yields one empty string, which is skipped.
    for (String action : System.getProperty("actions", "").split(",")) {
      if (action.isEmpty()) continue;
      String[] nameArg = action.split("=", 2);
      // Compared after the action to tell whether a new page was asked for.
      String before = shadowOf(web).getLastLoadedUrl();
      if (action.equals("launch")) {
        // Closes the running activity and starts a fresh one from the launcher. launch shows the
        // page itself, so the common tail is skipped.
        close();
        launch(null);
        continue;
      } else if (action.equals("back")) {
        activity.onBackPressed();
        System.out.println("back: " + (activity.isFinishing() ? "activity finished" : "WebView went back"));
      } else if (nameArg[0].equals("link")) {
        // Delivers the intent to the running activity, as when a deeplink reaches an app that is
        // already open.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(nameArg[1])));
        printLogs();
        System.out.println(action + ": last JavaScript: " + shadowOf(web).getLastEvaluatedJavascript());
      } else if (nameArg[0].equals("open")) {
        // true means the client handed the URL to another app, whose intent is then the next
        // started activity.
        boolean consumed = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(nameArg[1]));
        System.out.println(action + ": " + (consumed
            ? "handed on: " + shadowOf(activity).getNextStartedActivity() : "stays in the WebView"));
        if (!consumed) {
          // Clearing before ensures show runs even if this URL was also the one loaded last.
          web.loadUrl(nameArg[1]);
          before = "";
        }
      } else {
        // Any other action is a bridge method called reflectively: a bare name calls the
        // no-argument method, and name=value calls the one taking a String.
        Object bridge = shadowOf(web).getJavascriptInterface("YuanLiBridge");
        Method m = nameArg.length == 1 ? bridge.getClass().getMethod(action)
            : bridge.getClass().getMethod(nameArg[0], String.class);
        Object result = nameArg.length == 1 ? m.invoke(bridge) : m.invoke(bridge, nameArg[1]);
        System.out.println("bridge: " + action + (result == null ? "" : " -> " + result));
      }
      // Runs the tasks the action posted before checking for a new page.
      shadowOf(Looper.getMainLooper()).idle();
      if (!before.equals(shadowOf(web).getLastLoadedUrl())) show();
      else printLogs();
    }
    close();
  }

  /** Starts the app from the launcher, or from a VIEW intent, and shows its first page. */
  private void launch(Intent view) throws Exception {
    Intent intent = view != null ? view : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    System.out.println("launch: " + intent);
    // setup runs create, start, resume and visible, so the first page has already been asked for.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = webView(activity);
    show();
  }

  private void close() {
    // The full pause, stop and destroy sequence is what records the WebView calls printed below.
    controller.pause().stop().destroy();
    printLogs();
    System.out.println("closed: WebView resumed " + shadowOf(web).wasOnResumeCalled() + ", paused "
        + shadowOf(web).wasOnPauseCalled() + ", destroyed " + shadowOf(web).wasDestroyCalled());
  }

  /** Serves the page the activity last asked for through its WebViewClient, then finishes it. */
  private void show() throws Exception {
    printLogs();
    String url = shadowOf(web).getLastLoadedUrl();
    WebViewClient client = shadowOf(web).getWebViewClient();
    System.out.println("loaded: " + url);
    // The page comes only from the app's interceptor, as a real WebView would request it.
    WebResourceResponse r = client.shouldInterceptRequest(web, request(url));
    byte[] body = r.getData().readAllBytes();
    Matcher h1 = Pattern.compile("<h1>(.*)</h1>").matcher(new String(body, StandardCharsets.UTF_8));
    // A response made without a status is answered 200 OK by the WebView.
    System.out.println("served: " + (r.getStatusCode() == 0 ? 200 : r.getStatusCode()) + " " + r.getMimeType()
        + "; " + r.getEncoding() + ", " + body.length + " bytes" + (h1.find() ? ", <h1> " + h1.group(1) : ""));
    // Records the URL in the shadow history, as a real load would, before onPageFinished.
    shadowOf(web).pushEntryToHistory(url);
    client.onPageFinished(web, url);
    // Two seconds is past the splash minimum, which MainActivityTest places between 1300 and 1800
    // ms after a finished page. The printed state is therefore settled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    printLogs();
    System.out.println("splash " + (splash(web).getVisibility() == View.VISIBLE ? "shown" : "gone")
        + ", WebView " + (web.getVisibility() == View.VISIBLE ? "shown" : "hidden")
        + ", last JavaScript: " + shadowOf(web).getLastEvaluatedJavascript());
  }

  private void printLogs() {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
    for (; logged < logs.size(); logged++) {
      ShadowLog.LogItem item = logs.get(logged);
      if (item.tag.startsWith("YuanLi") || item.tag.equals("PushAgent")) {
        // Log.VERBOSE is 2, so levels 2 to 6 index "VDIWE" in order.
        System.out.println("log " + "VDIWE".charAt(item.type - Log.VERBOSE) + "/" + item.tag + ": " + item.msg);
      }
    }
  }

  static WebView webView(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Relies on the layout: a container as content's first child, with the WebView first inside
    // it. splash takes the next child of that same container.
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  static View splash(WebView web) {
    return ((ViewGroup) web.getParent()).getChildAt(1);
  }

  /**
   * A main-frame GET with no headers, gesture or redirect. The client routes and serves by URL.
   */
  static WebResourceRequest request(final String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}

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
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app in its host, Robolectric, doing the launcher's part and the WebView's.
 * {@code mvn -q test -Dtest=LaunchApp [-Ddeeplink=URI] [-Dbridge=enterYuanli,consent,log=hi]}:
 * the bridge calls are what the page's buttons call; each page the app loads is served through the
 * app's own WebViewClient and finished.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  private int logged;

  @Test
  public void run() throws Exception {
    String link = System.getProperty("deeplink");
    Intent intent = link == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    WebView web = webView(activity);
    show(activity, web);
    for (String call : System.getProperty("bridge", "").split(",")) {
      if (call.isEmpty()) continue;
      String[] nameArg = call.split("=", 2);
      String before = shadowOf(web).getLastLoadedUrl();
      Object bridge = shadowOf(web).getJavascriptInterface("YuanLiBridge");
      Method m = nameArg.length == 1 ? bridge.getClass().getMethod(call)
          : bridge.getClass().getMethod(nameArg[0], String.class);
      Object result = nameArg.length == 1 ? m.invoke(bridge) : m.invoke(bridge, nameArg[1]);
      System.out.println("bridge: " + call + (result == null ? "" : " -> " + result));
      shadowOf(Looper.getMainLooper()).idle();
      if (!before.equals(shadowOf(web).getLastLoadedUrl())) show(activity, web);
      else printLogs();
    }
  }

  /** Serves the page the activity last asked for through its WebViewClient, then finishes it. */
  private void show(MainActivity activity, WebView web) throws Exception {
    printLogs();
    String url = shadowOf(web).getLastLoadedUrl();
    WebViewClient client = shadowOf(web).getWebViewClient();
    WebResourceResponse r = client.shouldInterceptRequest(web, request(url));
    System.out.println("loaded: " + url);
    // A response made without a status is answered 200 OK by the WebView.
    System.out.println("served: " + (r.getStatusCode() == 0 ? 200 : r.getStatusCode()) + " " + r.getMimeType() + "; " + r.getEncoding()
        + ", " + r.getData().readAllBytes().length + " bytes");
    client.onPageFinished(web, url);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    printLogs();
    View splash = ((ViewGroup) web.getParent()).getChildAt(1);
    System.out.println("splash " + (splash.getVisibility() == View.VISIBLE ? "shown" : "gone")
        + ", WebView " + (web.getVisibility() == View.VISIBLE ? "shown" : "hidden")
        + ", last JavaScript: " + shadowOf(web).getLastEvaluatedJavascript());
  }

  private void printLogs() {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
    for (; logged < logs.size(); logged++) {
      ShadowLog.LogItem item = logs.get(logged);
      if (item.tag.startsWith("YuanLi") || item.tag.equals("PushAgent")) {
        System.out.println("log " + "VDIWE".charAt(item.type - Log.VERBOSE) + "/" + item.tag + ": " + item.msg);
      }
    }
  }

  static WebView webView(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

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

// Stand-in for the Umeng push SDK and its push service, which can't be had here: only the members
// this app calls. Registration is answered from the app's own manifest settings, without a server.
package com.umeng.message;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.umeng.message.api.UPushRegisterCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PushAgent {

  private static final String TAG = "PushAgent";
  private static PushAgent instance;
  private final Context app;

  private PushAgent(Context app) {
    this.app = app;
  }

  /** The one agent of the application that ctx belongs to. */
  public static synchronized PushAgent getInstance(Context ctx) {
    Context app = ctx.getApplicationContext();
    if (instance == null || instance.app != app) instance = new PushAgent(app);
    return instance;
  }

  /**
   * Answers on the main thread: a device token derived from the app key, the message secret and
   * the package name, or a failure when either setting is missing from the manifest.
   */
  public void register(final UPushRegisterCallback callback) {
    final String key = meta("UMENG_APPKEY");
    final String secret = meta("UMENG_MESSAGE_SECRET");
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        if (key.isEmpty() || secret.isEmpty()) {
          callback.onFailure("-1", "UMENG_APPKEY or UMENG_MESSAGE_SECRET missing");
        } else {
          callback.onSuccess(token(key + "|" + secret + "|" + app.getPackageName()));
        }
      }
    });
  }

  /**
   * In this stub it only logs. The real SDK's onAppStart reports the app start to the Umeng push
   * service for its statistics.
   */
  public void onAppStart() {
    Log.i(TAG, "app start reported: " + app.getPackageName());
  }

  private String meta(String name) {
    try {
      Bundle data = app.getPackageManager()
          .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
      Object v = data == null ? null : data.get(name);
      return v == null ? "" : String.valueOf(v);
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  private static String token(String seed) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(hash, Base64.NO_WRAP);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}

/*
 * Wraps the Umeng analytics and push SDK behind two static flags so every reporting call is a
 * no-op until init has completed. Each flag is set only after its SDK call succeeds, so a missing
 * app key leaves it false and the next call reads the manifest and tries again. init runs preInit
 * first, stores the consent time in the same "yuanli" preferences file MainActivity uses, then
 * starts push registration and posts onAppStart to the main thread. MainActivity's onResume and
 * onPause forward here to MobclickAgent.
 */
package com.branelix.yuanli;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushRegisterCallback;

/**
 * 友盟（统计 + 推送）。
 *
 * <p>两阶段初始化：</p>
 * <ul>
 *   <li>{@link #preInit} —— 应用启动时（用户尚未同意隐私政策）只调用 {@code preInit}。</li>
 *   <li>{@link #init} —— 用户同意隐私政策后，由 {@link MainActivity.Bridge#consent()}
 *       调用，完成 {@code UMConfigure.init}（打开统计、注册推送）。</li>
 * </ul>
 *
 * <p>APP_KEY / CHANNEL / Message Secret 均来自清单 {@code <meta-data>}（读取 {@code UMENG_APPKEY} /
 * {@code UMENG_CHANNEL} / {@code UMENG_MESSAGE_SECRET}）；缺 {@code UMENG_APPKEY} 时跳过初始化，
 * 缺渠道时使用 {@code umeng}。</p>
 *
 * <p>统计口径：开启 {@link MobclickAgent#setPageCollectionMode} 自动页面采集，
 * 配合 Activity 的 {@code onResume / onPause}。</p>
 */
public final class Umeng {

  private static final String TAG = "YuanLi/UMeng";
  private static final String PREF = "yuanli";
  private static final String KEY_CONSENT_AT = "privacy_consent_at";

  /**
   * Volatile because onResume, onPause, onAppStart and isInited read these without the class lock
   * that init and preInit hold.
   */
  private static volatile boolean preInited = false;
  private static volatile boolean inited = false;

  private Umeng() {}

  /** 预初始化（无需用户同意即可调用）。 */
  public static synchronized void preInit(Context ctx) {
    if (preInited) return;
    Context app = ctx.getApplicationContext();
    String key = meta(app, "UMENG_APPKEY");
    String channel = meta(app, "UMENG_CHANNEL");
    if (key == null || key.length() == 0) {
      Log.e(TAG, "清单里没有 UMENG_APPKEY，跳过预初始化（不会上报任何数据）");
      return;
    }
    // Same default channel as in init.
    if (channel == null || channel.length() == 0) channel = "umeng";
    UMConfigure.setLogEnabled(false);
    UMConfigure.preInit(app, key, channel);
    // Set only after UMConfigure.preInit returns; if that throws, the flag stays false and the
    // exception reaches the caller.
    preInited = true;
    Log.i(TAG, "友盟已预初始化（preInit：不采集设备信息、不上报数据）channel=" + channel);
  }

  /** 用户同意隐私政策后的正式初始化（启动统计 + 推送）。 */
  public static synchronized void init(Context ctx) {
    // Synchronized on the class like preInit, so consent arriving on the bridge thread cannot
    // interleave with preInit from onCreate.
    if (inited) return;
    Context app = ctx.getApplicationContext();
    // The class lock is re-entrant, so this nested call is allowed; when the key is missing it
    // returns and the key check below ends init too.
    preInit(ctx); // 幂等，保证至少完成预初始化

    String key = meta(app, "UMENG_APPKEY");
    String channel = meta(app, "UMENG_CHANNEL");
    String msgSecret = meta(app, "UMENG_MESSAGE_SECRET");

    if (key == null || key.length() == 0) {
      Log.e(TAG, "清单里没有 UMENG_APPKEY，跳过初始化（不会上报任何数据）");
      return;
    }
    if (channel == null || channel.length() == 0) channel = "umeng";

    // 未配置 Message Secret 时传空串。
    if (msgSecret == null) msgSecret = "";

    // deviceType=1 为手机端统计。
    UMConfigure.init(app, key, channel, UMConfigure.DEVICE_TYPE_PHONE, msgSecret);
    // AUTO page collection relies on the onResume and onPause calls below.
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

    // Set before registerPush and postAppStart, because onAppStart returns early while inited is
    // false.
    inited = true;
    // Milliseconds since the epoch, written only on the first successful init.
    prefs(app).edit().putLong(KEY_CONSENT_AT, System.currentTimeMillis()).apply();
    Log.i(TAG, "友盟已初始化：channel=" + channel + "，推送密钥=" + (msgSecret.length() == 0 ? "未配置（推送会注册失败，统计不受影响）" : "已配置"));

    registerPush(app);
    // 在主线程上报 onAppStart。
    postAppStart(app);
  }

  /**
   * Posts to the main looper; if posting throws, onAppStart runs directly on the calling thread
   * instead.
   */
  private static void postAppStart(final Context app) {
    try {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override public void run() { onAppStart(app); }
      });
    } catch (Throwable t) {
      onAppStart(app);
    }
  }

  /**
   * The callbacks only log; any throwable is caught so init still goes on to postAppStart.
   */
  private static void registerPush(Context ctx) {
    try {
      PushAgent.getInstance(ctx).register(new UPushRegisterCallback() {
        @Override public void onSuccess(String token) {
          Log.i(TAG, "推送注册成功 deviceToken=" + token);
        }

        @Override public void onFailure(String code, String msg) {
          Log.e(TAG, "推送注册失败 code=" + code + " msg=" + msg + "（多为 App Secret 未配置或与 AppKey 不匹配）");
        }
      });
      Log.i(TAG, "已发起推送注册");
    } catch (Throwable t) {
      Log.e(TAG, "推送注册异常：" + t);
    }
  }

  /** 上报一次应用启动（推送多维度决策所需）；未初始化时不做任何事。 */
  public static void onAppStart(Context ctx) {
    if (!inited) return;
    try {
      PushAgent.getInstance(ctx).onAppStart();
      Log.i(TAG, "已上报 onAppStart（推送多维度决策所需）");
    } catch (Throwable ignored) {}
  }

  /** 配合 Activity.onResume / onPause 上报页面统计。 */
  public static void onResume(Context ctx) {
    if (!inited) return;
    try { MobclickAgent.onResume(ctx); } catch (Throwable ignored) {}
  }

  public static void onPause(Context ctx) {
    if (!inited) return;
    try { MobclickAgent.onPause(ctx); } catch (Throwable ignored) {}
  }

  public static boolean isInited() { return inited; }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }

  /**
   * Returns any meta-data value as a string through String.valueOf, so a numeric entry like 12345
   * becomes "12345"; no metaData bundle or a lookup failure gives null, which callers treat as
   * missing.
   */
  private static String meta(Context app, String name) {
    try {
      ApplicationInfo info = app.getPackageManager()
          .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
      if (info == null || info.metaData == null) return null;
      Object v = info.metaData.get(name);
      return v == null ? null : String.valueOf(v);
    } catch (Exception e) {
      Log.w(TAG, "读取 meta-data 失败：" + name + " " + e);
      return null;
    }
  }
}

// Stand-in for the Umeng push SDK's registration callback (the served push package lacks it).
package com.umeng.message.api;

public interface UPushRegisterCallback {
  void onSuccess(String deviceToken);

  void onFailure(String code, String message);
}

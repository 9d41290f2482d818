package com.garnolix.androidsdk;

import java.util.Map;

class AccountFieldsRetryCallback extends GarnoLixCallback<Boolean> {
  final GarnoLixApiInternal api;
  final GarnoLixCallback callback;
  final boolean retry;
  final Map params;

  AccountFieldsRetryCallback(
      final GarnoLixApiInternal api,
      final GarnoLixCallback callback,
      boolean retry,
      final Map params) {
    this.api = api;
    this.callback = callback;
    this.retry = retry;
    this.params = params;
  }

  @Override
  public void onResponse(Boolean result) {
    // Unboxing means a null result throws NullPointerException. With retry set, a false result is
    // not reported; postAccountFields runs again after 5000 ms.
    if (result) {
      if (callback == null) return;
      callback.onResponse(true);
    } else {
      if (retry) {
        api.mainHandler.postDelayed(new AccountFieldsRetryTask(this), 5000);
      } else {
        if (callback == null) return;
        callback.onResponse(false);
      }
    }
  }
}

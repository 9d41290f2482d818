package com.garnolix.androidsdk;

class TrackEventRetryCallback extends GarnoLixCallback<Boolean> {
  final GarnoLixApiInternal api;
  final GarnoLixCallback callback;
  final boolean retry;
  final String eventName;

  TrackEventRetryCallback(
      final GarnoLixApiInternal api,
      final GarnoLixCallback callback,
      boolean retry,
      final String eventName) {
    this.api = api;
    this.callback = callback;
    this.retry = retry;
    this.eventName = eventName;
  }

  @Override
  public void onResponse(Boolean result) {
    // Unboxing means a null result throws NullPointerException. With retry set, a false result is
    // not reported; trackEventWithResult runs again after 5000 ms.
    if (result) {
      if (callback == null) return;
      callback.onResponse(true);
    } else {
      if (retry) {
        api.mainHandler.postDelayed(new TrackEventRetryTask(this), 5000);
      } else {
        if (callback == null) return;
        callback.onResponse(false);
      }
    }
  }
}

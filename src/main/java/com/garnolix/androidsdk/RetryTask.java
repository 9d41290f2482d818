package com.garnolix.androidsdk;

class RetryTask extends SafeRunnable {
  final BooleanRetryCallback owner;

  RetryTask(BooleanRetryCallback owner) {
    this.owner = owner;
  }

  @Override
  public void execute() {
    // Resends the same params with the retry flag true and the original callback.
    owner.api.postAccountFields(owner.params, true, owner.callback);
  }
}

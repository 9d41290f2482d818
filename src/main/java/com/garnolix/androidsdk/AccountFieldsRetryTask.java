package com.garnolix.androidsdk;

class AccountFieldsRetryTask extends SafeRunnable {
  final AccountFieldsRetryCallback owner;

  AccountFieldsRetryTask(AccountFieldsRetryCallback owner) {
    this.owner = owner;
  }

  @Override
  public void execute() {
    // Resends the same params with the retry flag true and the original callback.
    owner.api.postAccountFields(owner.params, true, owner.callback);
  }
}

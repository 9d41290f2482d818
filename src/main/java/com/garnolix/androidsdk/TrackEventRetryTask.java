package com.garnolix.androidsdk;

class TrackEventRetryTask extends SafeRunnable {
    final TrackEventRetryCallback owner;

    TrackEventRetryTask(TrackEventRetryCallback owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        // Resends the same event name with the retry flag true and the original callback.
        owner.api.trackEventWithResult(owner.eventName, true, owner.callback);
    }
}

package com.garnolix.androidsdk;

class AnalysisIdRetryTask extends SafeRunnable {
    final AnalysisIdCallback owner;

    AnalysisIdRetryTask(AnalysisIdCallback owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        // Repeats the session request with the original arguments, including the fragment flag.
        owner.api.requestAnalysisSession(owner.connectionInfo, owner.config, owner.isFragment);
    }
}

package com.garnolix.androidsdk;

class AnalysisResponseRetryTask extends SafeRunnable {
    final AnalysisResponseCallback owner;

    AnalysisResponseRetryTask(AnalysisResponseCallback owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        // Runs 100 ms after a null response, with the callback's original handler.
        owner.api.startAnalysisWithHandler(owner.handler);
    }
}

// Stand-in for com.twilio.video.TwilioException (Twilio Video; see Video.java).
package com.twilio.video;

public class TwilioException extends Exception {
    private final String explanation;

    public TwilioException(String message, String explanation) {
        super(message);
        this.explanation = explanation;
    }

    public String getExplanation() {
        return explanation;
    }
}

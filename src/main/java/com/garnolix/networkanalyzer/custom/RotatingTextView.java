/*
 * Text view that shows strings from a pipe-separated list one at a time. startRotation refills a
 * queue from texts, shows the first entry at once and schedules a Timer whose ticks show the next
 * entry. setVisibility and attach start rotation; hiding and detach stop it. stopRotation leaves
 * timer null, which is how onAttachedToWindow recognises a stopped view.
 */
package com.garnolix.networkanalyzer.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.garnolix.onenz.R;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TextView that rotates through pipe-separated strings specified in XML
 */
public class RotatingTextView extends AppCompatTextView {

    private String textList;
    /**
     * Starts as an idle Timer rather than null, so a first attach does not start rotation by
     * itself.
     */
    private Timer timer = new Timer();
    private LinkedList<String> pendingTexts = new LinkedList<>();
    private int rotationIntervalMs = 5000;
    private boolean cycle = false;

    private String[] texts = new String[]{};

    public RotatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RotatingTextView, 0, 0);
        try {
            rotationIntervalMs = a.getInt(R.styleable.RotatingTextView_rtvUpdateInterval, 5000);
            cycle = a.getBoolean(R.styleable.RotatingTextView_rtvCycle, false);
            // A missing rtvTextList yields null, and the NullPointerException from splitting it is
            // caught below, leaving texts empty.
            setTextList(a.getString(R.styleable.RotatingTextView_rtvTextList));
        } catch (NullPointerException e) {
            //empty list
        } finally {
            a.recycle();
        }
    }


    private void resetPendingTexts() {
        pendingTexts.clear();
        for (String text : texts) {
            pendingTexts.add(text);
        }
    }

    private void startRotation() {
        stopRotation();
        resetPendingTexts();
        rotateNext();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                rotateNext();
            }
        }, rotationIntervalMs, rotationIntervalMs);
    }

    private void stopRotation() {
        try {
            // timer is null after an earlier stop, so cancel throws and the exception is ignored.
            timer.cancel();
        } catch (Exception ignored) {
        }
        timer = null;
    }

    private void rotateNext() {
        if (pendingTexts.size() == 0) return;
        // Timer ticks run on a background thread, so the text change and queue access happen on
        // the main looper; the size is checked again there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pendingTexts.size() == 0) return;
                String text = pendingTexts.removeFirst();
                // With cycle false the shown text goes back to the end, so "a|b" gives a, b, a, b
                // and so on; with cycle true each text shows once and the last one stays.
                if (!cycle) pendingTexts.add(text);
                setText(text);
            }
        });
    }

    public String getTextList() {
        return textList;
    }

    public void setTextList(String textList) {
        this.textList = textList;
        // The pipe is escaped because split takes a regex; texts changed here only take effect at
        // the next startRotation.
        texts = textList.split("\\|");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rotation stopped by a detach starts again when the view is attached while visible.
        if (timer == null && getVisibility() == VISIBLE) startRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached view stops rotating, so its timer no longer holds the view.
        stopRotation();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        // Besides attach and detach, only the visibility calls seen here start or stop rotation.
        switch (visibility) {
            case VISIBLE:
                // Even while already rotating, this restarts from the first text.
                startRotation();
                break;

            case INVISIBLE:
            case GONE:
                stopRotation();
        }

        super.setVisibility(visibility);
    }
}

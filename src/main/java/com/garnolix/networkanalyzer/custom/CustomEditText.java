/*
 * Text field that keeps the cursor at the end, hides the selection menu and reports backspace and
 * paste to callbacks set by the caller. Backspace is reported from two paths: DEL key events in
 * the key listener, and deleteSurroundingText calls arriving through the wrapped input connection.
 * The callback fields are read at event time, so they can be set after construction.
 */
package com.garnolix.networkanalyzer.custom;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

import com.garnolix.networkanalyzer.MainThreadCallback;

public class CustomEditText extends AppCompatEditText {

    /**
     * Both start null; the paste path and the input-connection path check for null before calling
     * them.
     */
    private MainThreadCallback<CustomEditText> onBackspaceListener, onPasteListener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    private void initListeners() {
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // A DEL event that is not a key release is consumed and reported, so the
                    // view's own deletion does not run for it; the matching ACTION_UP falls
                    // through to false.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        onBackspaceListener.onResult(CustomEditText.this);
                        return true;
                    }
                }
                return false;
            }
        });
        // Disable the text selection action mode
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            // Returning false stops the action mode from being created, so no copy and paste
            // toolbar appears for a selection.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
            public void onDestroyActionMode(ActionMode mode) { }
        });
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection defaultConnection = super.onCreateInputConnection(outAttrs);

        // Written after super, so it overrides the input type the superclass put into outAttrs.
        outAttrs.inputType = InputType.TYPE_NULL;

        if (defaultConnection == null) return null;

        // The wrapper passes calls through to the default connection, adding only the backspace
        // report in deleteSurroundingText.
        return new BackspaceInputConnection(defaultConnection, true);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        final CharSequence text = getText();
        // Keep the cursor pinned to the end of the text
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            // For text "abc" and a tap at index 1, this moves the cursor to 3,3; setSelection then
            // calls back here with 3,3, which takes the super branch.
            setSelection(text.length(), text.length());
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Super runs first, so on paste the new text is already in the field when the listener is
        // called.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.paste:
                if (onPasteListener != null) onPasteListener.onResult(this);
                break;
        }
        return consumed;
    }

    public void setOnBackspaceListener(MainThreadCallback<CustomEditText> listener) {
        onBackspaceListener = listener;
    }

    public void setOnPasteListener(MainThreadCallback<CustomEditText> listener) {
        onPasteListener = listener;
    }

    private class BackspaceInputConnection extends InputConnectionWrapper {
        BackspaceInputConnection(InputConnection ic, boolean mutable) {
            super(ic, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Unlike the key path, this reports the deletion and still lets it happen.
            if (onBackspaceListener != null) onBackspaceListener.onResult(CustomEditText.this);
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}

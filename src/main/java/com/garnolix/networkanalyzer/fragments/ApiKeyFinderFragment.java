/*
 * Collects a four-character code in four one-character fields and asks the helper to resolve it to
 * an API key. Typing, backspace, paste and focus listeners move the cursor between the fields in
 * codeFields, which setUpViews fills in order, and a leading placeholder space in the focused
 * field marks it as ready for a new character. Once all four fields hold a character, submitCode
 * reads and clears them, keeps the screen on, shows the progress bar and, after a 1.5 second
 * delay, sends the code to the helper. The response listener passes a found key to codeListener,
 * or reports no connection or an invalid code and re-enables input.
 */
package com.garnolix.networkanalyzer.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garnolix.androidsdk.logging.CrashlyticsLog;
import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.MessagePresenter;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.networkanalyzer.camera.TextWatcherBinder;
import com.garnolix.networkanalyzer.custom.CustomEditText;
import com.garnolix.networkanalyzer.custom.FieldBinding;
import com.garnolix.networkanalyzer.custom.TypeBinding;
import com.garnolix.onenz.R;

import java.util.ArrayList;
import java.util.List;

@TypeBinding(id=R.layout.fragment_02_api_key_finder)
public final class ApiKeyFinderFragment extends BaseFragment {
    /**
     * One shared filter array; AllCaps upper-cases letters as they enter any field, before the
     * text listener sees them.
     */
    private static final InputFilter[] ALL_CAPS_FILTERS = new InputFilter[] { new InputFilter.AllCaps() };
    /**
     * A single space kept in the focused field so that a typed character lands after it;
     * textChangeListener recognises new input by this leading space.
     */
    public static String PLACEHOLDER = " ";
    @FieldBinding(id=R.id.api_key_finder_text_query_1) public CustomEditText codeField1;
    @FieldBinding(id=R.id.api_key_finder_text_query_2) public CustomEditText codeField2;
    @FieldBinding(id=R.id.api_key_finder_text_query_3) public CustomEditText codeField3;
    @FieldBinding(id=R.id.api_key_finder_text_query_4) public CustomEditText codeField4;
    @FieldBinding(id=R.id.api_key_finder_progress_bar) public ProgressBar progressBar;
    GarnoLixHelper garnoLixHelper;
    InputMethodManager inputMethodManager;
    MessagePresenter messagePresenter;

    Activity activity;

    MainThreadCallback<String> codeListener;
    MainThreadCallback<Void> noConnectionListener;
    MainThreadCallback<Void> retryListener;
    MainThreadCallback<Void> noWifiCallback;

    /**
     * Order matters: indices 0 to 3 are the order of the code, and every listener finds its field
     * with indexOf.
     */
    private List<CustomEditText> codeFields = new ArrayList<>();

    private final MainThreadCallback<CustomEditText> backspaceListener = new MainThreadCallback<CustomEditText>() {
        @Override
        public void onResult(CustomEditText value) {
            // Only the focused field reacts. At index 0 nothing happens, since there is no earlier
            // field.
            if(!value.isFocused()) return;
            int currentIndex = codeFields.indexOf(value);
            if(currentIndex > 0){
                //move previous
                codeFields.get(currentIndex).setGravity(Gravity.CENTER);
                codeFields.get(currentIndex - 1).setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                focusField(codeFields.get(currentIndex - 1));
            }
        }
    };

    private final MainThreadCallback<CustomEditText> pasteListener = new MainThreadCallback<CustomEditText>() {
        @Override
        public void onResult(CustomEditText value) {
            //paste clipboard text in, starting at this field
            int startIndex = codeFields.indexOf(value);
            // Reads the first clipboard item as text; an empty clipboard, or a first item without
            // text, pastes nothing. If the field is not in codeFields, the index is -1.
            ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            if(clip == null || clip.getItemAt(0).getText() == null) return;
            String newContent = clip.getItemAt(0).getText().toString();
            if(newContent != null){
                // Example: pasting "ABCDEF" at index 1 keeps "ABC", since 4 - 1 = 3 characters
                // fit, filling indices 1 to 3.
                if(newContent.length() + startIndex > 4){
                    //trim newContent
                    newContent = newContent.substring(0, 4 - startIndex);
                }
                int stopIndex = startIndex + newContent.length();
                for(int i = startIndex; i < stopIndex; i++){
                    // Each field gets one character without the leading placeholder, so the text
                    // listener ignores these changes and focus does not move per character.
                    codeFields.get(i).setGravity(Gravity.CENTER);
                    codeFields.get(i).setText(Character.toString(newContent.charAt(i - startIndex)));
                }
            }
            // With "ABC" at index 1, 3 + 1 equals the four fields and the code is submitted; a
            // shorter paste focuses the last field, whose focus handler steps back to the field
            // right after the last filled one.
            if(newContent.length() + startIndex == codeFields.size()) submitCode();
            else focusField(codeFields.get(codeFields.size() - 1));
        }
    };

    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus matters. A field is never entered while the one before it is
            // empty: focus moves back one step, and that field's own focus event can move it back
            // further.
            if(!hasFocus) return;
            CustomEditText editText = (CustomEditText) v;
            int currentIndex = codeFields.indexOf(editText);
            if(currentIndex > 0 && codeFields.get(currentIndex - 1).getText().toString().trim().length() == 0){
                //focus previous
                focusField(codeFields.get(currentIndex - 1));
                codeFields.get(currentIndex).setGravity(Gravity.CENTER);
                return;
            }
            else clearFrom(currentIndex);
            // The placeholder goes in with the cursor after it at position 1, so the next typed
            // character ends up at index 1 of the text.
            codeFields.get(currentIndex).setText(PLACEHOLDER);
            codeFields.get(currentIndex).setSelection(1);
            codeFields.get(currentIndex).setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        }
    };

    private final MainThreadCallback<Pair<CustomEditText, Editable>> textChangeListener = new MainThreadCallback<Pair<CustomEditText, Editable>>() {
        @Override
        public void onResult(Pair<CustomEditText, Editable> value) {
            if(value == null) return;
            CustomEditText editText = value.first;
            Editable editable = value.second;
            int currentIndex = codeFields.indexOf(editText);
            // Example: typing "k" into a field holding the placeholder gives " K" after the
            // all-caps filter, which starts with the placeholder.
            boolean textWasAdded = (editable.toString().indexOf(PLACEHOLDER) == 0);
            if(textWasAdded && editable.toString().length() > 1){
                //char was inserted, maintain only the newest character
                String newLetter = editable.toString().substring(1, 2).replaceAll("[^A-Za-z0-9]", "");
                editText.setText(newLetter);
                if(newLetter.length() == 0) editText.setText(PLACEHOLDER);
                else if(currentIndex < codeFields.size() - 1) {
                    codeFields.get(currentIndex).setGravity(Gravity.CENTER);
                    focusField(codeFields.get(currentIndex + 1));
                }
                else submitCode();
            }
        }
    };

    /**
     * Clears from index to the end; the first field gets the placeholder rather than empty text.
     */
    private void clearFrom(int index){
        for(int i = index; i < codeFields.size(); i++){
            codeFields.get(i).setText(i == 0 ? PLACEHOLDER : "");
        }
    }

    /**
     * Ignores null. Requesting focus runs focusListener, which may clear fields or move focus
     * further back, before the soft keyboard is requested for this field.
     */
    private void focusField(CustomEditText field){
        if(field != null){
            field.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            field.requestFocus();
            inputMethodManager.showSoftInput(field, 0);
        }
    }

    @Override
    public void setUpViews() {
        // One binder feeds all four fields into textChangeListener, which tells them apart by the
        // Pair's first element.
        TextWatcherBinder binder = new TextWatcherBinder(textChangeListener);
        // Clearing first keeps the list at exactly four entries if the views are set up again.
        codeFields.clear();
        codeFields.add(codeField1);
        codeFields.add(codeField2);
        codeFields.add(codeField3);
        codeFields.add(codeField4);
        for(CustomEditText field : codeFields){
            field.setFilters(ALL_CAPS_FILTERS);
            field.setOnBackspaceListener(backspaceListener);
            field.setTextIsSelectable(false);
            field.setOnFocusChangeListener(focusListener);
            field.setOnPasteListener(pasteListener);
            binder.bindEditText(field);
        }
    }

    public void focusFirstField(){
        // Does nothing before setUpViews has filled the list.
        if(codeFields.size() > 0) focusField(codeFields.get(0));
    }

    public void setCodeListener(MainThreadCallback<String> codeListener) {
        this.codeListener = codeListener;
    }

    public void setNoConnectionListener(MainThreadCallback<Void> noConnectionListener) {
        this.noConnectionListener = noConnectionListener;
    }

    public void setRetryListener(MainThreadCallback<Void> retryListener) {
        this.retryListener = retryListener;
    }

    public void setNoWifiCallback(MainThreadCallback<Void> noWifiCallback) {
        this.noWifiCallback = noWifiCallback;
    }

    private final MainThreadCallback<Pair<String, String>> responseListener = new MainThreadCallback<Pair<String, String>>() {
        @Override
        public void onResult(Pair<String, String> value) {
            // A non-null first element is the resolved key and goes straight to codeListener; in
            // that case input stays disabled and the progress bar visible.
            if(value.first != null) codeListener.onResult(value.first);
            else {
                // Otherwise the second element names the failure: "noInternet" tells both
                // listeners, codeListener with null, and logs to Crashlytics; "invalidCode" shows
                // the API-key error; any other value only re-enables input.
                if(value.second.equals("noInternet")){
                    noConnectionListener.onResult(null);
                    codeListener.onResult(null);
                    CrashlyticsLog.log("no connection when sending code");
                    CrashlyticsLog.logException(new Exception("NoConnectionException"));
                }
                else if(value.second.equals("invalidCode")){
                    messagePresenter.showApiKeyError();
                    codeListener.onResult(null);
                }
                enableInput();
            }
        }
    };

    /**
     * Undoes submitCode: fields enabled, progress bar hidden, keep-screen-on flag cleared, and
     * focus on the first field, whose focus handler puts the placeholder back.
     */
    private void enableInput(){
        for(CustomEditText editText : codeFields){
            editText.setEnabled(true);
        }
        progressBar.setVisibility(View.GONE);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        focusFirstField();
    }

    /**
     * Besides disabling the fields, makes them non-focusable; enableInput sets only the enabled
     * state back.
     */
    public void disableInput(){
        for(CustomEditText field : codeFields){
            field.setEnabled(false);
            field.setFocusable(false);
        }
    }

    public void submitCode(){
        StringBuilder builder = new StringBuilder();
        // The code is read first: disabling a focused field hands the focus to the next one,
        // whose focus listener would empty the fields not yet read.
        for(CustomEditText field : codeFields){
            builder.append(field.getText().toString());
        }
        for(CustomEditText field : codeFields){
            field.setEnabled(false);
            field.setText("");
        }
        Log.d("Fragment02ApiKeyFinder", "REFERRAL_CODE Grabbed text");
        // Keeps the screen on while the request is pending; enableInput clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressBar.setVisibility(View.VISIBLE);
        // The keyboard is hidden through whichever view in the activity has focus, if any.
        View view = getActivity().getCurrentFocus();
        if (view != null) {  
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } 
        
        final String code = builder.toString();
        FirebaseCrashlytics.getInstance().log("code entered: " + code);


        Log.d("Fragment02ApiKeyFinder", "REFERRAL_CODE Send post");
        // A partial code (not four characters) is not sent: the fields, emptied above, are
        // enabled again.
        if(code.length() != 4) {
            enableInput();
            return;
        }
        // Without Wi-Fi nothing is sent: the no-Wi-Fi callback is told and the input enabled again.
        if(!garnoLixHelper.isWifiConnected()) {
            noWifiCallback.onResult(null);
            enableInput();
            return;
        }
        // The request goes out 1500 ms later on the main handler, and its result comes back
        // through responseListener.
        MainThreadCallback.createMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                garnoLixHelper.resolveApiKey(code, responseListener);
            }
        }, 1500);
    }
}

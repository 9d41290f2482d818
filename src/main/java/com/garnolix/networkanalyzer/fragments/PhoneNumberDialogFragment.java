/*
 * Reads a phone number in a bottom sheet. The region comes from the localized country code on
 * strings, upper-cased, with "US" as the fallback, and typing is reformatted live by the platform
 * watcher on API 21+ or by libphonenumber NATIONAL format below that. On tap, non-digits are
 * stripped, formatE164 converts the rest, and an empty or unconvertible result shows a toast while
 * a good one goes to analytics, which dismisses the sheet when it replies. onResume focuses the
 * input and onPause hides the keyboard.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.GarnoLixHelper;
import com.garnolix.onenz.R;

/**
 * Bottom sheet that reads a phone number, converts it to E.164 and passes it to analytics.
 * setStrings must be called before the view is created, because onCreateView reads the country
 * code from it without a null check.
 */
public class PhoneNumberDialogFragment extends ThemedBottomSheet {

    private AppConfig strings;
    private GarnoLixHelper analytics;

    private EditText phoneInput;
    private String region;

    /**
     * Returns null on a null or empty argument. On API 21+ the platform call returns null for a
     * number it cannot format; below that, only a parse failure gives null, and any parsed number
     * is formatted as given.
     */
    public String formatE164(String region, String phone) {

        if (region == null || region.isEmpty() || phone == null || phone.isEmpty())
            return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            return PhoneNumberUtils.formatNumberToE164(phone, region);

        } else {

            try {
                final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                final Phonenumber.PhoneNumber phoneProto = phoneUtil.parse(phone, region);
                return phoneUtil.format(phoneProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException e) {
                // not a parseable number, fall through to null
            }
        }

        return null;
    }

    public void setStrings(AppConfig strings) {
        this.strings = strings;
    }

    public void setAnalytics(GarnoLixHelper analytics) {
        this.analytics = analytics;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mood_panel_phone_number, container, false);

        phoneInput = view.findViewById(R.id.mood_panel_enter_phone_number);

        region = strings.getLocalizedCountryCode();
        // A missing (no client config) or empty country code falls back to "US".
        if (region == null || region.isEmpty())
            region = "US";
        // Upper-casing means a code stored as "nz" reaches both phone libraries as "NZ".
        region = region.toUpperCase();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The platform watcher formats as the user types, using the same region as the E.164
            // conversion.
            phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher(region));

        } else {
            phoneInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Single characters are left alone; longer text is parsed and rewritten in
                    // national form.
                    if (s.length() > 1) {
                        try {
                            final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            Phonenumber.PhoneNumber phoneProto = phoneUtil.parse(s.toString(), region);

                            String formatted = phoneUtil.format(phoneProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                            // setText fires this watcher again, and this equality check ends the
                            // loop once the text already matches its formatted form.
                            if (!phoneInput.getText().toString().equals(formatted)) {
                                phoneInput.setText(formatted);
                                // Replacing the text would otherwise leave the cursor out of
                                // place; it is moved to the end.
                                phoneInput.setSelection(formatted.length());
                            }
                        } catch (NumberParseException e) {
                            // leave the text as typed
                        }
                    }
                }
            });
        }

        ImageView closeButton = view.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(v -> {
            dismiss();
        });

        this.getDialog().setOnShowListener(dialogInterface -> {
            BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
            View bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        Button next = view.findViewById(R.id.mood_panel_text_me_later);
        next.setOnClickListener(v -> {

            String phoneNo = phoneInput.getText().toString();
            // For example "(021) 123-4567" becomes "0211234567" before conversion.
            phoneNo = phoneNo.replaceAll("[^\\d]", "");

            // Input with no digits at all ends here with a toast, before any conversion is tried.
            if (phoneNo.isEmpty()) {

                // Uses the translated message when strings is set, otherwise the plain resource;
                // the same choice repeats for a failed conversion below.
                Toast msg = strings == null ? Toast.makeText(getContext(), R.string.invalid_phone_number_text, Toast.LENGTH_SHORT) :
                        Toast.makeText(getContext(), strings.getTranslationOr("MoodPanelPhoneNumberInvalidText", R.string.invalid_phone_number_text), Toast.LENGTH_SHORT);

                msg.show();
                return;
            }

            // Uses the region fixed in onCreateView, so typing, formatting and conversion agree.
            String e164 = formatE164(region, phoneNo);

            if (e164 == null) {

                Toast msg = strings == null ? Toast.makeText(getContext(), R.string.invalid_phone_number_text, Toast.LENGTH_SHORT) :
                        Toast.makeText(getContext(), strings.getTranslationOr("MoodPanelPhoneNumberInvalidText", R.string.invalid_phone_number_text), Toast.LENGTH_SHORT);

                msg.show();
                return;
            }

            // Without analytics the tap does nothing and the sheet stays open.
            if (analytics != null) {
                // The reply's Boolean is not read; any reply closes the sheet.
                analytics.sendPostSurveyPhoneNo(e164, new MainThreadCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean value) {
                        dismiss();
                    }
                });
            }
        });

        TextView header = view.findViewById(R.id.mood_panel_phone_no_header);

        if (strings != null) {
            header.setText(strings.getTranslationOr("MoodPanelPhoneNumberHeaderText", R.string.mood_panel_phone_number_header));
            next.setText(strings.getTranslationOr("MoodPanelTextMeLaterText", R.string.mood_panel_text_me_later));
            phoneInput.setHint(strings.getTranslationOr("MoodPanelPhoneNumberText", R.string.phone_number_preview_text));
        }

        return view;
    }

    // Set when the input took focus on resume, so the keyboard gets hidden on pause
    private boolean keyboardShown;

    @Override
    public void onPause() {

        // Hides the keyboard if the input method is taking text or the input had focus on resume,
        // and clears the flag so the next resume sets it anew.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText() || keyboardShown) {
            keyboardShown = false;
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // requestFocus can fail, so the flag is set only when focus actually landed.
        phoneInput.requestFocus();
        if (phoneInput.isFocused())
            keyboardShown = true;
    }
}

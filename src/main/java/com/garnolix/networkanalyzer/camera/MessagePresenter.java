/*
 * Shows a short clipboard-copied toast and an API-key error snackbar on the given activity. Each
 * message is built on first use and reused on later calls. The activity and config fields are
 * filled by MessagePresenterInjector before use.
 */
package com.garnolix.networkanalyzer.camera;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.garnolix.onenz.R;

public class MessagePresenter
{
	Activity activity;
	AppConfig localizer;

	private Toast toast;
	private Snackbar snackbar;

	public void showCopiedMessage()
	{
		// The text is looked up once, from a translation with the string resource as fallback.
		// Later calls reuse the same toast and text.
		if (toast == null) {String copied = localizer.getTranslationOr("CodeCopiedText", R.string.copied_to_clipboard);
			toast = Toast.makeText(activity, copied, Toast.LENGTH_SHORT);

		}
		toast.show();
	}

	public void showApiKeyError()
	{
		if (snackbar == null) {
			// The snackbar is anchored to the activity's content root and given the error
			// background colour on creation only.
			snackbar = Snackbar.make(activity.findViewById(android.R.id.content), R.string.api_key_finder_invalid_text, Snackbar.LENGTH_SHORT);
			snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.colorBackgroundError));
		}
		snackbar.show();
	}
}

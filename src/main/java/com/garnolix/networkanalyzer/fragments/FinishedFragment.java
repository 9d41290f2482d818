package com.garnolix.networkanalyzer.fragments;

import android.view.View;
import android.widget.Button;

import com.garnolix.networkanalyzer.MainThreadCallback;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.custom.FieldBinding;
import com.garnolix.networkanalyzer.custom.TypeBinding;
import com.garnolix.onenz.R;

@TypeBinding(id = R.layout.fragment_05_finished)
public class FinishedFragment extends BaseUserFragment {

	AppConfig appConfig;

	String username;

	@FieldBinding(id = R.id.start_over_button)
	public Button startOverButton;

	@FieldBinding(id = R.id.finished_copyright_text)
	public View copyrightText;

	@FieldBinding(id = R.id.view_speedtest)
	public View viewSpeedtestButton;

	private MainThreadCallback<Void> startOverCallback;

	private MainThreadCallback<Void> viewSpeedtestCallback;

    @Override
    public void setUpViews(){
        super.setUpViews();

		if(getString(R.string.finished_page_copyright_text).length() > 0){
			copyrightText.setVisibility(View.VISIBLE);
		} else {
			copyrightText.setVisibility(View.GONE);
		}

		// The listeners are field initializers, so they already exist when attached here.
		startOverButton.setOnClickListener(startOverListener);
		viewSpeedtestButton.setOnClickListener(viewSpeedtestListener);

		// appConfig must already be injected before setUpViews runs, or this line throws.
		if(this.appConfig.isSpeedTestDisplayed()){
			viewSpeedtestButton.setVisibility(View.VISIBLE);
		} else {
			viewSpeedtestButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Both listeners call their callback without a null check, so setStartOverCallback and
	 * setViewSpeedtestCallback must be called before the buttons can be clicked.
	 */
	View.OnClickListener startOverListener = new View.OnClickListener() {
		public void onClick(View v) {
			startOverCallback.onResult(null);
		}
	};

	View.OnClickListener viewSpeedtestListener = new View.OnClickListener() {
		public void onClick(View v) {
			viewSpeedtestCallback.onResult(null);
		}
	};

	@Override
	public void setUsername(String username){
		this.username = username;
	}

	public void setStartOverCallback(MainThreadCallback<Void> cb){
		this.startOverCallback = cb;
	}

	public void setViewSpeedtestCallback(MainThreadCallback<Void> cb){
		this.viewSpeedtestCallback = cb;
	}
}

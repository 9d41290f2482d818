/*
 * Gives screens the shared header: setUpViews passes the bound header view to headerBinder and
 * shows the logo when the layout has one, so subclasses call super.setUpViews() before their own
 * setup.
 */
package com.garnolix.networkanalyzer.fragments;

import android.content.Context;
import android.view.View;

import com.garnolix.networkanalyzer.custom.FieldBinding;
import com.garnolix.networkanalyzer.camera.AppConfig;
import com.garnolix.networkanalyzer.camera.HeaderBinder;
import com.garnolix.onenz.R;

public abstract class BaseUserFragment extends BaseFragment {

    Context context;

    /**
     * Separate from BaseFragment's localizer field of the same name; each is injected on its own.
     */
    AppConfig localizer;

    HeaderBinder headerBinder;

    @FieldBinding(id = R.id.large_logo)
    public View logoView;

    @FieldBinding(id = R.id.header_username_wrapper)
    public View headerWrapper;

    private String username;

    @Override
    public void setUpViews() {

        // headerBinder must be injected before views are set up; headerWrapper may be null when the
        // layout lacks it.
        headerBinder.bindHeader(headerWrapper);

        if (logoView != null)
            logoView.setVisibility(View.VISIBLE);
    }

    public void setUsername(String username) {
        this.username = username;
    }
}

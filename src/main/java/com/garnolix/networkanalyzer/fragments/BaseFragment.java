/*
 * Inflates each subclass's layout from its TypeBinding annotation, assigns every public
 * FieldBinding field from the inflated tree, has the localizer translate that tree, and only then
 * calls the subclass's setUpViews, so subclasses always see bound views. The localizer must be
 * injected beforehand through BaseFragmentMembers.
 */
package com.garnolix.networkanalyzer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garnolix.networkanalyzer.custom.FieldBinding;
import com.garnolix.networkanalyzer.custom.TypeBinding;
import com.garnolix.networkanalyzer.camera.AppConfig;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {

    AppConfig localizer;

    public abstract void setUpViews();

    private View rootView;

    public View getRootView() {
        return rootView;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int layoutID = 0;

        // The last TypeBinding found wins; a class without one leaves layoutID at 0, which names
        // no layout.
        for (Annotation annotation : this.getClass().getAnnotations()) {
            if (annotation instanceof TypeBinding) {
                layoutID = ((TypeBinding) annotation).id();
            }
        }

        rootView = inflater.inflate(layoutID, container, false);

        Class<?> clazz = this.getClass();
        // getFields returns only public fields, inherited ones included, so bound fields must be
        // public; findViewById gives null for an id absent from this layout.
        Field[] fields = clazz.getFields();

        for (Field f : fields) {
            Annotation[] annotations = f.getAnnotations();
            for (Annotation a : annotations) {
                if (a instanceof FieldBinding) {
                    try {
                        f.set(this, rootView.findViewById(((FieldBinding) a).id()));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        localizer.translateView((ViewGroup) rootView);

        this.setUpViews();
        return rootView;
    }


}

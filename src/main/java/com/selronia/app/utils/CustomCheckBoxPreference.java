/*
 * A check box preference that can grey its title and summary without changing whether it is
 * enabled or clickable. The colouring is redone on every bind through
 * CustomListPreference.paintTexts, which this class shares with the list preference.
 */
package com.selronia.app.utils;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * Check box preference. disable(true) only greys the texts; enabling is left to setEnabled.
 */
public class CustomCheckBoxPreference extends CheckBoxPreference {

    private boolean disable = false ;

    public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckBoxPreference(Context context) {
        super(context);
    }

    public void disable(boolean disable){
        this.disable = disable ;
        // notifyChanged makes the list rebind this row, so onBindView runs again and repaints the
        // texts with the new flag.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        CustomListPreference.paintTexts(view, disable);
    }
}

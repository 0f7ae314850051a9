/*
 * A MaterialListPreference row that adds a colour swatch and a mask that can dim it, with the
 * title and summary coloured for an enabled or disabled look. mColor comes from the persisted
 * colour string or the default when the preference is initialised, or from setColorPanelViewColor,
 * and onBindView paints it onto the swatch. disable and a positive dialog close both call
 * notifyChanged, so the row is bound again.
 */
package com.selronia.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.prefs.MaterialListPreference;
import com.selronia.app.R;

public class LedColorPreference extends MaterialListPreference {

    private ImageView colorPanelView;
    private ImageView colorPanelViewMask;
    private TextView title;
    private TextView summary;
    private boolean disable = false ;
    private Context context ;
    int mColor ;

    public LedColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context ;
    }

    public LedColorPreference(Context context) {
        super(context);
        this.context = context ;
    }

    public void disable(boolean disable){
            this.disable = disable ;
            notifyChanged();
    }
    /**
     * Returns the swatch found by the last onBindView, or null before the first bind or when the
     * layout has no swatch.
     */
    public ImageView getColorPanelView() {
        return colorPanelView;
    }


    @Override
    protected void onBindView(View view) {

        super.onBindView(view);

        colorPanelView = (ImageView) view.findViewById(R.id.preference_preview_color_panel);
        colorPanelViewMask = (ImageView) view.findViewById(R.id.preference_preview_color_panel_mask);
        title = (TextView) view.findViewById(android.R.id.title);
        summary = (TextView)view.findViewById(android.R.id.summary) ;
        if (colorPanelView != null)
            colorPanelView.setBackgroundColor(mColor);

        if(disable){
            title.setTextColor(context.getResources().getColor(R.color.textList));
            summary.setTextColor(context.getResources().getColor(R.color.buttonDialogTextColor));
            colorPanelViewMask.setBackgroundColor(context.getResources().getColor(R.color.preview_mask));
        }else {
            title.setTextColor(context.getResources().getColor(R.color.textColorDark));
            summary.setTextColor(context.getResources().getColor(R.color.textList));
            colorPanelViewMask.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }
    @Override
    protected void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);

        // Only an accepted choice refreshes the row; a cancelled dialog leaves it as it was.
        if (positiveResult)
            notifyChanged();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        super.onSetInitialValue(restoreValue, defaultValue);

        // With restoreValue true, the colour is parsed from the persisted string.
        if (restoreValue)
            mColor = Color.parseColor(getPersistedString("0xFF0000FF"));
        else {
            // defaultValue must be an Integer, or this throws ClassCastException. It is persisted
            // as #AARRGGBB, the form Color.parseColor reads back above.
            mColor = (Integer) defaultValue;
            persistString(String.format("#%08X", mColor));
        }
    }

    /**
     * Only stores the colour; the swatch shows it at the next onBindView.
     */
    public void setColorPanelViewColor(int color) {
        mColor =  color ;
    }
}

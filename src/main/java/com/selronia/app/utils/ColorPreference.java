/*
 * A settings row that shows a colour swatch next to its title and summary, with a dimmed look when
 * disabled. The colour comes from the current user's stored colour when the preference is
 * initialised, or from setColorPanelViewColor. Both disable and that setter call notifyChanged, so
 * onBindView runs again and repaints the swatch, the text colours and the mask.
 */
package com.selronia.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selronia.app.R;
import com.selronia.app.activities.ParkingApp;

public class ColorPreference extends Preference {

    private ImageView colorPanelView;
    private ImageView colorPanelViewMask;
    private TextView title;
    private TextView summary;
    private boolean disable = false ;
    private Context context ;
    int mColor ;
    ParkingApp parkingApp ;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        parkingApp = (ParkingApp)ParkingApp.context;
        this.context = context ;
    }

    public ColorPreference(Context context) {
        super(context);
        parkingApp = (ParkingApp)ParkingApp.context;
        this.context = context ;
    }

    public void disable(boolean disable){
            this.disable = disable ;
            notifyChanged();
    }
    @Override
    protected void onBindView(View view) {

        super.onBindView(view);

        colorPanelView = (ImageView) view.findViewById(R.id.preference_preview_color_panel);
        colorPanelViewMask = (ImageView) view.findViewById(R.id.preference_preview_color_panel_mask);
        title = (TextView) view.findViewById(android.R.id.title);
        summary = (TextView)view.findViewById(android.R.id.summary) ;
        // The swatch view is painted only when the layout has it; the title, summary and mask
        // views are used without a null check, so the layout must provide them.
        if (colorPanelView != null)
            colorPanelView.setBackgroundColor(mColor);

        // When disabled, the mask view takes the preview_mask colour over the swatch and the text
        // takes dimmer colours; when enabled, the mask is transparent.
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
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        super.onSetInitialValue(restoreValue, defaultValue);
        // restoreValue and defaultValue go only to the superclass. The swatch always starts from
        // the user's colour string, which must be a form Color.parseColor accepts, or this throws
        // IllegalArgumentException.
        mColor = Color.parseColor(parkingApp.getCurrentUser().getColor());
    }

    public void setColorPanelViewColor(int color) {
        mColor =  color ;
        notifyChanged();
    }
}

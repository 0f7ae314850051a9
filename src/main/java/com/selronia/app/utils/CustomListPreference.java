package com.selronia.app.utils;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.selronia.app.R;

/**
 * Vehicle type row: a plain preference, as the settings screen opens its own list dialog on
 * click. disable(true) only greys the texts; the preference stays clickable.
 */
public class CustomListPreference extends Preference {

    private boolean disable = false ;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
    }

    public void disable(boolean disable){
        this.disable = disable ;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        paintTexts(view, disable);
    }

    /**
     * Greys the row's title and summary when disabled, as the other preference widgets do.
     */
    static void paintTexts(View view, boolean disable) {
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        Context context = view.getContext();
        if(disable){
            title.setTextColor(context.getResources().getColor(R.color.textList));
            summary.setTextColor(context.getResources().getColor(R.color.buttonDialogTextColor));
        }else {
            title.setTextColor(context.getResources().getColor(R.color.textColorDark));
            summary.setTextColor(context.getResources().getColor(R.color.textList));
        }
    }
}

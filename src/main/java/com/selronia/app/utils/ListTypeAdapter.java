/*
 * Supplies rows for a single-choice list. Each row pairs a text item with an image taken from a
 * parallel typed array, and its radio button is checked only at the preselected position. The
 * public constructor reads both arrays from resources by id. getView then inflates or reuses a row
 * and fills it by position, so the item and drawable arrays must line up index for index.
 */
package com.selronia.app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.selronia.app.R;

public class ListTypeAdapter extends BaseAdapter {
    private final Context mContext;
    private final CharSequence[] mItems;
    /**
     * Indexed in step with mItems; getView reads one drawable resource id from it for each
     * position.
     */
    TypedArray mDrawables;
    /**
     * Position whose radio button shows as checked; a value outside 0 to count-1 leaves every row
     * unchecked.
     */
    private final int selected;

    public ListTypeAdapter(Context context, int itemsRes, int drawables, int selected) {
        this(context, context.getResources().getTextArray(itemsRes), context.getResources().obtainTypedArray(drawables), selected);
    }

    private ListTypeAdapter(Context context, CharSequence[] items, TypedArray drawables, int selected) {
        mContext = context;
        mItems = items;
        mDrawables = drawables;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public CharSequence getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, and it stays stable because the item array is only set
        // in the constructor.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the layout, so only a null view is inflated; the tint, text,
        // image and check state below are reset either way.
        if(convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_row_type, null);
        }

        RadioButton rb = (RadioButton) convertView.findViewById((R.id.lrt_control));
        MDTintHelper.setTint(rb, mContext.getResources().getColor(R.color.black_buttons));
        ((TextView) convertView.findViewById(R.id.lrt_title)).setText(mItems[position]);
        ((ImageView) convertView.findViewById(R.id.lrt_image)).setImageDrawable(mContext.getResources().getDrawable(mDrawables.getResourceId
                (position, -1)));
        rb.setChecked(position == selected);

        return convertView;
    }
}

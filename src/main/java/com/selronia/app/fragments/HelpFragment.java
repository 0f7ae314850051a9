/*
 * Builds one help page whose content is chosen by an integer position read from its arguments.
 * Positions 1 to 6 each pick their own image, title and body text, while any other value,
 * including 0 and the -1 used when no arguments exist, gives the welcome page with the coloured
 * brand name as its title. Two large circle bitmaps from Utils are drawn on every page.
 */
package com.selronia.app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selronia.app.R;
import com.selronia.app.utils.Utils;

/**
 * The fragment for helping, a system to let the user know the different utilities of the app
 * and his opportunities
 */
public class HelpFragment extends MyFragment {

    /**
     * Bundle key written by newInstance and read back in onCreateView; both must use this same
     * key.
     */
    public static String POSITION = "position";

    /**
     * The position travels in the arguments bundle, so it is still there when the system recreates
     * the fragment.
     */
    public static Fragment newInstance(int position) {
        HelpFragment myFragment = new HelpFragment();

        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Default -1 when no arguments were set, which falls through to the welcome branch.
        int position = -1;

        if(getArguments() != null) {
            position = getArguments().getInt(POSITION);
        }

        View view = inflater.inflate(R.layout.fragment_help, container, false);

        ImageView background = (ImageView) view.findViewById(R.id.iv_icon);
        TextView tvTitle = (TextView) view.findViewById(R.id.help_text1);
        TextView tvHelp = (TextView) view.findViewById(R.id.help_text2);

        // Built for every page but only used as the title in the welcome branch.
        SpannableStringBuilder str = new SpannableStringBuilder("Selronia");
        // Spans cover [start, end) of "Selronia", so 2-3, 4-5 and 5-6 colour the letters at indices 2, 4
        // and 5, each in its own colour.
        str.setSpan(new ForegroundColorSpan(Color.parseColor("#ffbd00")), 2, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        str.setSpan(new ForegroundColorSpan(Color.parseColor("#00e086")), 4, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        str.setSpan(new ForegroundColorSpan(Color.parseColor("#ff245a")), 5, 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // HelpPagerFragment passes pager indices 0 to NUM_PAGES-1, so with 7 pages index 0 is the
        // welcome page and 6 the register page; with 6 pages the register page is never reached.
        if(position == 1) {
            background.setImageDrawable(getResources().getDrawable(R.mipmap.location_neutro_256));
            // setText with a resource id here gives the same text as the getString calls in the
            // other branches.
            tvHelp.setText(R.string.help_location);
            tvTitle.setText(getResources().getString(R.string.location));
        } else if(position == 2) {
            background.setImageDrawable(getResources().getDrawable(R.mipmap.share_neutro_256));
            tvHelp.setText(getResources().getString(R.string.help_share));
            tvTitle.setText(getResources().getString(R.string.share));
        } else if(position == 3) {
            background.setImageDrawable(getResources().getDrawable(R.mipmap.request_neutro_256));
            tvHelp.setText(getResources().getString(R.string.help_send));
            tvTitle.setText(getResources().getString(R.string.requests));
        } else if(position == 4) {
            background.setImageDrawable(getResources().getDrawable(R.mipmap.settings_256));
            tvHelp.setText(getResources().getString(R.string.help_settings));
            tvTitle.setText(getResources().getString(R.string.settings));
        } else if(position == 5) {
            background.setImageDrawable(getResources().getDrawable(R.mipmap.logo_aspas_256));
            tvHelp.setText(getResources().getString(R.string.help_app));
            tvTitle.setText(getResources().getString(R.string.help_app_title));
        } else if(position == 6) {
            background.setImageDrawable(getResources().getDrawable(R.mipmap.register_neutro_256));
            tvHelp.setText(getResources().getString(R.string.help_register));
            tvTitle.setText(getResources().getString(R.string.register));
        } else {
            // First screen
            background.setImageDrawable(getResources().getDrawable(R.mipmap.logo_aspas_256));
            tvHelp.setText(getString(R.string.help_wellcome2));
            tvTitle.setText(str);
        }


        // THE CIRCLES
        ImageView iv_circle = (ImageView) view.findViewById(R.id.iv_circle);
        // Both circles are 1000 by 1000 bitmaps, a dark one and a light one, each made by
        // Utils.getCircleWithoutStroke with its parsed colour.
        iv_circle.setImageBitmap(Utils.getCircleWithoutStroke(1000, 1000, Color.parseColor("#313131")));

        ImageView iv_circle2 = (ImageView) view.findViewById(R.id.iv_circle2);
        iv_circle2.setImageBitmap(Utils.getCircleWithoutStroke(1000,1000,Color.parseColor("#edece3")));

        return view;
    }

}

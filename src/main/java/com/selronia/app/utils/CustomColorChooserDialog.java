/*
 * Shows a two-level colour picker in a MaterialDialog whose custom view is a four-column grid:
 * first the palette read from the colorValues array, then, after a tap, five shades of the tapped
 * colour. mColors, mTop and mSelected are shared by the adapter, the grid's click listener and
 * showTop, and each change to them ends with notifyDataSetChanged so the grid redraws. The Builder
 * stores string resource ids in the arguments bundle, which onCreateDialog reads for the titles
 * and button labels. Auto-dismiss is off, so only done and cancel close the dialog, while back
 * returns to the palette.
 */
package com.selronia.app.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.CircleView;
import com.selronia.app.R;

/**
 * Colour chooser for the vehicle. It shows the colours of colorValues; picking one shows its
 * shades with done and back buttons, and done hands the chosen shade to the host activity's
 * ColorCallback.
 */
public class CustomColorChooserDialog extends DialogFragment {

    public interface ColorCallback {
        void onColorSelection(CustomColorChooserDialog dialog, int selectedColor);
    }

    /**
     * Brightness factors passed to CircleView.shiftColor, lightest first; index 2 (factor 1) is
     * the tapped colour unchanged, which is why a new shade list starts with mSelected at 2.
     */
    private static final float[] SHADES = {1.4f, 1.2f, 1f, 0.8f, 0.6f};

    private int[] mColors;
    /** The colour whose shades show, -1 while the top colours show. */
    private int mTop = -1;
    /**
     * Index into mColors of the marked shade, -1 at palette level; the done button reads
     * mColors[mSelected], and done is only visible at shade level, where this is 0 to 4.
     */
    private int mSelected = -1;
    private BaseAdapter mAdapter;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        mColors = topColors();
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(4);
        mAdapter = new BaseAdapter() {
            public int getCount() {
                return mColors.length;
            }

            public Object getItem(int position) {
                return mColors[position];
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                CircleView view = convertView != null ? (CircleView) convertView : new CircleView(getActivity());
                view.setBackgroundColor(mColors[position]);
                // Only marks a cell at shade level; at palette level no cell shows as selected.
                view.setSelected(mTop != -1 && position == mSelected);
                return view;
            }
        };
        grid.setAdapter(mAdapter);
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(args.getInt("title"))
                .customView(grid, false)
                .positiveText(args.getInt("done"))
                .negativeText(args.getInt("cancel"))
                .neutralText(args.getInt("back"))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog d, @NonNull DialogAction which) {
                        ((ColorCallback) getActivity()).onColorSelection(CustomColorChooserDialog.this, mColors[mSelected]);
                        dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog d, @NonNull DialogAction which) {
                        dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog d, @NonNull DialogAction which) {
                        showTop(d);
                    }
                })
                .build();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // First tap at palette level: remember the palette index, replace mColors with its
                // five shades and preselect the middle, unshifted one, then show the sub title and
                // the done and back buttons. Later taps only move the mark among the shades.
                if (mTop == -1) {
                    mTop = position;
                    int color = mColors[position];
                    mColors = new int[SHADES.length];
                    for (int i = 0; i < SHADES.length; i++)
                        mColors[i] = CircleView.shiftColor(color, SHADES[i]);
                    mSelected = 2;
                    dialog.setTitle(args.getInt("titleSub"));
                    dialog.setActionButton(DialogAction.POSITIVE, args.getInt("done"));
                    dialog.setActionButton(DialogAction.NEUTRAL, args.getInt("back"));
                } else {
                    mSelected = position;
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        // Must run after mAdapter is set, as showTop calls notifyDataSetChanged on it; it starts
        // the dialog at the palette with done and back hidden.
        showTop(dialog);
        return dialog;
    }

    private int[] topColors() {
        // Each entry must be a colour string that Color.parseColor accepts, such as "#RRGGBB"; any
        // other entry throws IllegalArgumentException while the dialog is built.
        String[] values = getResources().getStringArray(R.array.colorValues);
        int[] colors = new int[values.length];
        for (int i = 0; i < values.length; i++)
            colors[i] = Color.parseColor(values[i]);
        return colors;
    }

    private void showTop(MaterialDialog dialog) {
        mColors = topColors();
        mTop = -1;
        mSelected = -1;
        dialog.setTitle(getArguments().getInt("title"));
        // A null label hides the button, so done can't be pressed while mSelected is -1, and back
        // doesn't show where there is nothing to go back to.
        dialog.setActionButton(DialogAction.POSITIVE, null);
        dialog.setActionButton(DialogAction.NEUTRAL, null);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only the fixed palette is offered: accent colours, typed-in colours and tinted buttons are
     * not, as no caller turns them on.
     */
    public static class Builder {
        private final FragmentActivity mContext;
        private final Bundle mArgs = new Bundle();

        /**
         * The type bound requires an activity that is both a FragmentActivity, for the fragment
         * manager, and a ColorCallback, for the done button. The sub title defaults to the main
         * title, and the buttons default to the library's done, cancel and back labels.
         */
        public <A extends FragmentActivity & ColorCallback> Builder(A context, int title) {
            mContext = context;
            mArgs.putInt("title", title);
            mArgs.putInt("titleSub", title);
            mArgs.putInt("done", R.string.md_done_label);
            mArgs.putInt("cancel", R.string.md_cancel_label);
            mArgs.putInt("back", R.string.md_back_label);
        }

        public Builder titleSub(int titleSub) {
            mArgs.putInt("titleSub", titleSub);
            return this;
        }

        public Builder accentMode(boolean accentMode) {
            return this;
        }

        public Builder doneButton(int done) {
            mArgs.putInt("done", done);
            return this;
        }

        public Builder cancelButton(int cancel) {
            mArgs.putInt("cancel", cancel);
            return this;
        }

        public Builder backButton(int back) {
            mArgs.putInt("back", back);
            return this;
        }

        public Builder allowUserColorInput(boolean allow) {
            return this;
        }

        public Builder dynamicButtonColor(boolean dynamic) {
            return this;
        }

        public CustomColorChooserDialog show() {
            CustomColorChooserDialog dialog = new CustomColorChooserDialog();
            dialog.setArguments(mArgs);
            // The arguments are set before showing, because onCreateDialog reads every title and
            // label from them.
            dialog.show(mContext.getSupportFragmentManager(), "color_chooser");
            return dialog;
        }
    }
}

/*
 * A list preference for picking a ringtone that shows its choices in a MaterialDialog, not the
 * platform dialog, and plays a preview of each tapped entry. showDialog builds the dialog from the
 * entries and entry values, with the current value preselected. Each tap stores the chosen value
 * in mValue and previews it; only the positive button passes mValue to the change listener and
 * saves it. Dismissing the dialog stops any preview. onActivityDestroy, registered through
 * reflection in showDialog, dismisses an open dialog and releases the media player.
 */
package com.selronia.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selronia.app.R;

import java.lang.reflect.Method;

public class CustomRingTonePicker extends ListPreference {

    /**
     * Holds reference to the currently built dialog
     */
    private MaterialDialog mDialog;
    /**
     * Holds temporary value of selected ringtone which is saved when
     * user clicks positive button
     */
    private String mValue = null;
    /**
     * MediaPlayer object released when the activity is destroyed
     */
    private MediaPlayer mMediaPlayer;
    /**
     * The ringtone last previewed, stopped by the next selection and when the dialog closes
     */
    private Ringtone mRingtone;

    private TextView title;
    private TextView summary;
    private Context context ;
    /**
     * Set by the positive button and cleared by the next selection callback, which skips the
     * preview while it is true.
     */
    private boolean ok = false ;
    /**
     * Changes only how onBindView colours the title and summary.
     */
    private boolean disable = false ;

    public CustomRingTonePicker(Context context) {
        super(context);
        init(context);
    }

    public CustomRingTonePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context ;

        // On API 10 and below the widget layout is removed, so the row shows no widget area.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            setWidgetLayoutResource(0);
        }
        mMediaPlayer = new MediaPlayer();
    }

    public void disable(boolean disable){
        this.disable = disable ;
        notifyChanged();
    }
    @Override
    public Dialog getDialog() {
        // Returns the MaterialDialog built in showDialog, or null before the first showing,
        // because the platform dialog is never built by this class.
        return mDialog;
    }
    /**
     * Cleanup
     */
    @Override
    public void onActivityDestroy() {

        super.onActivityDestroy();
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mMediaPlayer.release();
    }
    @Override
    protected void onBindView(View view) {

        super.onBindView(view);
        title = (TextView) view.findViewById(android.R.id.title);
        summary = (TextView)view.findViewById(android.R.id.summary) ;
        if(disable){
            title.setTextColor(context.getResources().getColor(R.color.textList));
            summary.setTextColor(context.getResources().getColor(R.color.buttonDialogTextColor));
        }else {
            title.setTextColor(context.getResources().getColor(R.color.textColorDark));
            summary.setTextColor(context.getResources().getColor(R.color.textList));
        }
    }
    @Override
    public void setEntries(CharSequence[] entries) {

        super.setEntries(entries);
        // Keeps the items of a dialog that has already been built in step with the new entries.
        if (mDialog != null) {
            mDialog.setItems(entries);
        }
    }
    @Override
    public void setEntryValues(CharSequence[] entryValues) {

        super.setEntryValues(entryValues);
    }

    /**
     * Below API 19 listeners are explicitly notified when the value
     * actually changes.
     */
    @Override
    public void setValue(String value) {
        // TextUtils.equals treats two nulls as equal, so on older versions setting null over null
        // causes no refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.setValue(value);
        } else {
            String oldValue = getValue();
            super.setValue(value);

            // only if new value is not equals to old one notify about it
            if (!TextUtils.equals(value, oldValue)) {
                notifyChanged();
            }
        }
    }
    @Override
    protected void showDialog(Bundle state) {

        if (getEntries() == null || getEntryValues() == null) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }
        // findIndexOfValue gives -1 when the current value is not among the entry values, and that
        // index is passed on as the preselection.
        int preselect = findIndexOfValue(getValue());
        MaterialDialog.Builder  b = new MaterialDialog.Builder (context).title(getDialogTitle()).content(getDialogMessage()).icon(getDialogIcon()).negativeText(getNegativeButtonText()).positiveText(getPositiveButtonText()).items(getEntries()).callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                ok = false ;
                // Cancelling drops the pending choice, so a later positive press cannot save it.
                mValue=null ;
            }
            @Override
            public void onPositive(MaterialDialog dialog) {

                super.onPositive(dialog);
                ok =true ;
                if(mValue != null) {
                    // the listener may refuse the value, which is then not set
                    if (callChangeListener(mValue))
                        setValue(mValue);
                }
            }
        });

        b = b.alwaysCallSingleChoiceCallback().itemsCallbackSingleChoice(preselect, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
                String value = null;

                // A negative index means no entry was chosen, so mValue keeps its earlier value
                // and nothing is previewed.
                if (i >= 0 && getEntryValues() != null) {
                    value = getEntryValues()[i].toString();
                    mValue = value;
                    if(!ok) {
                        try {
                            // The previous preview stops. The silent entry is not a URI and is
                            // never previewed. Other values must parse as ringtone URIs. Any
                            // failure, including a null ringtone, is printed and otherwise ignored.
                            if (mRingtone != null)
                                mRingtone.stop();
                            if (!value.equals(context.getResources().getString(R.string.silent))) {
                                Uri mCurrentRingTone = Uri.parse(value);
                                mRingtone = RingtoneManager.getRingtone(context, mCurrentRingTone);
                                mRingtone.play();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reset here so that only the callback right after the positive button skips the
                // preview.
                ok = false ;
                return true;
            }
        });
        b.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mRingtone != null)
                    mRingtone.stop();
            }
        });

        // When a custom dialog view exists it is used as the dialog body; otherwise the dialog
        // message is set on the builder again.
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            b.customView(contentView, false);
        } else {
            b.content(getDialogMessage());
        }
        PreferenceManager pm = getPreferenceManager();
        Method method = null ;
        try {
            // registerOnActivityDestroyListener is not public on PreferenceManager, so it is
            // reached by reflection. This registration is what lets the manager call
            // onActivityDestroy on this preference. A failure is only printed, and the dialog is
            // still shown.
            method = pm.getClass().getDeclaredMethod("registerOnActivityDestroyListener", PreferenceManager.OnActivityDestroyListener.class);
            method.setAccessible(true);
            method.invoke(pm, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDialog = b.build();
        // A saved dialog state, when given, is restored before the dialog is shown.
        if (state != null) {
            mDialog.onRestoreInstanceState(state);
        }
        mDialog.show();
    }
}

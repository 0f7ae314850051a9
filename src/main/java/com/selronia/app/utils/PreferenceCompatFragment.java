/*
 * Hosts an android.preference screen inside a support-library Fragment. onCreate builds a
 * PreferenceManager through its non-public constructor, addPreferencesFromResource inflates and
 * installs a screen through non-public methods, and bindPreferences attaches that screen to the
 * ListView made in onCreateView. Binding is tried both after inflation and in onActivityCreated,
 * so it happens whichever of the two comes last. Stop and destroy are passed on to the manager,
 * and any reflection failure surfaces as an IllegalStateException.
 */
package com.selronia.app.utils;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support Fragment that shows an android.preference screen in a ListView, as the framework's
 * PreferenceFragment does. PreferenceManager's hidden members are reached through reflection.
 */
public class PreferenceCompatFragment extends Fragment {

    /**
     * Request code passed to the PreferenceManager constructor as the first one the manager may
     * use.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setId(android.R.id.list);
        return mList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        invoke("dispatchActivityStop", new Class[0]);
    }

    @Override
    public void onDestroyView() {
        // Clearing the list makes a later bindPreferences call skip binding to a view that no
        // longer exists.
        mList = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invoke("dispatchActivityDestroy", new Class[0]);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
                new Class[]{android.content.Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        // setPreferences answers true when the installed screen changed; only then, and with a
        // non-null screen, is it bound. Before onCreateView, mList is null, so binding waits for
        // onActivityCreated.
        if ((Boolean) invoke("setPreferences", new Class[]{PreferenceScreen.class}, screen) && screen != null)
            bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceManager.findPreference(key);
    }

    private PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class[0]);
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && mList != null)
            screen.bind(mList);
    }

    /**
     * Looks up a declared method of PreferenceManager by name and exact parameter types, opens its
     * access and calls it on mPreferenceManager; a missing method or a thrown exception both come
     * out as IllegalStateException.
     */
    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(mPreferenceManager, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

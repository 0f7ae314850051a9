/*
 * Empty support-library Fragment subclass used as the shared base type of these fragments.
 */
package com.selronia.app.fragments;

import android.support.v4.app.Fragment;

public class MyFragment extends Fragment {
}

/*
 * A preference screen, inflated from an XML resource, edits settings kept in the shared ParkingApp
 * object. Each change or click listener writes the new value into ParkingApp and calls
 * savePreferences, so the stored settings follow the UI. onCreate loads the preferences and sets
 * which notification items are enabled. It then starts a background task that fills the ringtone
 * list, seeds summaries and selected indexes from ParkingApp, and only then attaches icons and
 * listeners. Vehicle type and color changes also go to the server through updateUserData. When the
 * server accepts them, they are copied into the current user and MainActivity's user data is
 * refreshed.
 */
package com.selronia.app.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.text.ClipboardManager;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.prefs.MaterialListPreference;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.utils.ColorPreference;
import com.selronia.app.utils.CustomCheckBoxPreference;
import com.selronia.app.utils.CustomColorChooserDialog;
import com.selronia.app.utils.CustomListPreference;
import com.selronia.app.utils.CustomRingTonePicker;
import com.selronia.app.utils.LedColorPreference;
import com.selronia.app.utils.ListTypeAdapter;
import com.selronia.app.utils.PreferenceCompatFragment;
import com.selronia.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The listener fields are created with the fragment but only read parkingApp when they fire, which
 * happens after onCreate has assigned it.
 */
public class SettingsFragment extends PreferenceCompatFragment {

	/**
	 * Application object taken from ParkingApp.context in onCreate; every listener reads and
	 * writes settings through it.
	 */
	ParkingApp parkingApp;
	/**
	 * Progress dialog from the latest updateUserData call; both response callbacks dismiss
	 * whatever this field holds when the reply arrives.
	 */
	MaterialDialog pgDialog;

	/**
	 * The checkbox value goes through String.valueOf and Boolean.valueOf, so only "true" (in any
	 * case) becomes true. Returning true lets the preference keep the new value.
	 */
	OnPreferenceChangeListener syncNotification = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			parkingApp.setNotification(Boolean.valueOf(String.valueOf(newValue)));
			parkingApp.savePreferences();
			// Re-evaluates the dependent items, since headsup, ringtone, vibration, light and LED
			// color all depend on this switch.
			changeNotificationPreferencesState();
			return true;
		}
	};

	OnPreferenceChangeListener syncHeadsup = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			parkingApp.setHeadsup(Boolean.valueOf(String.valueOf(newValue)));
			parkingApp.savePreferences();
			return true;
		}
	};

	OnPreferenceChangeListener syncNotificationLight = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			parkingApp.setLight(Boolean.valueOf(String.valueOf(newValue)));
			parkingApp.savePreferences();
			// The LED color item needs both notification and light on, so a light change must also
			// refresh that state.
			changeNotificationPreferencesState();
			return true;
		}
	};

	OnPreferenceChangeListener syncVibration = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			parkingApp.setVibration(Boolean.valueOf(String.valueOf(newValue)));
			parkingApp.savePreferences();
			return true;
		}
	};

	OnPreferenceChangeListener syncNotificationColor = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The color string is stored first, then parsed to tint the panel; Color.parseColor
			// accepts forms such as "#RRGGBB" and throws on text it does not recognise.
			parkingApp.setNotColor(String.valueOf(newValue));
			((LedColorPreference) preference).setColorPanelViewColor(Color.parseColor(String.valueOf(newValue)));
			parkingApp.savePreferences();
			return true;
		}
	};

	OnPreferenceChangeListener syncRingtone = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// A null value leaves the saved ringtone and summary unchanged but still returns true.
			if (newValue != null) {
				parkingApp.setRingtone(String.valueOf(newValue));
				// The summary shows the tone's title looked up from its URI rather than the raw
				// URI string.
				preference.setSummary(RingtoneManager.getRingtone(parkingApp, Uri.parse(newValue.toString())).getTitle(
						parkingApp));
				parkingApp.savePreferences();
			}
			return true;
		}
	};

	OnPreferenceChangeListener syncRadius = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The list entry value is a string such as "500" that Integer.valueOf turns into 500;
			// non-numeric text would throw NumberFormatException.
			parkingApp.setRadius(Integer.valueOf(String.valueOf(newValue)));
			parkingApp.savePreferences();
			return true;
		}
	};
	
	OnPreferenceChangeListener syncGap = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			parkingApp.setGap(Integer.valueOf(String.valueOf(newValue)));
			parkingApp.savePreferences();
			return true;
		}
	};

	OnPreferenceChangeListener syncSearchView = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			parkingApp.setSearchview(String.valueOf(newValue));
			parkingApp.savePreferences();
			return true;
		}
	};

	OnPreferenceClickListener syncColor = new OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// Editing is allowed only while the user's state is below LOCATED, their search id is
			// not ACCEPTED and they have no searches; onCreate disables the item under the
			// opposite condition.
			if (parkingApp.getCurrentUser().getStateId() < ParkingApp.USER_STATE_LOCATED
					&& parkingApp.getCurrentUser().getSearchId() != ParkingApp.USER_STATE_ACCEPTED && !parkingApp.isHasSearches()) {
				new CustomColorChooserDialog.Builder((MainActivity) getActivity(), R.string.select_color)
						.titleSub(R.string.select_color).accentMode(false).doneButton(R.string.md_done_label)
						.cancelButton(R.string.md_cancel_label).backButton(R.string.md_back_label)
						.allowUserColorInput(false).dynamicButtonColor(false).show();
			} else {
				new MaterialDialog.Builder(getActivity()).title(R.string.warning).content(R.string.cant_change_data)
						.positiveText(R.string.accept).show();
			}
			// Returning false leaves the framework's own click handling to run after this
			// listener.
			return false;
		}
	};

	OnPreferenceClickListener syncVehicleType = new OnPreferenceClickListener() {
		public boolean onPreferenceClick(final Preference preference) {
			if (parkingApp.getCurrentUser().getStateId() < ParkingApp.USER_STATE_LOCATED
					&& parkingApp.getCurrentUser().getSearchId() != ParkingApp.USER_STATE_ACCEPTED && !parkingApp.isHasSearches()) {
				// Index of the current type within getTypes, or -1 when no id matches; the last
				// match wins. Example: ids 0, 1, 2 with current type 2 give position 2.
				int position = -1;
				for (int i = 0; i < parkingApp.getTypes().size(); i++) {
					if (parkingApp.getTypes().get(i).getTypeId() == parkingApp.getType())
						position = i;
				}
				new MaterialDialog.Builder(getActivity())
						.title(R.string.select_car)
						.icon(getResources().getDrawable(R.mipmap.ic_action_car_black))
						.negativeText(R.string.cancel)
						.adapter(new ListTypeAdapter(getActivity(), R.array.vehicle_types, R.array.vehicle_types_drawables,
								position), new MaterialDialog.ListCallback() {
							@Override
							public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
								// which is the tapped row index; it is stored as the type and
								// reused at once as an index into getTypes for the summary.
								parkingApp.setType(which);
								preference.setSummary(parkingApp.getTypes().get(parkingApp.getType()).getDescription());
								// Sends the new type to the server together with token, nick and
								// color.
								updateUserData();
								dialog.dismiss();
							}
						}).show();
			} else {
				new MaterialDialog.Builder(getActivity()).title(R.string.warning).content(R.string.cant_change_data)
						.positiveText(R.string.accept).show();
			}
			return false;
		}
	};

	/**
	 * Each dependent item gets both setEnabled and the custom disable call with the opposite flag,
	 * so the two stay in step. Example: notification on, light off leaves headsup, ringtone,
	 * vibration and light enabled but the LED color disabled.
	 */
	private void changeNotificationPreferencesState() {
		boolean notification = parkingApp.isNotification();
		boolean notLight = parkingApp.isLight();
		findPreference(ParkingApp.KEY_NOTIFICATION_HEADSUP).setEnabled(notification);
		((CustomCheckBoxPreference) findPreference(ParkingApp.KEY_NOTIFICATION_HEADSUP)).disable(notification ? false
				: true);

		findPreference(ParkingApp.KEY_NOTIFICATION_RINGTONE).setEnabled(notification);
		((CustomRingTonePicker) findPreference(ParkingApp.KEY_NOTIFICATION_RINGTONE)).disable(notification ? false
				: true);

		findPreference(ParkingApp.KEY_NOTIFICATION_VIBRATION).setEnabled(notification);
		((CustomCheckBoxPreference) findPreference(ParkingApp.KEY_NOTIFICATION_VIBRATION))
				.disable(notification ? false : true);

		// The LED color depends on two switches, unlike the other items, which depend only on
		// notification.
		if (notification && notLight) {
			findPreference(ParkingApp.KEY_NOTIFICATION_COLOR).setEnabled(notification);
			((LedColorPreference) findPreference(ParkingApp.KEY_NOTIFICATION_COLOR)).disable(false);
		} else {
			findPreference(ParkingApp.KEY_NOTIFICATION_COLOR).setEnabled(false);
			((LedColorPreference) findPreference(ParkingApp.KEY_NOTIFICATION_COLOR)).disable(true);
		}

		findPreference(ParkingApp.KEY_NOTIFICATION_LIGHT).setEnabled(notification);
		((CustomCheckBoxPreference) findPreference(ParkingApp.KEY_NOTIFICATION_LIGHT)).disable(notification ? false
				: true);
	}

	/**
	 * Builds the fragment with no arguments; all state comes from ParkingApp in onCreate.
	 */
	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}

	/**
	 * Builds the ringtone list for the picker. The list has "silent" at index 0, the system
	 * default notification tone at 1 and the device's notification tones from 2 onwards.
	 */
	private class getRingTone extends AsyncTask<Void, Void, Void> {
		// Read in the background, handed to the picker on the main thread in onPostExecute.
		private CharSequence[] titles, values;
		/**
		 * Position of the saved ringtone in values; stays 1, the system default, when nothing
		 * matches.
		 */
		private int index;

		@Override
		protected Void doInBackground(Void... params) {
			RingtoneManager manager = new RingtoneManager(parkingApp);
			manager.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cursor = manager.getCursor();
			int numRingtones = cursor.getCount();
			Uri[] mRingtone = new Uri[numRingtones];
			ArrayList<String> mRingtoneValue = new ArrayList<String>();
			ArrayList<String> mRingtoneTitle = new ArrayList<String>();
			// These arrays have room for numRingtones + 1 items, while the final lists hold
			// numRingtones + 2. ArrayList.toArray returns a new array of the right size when the
			// given one is too short. Example: 5 tones give arrays of 6 and lists of 7.
			CharSequence[] mRingtoneValueTmp = new CharSequence[numRingtones + 1];
			CharSequence[] mRingtoneTitleTmp = new CharSequence[numRingtones + 1];
			if ((numRingtones != 0) && (cursor.moveToFirst())) {
				while (!cursor.isAfterLast()) {
					int pos = cursor.getPosition();
					mRingtone[pos] = manager.getRingtoneUri(pos);
					mRingtoneValueTmp[pos] = mRingtone[pos].toString();
					// pos equals the list's current size on each row, so add(pos, ...) appends in
					// cursor order.
					mRingtoneValue.add(pos, mRingtone[pos].toString());
					Ringtone activated = RingtoneManager.getRingtone(parkingApp, Uri.parse(mRingtoneValueTmp[pos]
							.toString()));
					mRingtoneTitleTmp[pos] = activated.getTitle(parkingApp);
					mRingtoneTitle.add(pos, activated.getTitle(parkingApp));
					cursor.moveToNext();
				}
			}
			// Closed before the fixed entries are inserted; the cursor is not used after this.
			cursor.close();
			// Inserting at 0 shifts every device tone up by one, and the default inserted at 1
			// shifts them again, so tone k ends at index k + 2.
			mRingtoneValue.add(0, getResources().getString(R.string.silent));
			mRingtoneTitle.add(0, getResources().getString(R.string.silent));
			mRingtoneTitle.add(
					1,
					RingtoneManager.getRingtone(parkingApp, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
							.getTitle(parkingApp));
			mRingtoneValue.add(1, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
			int entriesSingle = 1;
			// Compares the saved ringtone with each value; the last match wins. Example: a saved
			// URI equal to the first device tone gives index 2.
			for (int i = 0; i < mRingtoneTitle.size(); i++) {
				if (parkingApp.getRingtone().equals(mRingtoneValue.get(i)))
					entriesSingle = i;
			}
			titles = mRingtoneTitle.toArray(mRingtoneTitleTmp);
			values = mRingtoneValue.toArray(mRingtoneValueTmp);
			index = entriesSingle;

			return null;
		}

		/**
		 * Runs on the main thread, so the picker is only touched here and not in doInBackground.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Sets the picker's entries and current value, then re-enables the picker that
			// onCreate disabled.
			((CustomRingTonePicker) findPreference(ParkingApp.KEY_NOTIFICATION_RINGTONE)).setEntries(titles);
			((CustomRingTonePicker) findPreference(ParkingApp.KEY_NOTIFICATION_RINGTONE)).setEntryValues(values);
			((CustomRingTonePicker) findPreference(ParkingApp.KEY_NOTIFICATION_RINGTONE)).setValueIndex(index);
			findPreference(ParkingApp.KEY_NOTIFICATION_RINGTONE).setEnabled(true);
		}
	}

	/**
	 * The casts depend on the XML declaring these keys with the matching preference classes.
	 */
	private void setIcons() {
		((MaterialListPreference) findPreference(ParkingApp.KEY_GAP)).setDialogIcon(R.mipmap.ic_action_time_gap);
		((MaterialListPreference) findPreference(ParkingApp.KEY_SEARCH_VIEW)).setDialogIcon(R.mipmap.ic_action_map_black);
		((MaterialListPreference) findPreference(ParkingApp.KEY_RADIUS)).setDialogIcon(R.mipmap.ic_action_radius);
		((MaterialListPreference) findPreference(ParkingApp.KEY_NOTIFICATION_COLOR))
				.setDialogIcon(R.mipmap.ic_action_picker_black);
		((CustomRingTonePicker) findPreference(ParkingApp.KEY_NOTIFICATION_RINGTONE))
				.setDialogIcon(R.mipmap.ic_action_ringtone);
	}

	/**
	 * Binds every listener in one place; onCreate calls this last, after the values have been
	 * seeded.
	 */
	private void setPreferenceListeners() {
		findPreference(ParkingApp.KEY_COLOR).setOnPreferenceClickListener(syncColor);
		findPreference(ParkingApp.KEY_VEHICLE_TYPE).setOnPreferenceClickListener(syncVehicleType);
		findPreference(ParkingApp.KEY_NOTIFICATION).setOnPreferenceChangeListener(syncNotification);
		findPreference(ParkingApp.KEY_NOTIFICATION_LIGHT).setOnPreferenceChangeListener(syncNotificationLight);
		findPreference(ParkingApp.KEY_NOTIFICATION_COLOR).setOnPreferenceChangeListener(syncNotificationColor);
		findPreference(ParkingApp.KEY_NOTIFICATION_VIBRATION).setOnPreferenceChangeListener(syncVibration);
		findPreference(ParkingApp.KEY_RADIUS).setOnPreferenceChangeListener(syncRadius);
		findPreference(ParkingApp.KEY_NOTIFICATION_RINGTONE).setOnPreferenceChangeListener(syncRingtone);
		findPreference(ParkingApp.KEY_NOTIFICATION_HEADSUP).setOnPreferenceChangeListener(syncHeadsup);
		findPreference(ParkingApp.KEY_GAP).setOnPreferenceChangeListener(syncGap);
		findPreference(ParkingApp.KEY_SEARCH_VIEW).setOnPreferenceChangeListener(syncSearchView);
	}

	/**
	 * Shows an indeterminate progress dialog, then posts to the host's "/tr/102" path. The body is
	 * one form field "params" holding XML built by Utils.createXmlRequest from the two lists
	 * below.
	 */
	private void updateUserData() {
		pgDialog = new MaterialDialog.Builder(getActivity()).content(R.string.loading)
				.progress(true, 0).show();

		String url = parkingApp.getHost() + "/tr/102";

		// argsType and argsValue run in parallel: the nth type code goes with the nth value
		// (token, nick, color, type).
		final ArrayList<Integer> argsType = new ArrayList<Integer>();
		argsType.add(1);
		argsType.add(1);
		argsType.add(1);
		argsType.add(0);
		final ArrayList<Object> argsValue = new ArrayList<Object>();
		argsValue.add(parkingApp.getToken());
		// The platform always supports UTF-8, so the catch does not run in practice and the value
		// list keeps four entries.
		try {
			argsValue.add(URLEncoder.encode(parkingApp.getNick(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		argsValue.add(parkingApp.getColor());
		argsValue.add(parkingApp.getType());
		// The drawer header is updated even when the user has left this screen by the reply.
		final MainActivity main = (MainActivity) getActivity();

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				int result = Utils.parseTransactionResultInteger(response);
				pgDialog.dismiss();
				// A positive parsed result counts as success; only then are the type and color
				// copied into the current user and the drawer refreshed.
				if (result > 0) {
					Utils.showCustomToast(R.string.user_data_updated,
							ParkingApp.context);
					parkingApp.getCurrentUser().setTypeId(parkingApp.getType());
					parkingApp.getCurrentUser().setColor(parkingApp.getColor());
					main.setUserData();
				} else {
					Utils.showCustomToast(R.string.user_data_not_updated,
							ParkingApp.context);	
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or server errors dismiss the progress dialog and report failure; the
				// local ParkingApp values set before the call stay as they are.
				pgDialog.dismiss();
				Utils.showCustomToast(R.string.user_data_not_updated,
						ParkingApp.context);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley calls this when it builds the request body, reading the final lists
				// captured above.
				Map<String, String> params = new HashMap<>();
				params.put("params",
						Utils.createXmlRequest(argsType.size(), argsType, argsValue));
				return params;
			}
		};
		((MainActivity)getActivity()).getQueue().add(stringRequest);
	}

	/**
	 * Handles a picked color: it tints the panel, stores the color as a hex string and pushes it
	 * to the server. onCreate later reads this string through Color.parseColor, so its format must
	 * stay parseable.
	 */
	public void onColorSelection(int selectedColor) {
		((ColorPreference) findPreference(ParkingApp.KEY_COLOR)).setColorPanelViewColor(selectedColor);
		parkingApp.setColor(Utils.colorToHexString(selectedColor));
		updateUserData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// parkingApp must be set before anything below, because the state refresh and the
		// summaries read from it.
		parkingApp = (ParkingApp) ParkingApp.context;
		// Preferences must be inflated before any findPreference call, or those lookups would find
		// nothing.
		addPreferencesFromResource(R.xml.preferences);

		changeNotificationPreferencesState();

		getActivity().invalidateOptionsMenu();

		// The picker stays disabled until getRingTone has filled its entries in onPostExecute.
		findPreference(ParkingApp.KEY_NOTIFICATION_RINGTONE).setEnabled(false);
		new getRingTone().execute();

		// The summary comes from the saved URI at once, without waiting for the background list.
		findPreference(ParkingApp.KEY_NOTIFICATION_RINGTONE).setSummary(
				RingtoneManager.getRingtone(parkingApp, Uri.parse(parkingApp.getRingtone())).getTitle(parkingApp));
		// getType is used as an index into getTypes here, as in the vehicle type dialog.
		findPreference(ParkingApp.KEY_VEHICLE_TYPE).setSummary(
				parkingApp.getTypes().get(parkingApp.getType()).getDescription());
		((ColorPreference) findPreference(ParkingApp.KEY_COLOR))
				.setColorPanelViewColor(Color.parseColor(parkingApp.getColor()));

		Preference parkingConfig = findPreference(ParkingApp.KEY_ACTIVATION_CODE);
		parkingConfig.setSummary(parkingApp.getActivationCode());
		// Tapping copies the shown activation code to the clipboard and confirms with a toast.
		parkingConfig.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
						Activity.CLIPBOARD_SERVICE);
				clipboard.setText(preference.getSummary());
				Utils.showCustomToast(R.string.copied_to_clipboard,
						getActivity().getApplicationContext());
				return false;
			}
		});

		Preference installCode = findPreference(ParkingApp.KEY_INSTALL_CODE);
		installCode.setSummary(parkingApp.getInstallCode());
		// Same clipboard copy for the install code.
		installCode.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
						Activity.CLIPBOARD_SERVICE);
				clipboard.setText(preference.getSummary());
				Utils.showCustomToast(R.string.copied_to_clipboard,
						getActivity().getApplicationContext());
				return false;
			}
		});

		((LedColorPreference) findPreference(ParkingApp.KEY_NOTIFICATION_COLOR))
				.setColorPanelViewColor(Color.parseColor(parkingApp.getNotColor()));
		// Selects the list entry equal to the saved LED color; when nothing matches, the
		// preference keeps its own value.
		String[] colorList = getResources().getStringArray(R.array.colorValues);
		for (int i = 0; i < colorList.length; i++) {
			if (colorList[i].equals(parkingApp.getNotColor()))
				((LedColorPreference) findPreference(ParkingApp.KEY_NOTIFICATION_COLOR)).setValueIndex(i);
		}

		// Saved numbers are compared as strings, so 500 matches only an entry that reads exactly
		// "500".
		String[] radius = getResources().getStringArray(R.array.radius);
		for (int i = 0; i < radius.length; i++) {
			if (radius[i].equals(String.valueOf(parkingApp.getRadius())))
				((MaterialListPreference) findPreference(ParkingApp.KEY_RADIUS)).setValueIndex(i);
		}
		
		String[] gap = getResources().getStringArray(R.array.gap_values);
		for (int i = 0; i < gap.length; i++) {
			if (gap[i].equals(String.valueOf(parkingApp.getGap())))
				((MaterialListPreference) findPreference(ParkingApp.KEY_GAP)).setValueIndex(i);
		}

		String[] searchView = getResources().getStringArray(R.array.search_view_values);
		for (int i = 0; i < searchView.length; i++) {
			if (searchView[i].equals(String.valueOf(parkingApp.getSearchview())))
				((MaterialListPreference) findPreference(ParkingApp.KEY_SEARCH_VIEW)).setValueIndex(i);
		}
		
		// Locks vehicle type and color under the same condition that makes their click listeners
		// show the warning dialog.
		if (parkingApp.getCurrentUser().getStateId() >= ParkingApp.USER_STATE_LOCATED
				|| parkingApp.getCurrentUser().getSearchId() == ParkingApp.USER_STATE_ACCEPTED || parkingApp.isHasSearches()) {
			((CustomListPreference) findPreference(ParkingApp.KEY_VEHICLE_TYPE)).disable(true);
			((ColorPreference) findPreference(ParkingApp.KEY_COLOR)).disable(true);
		}

		// Icons and listeners are attached after the values have been seeded.
		setIcons();
		setPreferenceListeners();
	}

	/**
	 * Only defers to the superclass; the fragment keeps no state that needs pausing.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Only defers to the superclass; nothing is re-read from ParkingApp on resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
}

/*
 * Shows a Google map or a list of nearby vehicles around a search point, and lets the user filter
 * the search, request a vehicle and save the point as a favourite. The search point is the
 * position given to newInstance, the own marker after a drag, or, when neither exists, the first
 * device location fix. getNearPoints posts that point with radius, date and gap, then redraws the
 * markers, camera bounds and list from the reply. The map is requested in onViewCreated and set up
 * in onMapReady through setUpMap, so the map must exist before any search runs. The filter dialog
 * and the static date and time picker fragments share state through static fields, and the star
 * menu item reads and writes the address held by the application object.
 */
package com.selronia.app.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.database.DatabaseHandler;
import com.selronia.app.model.MyAddress;
import com.selronia.app.model.Vehicle;
import com.selronia.app.utils.Utils;
import com.selronia.app.utils.VehicleAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map-ready callback, the location listener and the vehicle list's accept listener, so
 * the adapter built in getNearPoints calls back into onAcceptRequest.
 */
public class MapFragment extends MyFragment implements OnMapReadyCallback, LocationListener, VehicleAdapter.OnAcceptClickListener{

	/**
	 * Bundle key under which newInstance stores the starting position and onCreateView reads it
	 * back.
	 */
	private final static String POSITION = "position";
	/**
	 * Zero minimum time and distance make LocationManager deliver updates as often as the provider
	 * has them; onLocationChanged unregisters after the first one.
	 */
	private static final long MIN_TIME = 0;
    private static final float MIN_DISTANCE = 0;
	
	/**
	 * name holds the favourite name typed into a dialog; MAP_VIEW is compared with the
	 * application's search view setting to choose whether the map or the list shows first.
	 */
	private String name = null, MAP_VIEW = "map";
    /**
     * Search point from the arguments or from dragging the own marker. When non-null it wins over
     * mPosition in every search, and onPause and onStop remove location updates only while it is
     * null.
     */
    private LatLng position = null;
    /**
     * Last device location fix, set in onLocationChanged; searches use it only while position is
     * null, and new favourites always take their coordinates from it.
     */
    LatLng mPosition;
	/**
	 * Kept from onCreateOptionsMenu so addFavourite can switch the star icon after its dialog
	 * closes.
	 */
	private Menu menu;
	private GoogleMap mMap;
	private LocationManager locationManager;
	/**
	 * Maps each vehicle marker's id to its Vehicle so the marker click listener can find the
	 * vehicle; cleared and refilled on each successful search.
	 */
	private HashMap<String, Vehicle> markers = new HashMap<String, Vehicle>();
	/**
	 * Static because the static picker fragments below can only reach static members. They hold
	 * the filter date and time, with month as a zero-based Calendar index.
	 */
	private static int year, month, day, hour, minute;
	/**
	 * Filter dialog labels, static so the picker fragments can refresh them after a pick; they
	 * point at the most recently built filter dialog.
	 */
	private static TextView tvDate, tvHour;
	/**
	 * Filter date in the form day-month-year_HH:mm, null until a filter is accepted; while null,
	 * searches send the current time and a gap of -1.
	 */
	private String mDate = null;
	/**
	 * gap and radius are the working filter values; prevGap and prevRadius are the last accepted
	 * ones, restored on cancel. The index fields preselect the matching entry in the choice lists
	 * and stay -1 until a value matches.
	 */
	int gap, radius, gapIndex = -1, radiusIndex = -1, prevRadius, prevGap;
	private FloatingActionButton fab;
	/**
	 * Container of the map, shown or hidden by the fab in turn with recyclerView.
	 */
	View map;
	private RecyclerView recyclerView;
	/**
	 * Used to check connectivity before reverse geocoding for the star action.
	 */
	private ConnectivityManager conManager;
	ArrayList<Vehicle> vehicles = null;
	/**
	 * Loading dialog shared by all async paths; each path shows a new one, and the callbacks
	 * dismiss whichever is current.
	 */
	MaterialDialog pgDialog;
    /**
     * Bounds of the last search's markers, reused by the map-loaded callback to fit the camera.
     */
    LatLngBounds bounds = null;
    /**
     * Rebuilt on each search with results; set to null when nothing is found, so the list empties.
     */
    VehicleAdapter mAdapter;
    /**
     * Shown when a search yields no vehicle list or fails, hidden once a list is shown.
     */
    TextView tvNoResults;
    ParkingApp parkingApp;


    /**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param position The initial position to center the map in.
	 * @return A new instance of fragment MapFragment.
	 */
	public static MapFragment newInstance(LatLng position) {
		// A null position is stored as null, so onMapReady skips the immediate search and setUpMap
		// waits for a device fix instead.
		MapFragment fragment = new MapFragment();
		Bundle args = new Bundle();
		args.putParcelable(POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The application object supplies radius, gap, search view, current address and user; it
        // is cast from a static context field.
        parkingApp = (ParkingApp) ParkingApp.context;
        getActivity().invalidateOptionsMenu();
		conManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Working and accepted filter values start equal, so cancelling the filter before any
		// change keeps the stored settings.
		radius = parkingApp.getRadius();
		prevRadius = radius;
        gap = parkingApp.getGap();
		prevGap = gap;
		// Without this the fragment's menu callbacks are not called, and the star and filter items
		// never appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No container means there is nowhere to attach the view, so no layout is inflated.
		if(container == null){
			return null;
		}
		View view = inflater.inflate(R.layout.fragment_map, container, false);
		// Arguments are read again on every view creation, so a position set by dragging is
		// replaced by the argument when the view is recreated.
		if(this.getArguments() != null) {
			position = this.getArguments().getParcelable(POSITION);
		}
		recyclerView = (RecyclerView) view.findViewById(R.id.search_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		fab = (FloatingActionButton) view.findViewById(R.id.fab_map);
		map = view.findViewById(R.id.locationmap);
        tvNoResults = (TextView) view.findViewById(R.id.map_no_search);
		// The saved search view decides the start mode. The fab shows the icon of the mode it
		// switches to, so the list icon while the map is visible.
		if (parkingApp.getSearchview().equals(MAP_VIEW)){
			fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_list_fab));
			map.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else{
			fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_map_fab));
			map.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
		fab.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The current mode is read from the fab icon itself: a map icon means the list is
				// visible, so switch to the map, and the reverse. Comparing constant states is
				// what makes two separately loaded drawables of the same resource match.
				if (fab.getDrawable().getConstantState().equals(getResources().getDrawable(R.mipmap.ic_action_map_fab).getConstantState())){
					fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_list_fab));
					map.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else{
                    fab.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_map_fab));
					map.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
				}
			}
		});
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The map fragment is found by id in the child manager; getMapAsync calls onMapReady once
		// the map exists, and that callback starts setup and any search.
		if(mMap == null) {
			SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.locationmap);
			mapFrag.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap mMap) {
		this.mMap = mMap;
		// setUpMap must run first because it installs the listeners and, without a starting
		// position, registers for location; with a starting position the search can start right
		// away.
		if(this.mMap != null) {
		    setUpMap();
            if(position != null) {
                // This loading dialog is dismissed by the response or error callback of
                // getNearPoints.
                pgDialog = new MaterialDialog.Builder(getActivity()).content(R.string.loading).progress(true, 0).show();
                getNearPoints();
            }
        }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_map, menu);
        this.menu = menu;
		// The star is full only when the application holds an address flagged as favourite;
		// otherwise, including when there is no address at all, it is empty.
		if (parkingApp.getAddress() != null) {
			if (parkingApp.getAddress().isFavourite()) {
				menu.findItem(R.id.action_starred).setIcon(getResources().getDrawable(R.mipmap.ic_action_star_10));
			} else {
				menu.findItem(R.id.action_starred).setIcon(getResources().getDrawable(R.mipmap.ic_action_star_0));
			}
		}
		if (parkingApp.getAddress() == null) {
			menu.findItem(R.id.action_starred).setIcon(getResources().getDrawable(R.mipmap.ic_action_star_0));
		}
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        MaterialDialog.Builder dialogBuilder;
		switch (item.getItemId()) {
			case R.id.action_filter:
				// On first open the picker fields take the current time; after an accepted filter
				// the calendar is rebuilt from them, so the dialog shows the last chosen date and
				// hour.
				Calendar c = Calendar.getInstance();
				if (mDate == null) {
					minute = c.get(Calendar.MINUTE);
					hour = c.get(Calendar.HOUR_OF_DAY);
					day = c.get(Calendar.DATE);
					month = c.get(Calendar.MONTH);
					year = c.get(Calendar.YEAR);
				} else {
					c.set(Calendar.MINUTE, minute);
					c.set(Calendar.HOUR_OF_DAY, hour);
					c.set(Calendar.DATE, day);
					c.set(Calendar.MONTH, month);
					c.set(Calendar.YEAR, year);
				}
				Date date = c.getTime();
				dialogBuilder = new MaterialDialog.Builder(getActivity());
				LayoutInflater li = getActivity().getLayoutInflater();
				final LinearLayout layout = (LinearLayout) li.inflate(R.layout.dialog_filter, null);
					tvDate = (TextView) layout.findViewById(R.id.df_txt_date);
					tvDate.setText(DateFormat.format(getResources().getString(R.string.date_format), date));
					ImageButton btnDate = (ImageButton) layout.findViewById(R.id.df_btn_date);
					btnDate.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The picker fragments write the choice into the static fields and
							// update tvDate or tvHour directly.
							DialogFragment df = new DatePickerFragment();
							df.show(getChildFragmentManager(), "datePicker");
						}
					});
					tvHour = (TextView) layout.findViewById(R.id.df_txt_hour);
					tvHour.setText(DateFormat.format(getResources().getString(R.string.hour_format), date));
					ImageButton btnHour = (ImageButton) layout.findViewById(R.id.df_btn_hour);
					btnHour.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogFragment df = new TimePickerFragment();
							df.show(getChildFragmentManager(), "timePicker");
						}
					});
					final TextView tvGap = (TextView) layout.findViewById(R.id.df_txt_gap);
					tvGap.setText(String.valueOf(gap));
					final TextView tvRadius = (TextView) layout.findViewById(R.id.df_txt_radius);
					tvRadius.setText(String.valueOf(radius));
					ImageButton btnGap = (ImageButton) layout.findViewById(R.id.df_btn_gap);
					final String[] gapArray = getResources().getStringArray(R.array.gap_values);
					// Finds the list entry equal to the current gap so it is preselected; with no
					// match gapIndex keeps its earlier value.
					for (int i = 0; i < gapArray.length; i++){
						if (gapArray[i].equals(String.valueOf(gap))){
							gapIndex = i;
						}
					}
					btnGap.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new MaterialDialog.Builder(getActivity())
							.title(R.string.gap)
							.icon(getResources().getDrawable(R.mipmap.ic_action_time_gap))
							.items(R.array.gap_string)
							.itemsCallbackSingleChoice(gapIndex, new MaterialDialog.ListCallbackSingleChoice(){
								@Override
								public boolean onSelection(MaterialDialog dialog,
														   View itemView, int which, CharSequence text) {
									// A selection changes only the working gap; it becomes the
									// accepted value only when the filter's OK check passes.
									gap = Integer.valueOf(gapArray[which]);
									tvGap.setText(gapArray[which] + " " + getString(R.string.minutes));
									return true;
								}})
							.negativeText(R.string.cancel)
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								
								@Override
								public void onClick(MaterialDialog dialog,
										DialogAction which) {
									// Cancelling the choice list restores the last accepted gap.
									gap = prevGap;
								}
							})
							.show();
						}
					});
					ImageButton btnRadius = (ImageButton) layout.findViewById(R.id.df_btn_radius);
					final String[] radiusArray = getResources().getStringArray(R.array.radius);
					// Same preselection lookup as for gap, against the radius values.
					for (int i = 0; i < radiusArray.length; i++){
						if (radiusArray[i].equals(String.valueOf(radius))){
							radiusIndex = i;
						}
					}
					btnRadius.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							 new MaterialDialog.Builder(getActivity())
							.title(R.string.radius)
							.icon(getResources().getDrawable(R.mipmap.ic_action_radius))
							.items(R.array.radius_string)
							.itemsCallbackSingleChoice(radiusIndex, new MaterialDialog.ListCallbackSingleChoice(){ 
								@Override
								public boolean onSelection(MaterialDialog dialog,
														   View itemView, int which, CharSequence text) {
									// Like gap, the working radius only becomes accepted through
									// the filter's OK.
									radius = Integer.valueOf(radiusArray[which]);
									tvRadius.setText(radiusArray[which] + " " + getString(R.string.meters));
									return true;
								}})
								 .negativeText(R.string.cancel)
								 .onNegative(new MaterialDialog.SingleButtonCallback() {																			
									@Override
									public void onClick(MaterialDialog dialog,
											DialogAction which) {
										radius = prevRadius;																				
									}
								})
							.show();								
						}
					});
					// Automatic dismiss is off so the dialog stays open when OK is pressed with a
					// time that is not in the future; both buttons dismiss it themselves.
					dialogBuilder.autoDismiss(false);
					dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            // Cancel throws away choice-list changes by going back to the accepted
                            // values.
                            gap = prevGap;
                            radius = prevRadius;
                            dialog.dismiss();
                        }
						
						@Override
						public void onPositive(MaterialDialog dialog) {
							super.onPositive(dialog);
							// Builds the chosen moment from the static picker fields; seconds and
							// milliseconds stay those of the moment this calendar is made.
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, month);
							calendar.set(Calendar.DATE, day);
							calendar.set(Calendar.HOUR_OF_DAY, hour);
							calendar.set(Calendar.MINUTE, minute);
							Calendar currentCalendar = Calendar.getInstance();
							// Only a moment strictly after now passes. Because the chosen calendar
							// is made first, picking the current minute still fails: its seconds
							// come before those of currentCalendar.
							if (currentCalendar.compareTo(calendar)<0){
								dialog.dismiss();
                                // Example: day 5, month index 2, hour 9, minute 7 and year Y give
                                // "5-3-Y_09:07". The month is shifted to one-based and only hour
                                // and minute are zero-padded, the same shape getDate produces.
                                mDate = day + "-" + (month+1) + "-" + year + "_" + String.format("%02d", hour) + ":" + String.format("%02d", minute);
								// Accepted values become the new fallback for later cancels, and
								// only then does the search run with them.
								prevGap = gap;
								prevRadius = radius;
								pgDialog = new MaterialDialog.Builder(getActivity()).content(R.string.loading).progress(true, 0).show();
								getNearPoints();
							} else{
								// The dialog stays open here so the user can pick another time.
								Utils.showDialog(R.string.warning, R.string.bad_search, getActivity());
							}
						}
					});
				dialogBuilder.customView(layout, true);
				dialogBuilder.title(R.string.filter).icon(getResources().getDrawable(R.mipmap.ic_action_filter_black));
				dialogBuilder.positiveText(R.string.ok);
				dialogBuilder.negativeText(R.string.cancel);
				dialogBuilder.show();
				break;
			case R.id.action_starred:
				// With an application address, the star clears or sets its favourite flag in the
				// database; without one, the device position is first resolved to an address text.
				DatabaseHandler db = new DatabaseHandler(parkingApp);
					if (parkingApp.getAddress() != null){
						if (parkingApp.getAddress().isFavourite()){
							// Name and flag are cleared together; oldName lets the failure branch
							// restore both.
							String oldName = parkingApp.getAddress().getName();
							parkingApp.getAddress().setFavourite(false);
							parkingApp.getAddress().setName("");
							// If the update fails, the favourite flag and name are turned back. The
							// star icon was not changed, so it still matches the flag.
							if (db.update(parkingApp.getAddress())){
								item.setIcon(getResources().getDrawable(R.mipmap.ic_action_star_0));
                                Utils.showCustomToast(R.string.fav_removed, getActivity().getApplicationContext());
							} else{
								parkingApp.getAddress().setFavourite(true);
								parkingApp.getAddress().setName(oldName);
                                Utils.showCustomToast(R.string.no_updated, getActivity().getApplicationContext());
							}
						} else{
                            // Adding asks for a name, which must be non-blank and not already used
                            // by a stored address before the flag is set.
                            name = "";
                            new MaterialDialog.Builder(getActivity())
									.title(R.string.add_name)
									.content(parkingApp.getAddress().getAddress())
									.inputType(InputType.TYPE_CLASS_TEXT)
									.icon(getResources().getDrawable(R.mipmap.ic_action_star_10_black))
									.positiveText(R.string.ok)
									.negativeText(R.string.cancel)
									.callback(new MaterialDialog.ButtonCallback() {
										@Override
										public void onNegative(MaterialDialog dialog) {
											super.onNegative(dialog);
                                            name = "";
										}
										@Override
										public void onPositive(MaterialDialog dialog) {
											super.onPositive(dialog);
											name = dialog.getInputEditText().getText().toString();
											if (name != null && !name.equals("")){
												if (!db.checkIfExistsByName(name)){
													parkingApp.getAddress().setFavourite(true);
													parkingApp.getAddress().setName(name);
													if (db.update(parkingApp.getAddress())){
														item.setIcon(getResources().getDrawable(R.mipmap.ic_action_star_10));
                                                        Utils.showCustomToast(R.string.fav_added, getActivity().getApplicationContext());
													} else{
														parkingApp.getAddress().setFavourite(false);
                                                        Utils.showCustomToast(R.string.no_updated, getActivity().getApplicationContext());
													}
												} else{
                                                    Utils.showCustomToast(R.string.name_used, getActivity().getApplicationContext());
												}
											} else{
                                                Utils.showCustomToast(R.string.name_blank, getActivity().getApplicationContext());
											}
										}
									})
									.input("","",new MaterialDialog.InputCallback() {							
										@Override
										public void onInput(MaterialDialog dialog, CharSequence input) {	
										}
									})
									.show();
						}
					} else{
						// With no stored address, the device fix in mPosition and a network
						// connection are both needed; the loading dialog is later dismissed by the
						// task or by its web fallback.
						if (mPosition != null){
							if (Utils.checkConnectivity(conManager)){
								pgDialog = new MaterialDialog.Builder(getActivity()).content(R.string.loading).progress(true, 0).show();
								new ReverseGeocodingTask().execute(new LatLng(mPosition.latitude, mPosition.longitude));
							} else{
								Utils.showDialog(R.string.conn_not_available, getActivity());
								// Returning false reports the item as not handled; every other
								// branch returns true.
								return false;
							}
						} else{
							Utils.showDialog(R.string.loc_data_not_available, getActivity());
						}
					}
				break;
		}
		return true;
	}
	
	/**
	 * Resolves one coordinate to a "line, locality, country" string with the platform Geocoder off
	 * the main thread. A failure or a blank first part sends onPostExecute to the web geocoder
	 * instead.
	 */
	private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
	 /**
	  * exception keeps the Geocoder error; latLng is kept so onPostExecute can retry the same
	  * point.
	  */
	 Exception exception;
	 LatLng latLng;
	
	 protected String doInBackground(LatLng... points) {
		Geocoder geocoder = new Geocoder(getActivity());
		List<Address> addresses = null;
		latLng = points[0];
		String address = "";
		try {
			// Asks for at most one result; any exception from the Geocoder ends the task with
			// null.
			addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
		} catch (Exception e) {
			exception = e;
			return null;
		}		
		if (addresses != null && addresses.size() > 0 ) {
		 	Address addressObj = addresses.get(0);
		 	address = String.format("%s, %s, %s", 
				addressObj.getMaxAddressLineIndex() > 0 ? addressObj.getAddressLine(0) : "", 
				addressObj.getLocality(), 
				addressObj.getCountryName());
		}
		// With no results the empty string is returned; its split gives one empty part, so it also
		// takes the fallback.
		return address;
	 }
		
	 protected void onPostExecute(String address) {
	 	// Null or an empty first comma part goes to getLocationFromCoordinates, which keeps the
	 	// loading dialog up until its own callbacks run.
	 	if (address == null || address.split(",")[0].equals("")){
            getLocationFromCoordinates(new LatLng(latLng.latitude, latLng.longitude));
		} else{
			pgDialog.dismiss();
		 	// The found text is offered as a new favourite and also stored as the current user's
		 	// address.
		 	addFavourite(address);
		 	parkingApp.getCurrentUser().setAddress(address);
		}
	 }
	}
	
	/**
	 * Static nested class, so it reads and writes the outer static year, month and day fields and
	 * tvDate rather than fragment instance state.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Opens on the date held in the static fields, which the filter menu fills before the
			// picker button can be pressed.
			DatePickerDialog datePicker = new DatePickerDialog(getActivity(), R.style.datepicker, this, year, month, day);
			// On versions before Lollipop the window background around the styled picker is made
			// transparent.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				datePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			return datePicker;
		} 
	
		public void onDateSet(DatePicker view, int y, int m,
				int d) {	
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, y);
			c.set(Calendar.MONTH, m);
			c.set(Calendar.DATE, d);	
			// Values go to the static fields read by the filter's OK callback; month stays
			// zero-based as the picker gives it.
			year = y;
			month = m;
			day = d;
			tvDate.setText(DateFormat.format(getResources().getString(R.string.date_format), c.getTime()));
		}
	}
	
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		@Override 
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Shows 24-hour mode only when the device setting says so; the hour passed back to
			// onTimeSet is 0 to 23 either way.
			TimePickerDialog timePicker = new TimePickerDialog(getActivity(), R.style.timepicker, this, hour, minute, DateFormat.is24HourFormat(getActivity()));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				timePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			return timePicker;
		}

		public void onTimeSet(TimePicker view, int h, int m) {
			Calendar c = Calendar.getInstance();
			// Only hour and minute matter for the label, so the rest of the calendar stays at now.
			c.set(Calendar.HOUR_OF_DAY, h);
			c.set(Calendar.MINUTE, m);
			hour = h;
			minute = m;
			tvHour.setText(DateFormat.format(getResources().getString(R.string.hour_format), c.getTime()));
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // A first fix still awaited when the screen was left is asked for again.
        if(position == null && mPosition == null && locationManager != null){
            // locationManager is set only in setUpMap, so this re-request can happen only after
            // the map is ready; it uses the same two providers.
            pgDialog = new MaterialDialog.Builder(getActivity()).content(R.string.loading).progress(true, 0).show();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Wrapped because pgDialog is null until some loading dialog has been shown; any exception
        // is ignored.
        try{
            pgDialog.dismiss();
        } catch (Exception e){}
		// Updates are removed only when searches depend on the device location, the one case in
		// which they were requested.
		if(position == null && locationManager != null){
			locationManager.removeUpdates(this);
		}
	}
	
	@Override
    public void onStop() {
        super.onStop();
        try{
        	pgDialog.dismiss();
        } catch (Exception e){}
        // Same cleanup as onPause, run again when the fragment stops.
        if(position == null && locationManager != null){
        	locationManager.removeUpdates(this);
        }
    }
	 
	/**
	 * Shows a name dialog for a newly resolved address; on OK with a non-blank name it creates a
	 * favourite record at mPosition, makes it the application's current address and fills the star
	 * through the menu kept from onCreateOptionsMenu.
	 */
	public void addFavourite(String address){
        name = "";
		// Created once per dialog and captured by the OK callback.
		final DatabaseHandler db = new DatabaseHandler(getActivity());
		final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
		LayoutInflater li = getActivity().getLayoutInflater();
		final LinearLayout layout = (LinearLayout) li.inflate(R.layout.add_favourite, null);
		TextView tvAddress = (TextView) layout.findViewById(R.id.fav_text_address);
		dialogBuilder.title(R.string.add_name).icon(getResources().getDrawable(R.mipmap.ic_action_star_10_black));
		dialogBuilder.positiveText(R.string.ok);
		dialogBuilder.negativeText(R.string.cancel);
		dialogBuilder.customView(layout, true);
		tvAddress.setText(address);
		dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
                name = "";
			}
			 
			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
				TextView tvName = (TextView) layout.findViewById(R.id.fav_text_name);
				name = tvName.getText().toString();
				if (name != null && !name.equals("")){
					// Coordinates come from mPosition, the device fix, not from position.
					MyAddress newAddress = new MyAddress(address, mPosition.latitude, mPosition.longitude, name, true);
					if (db.create(newAddress)){
						menu.findItem(R.id.action_starred).setIcon(getResources().getDrawable(R.mipmap.ic_action_star_10));
						parkingApp.setAddress(newAddress);
						Utils.showCustomToast(R.string.fav_added, getActivity().getApplicationContext());
					} else{
                        Utils.showCustomToast(R.string.no_updated, getActivity().getApplicationContext());
					}
				} else{
                    Utils.showCustomToast(R.string.name_blank, getActivity().getApplicationContext());
				}
			}
		});
		dialogBuilder.show();
	}
	
	// Creation points of coordinates into the map
	private void setUpMap() {
		mMap.clear(); // Clear markers
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setMapToolbarEnabled(false);
		mMap.getUiSettings().setCompassEnabled(false);
		if(position == null){ // if we didn't receive position
			// This dialog stays up until the first fix starts a search and that search's reply
			// dismisses it.
			pgDialog = new MaterialDialog.Builder(getActivity()).content(R.string.loading).progress(true, 0).show();
			// Both providers are registered; whichever answers first wins, since onLocationChanged
			// then unregisters the listener.
			locationManager = (LocationManager) ParkingApp.context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
		}
		mMap.setOnMarkerClickListener(markerClickListener); // User click on any marker (a vehicle and my position too)
		mMap.setOnMapLoadedCallback(mapLoadedCallback); // When the map is loaded
		mMap.setOnMarkerDragListener(markerDragListener); // When the user drags one of my position markers
	}
	
	/**
	 * A click on a vehicle marker opens a dialog with its icon in the vehicle's colour, its nick,
	 * time, address and star rating, and Send requests that vehicle. The own marker titled "me"
	 * opens nothing. Returning true in all cases consumes the click, so the map adds no default
	 * info window or camera move.
	 */
	private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
			if (!marker.getTitle().equals("me")){
				MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
				LayoutInflater li = getActivity().getLayoutInflater();
				final RelativeLayout layout = (RelativeLayout) li.inflate(R.layout.my_info_window, null);
				ImageView imgColor = (ImageView) layout.findViewById(R.id.miw_imgColor);
				ImageView imgShadow = (ImageView) layout.findViewById(R.id.miw_imgShadow);
				TextView tvName = (TextView) layout.findViewById(R.id.miw_txt_name);
				TextView tvHour = (TextView) layout.findViewById(R.id.miw_txt_hour);
				TextView tvAddress = (TextView) layout.findViewById(R.id.miw_txt_address);
				ImageView star1 = (ImageView) layout.findViewById(R.id.miw_star_1);
				ImageView star2 = (ImageView) layout.findViewById(R.id.miw_star_2);
				ImageView star3 = (ImageView) layout.findViewById(R.id.miw_star_3);
				ImageView star4 = (ImageView) layout.findViewById(R.id.miw_star_4);
				ImageView star5 = (ImageView) layout.findViewById(R.id.miw_star_5);
				// The lookup by marker id works because getNearPoints stores every vehicle marker
				// in markers under its id.
				Vehicle aux = markers.get(marker.getId());
				tvName.setText(aux.getNick());
				// Icon and shadow resources are picked from the application's typed arrays by the
				// vehicle's type id.
				imgColor.setImageBitmap(Utils.getImageWithMask(getActivity(), Utils.getMask(Color.parseColor(aux.getColor())), parkingApp.getCarIconsColor().getResourceId(aux.getTypeId(), -1)));
				imgShadow.setImageDrawable(getResources().getDrawable(parkingApp.getCarIconsShadow().getResourceId(aux.getTypeId(), -1)));
				imgColor.setScaleType(ImageView.ScaleType.CENTER);
				// The challenge text has the same day-month-year_HH:mm shape as mDate: splitting
				// on _ gives date and time, then on - and :. The month is one-based in the text,
				// hence the minus 1 for Calendar.
				String[] data = aux.getChallenge().split("_");
				String[] hourString = data[1].split(":");
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hourString[0]));
				calendar.set(Calendar.MINUTE, Integer.valueOf(hourString[1]));
				String[] dateString = data[0].split("-");
				int monthIndex = Integer.valueOf(dateString[1]) - 1;
				calendar.set(Calendar.DATE, Integer.valueOf(dateString[0]));
				calendar.set(Calendar.MONTH, monthIndex);
				calendar.set(Calendar.YEAR, Integer.valueOf(dateString[2]));
				tvHour.setText(DateFormat.format(getResources().getString(R.string.date_hour_format), calendar.getTime()));
				tvAddress.setText(aux.getAddress());
				// The rating is success over times, scaled to 5 and rounded to the nearest half.
				// Example: 7 of 10 gives 0.7*5*2 = 7, rounded 7, halved 3.5, so three full stars
				// and a half fourth; 2 of 3 gives 6.67, rounded 7, also 3.5.
				double totalStars = Math.round(((aux.getSuccess() * 1.0) / (aux.getTimes())) * 5 * 2) / 2.0F;
				// Each half step fills stars left to right with a half icon on the last one; a
				// rating of 0 leaves all five as the layout draws them.
				if (totalStars == 0.5){
					star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
				} else if (totalStars == 1){
					star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
				} else if (totalStars == 1.5){
					star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
				} else if (totalStars == 2){
					star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
				} else if (totalStars == 2.5){
					star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
				} else if (totalStars == 3){
					star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
				} else if (totalStars == 3.5){
					star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
				} else if (totalStars == 4){
					star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
				} else if (totalStars == 4.5){
					star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star5.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
				} else if (totalStars == 5){
					star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
					star5.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
				}					
				TextView stars = (TextView) layout.findViewById(R.id.miw_txtStars);
				stars.setText(String.valueOf(totalStars)); 
				dialogBuilder.positiveText(R.string.send);
				dialogBuilder.negativeText(R.string.cancel);
				dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
					}

					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						// A user whose search is already accepted gets a warning instead of a new
						// request; onAcceptRequest applies the same check for the list.
						if (parkingApp.getCurrentUser().getSearchId() == ParkingApp.USER_STATE_ACCEPTED){
							new MaterialDialog.Builder(getActivity())
							.content(R.string.request_already_accepted)
							.title(R.string.warning)
							.positiveText(R.string.ok)
							.show();
						} else {
							// Looks up the vehicle again by the clicked marker's id and requests
							// it.
							sendRequest(markers.get(marker.getId()).getVehicleId());
						}
					}	
				});
				dialogBuilder.customView(layout, true);
				dialogBuilder.show();
			}
			return true;
		}
	};
	
	/*
	 * Request for mine and near points
	 */
	private void getNearPoints(){
		// fieldTypes and values are parallel lists of six entries each, in this order: user id,
		// latitude, longitude, radius, date and gap. Utils.createXmlRequest turns them into the
		// single params form field.
		ArrayList<Integer> fieldTypes = new ArrayList<Integer>();
		fieldTypes.add(0);
		fieldTypes.add(1);
		fieldTypes.add(1);
		fieldTypes.add(0);
		fieldTypes.add(1);
		fieldTypes.add(0);
		ArrayList<Object> values = new ArrayList<Object>();
		values.add(parkingApp.getCurrentUser().getUserId());
		// position wins over mPosition; one of the two must be set before a search starts.
		values.add(position != null? position.latitude : mPosition.latitude);
		values.add(position != null? position.longitude : mPosition.longitude);
		values.add(radius);
		// Without a filter the current time is sent with gap -1; with a filter the chosen date and
		// gap go together.
		values.add(mDate != null? mDate : getDate());
		values.add(mDate != null? gap : -1);
		String url = parkingApp.getHost() + "/tr/105";
		StringRequest  postRequest = new StringRequest  (Request.Method.POST, url, new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				// Both parse steps are in Utils; a null result takes the no-vehicles branch below.
				vehicles = Utils.parseVehicleTransaction(Utils.parseTransactionResultString(response));
				pgDialog.dismiss();
				// Map markers and the id map are cleared together, so no id is left pointing at a
				// removed marker.
				mMap.clear(); // For clear all
				markers.clear();
				MarkerOptions markerOptions = new MarkerOptions().position(position != null? position : mPosition);
				com.google.android.gms.maps.model.Marker  marker = mMap.addMarker(markerOptions);
				// markerClickListener skips any marker whose getTitle() equals "me". The own-position
				// marker must keep this exact string, and vehicle markers must not use it.
				marker.setTitle("me");
				// Draggable so the user can move the search point; markerDragListener reruns the
				// search from where the marker is dropped.
				marker.setDraggable(true);
				marker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.location));
				if (vehicles != null){
                    // Print vehicles in the map
					if (mMap != null) {
						for (int i = 0; i < vehicles.size(); i++) {
							markerOptions = new MarkerOptions().position(vehicles.get(i).getLatLng());
							com.google.android.gms.maps.model.Marker vehicleMarker = mMap.addMarker(markerOptions);
							// The empty title keeps vehicle markers distinct from the "me" marker
							// in the click listener.
							vehicleMarker.setTitle("");
							// Bike and motorbike types get their own icons; every other type uses
							// the default pin.
							if (vehicles.get(i).getTypeId() == ParkingApp.TYPE_BICI) {
                                vehicleMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_blue_b));
                            } else if (vehicles.get(i).getTypeId() == ParkingApp.TYPE_MOTO) {
                                vehicleMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_blue_m));
                            } else {
                                vehicleMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_blue));
                            }
							markers.put(vehicleMarker.getId(), vehicles.get(i));
						}
                    }
                    // Adjust the boundaries
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    Iterator it = markers.entrySet().iterator();
                    while (it.hasNext()) {
                        HashMap.Entry pair = (HashMap.Entry) it.next();
                        builder.include(((Vehicle) pair.getValue()).getLatLng());
                    }
                    // The own position is included so the camera frames the search point too; an
                    // empty but non-null vehicle list still yields bounds of that one point.
                    builder.include(position != null? position : mPosition);
                    bounds = builder.build();
                    if (parkingApp.getSearchview().equals(MAP_VIEW)) {
                        // 100 is the padding in pixels around the bounds; the bounds stay in the
                        // field for the map-loaded callback either way.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                        mMap.animateCamera(cu);
                    }
                    // Create list view of all cars
                    mAdapter = new VehicleAdapter(vehicles, MapFragment.this, parkingApp);
                    recyclerView.setAdapter(mAdapter);
                    tvNoResults.setVisibility(View.GONE);
                } else {
                    // No vehicles: clear the list, show the "not found" view and zoom out around the search position
                    mAdapter = null;
                    tvNoResults.setVisibility(View.VISIBLE);
                    recyclerView.setAdapter(mAdapter);
                    // Zooms five levels below the map's maximum; with a maximum of 21 that is 16.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position != null? position : mPosition, mMap.getMaxZoomLevel() - 5));
                }
			}
			
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) { 
				// On a network or server error the list empties and the camera zooms on the search
				// point as for no results; markers already on the map stay.
				pgDialog.dismiss();
                mAdapter = null;
                tvNoResults.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(mAdapter);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position != null? position : mPosition, mMap.getMaxZoomLevel() - 5));
			}			
		}){
			@Override
			protected Map<String,String> getParams(){
				Map<String,String> params = new HashMap<String,String>();
				// Sent as one form field named params holding the built request text.
				params.put("params", Utils.createXmlRequest(fieldTypes.size(), fieldTypes, values));
				return params;
			}
		};
		((MainActivity)getActivity()).getQueue().add(postRequest);
	}
	
	// Send request about one of the car search
	private void sendRequest(final int vehicleId){
		// Posts the session token, the vehicle id and the current time. A positive result counts
		// as success and reruns the search; -11 shows the repeated-request message and any other
		// result the failure message.
		String url = parkingApp.getHost() + "/vehiclerequest";
		StringRequest  postRequest = new StringRequest  (Request.Method.POST, url, new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				int result = Utils.parseResultStatus(response);
                if (result > 0){
                    Utils.showCustomToast(R.string.request_ok, getActivity().getApplicationContext());
                    // Records on the application that the user now has searches.
                    parkingApp.setHasSearches(true);
                    getNearPoints();
                } else{
                    if (result == -11){
                        Utils.showCustomToast(R.string.request_repeated, getActivity().getApplicationContext());
                    } else{
                        Utils.showCustomToast(R.string.request_failed, getActivity().getApplicationContext());
                    }
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
                Utils.showCustomToast(R.string.request_failed, getActivity().getApplicationContext());
			}			
				
		}){
			@Override
			protected Map<String,String> getParams(){
				Map<String,String> params = new HashMap<String,String>();
				params.put("token", parkingApp.getToken());
				params.put("vehicle", String.valueOf(vehicleId));
				params.put("date", getDate());
				return params;
			}
		};
		((MainActivity)getActivity()).getQueue().add(postRequest);
	}
	
	private GoogleMap.OnMapLoadedCallback mapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
		@Override
		public void onMapLoaded() {
            // Once the map is loaded, fit the camera to the bounds of the last search
			if (bounds != null) {
                // The same 100-pixel padding used after a search in map mode.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
				mMap.animateCamera(cu);
            }
		}
	};
	
	private GoogleMap.OnMarkerDragListener markerDragListener = new GoogleMap.OnMarkerDragListener() {
		
		@Override
		public void onMarkerDragStart(com.google.android.gms.maps.model.Marker marker) {			
		}	
		@Override
		public void onMarkerDragEnd(com.google.android.gms.maps.model.Marker marker) {
			// The dropped point becomes position, so this and every later search use it instead of
			// the device fix, and onPause no longer removes location updates.
			position = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude); // Stored new position for perform a new search
			pgDialog = new MaterialDialog.Builder(getActivity()).content(R.string.loading).progress(true, 0).show();
			getNearPoints();
		}	
		@Override
		public void onMarkerDrag(com.google.android.gms.maps.model.Marker marker) {}
	};
	
	/**
	 * Formats now as day-month-year_HH:mm with a one-based month and unpadded day and month, the
	 * same shape as mDate. The locals shadow the static filter fields, which stay untouched.
	 */
	private String getDate(){
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int year = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		String date = day + "-" + month + "-" + year + "_" + String.format("%02d", hour) + ":" + String.format("%02d", minute);
		return date;
	}
	
	private void getLocationFromCoordinates(final LatLng latLng){
		// Web fallback for reverse geocoding: the base comes from the parking.geocoder system
		// property when set, otherwise the default, and the coordinates go in the latlng query
		// parameter.
		String url = System.getProperty("parking.geocoder", "https://maps.googleapis.com") + "/maps/api/geocode/json?latlng=+" + latLng.latitude + "," + latLng.longitude + "&sensor=false";
		StringRequest  postRequest = new StringRequest  (Request.Method.POST, url, new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				try {
					// Takes formatted_address of the first result; an empty results array makes
					// getJSONObject(0) throw JSONException, which is handled like a missing
					// address.
					String address = new JSONObject(response).getJSONArray("results").getJSONObject(0).getString("formatted_address");
                    pgDialog.dismiss();
                    if (address != null && !address.equals("")){
                        parkingApp.getCurrentUser().setAddress(address);
                        addFavourite(address);
                    } else{
                        // A blank address still opens the favourite dialog, with the not-found
                        // text as the address.
                        addFavourite(getResources().getString(R.string.address_not_found));
                        parkingApp.getCurrentUser().setAddress(getResources().getString(R.string.address_not_found));
                    }
				} catch (JSONException e) {
                    pgDialog.dismiss();
                    addFavourite(getResources().getString(R.string.address_not_found));
                    parkingApp.getCurrentUser().setAddress(getResources().getString(R.string.address_not_found));
				}
			}			
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) { 
                // Each path here dismisses the loading dialog and opens the favourite dialog, so
                // the star action ends in a prompt even when no address was found.
                pgDialog.dismiss();
                addFavourite(getResources().getString(R.string.address_not_found));
                parkingApp.getCurrentUser().setAddress(getResources().getString(R.string.address_not_found));
			}			
		});
		((MainActivity)getActivity()).getQueue().add(postRequest);
	}

    @Override
    public void onLocationChanged(Location location) {
        // The first fix from either provider is taken; unregistering right away means later fixes
        // neither move the point nor rerun the search.
        mPosition = new LatLng(location.getLatitude(), location.getLongitude());
        locationManager.removeUpdates(this);
        getNearPoints();
    }

    /**
     * The provider callbacks are required by LocationListener and do nothing here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Called by VehicleAdapter when a list item's accept action is used; it applies the same
     * accepted-state check as the marker dialog before sendRequest.
     */
    @Override
    public void onAcceptRequest(Vehicle aux) {
        if (parkingApp.getCurrentUser().getSearchId() == ParkingApp.USER_STATE_ACCEPTED){
            new MaterialDialog.Builder(getActivity())
                    .content(R.string.request_already_accepted)
                    .title(R.string.warning)
                    .positiveText(R.string.ok)
                    .show();
        } else {
            sendRequest(aux.getVehicleId());
        }
    }
}

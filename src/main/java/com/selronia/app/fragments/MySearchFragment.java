/*
 * Shows the current user's own parking searches fetched from the server, in one of two modes
 * chosen by the user's search state. Outside the accepted state, the returned requests go into a
 * RecyclerView through RequestAdapter, which calls back onDismissRequest for each entry. In the
 * accepted state, the screen shows the first request's nick, address, challenge time, star rating,
 * car icon and map marker, and the menu offers navigation and preset messages. getRequests is the
 * shared fetch path, run from onCreateView, onResume, swipe-to-refresh and getData. Its reply
 * fills the requests field, which onMapReady, the dismiss button, navigation and sendMessage all
 * read.
 */
package com.selronia.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.selronia.app.R;
import com.selronia.app.activities.MainActivity;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.model.Request;
import com.selronia.app.utils.RequestAdapter;
import com.selronia.app.utils.TrackingService;
import com.selronia.app.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MySearchFragment extends  MyFragment implements GoogleMap.OnMapClickListener,OnMapReadyCallback,RequestAdapter.OnAcceptClickListener
{

	/**
	 * List shown outside the accepted state; its adapter is replaced with a new one on every
	 * non-empty reply.
	 */
	public RecyclerView listView;
	public RequestAdapter mAdapter;
	/**
	 * Last list parsed from the server, null until the first parsed reply; in the accepted state
	 * only element 0 is read.
	 */
	private ArrayList<Request> requests;
	private TextView tvNoReq;	
	private MapView mapView;
	/**
	 * Assigned only at the end of onMapReady; until then getRequests skips the marker and
	 * onMapReady places it instead.
	 */
	private GoogleMap mMap;	
	private TextView tvNick;
	private TextView tvAddress;
	private TextView tvDate;
	private TextView tvStars;
	private ImageView ivStar1;
	private ImageView ivStar2;
	private ImageView ivStar3;
	private ImageView ivStar4;
	private ImageView ivStar5;
	private Button btnDismiss;
	LinearLayout ll;
	CardView mapCard;
	SwipeRefreshLayout srl;
	private ParkingApp parkingApp;
	private ScrollView scrollView;
	/**
	 * Marker position of the matched request, null until a marker is placed; the navigate action
	 * shows a dialog instead while it is null.
	 */
	private LatLng destination=null;
	ImageView ivShadow,ivColor;
	/**
	 * Index picked in the message dialog, with -1 meaning nothing picked; it is reset each time
	 * the dialog opens.
	 */
	int message=-1;
	
	private void getRequests()
	{	
		// This runs from the swipe listener and onResume. The responses need the activity and
		// resources, so nothing is requested while the fragment is detached, and a reply that
		// comes after the fragment has left is dropped.
		if(isAdded())
		{
			// The user id is the last path segment; the GET carries no other parameters.
			String url=parkingApp.getHost()+"/mysearch/"+parkingApp.getCurrentUser().getUserId();		
			// Field names handed to Utils.parseJSonString together with the type name "Request";
			// the list is final because the response listener captures it.
			final ArrayList<String> fields = new ArrayList<String>();
			fields.add("UserId");
			fields.add("Date");
			fields.add("Nick");
			fields.add("Times");
			fields.add("Success");			
			fields.add("Failure");
			fields.add("Latitude");
			fields.add("Longitude");
			fields.add("TypeId");
			fields.add("Color");
			fields.add("Challenge");
			fields.add("Address");
			
			// Se utiliza el listener para una Request de tipo StringRequest, donde se recibe el Response a la llamada
			// y el listener para el caso de error en la llamada
			StringRequest req=new StringRequest(com.android.volley.Request.Method.GET,url, new com.android.volley.Response.Listener<String>()
			{
				@Override
			    public void onResponse(String response)
				{	
					if(!isAdded())
					{
						return;
					}
					// The result is cast without a check; a null result leaves every view as it
					// was and only stops the refresh spinner below.
					requests=(ArrayList<Request>)Utils.parseJSonString("Request",fields,response);	
					if(requests!=null)
					{
						// Any state other than accepted takes the list branch.
						if(parkingApp.getCurrentUser().getSearchId()!=ParkingApp.USER_STATE_ACCEPTED)
						{
							// Rebuilding the menu makes onCreateOptionsMenu hide the message and
							// navigate items again for this state.
							getActivity().invalidateOptionsMenu();
							// An empty list shows the no-search text, turns off pull-to-refresh
							// and resets the user to the basic state; onResume still refetches
							// afterwards.
							if(requests.size()==0)
							{
								listView.setVisibility(View.GONE);
								ll.setVisibility(View.GONE);
								mapCard.setVisibility(View.GONE);
								scrollView.setVisibility(View.GONE);
								srl.setEnabled(false);
								tvNoReq.setVisibility(View.VISIBLE);							
								tvNoReq.setText(R.string.no_searches);
								parkingApp.setHasSearches(false);
								parkingApp.getCurrentUser().setSearchId(ParkingApp.USER_STATE_BASIC);
							}
							else
							{
								tvNoReq.setVisibility(View.GONE);						
								ll.setVisibility(View.GONE);						
								mapCard.setVisibility(View.GONE);
								scrollView.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
								srl.setEnabled(true);
								// The fragment is passed as the adapter's listener, so dismiss
								// taps on list entries arrive in onDismissRequest.
								mAdapter=new RequestAdapter(requests,MySearchFragment.this,"search",parkingApp);
								listView.setAdapter(mAdapter);
							}
						}
						else if(parkingApp.getCurrentUser().getSearchId()==ParkingApp.USER_STATE_ACCEPTED)
						{
							// Accepted state: only the first request is shown in detail.
							if(requests!=null)
							{
								if(requests.size()>0)
								{
									tvNoReq.setVisibility(View.GONE);						
									tvNick.setText(requests.get(0).getNick());
									tvAddress.setText(requests.get(0).getAddress());
									// The challenge is stored only while none is held, so the
									// tracking alarm is scheduled, the other user's id recorded
									// and preferences saved once, not on every refresh.
									if(parkingApp.getChallenge()==null || parkingApp.getChallenge().equals(""))
									{
										parkingApp.setChallenge(requests.get(0).getChallenge());
										Utils.removeTrackingAlarms(getActivity());
										Utils.setTrackingAlarm(getActivity().getBaseContext(),requests.get(0).getChallenge());
										parkingApp.setIds(requests.get(0).getUserId());
										parkingApp.savePreferences();
									}
									// The challenge holds a date part and a time part joined by
									// "_"; the date splits on "-" into day, month and year, and
									// the time splits on ":" into hour and minute.
									String ch[]=requests.get(0).getChallenge().split("_");														
									String d[]=ch[0].split("-");														
									String h[]=ch[1].split(":");						
									Calendar c=Calendar.getInstance();
									c.set(c.YEAR, Integer.valueOf(d[2]));
									// Calendar months count from zero, so one is subtracted from
									// the parsed month.
									c.set(c.MONTH, Integer.valueOf(d[1])-1);
									c.set(c.DATE, Integer.valueOf(d[0]));
									c.set(c.HOUR_OF_DAY, Integer.valueOf(h[0]));
									c.set(c.MINUTE, Integer.valueOf(h[1]));
									tvDate.setText(DateFormat.format(getResources().getString(R.string.date_hour_format), c.getTime()));
									
									// Se calculan las estrellas a partir de la puntuación del usuario 
									
									double stars=Math.round(1.0*requests.get(0).getSuccess()/requests.get(0).getTimes()*5*2)/2f;
									
									// The rating is success over times scaled to five and rounded
									// to the nearest half: 7 of 10 gives 0.7*5*2 = 7, halved to
									// 3.5, so three full stars and a half fourth; 3 of 4 gives
									// 7.5, rounded to 8, so 4.0. A rating of 0 matches no branch
									// and every star keeps its current image.
									if(stars==0.5)
									{
										ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
									}
									else if(stars==1)
									{
										ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
									}
									else if(stars==1.5)
									{
										ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
									}
									else if(stars==2)
									{
										ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
									}
									else if(stars==2.5)
									{
										ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
									}
									else if(stars==3)
									{
										ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
									}
									else if(stars==3.5)
									{
										ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
									}
									else if(stars==4)
									{
										ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
									}
									else if(stars==4.5)
									{
										ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar5.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
									}
									else if(stars==5)
									{
										ivStar1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
										ivStar5.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
									}									
									// The double is printed as is, so whole ratings read like
									// "4.0".
									tvStars.setText(String.valueOf(stars));	
									// The colour string from the server is read with
									// Color.parseColor, so it must be in a form that method
									// accepts, such as "#RRGGBB".
									int idColor=Color.parseColor(requests.get(0).getColor());	
									// TypeId indexes the typed arrays of car icons held by
									// ParkingApp, with -1 as the fallback resource id; the
									// coloured image is the car icon masked with the request's
									// colour.
									ivColor.setImageBitmap(Utils.getImageWithMask(getActivity(), Utils.getMask(idColor), parkingApp.getCarIconsColor().getResourceId(requests.get(0).getTypeId(), -1)));									
									ivShadow.setImageDrawable(getResources().getDrawable(parkingApp.getCarIconsShadow().getResourceId(requests.get(0).getTypeId(), -1)));
									ivColor.setScaleType(ImageView.ScaleType.CENTER);																
									
									// When the map is not ready yet, onMapReady places the marker
									// later from the same requests list.
									if(mMap!=null)
									{
										// Clearing first keeps repeated refreshes from stacking
										// markers.
										mMap.clear();	
										mapCard.setVisibility(View.VISIBLE);
										getActivity().invalidateOptionsMenu();
										destination=new LatLng(requests.get(0).getLatitude(),requests.get(0).getLongitude());
										MarkerOptions options = new MarkerOptions().position(destination);
										// The marker icon follows the vehicle type: bike,
										// motorbike, or the default for any other type.
										if(requests.get(0).getTypeId()==ParkingApp.TYPE_BICI)
					    				{
					    					options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_b));	
					    				}
					    				else if(requests.get(0).getTypeId()==ParkingApp.TYPE_MOTO)
					    				{
					    					options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_m));
					    				}
					    				else
					    				{
					    					options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red));
					    				}
										com.google.android.gms.maps.model.Marker marker = mMap.addMarker(options);
										// The camera is centred on the marker without changing the
										// zoom.
										mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(marker.getPosition()));										
									}
								}
								else
								{
									// Accepted state but an empty reply: the user returns to the
									// basic state and the menu is rebuilt so its items hide.
									tvNoReq.setVisibility(View.VISIBLE);
									parkingApp.getCurrentUser().setSearchId(ParkingApp.USER_STATE_BASIC);
									parkingApp.setHasSearches(false);
									getActivity().invalidateOptionsMenu();									
									ll.setVisibility(View.GONE);
									mapCard.setVisibility(View.GONE);
									scrollView.setVisibility(View.GONE);
									tvNoReq.setText(R.string.no_searches);
								}
							}
						}	
					}
					// The spinner stops after every successful reply, including one that parses to
					// null.
					srl.setRefreshing(false);
				}
			}, new com.android.volley.Response.ErrorListener()
			{
				
				@Override
			    public void onErrorResponse(VolleyError error)
				{
					if(isAdded())
					{
						// Errors are reported only while attached, because the dialog needs the
						// activity.
						Utils.showDialog(R.string.conn_not_available,getActivity());
						srl.setRefreshing(false);
					}
			    }
			});		
			((MainActivity)getActivity()).getQueue().add(req);		
		}		
	}
		
	/**
	 * Both parameters are ignored; the fragment gets no arguments bundle.
	 */
	public static MySearchFragment newInstance(String param1, String param2)
	{
	    MySearchFragment fragment = new MySearchFragment();	    
	    return fragment;
	}
	/**
	 * Android needs a public no-argument constructor to recreate the fragment.
	 */
	public MySearchFragment() {}
	
	@Override
	public void onAttach(Activity activity)
	{		
	    super.onAttach(activity);
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // parkingApp must be set here because onCreateView and the menu code read it right away.
        parkingApp=(ParkingApp)ParkingApp.context;
        // Without this call onCreateOptionsMenu and onOptionsItemSelected would never run for this
        // fragment.
        setHasOptionsMenu(true);
    }
    
    // onCreateView ejecuta la inflación del elemento layout y obtiene los objetos que se utilizarán en el fragment.    
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is not attached here (false) because the fragment manager attaches the returned
		// view.
		View v=inflater.inflate(R.layout.fragment_mysearch2, container, false);
		
		listView=(RecyclerView)v.findViewById(R.id.request_list);
		listView.setLayoutManager(new LinearLayoutManager(getActivity()));
		tvNoReq=(TextView)v.findViewById(R.id.req_no_req);
		ll=(LinearLayout)v.findViewById(R.id.req_rl_data);
		mapCard=(CardView)v.findViewById(R.id.map_cardview);
		srl=(SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
		// Pulling down runs the same fetch as resume.
		srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				getRequests();				
			}
		});
		mapView=(MapView)v.findViewById(R.id.req_map);	
		tvNick=(TextView)v.findViewById(R.id.req_txt_nick);		
		tvAddress=(TextView)v.findViewById(R.id.fm_txt_address);
		tvDate=(TextView)v.findViewById(R.id.req_txt_hour);
		ivStar1=(ImageView)v.findViewById(R.id.req_star_1);
		ivStar2=(ImageView)v.findViewById(R.id.req_star_2);
		ivStar3=(ImageView)v.findViewById(R.id.req_star_3);
		ivStar4=(ImageView)v.findViewById(R.id.req_star_4);
		ivStar5=(ImageView)v.findViewById(R.id.req_star_5);	
		tvStars=(TextView)v.findViewById(R.id.req_txtStars);
		btnDismiss=(Button)v.findViewById(R.id.req_btn_dismiss);
		ivColor=(ImageView)v.findViewById(R.id.req_imgColor);
		ivShadow=(ImageView)v.findViewById(R.id.req_imgShadow);
		scrollView=(ScrollView)v.findViewById(R.id.scroll_view);
		// The mode is fixed when the view is built: the dismiss button and the map are set up only
		// in the accepted state, and stay that way until the view is recreated.
		if(parkingApp.getCurrentUser().getSearchId()!=ParkingApp.USER_STATE_ACCEPTED)
		{
			listView.setVisibility(View.VISIBLE);
			srl.setEnabled(true);
			mapCard.setVisibility(View.GONE);
			ll.setVisibility(View.GONE);
			scrollView.setVisibility(View.GONE);
		}
		else
		{			
			btnDismiss.setOnClickListener(new View.OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					// Nothing can be dismissed before the first answer has come, and a dismiss
					// is refused once the challenge time has passed.
					if(requests==null)
					{
						return;
					}
					if(Utils.challengeToMillis(requests.get(0).getChallenge())<=Calendar.getInstance().getTimeInMillis())
					{
						Utils.showDialog(R.string.warning,R.string.challenge_timeout,getActivity());
					}
					else
					{
						onDismissRequest(requests.get(0));
					}
				}
			});
			if(mapView!=null)
			{
				// A MapView needs its lifecycle calls passed on by hand; it is created with no
				// saved state and resumed at once so it draws, and getMapAsync later calls
				// onMapReady.
				mapView.onCreate(null);
				mapView.onResume();
				mapView.getMapAsync(this);										
			}
		}
		// Together with onResume this may send two fetches when the fragment first appears.
		getRequests();
		return v;
	}
    
    /**
     * Two server calls depending on the user's state: outside the accepted state it posts a
     * transaction naming this user and the request's user; in the accepted state it cancels the
     * current search with the token alone.
     */
    @Override
    public void onDismissRequest(final Request request)
	{	
    	if(parkingApp.getCurrentUser().getSearchId()!=ParkingApp.USER_STATE_ACCEPTED)
    	{
			final String url=parkingApp.getHost()+"/tr/116";		
			// Types are matched to values by position: the token goes with 1, and both user ids go
			// with 0.
			final ArrayList<Integer> types=new ArrayList<Integer>();
			types.add(1);
			types.add(0);
			types.add(0);
			
			final ArrayList<Object> values=new ArrayList<Object>();
			values.add(parkingApp.getToken());
			values.add(parkingApp.getCurrentUser().getUserId());
			values.add(request.getUserId());
			
			StringRequest req=new StringRequest(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.Listener<String>()
			{				
				@Override
				public void onResponse(String response)
				{
					// The list is checked only after the server reports 1; when the adapter then
					// holds no items, the screen switches to the no-search text.
					if(Utils.parseTransactionResultInteger(response)==1)
					{
						if(mAdapter.getItemCount()==0)
						{
							tvNoReq.setVisibility(View.VISIBLE);
							parkingApp.getCurrentUser().setSearchId(ParkingApp.USER_STATE_BASIC);
							tvNoReq.setText(R.string.no_searches);
							parkingApp.setHasSearches(false);
							listView.setVisibility(View.GONE);
							srl.setEnabled(false);
						}
					}						
				}
			}, new com.android.volley.Response.ErrorListener()
			{				
				@Override
				public void onErrorResponse(VolleyError error)
				{
					if(isAdded())
					{
						Utils.showDialog(R.string.conn_not_available,getActivity());
					}
				}
			}) {
		            @Override
				protected Map<String, String> getParams() 
		            {
					Map<String,String>params=new HashMap<String,String>();
					// The whole transaction travels as one form field named "params", built by
					// Utils.createXmlRequest from the count, the types and the values.
					params.put("params",Utils.createXmlRequest(types.size(), types, values));
					return params;
				};
				};
				((MainActivity)getActivity()).getQueue().add(req);	   		
    	}
    	else
    	{

			// Accepted state: any positive number in the reply means the search was cancelled.
			final String url=parkingApp.getHost()+"/bcancel";		
			
			StringRequest req=new StringRequest(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.Listener<String>()
			{
				
				@Override
				public void onResponse(String response)
				{

					if(Utils.parseJsonInt(response)>0)
					{						
						// The application context is used for toasts so they can show even after
						// the fragment has left.
						Utils.showCustomToast(R.string.user_data_updated,ParkingApp.context);
						// On success the challenge is cleared, tracking alarms removed,
						// TrackingService stopped and preferences saved, so tracking does not
						// resume on the next start.
						parkingApp.getCurrentUser().setSearchId(parkingApp.USER_STATE_BASIC);
						parkingApp.setChallenge("");
						Utils.removeTrackingAlarms(ParkingApp.context);
						ParkingApp.context.stopService(new Intent(ParkingApp.context,TrackingService.class));
						parkingApp.savePreferences();
						ll.setVisibility(View.GONE);
						mapCard.setVisibility(View.GONE);		
						// The menu is rebuilt only while attached, since getActivity is null
						// otherwise.
						if(isAdded())
						{
							getActivity().invalidateOptionsMenu();
						}
						tvNoReq.setVisibility(View.VISIBLE);
						parkingApp.getCurrentUser().setSearchId(ParkingApp.USER_STATE_BASIC);
						parkingApp.setHasSearches(false);
						tvNoReq.setText(R.string.no_searches);
					}
					else
					{
						Utils.showCustomToast(R.string.user_data_not_updated,ParkingApp.context);
					}
				}
			}, new com.android.volley.Response.ErrorListener()
			{				
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// A network failure gets the same toast as a refusal from the server.
					Utils.showCustomToast(R.string.user_data_not_updated,ParkingApp.context);
				}
			}) {
		            @Override
				protected Map<String, String> getParams() 
		            {
					Map<String,String>params=new HashMap<String,String>();
					params.put("token",parkingApp.getToken());
					return params;
				};
				};
				((MainActivity)getActivity()).getQueue().add(req);
    	}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}	

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The map view created and resumed in onCreateView is released with the view.
		if(mapView!=null)
		{
			mapView.onPause();
			mapView.onDestroy();
		}
	}
	
	/**
	 * Required by RequestAdapter.OnAcceptClickListener; nothing happens here.
	 */
	@Override
	public void onAcceptRequest(Request request)
	{
		
	}
	
	/**
	 * 
	 * Con onOptionsItemSelected se captura la selección del item navigate y se lanza la ruta
	 * sobre Google Maps si procede.
	 */
		
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==R.id.action_navigate)
        {
        	if(destination!=null)
        	{
        		try
        		{
	        		// The google.navigation URI asks a maps app for turn-by-turn directions to the
	        		// latitude and longitude of the marker.
	        		Uri gmmIntentUri = Uri.parse("google.navigation:q="+destination.latitude+","+destination.longitude);
	        		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
	        		// startActivity throws when no installed app handles the URI; the catch below
	        		// turns that into a warning dialog.
	        		getActivity().startActivity(mapIntent);	       
        		}
        		catch(Exception e)
        		{
        			new MaterialDialog.Builder(getActivity())
					.content(R.string.maps_not_installed)					
					.title(R.string.warning)
					.positiveText(R.string.ok)							
					.show();
        		}
        	}
        	else
        	{
        		Utils.showDialog(R.string.loc_data_not_available,getActivity());
        	}
        }
        // Single-choice dialog over the messages array; alwaysCallSingleChoiceCallback records
        // every tap in message, and autoDismiss(false) keeps the dialog open until a button
        // dismisses it.
        if(item.getItemId()==R.id.action_message)
        {
        	message=-1;        	
        	new MaterialDialog.Builder(getActivity())
        		.title(R.string.send_message)
				.items(R.array.messages)
				.icon(getActivity().getResources().getDrawable(R.mipmap.speaker_push_black))
				.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice()
				{
					@Override
						public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
						{
							// Marks the tapped entry; returning true lets the selection stand.
							dialog.setSelectedIndex(which);
							message=which;
							return true;
						}
					})
				.alwaysCallSingleChoiceCallback()
				.positiveText(R.string.send)
				.negativeText(R.string.cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							// Send with nothing picked leaves the dialog open.
							if(message!=-1)
							{								
									sendMessage(message);	
									dialog.dismiss();
									
							}
							
						}
					}).onNegative(new MaterialDialog.SingleButtonCallback()
					{
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{							
							dialog.dismiss();
						}
					})
				.autoDismiss(false)
				.show();
        }
        
        // Both handled items fall through to the superclass as well, and its result is returned.
        return super.onOptionsItemSelected(item);
    }	
	
	/**
	 * Sends a preset push message to the other user of the first request, picked by its index in
	 * the messages array.
	 */
	private void sendMessage(final int messageType)
	{
    	// Uses the same deadline rule as the dismiss button: no message once the challenge time,
    	// in milliseconds, is not later than now.
    	if(Utils.challengeToMillis(requests.get(0).getChallenge())<=Calendar.getInstance().getTimeInMillis())
		{
    		Utils.showDialog(R.string.warning, R.string.message_timeout, getActivity());
		}
		else
		{
			// The path carries the token, this device's MAC address, the other user's id, the
			// message index and a fixed 2.
			String url=parkingApp.getHost()+"/gpush/"+parkingApp.getToken()+"/"+Utils.getMacAddress(getActivity())+"/"+requests.get(0).getUserId()+"/"+messageType+"/2";					
			StringRequest req=new StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>()
			{				
				@Override
				public void onResponse(String response)
				{
					// Reply codes: 1 means sent and -2 means not sent; any other value, like a
					// network error, gets the failure toast.
					int result=Utils.parseJsonInt(response);
					if(result==1)
					{
						Utils.showCustomToast(R.string.message_ok,ParkingApp.context);
					}
					else if(result==-2)
					{
						Utils.showCustomToast(R.string.message_not_sent,ParkingApp.context);
					}
					else
					{
						Utils.showCustomToast(R.string.message_ko,ParkingApp.context);
					}
				}
			}, new com.android.volley.Response.ErrorListener()
			{				
				@Override
				public void onErrorResponse(VolleyError error)
				{
					Utils.showCustomToast(R.string.message_ko,ParkingApp.context);
				}
			});		
			((MainActivity)getActivity()).getQueue().add(req);		
		}
	}
	
	/**
	 * 
	 * Método getData. Se llama desde el MainActivity para que traiga las peticiones pendientes.
	 */
	
	public void getData()
	{
		((MainActivity)getActivity()).checkRating();
		// The activity's rating check runs before the fetch.
		getRequests();
	}

	@Override
	public void onMapReady(GoogleMap mMap)
	{
		// The map parameter shadows the field, so everything before the last line works on the new
		// map.
		MapsInitializer.initialize(ParkingApp.context);
		mMap.setOnMapClickListener(this);
		// The map toolbar is turned off; directions are reached through the navigate menu item
		// instead.
		mMap.getUiSettings().setMapToolbarEnabled(false);	
		
		// If the server reply came first, the marker is placed here; replies after this point are
		// handled in getRequests.
		if(requests!=null)
		{
			if(requests.size()>0)
			{
				mMap.clear();	
				mapCard.setVisibility(View.VISIBLE);
				getActivity().invalidateOptionsMenu();
				destination=new LatLng(requests.get(0).getLatitude(),requests.get(0).getLongitude());
				MarkerOptions options = new MarkerOptions().position(destination);
				if(requests.get(0).getTypeId()==ParkingApp.TYPE_BICI)
				{
					options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_b));	
				}
				else if(requests.get(0).getTypeId()==ParkingApp.TYPE_MOTO)
				{
					options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red_m));
				}
				else
				{
					options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_location_red));
				}															
				com.google.android.gms.maps.model.Marker marker = mMap.addMarker(options);
				mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(marker.getPosition()));
			}
		}
		// The field is assigned last, so getRequests treats the map as ready only once setup is
		// done.
		this.mMap=mMap;
	}

	/**
	 * Needed for the click listener set in onMapReady; map taps do nothing.
	 */
	@Override
	public void onMapClick(LatLng point) {}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Every return to the fragment refetches the searches.
		getRequests();		
	}	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{		
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_requests, menu);
		
		// Each invalidateOptionsMenu call above reruns this method, so the items appear only while
		// the user is in the accepted state.
		if(parkingApp.getCurrentUser().getSearchId()!=ParkingApp.USER_STATE_ACCEPTED)
		{
			menu.findItem(R.id.action_message).setVisible(false);
			menu.findItem(R.id.action_navigate).setVisible(false);
		}
	}
}

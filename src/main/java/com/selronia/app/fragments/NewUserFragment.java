/*
 * Collects a new user's registration details, validates them and posts them to the server. The
 * details are a nick, a vehicle type and color or an install code, and an optional activation
 * code. onCreateView wires the help buttons, a live nick checker, the type and color pickers and
 * the send button, whose handler checks terms, connectivity and inputs before calling register.
 * register packs the values into an XML request sent through Volley. A success reply stores the
 * token and codes in ParkingApp and moves on to SplashActivity, while failure codes map to warning
 * dialogs.
 */
package com.selronia.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selronia.app.R;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.activities.RegisterActivity;
import com.selronia.app.activities.SplashActivity;
import com.selronia.app.utils.CustomColorChooserDialog;
import com.selronia.app.utils.ListTypeAdapter;
import com.selronia.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class NewUserFragment extends MyFragment {

    private EditText etCode, etInstall, nick;
    /**
     * Put in mColor when the view is built; registration without an install code still needs
     * colorSelected, so this default alone is never sent.
     */
    private static int COLOR_BLACK = 0xFF000000;

    private ParkingApp parkingApp;
    /**
     * Type id taken from getTypes(); -1 means none picked and blocks registration when there is no
     * install code.
     */
    private int mType = -1;
    private int mColor;
    private ImageView colorPanel;

    private Context context;
    private ConnectivityManager conManager;

    /**
     * Set only in onColorSelection; registration without an install code requires it to be true.
     */
    private boolean colorSelected = false;
    ImageView ivCar;

    /**
     * One letter or digit, then 2 to 29 letters, digits, dots, underscores or hyphens, so 3 to 30
     * characters in all, and matches() needs the whole string to fit. Example: "a.b" passes, "ab"
     * is too short and ".ab" starts with a dot.
     */
    public final Pattern NICK_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9][a-zA-Z0-9\\.\\_\\-]{2,29}");
    private boolean checkNick(String nick) {
        return NICK_ADDRESS_PATTERN.matcher(nick).matches();
    }

    /**
     * Stores the picked color and marks a color as chosen, then shows it as the panel background
     * with ic_action_empty_icon drawn over it.
     */
    public void onColorSelection(int selectedColor) {
        mColor = selectedColor;
        colorSelected = true;
        colorPanel.setBackgroundColor(mColor);
        colorPanel.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_empty_icon));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parkingApp = (ParkingApp) getActivity().getApplicationContext();
        context = getActivity().getApplicationContext();
        conManager=(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_user, container, false);

        // The host activity must be a RegisterActivity, or this cast fails.
        RegisterActivity activity = (RegisterActivity) getActivity();
        boolean showRegister = activity.SHOW_REGISTER;

        ivCar = (ImageView) rootView.findViewById(R.id.fnu_car_image);

        etCode = (EditText) rootView.findViewById(R.id.edt_code);
        etInstall = (EditText) rootView.findViewById(R.id.edt_install);
        nick = (EditText) rootView.findViewById(R.id.edt_nick);


        rootView.findViewById(R.id.btn_inf_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.activation_code), getString(R.string.code_help));
            }
        });

        rootView.findViewById(R.id.btn_inf_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.install_code), getString(R.string.install_help));
            }
        });

        nick.addTextChangedListener(new TextWatcher() {
            // Read once when the watcher is created; the nick field's background must be a
            // GradientDrawable, whose stroke color shows validity.
            GradientDrawable gradientDrawable = (GradientDrawable) nick.getBackground();

            // Runs after onTextChanged, so for an empty field this background-colored stroke
            // replaces the white one set there.
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    nick.setTextColor(getResources().getColor(R.color.textColorDark));
                    gradientDrawable.setStroke(3, getResources().getColor(R.color.background));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Invalid text gets a red stroke at once, but the toast waits for more than 2
                // characters, so a short partial nick like "ab" is marked red without a message.
                if (!checkNick(s.toString())) {
                    gradientDrawable.setStroke(3, getResources().getColor(R.color.red));
                    if (s.toString().length() > 2) {
                        Utils.showCustomToast(R.string.character_not_allowed, getActivity().getApplicationContext());
                    }
                }
                else {
                    gradientDrawable.setStroke(3, getResources().getColor(R.color.white));
                }

                if (s.length() == 0) {
                    gradientDrawable.setStroke(3, getResources().getColor(R.color.white));
                }
            }
        });

        colorPanel = (ImageView)rootView.findViewById(R.id.color_panel_login);
        mColor=COLOR_BLACK;

        // When offline, the dialog is shown and the activity is finished, yet the view is still
        // built and returned.
        if(!Utils.checkConnectivity(conManager)){
            Utils.showDialog(R.string.conn_not_available, getActivity());
            getActivity().finish();
        }

        RelativeLayout nu = (RelativeLayout) rootView.findViewById(R.id.fnu_btn_login);
        // The login link is made visible only when RegisterActivity's SHOW_REGISTER is set;
        // otherwise the layout's own visibility stays.
        if (showRegister) {
            nu.setVisibility(View.VISIBLE);
        }

        nu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces this screen with LoginFragment in the activity's reg_container, using a
                // fade.
                getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.reg_container, new LoginFragment()).commit();
            }
        });

        final Button btnType = (Button) rootView.findViewById(R.id.btn_vehicle);
        btnType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Grey drawables read with the same list position as the dialog rows.
                final TypedArray cars = context.getResources().obtainTypedArray(R.array.vehicle_types_drawables_grey);
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.select_car)
                        .icon(getResources().getDrawable(R.mipmap.ic_action_car_black))
                        .negativeText(R.string.cancel)
                        .adapter(
                                new ListTypeAdapter(getActivity(),
                                        R.array.vehicle_types,
                                        R.array.vehicle_types_drawables,
                                        mType),
                                new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        // which indexes getTypes(), the vehicle_types arrays and
                                        // cars alike, so all must share one order. Example:
                                        // picking the third row takes the id of getTypes().get(2)
                                        // and the drawable at index 2 of cars.
                                        mType = parkingApp.getTypes().get(which).getTypeId();

                                        btnType.setText(parkingApp.getTypes().get(which).getDescription());
                                        ivCar.setImageDrawable(context.getResources().getDrawable(cars.getResourceId(which, -1)));
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });


        final Button btnColor = (Button) rootView.findViewById(R.id.btn_color);
        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No callback is passed here; mColor and colorSelected change only through
                // onColorSelection.
                new CustomColorChooserDialog.Builder((RegisterActivity)getActivity(), R.string.select_color)
                        .titleSub(R.string.select_color)
                        .accentMode(false)
                        .doneButton(R.string.md_done_label)
                        .cancelButton(R.string.md_cancel_label)
                        .backButton(R.string.md_back_label)
                        .allowUserColorInput(false)
                        .dynamicButtonColor(false)
                        .show();
            }
        });

        TextView tvConditions = (TextView) rootView.findViewById(R.id.link_conds);
        // Makes the links inside the conditions text clickable.
        tvConditions.setMovementMethod(LinkMovementMethod.getInstance());

        final CheckBox check = (CheckBox) rootView.findViewById(R.id.fnu_check);

        Button btnRegister = (Button) rootView.findViewById(R.id.btn_send);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: accepted terms, connectivity, non-blank nick, nick
                // pattern. A non-empty install code then registers at once; without one, both a
                // type and a color must be picked. Example: nick "car_01", no install code, a type
                // but no color gives the color_blank toast.
                if (check.isChecked()) {
                    if(Utils.checkConnectivity(conManager)){
                        // A nick made only of spaces counts as blank because of trim().
                        if((nick==null)||(nick.getText().toString().trim().equals(""))){
                            Utils.showCustomToast(R.string.nick_blank, getActivity().getApplicationContext());
                        }
                        else if (!checkNick(nick.getText().toString())){
                            Utils.showCustomToast(R.string.character_not_allowed, getActivity().getApplicationContext());
                        }
                        else{
                            if((etInstall!=null&&(!etInstall.getText().toString().equals("")))){
                                register();
                            }
                            else{
                                if (mType==-1){
                                    Utils.showCustomToast(R.string.type_blank, getActivity().getApplicationContext());
                                }
                                else if (!colorSelected){
                                    Utils.showCustomToast(R.string.color_blank, getActivity().getApplicationContext());
                                }
                                else{
                                    register();
                                }
                            }
                        }
                    }
                    else{
                        Utils.showDialog(R.string.conn_not_available, getActivity());
                    }
                }
                else {
                    Utils.showCustomToast(R.string.must_accept, getActivity().getApplicationContext());
                }
            }
        });

        return rootView;
    }

    /**
     * Sends a 12-entry request in which dataTypes and values pair up by position, with the count
     * passed to createXmlRequest, and queues it as a POST.
     */
    private void register() {
        String url = parkingApp.getHost() + "/tr/100";

        // Each 0 sits where the matching value is an int (the type, -1 and 1), and each 1 pairs
        // with a string; both lists must keep the same length and order.
        List<Integer> dataTypes = new ArrayList<>();
        dataTypes.add(1);
        dataTypes.add(1);
        dataTypes.add(0);
        dataTypes.add(1);
        dataTypes.add(1);
        dataTypes.add(1);
        dataTypes.add(1);
        dataTypes.add(0);
        dataTypes.add(1);
        dataTypes.add(1);
        dataTypes.add(0);
        dataTypes.add(1);

        List<Object> values = new ArrayList<>();
        try {
            // The nick is URL-encoded as UTF-8 before going into the XML.
            values.add(URLEncoder.encode(nick.getText().toString(),"utf-8"));//NICK
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }
        // With an install code, color is sent as an empty string and type as -1; without one,
        // mColor as a hex string and mType are sent.
        values.add(etInstall.getText().toString().equals("") ? Utils.colorToHexString(mColor) : "");//COLOR
        values.add(etInstall.getText().toString().equals("") ? mType : -1);//TYPE
        values.add(FirebaseInstanceId.getInstance().getToken());//FIREBASE DEVICE ID
        values.add(Utils.getMacAddress(getActivity()));//MAC
        values.add(etCode.getText().toString() != null ? etCode.getText().toString() : "");//UCODE
        values.add(etInstall.getText().toString() != null ? etInstall.getText().toString() : "");//ICODE
        values.add(-1);
        values.add("");
        values.add("");
        values.add(1);
        // Language code of the device's default locale, for example "en".
        String language = Locale.getDefault().getLanguage();
        values.add(language);//LANGUAGE

        StringRequest sr = new StringRequest(Request.Method.POST,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String s = Utils.parseTransactionResultString(response);
                        // Success needs a non-empty result that splits into exactly three parts:
                        // token, activation code and install code. String.split drops trailing
                        // empty parts, so "t@a@" gives 2 and takes the failure branch.
                        if ((s != null && !s.equals("")) && (s.split("@").length == 3)) {
                            // commit() writes firstrun synchronously before the codes are saved.
                            parkingApp.getAppPreferences().edit().putBoolean("firstrun", false).commit();
                            parkingApp.setToken(s.split("@")[0]);
                            parkingApp.setActivationCode(s.split("@")[1]);
                            parkingApp.setInstallCode(s.split("@")[2]);
                            parkingApp.savePreferences();
                            // Uses ParkingApp.context rather than the fragment's activity, which
                            // may be gone by the time the reply arrives.
                            Utils.showCustomToast(R.string.reg_ok, ParkingApp.context);

                            // The codes are stored even when the user has left the screen.
                            if (isAdded()) {
                                Intent i = new Intent(getActivity(), SplashActivity.class);
                                // Asks SplashActivity for its help fragment, and finishing removes
                                // this registration screen.
                                i.putExtra("fragment", "help");
                                getActivity().startActivity(i);
                                getActivity().finish();
                            }
                        }
                        else if (isAdded()){
                            // Any other result is parsed as an integer code: -4 means a wrong
                            // activation code, -5 an existing nick, and -13 a wrong install code.
                            // Every other value, a missing or non-numeric one too, shows the
                            // generic failure message.
                            int code;
                            try {
                                code = Integer.valueOf(s);
                            } catch (NumberFormatException e) {
                                code = 0;
                            }
                            if (code==-4){
                                showDialog(getString(R.string.warning), getString(R.string.wrong_activation_code));
                            }
                            else if (code==-5){
                                showDialog(getString(R.string.warning), getString(R.string.nick_exists));
                            }
                            else if (code==-13){
                                showDialog(getString(R.string.warning), getString(R.string.wrong_install_code));
                            }
                            else{
                                showDialog(getString(R.string.warning), getString(R.string.reg_ko));
                            }
                        }
                    }
                },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or server errors show the generic failure message, only while
                    // attached, since getString and getActivity need a host.
                    if (isAdded()) {
                        showDialog(getString(R.string.warning), getString(R.string.reg_ko));
                    }
                }
            }){

            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String, String>();
                // The whole request travels as a single "params" form field holding the XML.
                params.put("params", Utils.createXmlRequest(dataTypes.size(), dataTypes, values));
                return params;
            }
        };

        // Creates a new Volley queue for each registration.
        RequestQueue r = Volley.newRequestQueue(getActivity());
        r.add(sr);
    }

    /**
     * Shows a titled message whose OK button just closes it.
     */
    private void showDialog(String title, String text) {
        new MaterialDialog.Builder(getActivity())
                .title(title)
                .content(text)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}

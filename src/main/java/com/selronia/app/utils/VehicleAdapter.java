/*
 * Shows a list of Vehicle requests in a RecyclerView, one row each, with name, address, a tinted
 * car icon over its shadow, a time, and a star rating built from the success and times counts. A
 * tap travels from the row's dismiss button through ViewHolder.onClick to the anonymous
 * IMyViewHolderClicks made in onCreateViewHolder. That listener looks up the vehicle at the tapped
 * position and hands it to the OnAcceptClickListener. The adapter reads the caller's list
 * directly, and the context passed in must be a ParkingApp, which also supplies the car icon
 * arrays.
 */
package com.selronia.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.selronia.app.R;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.model.Vehicle;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Rows are built in onCreateViewHolder and filled in onBindViewHolder. Nothing is cached between
 * binds, so every view a row shows is set again on each bind.
 */
public class VehicleAdapter extends RecyclerView.Adapter<VehicleAdapter.ViewHolder>
{

    /**
     * Receives the Vehicle of the row whose button was tapped. It is called from the holder's
     * click path, not from this class directly.
     */
    private OnAcceptClickListener mListener;
    /**
     * The same object as mContext, cast once here; its typed arrays map a vehicle's type id to
     * icon and shadow resource ids.
     */
    private ParkingApp    parkingApp;
    /**
     * Assigned, not copied, so the adapter sees the caller's later changes to this list.
     */
    private ArrayList<Vehicle> requestList;
    private Context mContext;


    /**
     * Casting the context makes construction fail with ClassCastException unless the context is a
     * ParkingApp.
     */
    public VehicleAdapter(ArrayList<Vehicle> requestList, OnAcceptClickListener listener, Context context)
    {
        this.requestList = requestList;
        this.mListener = listener;
        this.mContext = context;
        this.parkingApp = (ParkingApp) context;
    }

    @Override
    public int getItemCount()
    {
        // The row count always matches the list size, so positions passed to requestList.get stay
        // within range.
        return requestList.size();
    }

    /**
     * A static class cannot reach requestList, so taps go out through IMyViewHolderClicks. Only
     * btnDismiss is registered as a click source.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        ImageView ivShadow, ivColor;
        Button btnDismiss, btnAccept;

        TextView nick, date, address, tvStars;

        ImageView star1, star2, star3, star4, star5;

        public IMyViewHolderClicks mListener;

        public ViewHolder(View itemView, IMyViewHolderClicks listener)
        {
            super(itemView);
            this.mListener = listener;

            star1 = itemView.findViewById(R.id.lrr_star_1);
            star2 = itemView.findViewById(R.id.lrr_star_2);
            star3 = itemView.findViewById(R.id.lrr_star_3);
            star4 = itemView.findViewById(R.id.lrr_star_4);
            star5 = itemView.findViewById(R.id.lrr_star_5);

            btnAccept = itemView.findViewById(R.id.lrr_btn_accept);
            btnDismiss = itemView.findViewById(R.id.lrr_btn_dismiss);
            nick = itemView.findViewById(R.id.lrr_txt_name);
            date = itemView.findViewById(R.id.lrr_txt_hour);
            address = itemView.findViewById(R.id.lrr_txt_address);

            ivColor = (ImageView) itemView.findViewById(R.id.lrr_imgColor);
            ivShadow = (ImageView) itemView.findViewById(R.id.lrr_imgShadow);

            btnDismiss.setOnClickListener(this);
            // Replaces the button's layout params with width 0 and weight 2, so its width comes
            // from its weight share of the row rather than its content.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f);
            btnDismiss.setLayoutParams(layoutParams);

            tvStars = itemView.findViewById(R.id.lrr_txtStars);

        }



        @Override
        public void onClick(View v)
        {
            // v is always btnDismiss, the only view given this listener, so the cast to Button
            // holds. The position is read at tap time, not bind time.
            mListener.onClickItem((Button) v, getPosition());
        }

        public interface IMyViewHolderClicks
        {
            void onClickItem(Button btn, int position);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_request, viewGroup, false);
        // The btn argument is ignored. Looking the vehicle up by position at tap time keeps the
        // listener correct after a holder is rebound to another row.
        ViewHolder vh = new ViewHolder(v, new ViewHolder.IMyViewHolderClicks()
        {
            @Override
            public void onClickItem(Button btn, int position)
            {
                    mListener.onAcceptRequest(requestList.get(position));
            }
        });
        return vh;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Only the base behaviour runs; the star and image state are reset on the next bind
        // instead.
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position)
    {
        Vehicle vRequest = requestList.get(position);

        viewHolder.nick.setText(vRequest.getNick());
        // A null or empty address falls back to the address_not_found string resource.
        if (vRequest.getAddress() != null && !vRequest.getAddress().equals(""))
            viewHolder.address.setText(vRequest.getAddress());
        else
            viewHolder.address.setText(mContext.getResources().getString(R.string.address_not_found));
        

        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for anything else, which aborts the bind.
        int color = Color.parseColor(vRequest.getColor());
        // The type id indexes the colour icon array; -1 is the resource id returned when that
        // index holds no resource.
        viewHolder.ivColor.setImageBitmap(Utils.getImageWithMask(mContext, Utils.getMask(color), parkingApp.getCarIconsColor().getResourceId(vRequest.getTypeId(), -1)));

        // The shadow uses the same type id index as the icon, so the two arrays must stay aligned.
        viewHolder.ivShadow.setImageDrawable(mContext.getResources().getDrawable(parkingApp.getCarIconsShadow().getResourceId(vRequest.getTypeId(), -1)));

        viewHolder.ivColor.setScaleType(ImageView.ScaleType.CENTER);
        viewHolder.ivShadow.setScaleType(ImageView.ScaleType.CENTER);

        String[] split = vRequest.getChallenge().split("_");// dd-MM-yyyy_HH:mm
        // The date part splits to day, month and year in that order, so splitDate[2] is the year
        // and splitDate[0] the day.
        String[] splitDate = split[0].split("-");
        String[] splitHour = split[1].split(":");

        // Calendar starts at the current moment, so seconds and milliseconds keep their current
        // values. Only the fields set below come from the string.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, Integer.valueOf(splitDate[2]));
        // Calendar months start at zero, so a month of 1 in the string becomes index 0.
        cal.set(Calendar.MONTH, Integer.valueOf(splitDate[1])-1);
        cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(splitDate[0]));

        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(splitHour[0]));
        cal.set(Calendar.MINUTE, Integer.valueOf(splitHour[1]));

        // The output pattern comes from a string resource, so its layout can change per locale
        // without touching this code.
        viewHolder.date.setText(DateFormat.format(mContext.getResources().getString(R.string.date_hour_format), cal.getTime()));


        // success ratio on a 0-5 scale, rounded to the nearest half star
        double r = Math.round((vRequest.getSuccess() * 1.0) / vRequest.getTimes() * 5 * 2) / 2.0f;
        // r is always a whole multiple of 0.5, so the exact == tests below hold. For example, 7
        // successes in 10 times gives 0.7 * 10 = 7, which rounds to 7, and 7 / 2 = 3.5. With zero
        // times the ratio is NaN or infinite, r is then 0 or huge, and no branch matches.
        // Every star starts empty, as in the layout, so a reused row keeps none of its last rating.
        for (ImageView s : new ImageView[]{viewHolder.star1, viewHolder.star2, viewHolder.star3, viewHolder.star4, viewHolder.star5})
            s.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_0_grey));
        if (r == 0.5d){
            // The _5 drawable marks a half star and the _10 drawable a full star. Only the stars
            // to fill are set over the empty ones; r == 0 fills none.
            viewHolder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        }else if (r == 1){
            // A rating of exactly 1 fills only the first star in full.
            viewHolder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        }else if (r == 1.5d){
            viewHolder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        }else if (r == 2){
            viewHolder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        }else if (r == 2.5d){
            viewHolder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        }else if (r == 3){
            viewHolder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        }else if (r == 3.5d){
            viewHolder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        }else if (r == 4){
            viewHolder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        }else if (r == 4.5d){
            viewHolder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star5.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        }else if (r == 5){
            viewHolder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            viewHolder.star5.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        }

        // String.valueOf on a double always shows a fraction, so 4 appears as "4.0" and 3.5 as
        // "3.5". A success count above times gives r above 5, which is shown here even though no
        // star branch matched.
        viewHolder.tvStars.setText(String.valueOf(r));
        // The accept button is hidden on every row, so the dismiss button, relabelled send, is the
        // only action that reaches the listener.
        viewHolder.btnAccept.setVisibility(View.GONE);
        viewHolder.btnDismiss.setText(R.string.send);
    }

    /**
     * Implemented by whoever builds the adapter; it gets the full Vehicle rather than a position.
     */
    public interface OnAcceptClickListener
    {
        public void onAcceptRequest(Vehicle vehicle);
    }
}

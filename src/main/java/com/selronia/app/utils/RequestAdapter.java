/*
 * Binds a list of Request objects to RecyclerView rows. Each row shows a nick, an address, a car
 * icon tinted with the request's colour, a date and a half-star rating. The type string given at
 * construction decides what each row shows: "search" shows the challenge time and only a widened
 * dismiss button, and any other type shows the request date and hides the address. Button taps go
 * from the nested ViewHolder through its IMyViewHolderClicks callback, built in
 * onCreateViewHolder, to the OnAcceptClickListener passed in. A dismiss also removes the row from
 * the shared list.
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
import com.selronia.app.model.Request;

import java.util.ArrayList;
import java.util.Calendar;

public class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.ViewHolder> {

    /**
     * The caller's list is kept by reference, and removeAt changes it, so dismissed requests also
     * disappear from the caller's list.
     */
    private ArrayList<Request> requestList;
    private Context mContext;
    /**
     * Display mode, compared with "search" on every bind. It is set only in the constructor, so
     * all rows of one adapter use the same mode.
     */
    private String mType;
    private ParkingApp parkingApp;
    private OnAcceptClickListener mListener;

    // Provide a suitable constructor (depends on the kind of dataset)
    public RequestAdapter(ArrayList<Request> requestList, OnAcceptClickListener listener, String type, Context context) {

        this.requestList = requestList;
        this.mListener = listener;
        this.mType = type;
        this.mContext = context;
        // The constructor throws ClassCastException unless the given context is a ParkingApp. That
        // object supplies the car icon arrays used in every bind.
        this.parkingApp = (ParkingApp) mContext;
    }

    @Override
    public int getItemCount() {
        // The row count reads the list directly, so every change to requestList needs a matching
        // notify call, as removeAt makes.
        return requestList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Request request = requestList.get(position);

        holder.nick.setText(request.getNick());

        if (request.getAddress() != null && !request.getAddress().equals("")) {
            holder.address.setText(request.getAddress());
        } else {
            holder.address.setText(mContext.getResources().getString(R.string.address_not_found));
        }

        // The colour layer combines a mask built from the parsed colour string with the car icon
        // found at the request's type id in the app's colour array. Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        holder.ivColor.setImageBitmap(
                Utils.getImageWithMask(
                    mContext,
                    Utils.getMask(Color.parseColor(request.getColor())),
                    parkingApp.getCarIconsColor().getResourceId(request.getTypeId(), -1)));

        // The shadow comes from the parallel shadow array at the same type id, so the two arrays
        // are indexed alike.
        holder.ivShadow.setImageDrawable(
                mContext.getResources().getDrawable(
                        parkingApp.getCarIconsShadow().getResourceId(request.getTypeId(), -1)));

        // CENTER draws each image at its own size in the middle of its view, so the colour layer
        // and the shadow stack on the same centre.
        holder.ivColor.setScaleType(ImageView.ScaleType.CENTER);
        holder.ivShadow.setScaleType(ImageView.ScaleType.CENTER);

        String dateTime [];

        // Search rows show the challenge time and other rows show the request date. Both are
        // strings of the form day-month-year_hour:minute, split first on the underscore.
        if(mType.equals("search"))
            dateTime = request.getChallenge().split("_");
        else
            dateTime = request.getDate().split("_");
        
        // date holds day, month and year in that order, and hour holds hour and minute. A string
        // without the underscore fails with an index error, and a non-numeric part throws
        // NumberFormatException.
        String date [] = dateTime[0].split("-");
        String hour [] = dateTime[1].split(":");

        // The calendar starts from the current instant and only these five fields are overwritten,
        // so seconds and milliseconds keep the current time's values.
        Calendar challengeDate = Calendar.getInstance();
        challengeDate.set(Calendar.YEAR, Integer.valueOf(date[2]));
        // Calendar months are zero-based, so a month part of 03 becomes 2.
        challengeDate.set(Calendar.MONTH, Integer.valueOf(date[1])-1);
        challengeDate.set(Calendar.DATE, Integer.valueOf(date[0]));
        challengeDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour[0]));
        challengeDate.set(Calendar.MINUTE, Integer.valueOf(hour[1]));

        // The pattern is a string resource, so the displayed format can vary with the resource
        // configuration.
        holder.date.setText(DateFormat.format(mContext.getResources().getString(R.string.date_hour_format), challengeDate.getTime()));

        // Success ratio mapped to a 0-5 rating, rounded to half stars
        double star = Math.round((((request.getSuccess()*1.0)/request.getTimes())*5)*2)/2.0f;

        // Every star starts empty, as in the layout, so a reused row keeps none of its last rating.
        for (ImageView s : new ImageView[]{holder.star1, holder.star2, holder.star3, holder.star4, holder.star5})
            s.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_0_grey));
        // Worked example: 7 successes in 10 tries give 0.7 * 5 = 3.5, doubled to 7, rounded to 7
        // and halved to 3.5, which shows three full stars and one half star. For 2 of 3, 3.33
        // doubles to 6.67, which rounds to 7 and also gives 3.5. Every result for a ratio from 0
        // to 1 is a multiple of 0.5 and exact in binary, so these == tests can match. A rating of
        // 0 matches no branch and leaves all stars grey.
        if (star == .5){
            holder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        }else if(star == 1){
            holder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        }else if(star == 1.5){
            holder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        }else if(star == 2){
            holder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        }else if(star == 2.5){
            holder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        }else if(star == 3){
            holder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        }else if(star == 3.5){
            holder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        }else if(star == 4){
            holder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        }else if(star == 4.5){
            holder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star5.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_5_yellow));
        }else if(star == 5){
            holder.star1.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star2.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star3.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star4.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
            holder.star5.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_10_yellow));
        }

        // String.valueOf on a double always prints a decimal part, so a full rating of 4 is shown
        // as 4.0.
        holder.tvStars.setText(String.valueOf(star));

        if(mType.equals("search")) {

            // Search rows hide accept and give dismiss zero width with weight 2, so inside the
            // TableRow it takes the space the hidden button leaves.
            holder.btnAccept.setVisibility(View.GONE);

            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
            holder.btnDismiss.setLayoutParams(params);

        }else {
            // Other rows keep both buttons but hide the address.
            holder.address.setVisibility(View.GONE);
        }

    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself while the
        // parent's layout params still apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_request, parent, false);

        // One callback object per holder forwards taps to the adapter's listener. It looks the
        // request up by the position the holder reports at the moment of the tap.
        return new ViewHolder(view, new ViewHolder.IMyViewHolderClicks(){
            public void onClickItem(Button btn, int position) {
                mListener.onAcceptRequest(requestList.get(position));
            }

            // The listener gets the request before removeAt runs, because afterwards the position
            // points to another entry or past the end.
            public void onDelete(Button btn, int position) {
                mListener.onDismissRequest(requestList.get(position));
                removeAt(position);
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder){
        super.onViewRecycled(holder);
    }

    /**
     * Like OnClickListener, but move the onClick method to the Activity/Fragment.
     * My activity/fragment must implement this listener for receive the onClick.
     */
    public interface OnAcceptClickListener {
        /**
         * Called with the tapped row's request. The accept path leaves the list unchanged.
         */
        public void onAcceptRequest(Request request);
        /**
         * Called before the adapter drops the row, so the request is still in the list during this
         * call.
         */
        public void onDismissRequest(Request request);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        /**
         * These views are found once per holder and reused across binds, which is why
         * onBindViewHolder resets every star before setting the rating.
         */
        ImageView star1,
                  star2,
                  star3,
                  star4,
                  star5;

        TextView tvStars;
        Button btnAccept,
               btnDismiss;
        TextView nick;
        TextView date;
        ImageView ivColor,
                  ivShadow;
        TextView address;

        /**
         * Receives both button taps together with the current adapter position. It is set once, in
         * the constructor.
         */
        public IMyViewHolderClicks mListener;

        public ViewHolder(View view, IMyViewHolderClicks listener) {
            super(view);

            mListener = listener;

            star1 = (ImageView) view.findViewById(R.id.lrr_star_1);
            star2 = (ImageView) view.findViewById(R.id.lrr_star_2);
            star3 = (ImageView) view.findViewById(R.id.lrr_star_3);
            star4 = (ImageView) view.findViewById(R.id.lrr_star_4);
            star5 = (ImageView) view.findViewById(R.id.lrr_star_5);
            btnAccept = (Button) view.findViewById(R.id.lrr_btn_accept);
            btnDismiss = (Button)view.findViewById(R.id.lrr_btn_dismiss);
            nick = (TextView) view.findViewById(R.id.lrr_txt_name);
            date = (TextView) view.findViewById(R.id.lrr_txt_hour);
            ivColor = (ImageView) view.findViewById(R.id.lrr_imgColor);
            ivShadow = (ImageView) view.findViewById(R.id.lrr_imgShadow);
            address = (TextView) view.findViewById(R.id.lrr_txt_address);

            // The holder itself handles both buttons and tells them apart in onClick.
            btnAccept.setOnClickListener(this);
            btnDismiss.setOnClickListener(this);

            tvStars = (TextView)view.findViewById(R.id.lrr_txtStars);

        }

        @Override
        public void onClick(View view) {
            // A row that is being removed has no adapter position, and a tap on it does nothing.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            // The buttons are told apart by label. A button whose text equals the dismiss string
            // deletes, and any other button takes the accept path, so the dismiss button's text
            // has to match that resource exactly.
            if(((Button)view).getText().equals(ParkingApp.context.getResources().getString(R.string.dismiss))){
                mListener.onDelete((Button) view, position);
            }else{
                mListener.onClickItem((Button) view, position);
            }
        }

        /**
         * Bridges from holder to adapter, so the static holder needs no reference to the adapter
         * or its list.
         */
        public static interface IMyViewHolderClicks{
            public void onClickItem(Button btn, int pos);
            public void onDelete(Button btn, int pos);
        }
    }

    // Remove the RecyclerView item at the given position
    public void removeAt(int position) {
        // The entry is removed from the data first and the removal is then announced for
        // animation. The rows from that position on are then marked changed so they rebind at
        // their shifted positions.
        requestList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, requestList.size());
    }
}

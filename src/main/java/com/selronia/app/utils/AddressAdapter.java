/*
 * Shows saved addresses in a RecyclerView, at most seven rows, with a separate row layout for
 * favourites. Each holder reports clicks through a callback built in onCreateViewHolder. A row tap
 * hands the address to the OnMyAddressClickListener given to the constructor, and a tap on the
 * delete button calls removeAt. removeAt deletes the address from the database and from the shared
 * list, then signals the change so the visible rows stay in step with the cap in getItemCount.
 */
package com.selronia.app.utils;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selronia.app.R;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.database.DatabaseHandler;
import com.selronia.app.model.MyAddress;

import java.util.ArrayList;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder>  {

    /**
     * The caller's list is held, not copied, and removeAt changes it in place; the positions
     * reported by the holders index into it.
     */
    private ArrayList<MyAddress> addressList;
    private AddressAdapter.OnMyAddressClickListener mListener;
    DatabaseHandler db;

    public AddressAdapter(ArrayList<MyAddress> myList, AddressAdapter.OnMyAddressClickListener mListener){

        this.addressList = myList ;
        this.mListener = mListener ;
    }

    @Override
    public AddressAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = null ;
        // View type 0 is a plain address and 1 is a favourite, as returned by getItemViewType, so
        // each kind gets its own layout.
        if (viewType ==0) {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row, parent, false);
        }else{
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_fav, parent, false);
        }
        AddressAdapter.ViewHolder myViewHolder = new AddressAdapter.ViewHolder(rowView, new AddressAdapter.ViewHolder.IMyViewHolderClicks() {

            @Override
            public void onClickItem(View view, int position) {
                // position is the holder's current adapter position, so it indexes addressList
                // directly; it is below getItemCount, which is at most seven.
                mListener.onClickAddress(addressList.get(position));
            }

            @Override
            public void onDelete(ImageView imgDelete, int position) {
                removeAt(position);
            }

        });
        return myViewHolder;
    }
    @Override
    public void onViewRecycled(AddressAdapter.ViewHolder holder) {
        super.onViewRecycled(holder);

    }

    @Override
    public int getItemViewType(int position) {
        MyAddress myAddress = addressList.get(position) ;
        int type = 0;
        if(myAddress.isFavourite()){
            type=1;
        }
        return type;
    }

    @Override
    public void onBindViewHolder(AddressAdapter.ViewHolder holder, final int position) {
        MyAddress myAddress = addressList.get(position) ;
        holder.name.setText(myAddress.getName());
        holder.address.setText(myAddress.getAddress());
        // Both images are set on every bind, and the icon is set in each branch, so a reused
        // holder never keeps the icon of its previous row.
        holder.imgDelete.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_cancel));
        if(myAddress.isFavourite()){
            holder.imgIcon.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_star_0_grey));
        }else{
            holder.imgIcon.setImageDrawable(ParkingApp.context.getResources().getDrawable(R.mipmap.ic_action_clock_grey));
        }
    }
    @Override
    public int getItemCount() {
        // The list is capped at seven rows: with 10 addresses this returns 7, with 4 it returns 4,
        // and with none it returns 0.
        int max = 6+1 ;
        int ret =0 ;
        if(addressList.size() > max){
            ret = max ;
        }else{
            ret = addressList.size();
        }
        return ret;
    }
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name ;
        TextView address ;
        ImageView imgDelete ;
        ImageView imgIcon ;
        public IMyViewHolderClicks mListener;

        public ViewHolder(View view, IMyViewHolderClicks myListener) {
            super(view);
            mListener = myListener ;
            imgDelete = (ImageView) view.findViewById(R.id.btn_delete);
            imgIcon = (ImageView) view.findViewById(R.id.row_icon);
            name = (TextView) view.findViewById(R.id.txt_name);
            address = (TextView) view.findViewById(R.id.txt_address);
            imgDelete.setOnClickListener(this);
            view.setOnClickListener(this);
        }
        public interface IMyViewHolderClicks {
            void onClickItem(View view, int position);
            void onDelete(ImageView imgDelete, int position);
        }

        @Override
        public void onClick(View v) {

            // A row that is being removed has no adapter position, and a tap on it does nothing.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            // Dispatch is by view class: a click on any ImageView, here the delete button, is a
            // delete, and a click on any other view is an item click.
            if (v instanceof ImageView ){
                mListener.onDelete((ImageView)v, position);
            }else{
                mListener.onClickItem(v, position);
            }
        }
    }
    public interface OnMyAddressClickListener {
        void onClickAddress(MyAddress address);
    }
    public void removeAt(int position) {
        DatabaseHandler db = new DatabaseHandler(ParkingApp.context);
        // The database row to delete is chosen by the address text, not by position.
        db.delete(addressList.get(position).getAddress());
        // The count is taken before the removal so the step below can tell whether the cap kept it
        // unchanged. With 9 addresses and position 2, shown is 7 and the list drops to 8 but the
        // count stays 7, so row 6 is signalled inserted and rows 2 to 6 are rebound. With 5
        // addresses, the count falls to 4, nothing is inserted, and rows 2 and 3 are rebound.
        int shown = getItemCount();
        addressList.remove(position);
        // Signals the removal first. With more than seven addresses the count stays seven, so
        // the next address fills the last row, which is signalled as inserted. Rows from position
        // onward are then rebound so their stored positions shift down by one.
        notifyItemRemoved(position);
        if (getItemCount() == shown)
            notifyItemInserted(shown - 1);
        notifyItemRangeChanged(position, getItemCount() - position);
    }
}

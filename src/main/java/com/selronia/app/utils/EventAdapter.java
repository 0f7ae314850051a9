/*
 * Lists events in a RecyclerView, one event_row per entry showing its date and action text. Each
 * bind parses the stored date text with the fixed pattern yyyy-MM-dd HH:mm:ss and writes it again
 * in the app's date_hour_format for the default locale. Text that does not parse is shown as
 * stored.
 */
package com.selronia.app.utils;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selronia.app.R;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.model.Evento;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder>  {

    private ArrayList<Evento> eventList;

    public EventAdapter(ArrayList<Evento> myList){

        this.eventList = myList ;
    }

    @Override
    public EventAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = null ;
        rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.event_row, parent, false);
        EventAdapter.ViewHolder myViewHolder = new EventAdapter.ViewHolder(rowView);
        return myViewHolder;
    }
    @Override
    public void onViewRecycled(EventAdapter.ViewHolder holder) {
        super.onViewRecycled(holder);

    }

    @Override
    public void onBindViewHolder(EventAdapter.ViewHolder holder, final int position) {
        // A new formatter is made on each bind, so no SimpleDateFormat instance is shared between
        // calls.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateFormated = new Date() ;
        try {
            dateFormated = format.parse(eventList.get(position).getDate());
            DateFormat outputFormatter = new SimpleDateFormat(ParkingApp.context.getString(R.string.date_hour_format), Locale.getDefault());
            String date = outputFormatter.format(dateFormated); // Output
            holder.date.setText(date);
        } catch (ParseException e) {
            // On a parse failure the raw text is shown, so a date stored in another form still
            // appears, only unformatted.
            holder.date.setText(eventList.get(position).getDate());
        }
        holder.text.setText(eventList.get(position).getAction());
    }
    @Override
    public int getItemCount() {
        // Every event is shown. The caller's list is used directly, so whoever changes it must
        // notify the adapter.
        return eventList.size();
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView date ;
        TextView text ;

        public ViewHolder(View view) {
            super(view);
            date = (TextView) view.findViewById(R.id.el_date);
            text = (TextView) view.findViewById(R.id.el_text);
        }
    }
}

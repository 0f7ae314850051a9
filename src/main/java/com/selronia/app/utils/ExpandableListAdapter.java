/*
 * Backs a menu's ExpandableListView: each group is a MenuEntry header, and its children are the
 * addresses mapped to that header. getGroupView draws an expand indicator only for groups that
 * have children and takes the header icon from the entry. For the location, share and requests
 * groups it then swaps in an icon that reflects the current user's state and the app's request
 * flags. A passed-in convertView is reused, and ids are plain positions, reported as not stable.
 */
package com.selronia.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selronia.app.R;
import com.selronia.app.activities.ParkingApp;
import com.selronia.app.model.MenuEntry;
import com.selronia.app.model.MyAddress;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<MenuEntry> _listDataHeader;
    // child addresses per header entry
    private HashMap<MenuEntry, List<MyAddress>> _listDataChild;
    private ParkingApp parkingApp ;

    private static final int[] EMPTY_STATE_SET = {};
    private static final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
    /**
     * Indexed by the expanded flag: 0 gives the empty state set and 1 the expanded state, so a
     * state-list indicator drawable shows the matching image.
     */
    private static final int[][] GROUP_STATE_SETS = {
            EMPTY_STATE_SET, // 0
            GROUP_EXPANDED_STATE_SET // 1
    };

    public ExpandableListAdapter(Activity activity, List<MenuEntry> listDataHeader, HashMap<MenuEntry, List<MyAddress>> listChildData ) {
        // The application context is kept, not the activity, and the same object serves as the
        // ParkingApp that supplies user state.
        this._context = activity.getApplicationContext();
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        parkingApp = (ParkingApp)activity.getApplicationContext();
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Each header needs a list in the map; getChildrenCount reads the same list, so the child
        // count and the child lookup agree.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final MyAddress mAddress = (MyAddress)this.getChild(groupPosition, childPosition);
        final String name = mAddress.getName();
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are inflated without a parent, so layout params on the root of list_item are
            // not applied; a reused convertView only gets the new name.
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }
        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
        TextView txtListChildCount = (TextView) convertView.findViewById(R.id.lblListItemCount);

        txtListChild.setText(name);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int number = 0 ;
        MenuEntry menuEntry = (MenuEntry)getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }


        ImageView indicator = (ImageView) convertView
                .findViewById(R.id.explist_indicator);
        // A group with no children hides the indicator but keeps its space.
        if (getChildrenCount(groupPosition) == 0) {
            indicator.setVisibility(View.INVISIBLE);
        } else {
            indicator.setVisibility(View.VISIBLE);
            // number is 0 here, so the index is 1 when expanded and 0 otherwise.
            int stateSetIndex = (isExpanded ? 1 : number);
            Drawable drawable = indicator.getDrawable();
            drawable.setState(GROUP_STATE_SETS[stateSetIndex]);
        }


        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);

        lblListHeader.setText(menuEntry.getName());

        ImageView icon = (ImageView) convertView.findViewById(R.id.explist_icon);
        // The entry's own image is set first on every call, so a reused view never keeps a state
        // icon from another group; the checks below may then replace it.
        icon.setImageDrawable(_context.getResources().getDrawable(menuEntry.getImage()));

        // Later checks win: a located user whose state is requested ends with the green icon,
        // because each matching check replaces the icon set before it.
        if(groupPosition == ParkingApp.NAVMENU_LOCATION){
            // location
            if(ParkingApp.isLocated()){
                icon.setImageDrawable(_context.getResources().getDrawable(R.mipmap.ic_action_location_2_orange));
            }
            if (parkingApp.getCurrentUser()!= null && parkingApp.getCurrentUser().getStateId() ==ParkingApp.USER_STATE_ACCEPTED){
                icon.setImageDrawable(_context.getResources().getDrawable(R.mipmap.ic_action_location_2_red));
            }
            if (parkingApp.getCurrentUser()!= null && parkingApp.getCurrentUser().getStateId() ==ParkingApp.USER_STATE_REQUESTED){
                icon.setImageDrawable(_context.getResources().getDrawable(R.mipmap.ic_action_location_2_green));
            }
        }
        else if(groupPosition == ParkingApp.NAVMENU_SHARE){
            // share
            if (parkingApp.getCurrentUser()!= null && parkingApp.getCurrentUser().getStateId() ==ParkingApp.USER_STATE_REQUESTED){
                // Requested takes priority over accepted for the share icon; with neither state,
                // the entry's own image stays.
                icon.setImageDrawable(_context.getResources().getDrawable(R.mipmap.ic_action_share_green));
            }else if (parkingApp.getCurrentUser()!= null && parkingApp.getCurrentUser().getStateId() ==ParkingApp.USER_STATE_ACCEPTED){
                icon.setImageDrawable(_context.getResources().getDrawable(R.mipmap.ic_action_share_red));
            }
        }else if(groupPosition == ParkingApp.NAVMENU_REQUESTS){
            // requests
            if (parkingApp.getCurrentUser()!= null && (parkingApp.getCurrentUser().getSearchId() ==ParkingApp.USER_STATE_ACCEPTED
                    || parkingApp.getCurrentUser().getStateId() == ParkingApp.USER_STATE_ACCEPTED)){
                // The red icon outranks the requested icon, which shows only when the red
                // condition fails and the app has requests or searches.
                icon.setImageDrawable(_context.getResources().getDrawable(R.mipmap.ic_action_dialog_red));
            }else if(parkingApp.isHasRequests() || parkingApp.isHasSearches()){
                icon.setImageDrawable(_context.getResources().getDrawable(R.mipmap.ic_action_dialog_requested));
            }
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which change when the lists change, so they are reported as not
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}

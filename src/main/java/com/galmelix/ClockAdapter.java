/*
 * Adapts the activity's list of city clocks to a list view, so positions, items, ids and views all
 * come from that one list.
 */
package com.galmelix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

class ClockAdapter extends BaseAdapter {

    final Clocks clocks;

    ClockAdapter(final Clocks clocks) {
        this.clocks = clocks;
    }

    public int getCount() {
        return clocks.cities.size();
    }

    public Object getItem(int position) {
        return clocks.cities.get(position);
    }

    public long getItemId(int position) {
        return clocks.cities.get(position).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Each city entry is already a View, so it is returned as is and convertView is not
        // reused.
        return clocks.cities.get(position);
    }
} //class ClockAdapter

/*
 * Backs a list view of history rows, each holding a serial number, a date and a status string.
 * addItem wraps the three strings in a HistoryViewItem and appends it to a list. getCount, getItem
 * and getView then read that list by position. getView fills a listview_history row, reusing a
 * recycled row when the list view passes one in.
 */
package com.pelrevo.bfam_v12;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class HistoryViewAdapter extends BaseAdapter {

    /**
     * Rows are kept in insertion order, so position n in the list view is index n here.
     */
    private ArrayList<HistoryViewItem> historyViewItemList = new ArrayList<HistoryViewItem>();

    /**
     * These are overwritten on each getView call with the views of the row being bound.
     */
    private TextView tvSerialNo, tvDate, tvStatus;

    public HistoryViewAdapter() {}

    @Override
    public int getCount() {
        return historyViewItemList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        // A row is inflated only when no recycled one is offered. attachToRoot is false because
        // the list view attaches the row itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_history, parent, false);
        }

        tvSerialNo = convertView.findViewById(R.id.tv_serialno);
        tvDate = convertView.findViewById(R.id.tv_date);
        tvStatus = convertView.findViewById(R.id.tv_status);

        HistoryViewItem hviData = historyViewItemList.get(position);
        tvSerialNo.setText(hviData.getSerialNo());
        tvDate.setText(hviData.getDate());
        tvStatus.setText(hviData.getStatus());

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id only names the same row while the list is unchanged.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return historyViewItemList.get(position);
    }

    public void addItem(String serialno, String date, String status) {
        HistoryViewItem hviData = new HistoryViewItem();

        hviData.setSerialNo(serialno);
        hviData.setDate(date);
        hviData.setStatus(status);

        historyViewItemList.add(hviData);
    }
}

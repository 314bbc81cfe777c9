/*
 * Backs a list view of stock rows, each with a model name, previous quantity, added, removed and
 * current quantity, all kept as strings. addItem builds a QuantityViewItem and appends it. getView
 * binds the item at a position into a listview_quantity row, inflating one only when no recycled
 * row is offered. getItem and getItemId read the same list by position.
 */
package com.pelrevo.bfam_v12;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class QuantityViewAdapter extends BaseAdapter {

    /**
     * Insertion order is display order.
     */
    private ArrayList<QuantityViewItem> quantityViewItemList = new ArrayList<QuantityViewItem>();

    /**
     * These are rebound on every getView call to the views of the current row.
     */
    private TextView tvModelName, tvPreviousQuantity, tvAdded, tvRemoved;
    private TextView tvQuantity;

    public QuantityViewAdapter() {}

    @Override
    public int getCount() {
        return quantityViewItemList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list view adds the row itself.
            convertView = inflater.inflate(R.layout.listview_quantity, parent, false);
        }

        tvModelName = convertView.findViewById(R.id.tv_modelname);
        tvPreviousQuantity = convertView.findViewById(R.id.tv_previousquantity);
        tvAdded = convertView.findViewById(R.id.tv_added);
        tvRemoved = convertView.findViewById(R.id.tv_removed);
        tvQuantity = convertView.findViewById(R.id.tv_quantity);

        // Every field is a String, so setText shows it as text, and a null field shows an empty
        // view.
        QuantityViewItem qviData = quantityViewItemList.get(position);
        tvModelName.setText(qviData.getModelName());
        tvPreviousQuantity.setText(qviData.getPreviousQuantity());
        tvAdded.setText(qviData.getAdded());
        tvRemoved.setText(qviData.getRemoved());
        tvQuantity.setText(qviData.getQuantity());

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id is only stable while the list is unchanged.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return quantityViewItemList.get(position);
    }

    /**
     * The arguments map one to one, in order, onto the five columns of the row.
     */
    public void addItem(String model, String prevquantity, String added, String removed, String quantity) {
        QuantityViewItem qviData = new QuantityViewItem();

        qviData.setModelName(model);
        qviData.setPreviousQuantity(prevquantity);
        qviData.setAdded(added);
        qviData.setRemoved(removed);
        qviData.setQuantity(quantity);

        quantityViewItemList.add(qviData);
    }
}

/*
 * Binds a list of MenuInfo entries to list rows, showing each entry's menu name and URL. setData
 * stores the list, and getCount, getItem and getView read from it. A tap on a row's inner layout
 * goes to the listener set through setItemClickListener, along with that row's entry and position.
 * setData only keeps the reference and does not notify the attached view, so the caller must
 * trigger a refresh.
 */
package com.zenrivo.webpack.barcode.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivo.webpack.barcode.R;
import com.zenrivo.webpack.barcode.data.MenuInfo;

import java.util.List;

public class MenuListAdapter extends BaseAdapter {

    private final LayoutInflater mInflator;
    private List<MenuInfo> mData;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView mMenuName;
        TextView mMenuURL;
        LinearLayout items_LinearLayout;
    }

    public MenuListAdapter(Context context) {
        mInflator = LayoutInflater.from(context);
    }

    public void setData(List<MenuInfo> data) {
        mData = data;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the adapter can be attached before setData is
        // called.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Assumes setData has supplied a list that covers this position.
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Only new rows are inflated and get a holder; a recycled convertView brings its holder
        // back through getTag.
        if (convertView == null) {
            //fill the row based on row layout file
            convertView = mInflator.inflate(R.layout.iteminfo, null);
            viewHolder = new ViewHolder();
            viewHolder.mMenuName = convertView.findViewById(R.id.txtMenuName);
            viewHolder.items_LinearLayout = convertView.findViewById(R.id.layout_list);
            viewHolder.mMenuURL= convertView.findViewById(R.id.txtValue1);
            convertView.setTag(viewHolder);
        }
        else viewHolder = (ViewHolder) convertView.getTag();
        MenuInfo menuInfo = mData.get(position);
        final int menupos=position;
        Log.d("menulog",menuInfo.strMenuName);
        // Rows alternate colours: positions 1, 3, 5 are purple and 0, 2, 4 are gray. The colour is
        // set on every bind because a recycled row keeps its previous background.
        if (position % 2 == 1) {
            convertView.setBackgroundResource(android.R.color.holo_purple);
        } else {
            convertView.setBackgroundResource(android.R.color.darker_gray);
        }
        // A new listener is made on each bind so it captures this row's entry and position.
        // setItemClickListener must have been called before any tap reaches it.
        viewHolder.items_LinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnItemClickListener.onItemClick(menuInfo, menupos);
            }
        });

        // fill data
        viewHolder.mMenuName.setText(menuInfo.strMenuName);
        viewHolder.mMenuURL.setText(menuInfo.strURL);

        return convertView;
    }

    public interface OnItemClickListener {
        void onItemClick(MenuInfo menuInfo, int pos);
    }
}

/*
 * Lists wish texts, one per row, from a list given at construction; rows are inflated once and
 * then reused.
 */
package com.talrovik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.dto.Wish;

import java.util.List;

public class WishListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference; after changing the list, the owner has to call notifyDataSetChanged.
     */
    private List<Wish> wishes;

    public WishListAdapter(Context context, List<Wish> wishes) {
        this.context = context;
        this.wishes = wishes;
    }

    @Override
    public int getCount() {
        return wishes.size();
    }

    @Override
    public Object getItem(int position) {
        return wishes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.wish_list_item, parent, false);
        }
        ((TextView) row.findViewById(R.id.wishText)).setText(wishes.get(position).getWish_text());
        return row;
    }
}

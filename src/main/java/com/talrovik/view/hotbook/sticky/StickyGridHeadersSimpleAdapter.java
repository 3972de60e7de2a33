/*
 * Adapter contract for a sticky-header grid where each item position reports the id of the header
 * it belongs to.
 */
package com.talrovik.view.hotbook.sticky;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	long getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);

}

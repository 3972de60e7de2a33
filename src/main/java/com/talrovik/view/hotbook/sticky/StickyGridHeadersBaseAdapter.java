/*
 * Adapter contract for a grid with sticky section headers, where each header supplies its own view
 * and its item count.
 */
package com.talrovik.view.hotbook.sticky;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {

	int getNumHeaders();

    View getHeaderView(int section, View convertView, ViewGroup parent);

    int getCountForHeader(int header);

}

package com.hp.marykay.mycustomer.view.table;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class UtilTools {
    /**
     * Sets the list's height so every row shows without inner scrolling, assuming all rows are
     * itemheigth tall: e.g. 5 rows of 80 with 2 px dividers gives 400 + 8 = 408. An empty adapter
     * gives a height of 0.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, int itemheigth) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = itemheigth * listAdapter.getCount();

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}

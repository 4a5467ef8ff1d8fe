/*
 * Supplies a list view with 400 generated rows, each a padded TextView labelled from its one-based
 * position; there is no backing data, so getItem and getItemId both return the position itself.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AdapterForListView extends BaseAdapter {

	private LayoutInflater inflater;

	
	
	public AdapterForListView(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		
		// Only a fresh row builds its TextView and stores the ViewHolder as its tag; a recycled
		// row reuses both, so the text is always set again below.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = viewHolder.tv= new TextView(this.inflater.getContext());
			
			convertView.setTag(viewHolder);
			
			viewHolder.tv.setPadding(30, 30, 30, 30);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		System.out.println("=============="+position);
		
		// Position 0 reads 123===1=======5.
		viewHolder.tv.setText("123===" + (position+1) + "=======5");
		
		return convertView;
	}

	 static class ViewHolder {
		TextView tv;
	}

	public int getCount() {
		return 400;
	}

}

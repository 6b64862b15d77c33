/*
 * Binds a list of StringPair items to list rows, showing each pair's value in the row's text1
 * view. getView inflates a row only when no recycled view is passed in. It caches the row's
 * TextView in a ViewHolder stored as the view's tag, so reused rows skip the findViewById lookup.
 */
package com.pelnelia.fbwrapper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nam.fbwrapper.pro.R;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<StringPair> {
	Context context;
	int layoutId;

	ArrayList<StringPair> items = null;
	
	public ItemAdapter(Context context, int layoutId, ArrayList<StringPair> items) {
		super(context, layoutId, items);
		
		this.layoutId = layoutId;
		this.context = context;
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// The context must be an Activity here or the cast throws, and the layout must contain
		// R.id.text1.
		if(convertView == null) {
			convertView = ((Activity)context).getLayoutInflater().inflate(layoutId, parent, false);
			holder = new ViewHolder();
			
			holder.label = (TextView) convertView.findViewById(R.id.text1);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Indexes the list given to the constructor, which is also the list backing the
		// ArrayAdapter, so position maps straight to it.
		StringPair item = items.get(position);
		holder.label.setText(item.getValue());
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView label;
	}
}

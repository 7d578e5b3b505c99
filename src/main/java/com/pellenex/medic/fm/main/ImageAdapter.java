/*
 * Shows a list of GridItem entries as grid cells with an icon and a title, and greys the titles of
 * items whose getExist is false. The list comes through setGridItemList, and until then getCount
 * reports 0. getView inflates gridview_item only when no recycled view is given, and keeps its
 * child views in a holder stored as the view's tag.
 */
package com.pellenex.medic.fm.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellenex.medic.R;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
	@Override
	public int getCount() {
		int count = 0;
		try{
			// A null list throws here and is caught, which gives a count of 0.
			count = itemList.size();
		}catch(Exception e){}
		
		return count;
	}

	private class GirdHolder {
		ImageView icon;
		TextView title;
		boolean bExist;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the GridItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private Context mContext;
	private LayoutInflater inflater;
	private List<GridItem> itemList;

	public ImageAdapter(Context c) {
		mContext = c;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setGridItemList(List<GridItem> items){
		itemList = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_item, null);
			GirdHolder holder = new GirdHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.function_view);
			holder.title = (TextView) convertView.findViewById(R.id.function_name);
			convertView.setTag(holder);
		}

		GirdHolder holder = (GirdHolder) convertView.getTag();
		holder.icon.setImageResource(itemList.get(position).getIconRes());
		holder.title.setText(itemList.get(position).getName());
		holder.bExist = itemList.get(position).getExist();

		// The else branch is needed because a recycled view may still have grey text from an
		// earlier item.
		if(!holder.bExist){
			holder.title.setTextColor(Color.GRAY);
		}else{
			holder.title.setTextColor(Color.parseColor("#333333"));
		}

		return convertView;
	}
	
}

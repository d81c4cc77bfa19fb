/*
 * Shows receipt addresses, one row per ReceiptAddress, with name, phone and an address built from
 * province, city, district and street. The row whose adddefault code is "00201" gets the default
 * marker, the selected background and white text. When the adapter is built with click true,
 * tapping a row opens ManagementAddressActivity with that address.
 */
package com.minedor.susugo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.ManagementAddressActivity;
import com.minedor.susugo.model.ReceiptAddress;

import java.util.List;

public class ReceiptAddressAdapter extends BaseAdapter {
	Context mContext;
	/**
	 * Held by reference; the adapter never changes it and reads it by position on each bind.
	 */
	List<ReceiptAddress> mData;
	/**
	 * Fixed at construction, so either every row gets a click listener or none does.
	 */
	boolean click;
	public ReceiptAddressAdapter(Context context,List<ReceiptAddress> objects,boolean click) {
		mContext = context;
		mData = objects;
		this.click = click;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView==null){
			convertView = View.inflate(mContext, R.layout.list_item_receipta_ddress, null);
			viewHolder = new ViewHolder();
			viewHolder.txtName = (TextView)convertView.findViewById(R.id.txtName);
			viewHolder.txtPhone = (TextView)convertView.findViewById(R.id.txtPhone);
			viewHolder.txtAddr = (TextView)convertView.findViewById(R.id.txtAddr);
			viewHolder.rl_list_item = (RelativeLayout) convertView.findViewById(R.id.rl_list_item);
			viewHolder.rl_choose = (RelativeLayout) convertView.findViewById(R.id.rl_choose);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// The four parts are appended with no separator between them.
		StringBuffer addr = new StringBuffer();
		addr.append(mData.get(position).getAddrprovince());
		addr.append(mData.get(position).getAddrcity());
		addr.append(mData.get(position).getAddrdistrict());
		addr.append(mData.get(position).getAddr());
		
		// Both branches set every style property because views are recycled; a highlighted view
		// reused for a non-default address would otherwise keep white text and the marker.
		if(mData.get(position).getAdddefault().equals("00201")){
			viewHolder.txtAddr.setText("["+mContext.getString(R.string.default_addr)+"]  "+addr.toString());
			viewHolder.txtName.setText(mData.get(position).getUsername());
			viewHolder.rl_choose.setVisibility(View.VISIBLE);
			viewHolder.rl_list_item.setBackgroundColor(mContext.getResources().getColor(R.color.address_item_select_bg));
			viewHolder.txtName.setTextColor(mContext.getResources().getColor(R.color.white));
			viewHolder.txtPhone.setTextColor(mContext.getResources().getColor(R.color.white));
			viewHolder.txtAddr.setTextColor(mContext.getResources().getColor(R.color.white));
		}else{
			viewHolder.txtAddr.setText(addr.toString());
			viewHolder.rl_choose.setVisibility(View.INVISIBLE);
			viewHolder.rl_list_item.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			viewHolder.txtName.setTextColor(mContext.getResources().getColor(R.color.txt_black));
			viewHolder.txtPhone.setTextColor(mContext.getResources().getColor(R.color.txt_black));
			viewHolder.txtAddr.setTextColor(mContext.getResources().getColor(R.color.txt_black));
		}
		viewHolder.txtName.setText(mData.get(position).getUsername());
		viewHolder.txtPhone.setText(mData.get(position).getUserphone());
		if(click){//是否支持点击？
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, ManagementAddressActivity.class);
					// The address at this row's position is passed whole as the receipt extra.
					intent.putExtra("receipt", mData.get(position));
					mContext.startActivity(intent);
				}
			});
		}
		return convertView;
	}
	
	class ViewHolder{
		TextView txtName,txtPhone,txtAddr;
		RelativeLayout rl_list_item, rl_choose;
	}

}

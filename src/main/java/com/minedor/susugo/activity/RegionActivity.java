/*
 * Walks the user through a three-step province, city and zone pick from the local city database,
 * reusing one ListView and adapter for every level. selectMode tracks the level; each tap stores
 * the chosen name and id, loads the next level's rows into data and the adapter, and advances the
 * mode. The province and city labels show the picks so far and act as breadcrumbs: tapping one
 * reloads that level and hides the deeper labels. Choosing a zone returns the province, city and
 * zone names with result code 1000 and closes.
 */
package com.minedor.susugo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.db.CityDatabaseManager;

import java.util.List;
import java.util.Map;

public class RegionActivity extends BaseActivity {
	ListView list = null;
	/**
	 * Rows of the current level, each a map with "name" and "id" keys; the listener indexes it by
	 * list position, so it must stay the list the adapter shows.
	 */
	List<Map<String, String>> data = null;
	CityDatabaseManager cityDBManager = null;

	/**
	 * Holds SELECT_PROVINCE, SELECT_CITY or SELECT_ZONE and decides what the next tap does.
	 */
	int selectMode;
	TextView txtProvince = null;
	TextView txtCity = null;

	DataAdapter adapter = null;

	static final int SELECT_PROVINCE = 1;
	static final int SELECT_CITY = 2;
	static final int SELECT_ZONE = 3;

	String province;
	/**
	 * pid is kept so tapping the city label can reload that province's cities.
	 */
	String pid;
	String city;
	String cid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_region);
		super.onCreate(savedInstanceState);

		list = (ListView) findViewById(R.id.listRegion);
		txtProvince = (TextView) findViewById(R.id.txtProvince);
		txtCity = (TextView) findViewById(R.id.txtCity);

		init();
		initHead(R.string.p_c_z, true, false, null);
	}

	public void init() {
		cityDBManager = CityDatabaseManager.CreateCityDBManager(this);
		data = cityDBManager.getAllProvince();
		adapter = new DataAdapter(data, this);
		this.list.setAdapter(adapter);
		selectMode = SELECT_PROVINCE;
		txtProvince.setOnClickListener(click);
		txtCity.setOnClickListener(click);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (selectMode == SELECT_PROVINCE) {
					province = data.get(position).get("name");
					txtProvince.setText(province);
					txtProvince.setVisibility(View.VISIBLE);
					pid = data.get(position).get("id");
					// Both data and the adapter's reference are replaced before
					// notifyDataSetChanged, so the next tap indexes the new level's rows.
					data = cityDBManager.findCityById(pid);
					adapter.setData(data);
					adapter.notifyDataSetChanged();
					selectMode = SELECT_CITY;
				} else if (selectMode == SELECT_CITY) {
					city = data.get(position).get("name");
					txtCity.setText(city);
					txtCity.setVisibility(View.VISIBLE);
					cid = data.get(position).get("id");
					data = cityDBManager.findZoneById(cid);
					adapter.setData(data);
					adapter.notifyDataSetChanged();
					selectMode = SELECT_ZONE;
				} else if (selectMode == SELECT_ZONE) {
					// Zone ids are not read; only the three names go back to the caller.
					Intent dataIntent = new Intent();
					String zone = data.get(position).get("name");
					dataIntent.putExtra("province", province);
					dataIntent.putExtra("city", city);
					dataIntent.putExtra("zone", zone);
					setResult(1000, dataIntent);
					finish();
				}
			}
		});
	}

	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtProvince:
				// Hiding both labels and reloading provinces restarts the walk; the old province
				// and city values stay until the next picks overwrite them.
				txtProvince.setVisibility(View.GONE);
				txtCity.setVisibility(View.GONE);
				data = cityDBManager.getAllProvince();
				adapter.setData(data);
				adapter.notifyDataSetChanged();
				selectMode = SELECT_PROVINCE;
				break;
			case R.id.txtCity:
				// Only the city label hides; the province pick and pid remain, so the cities of
				// that province reload.
				txtCity.setVisibility(View.GONE);
				data = cityDBManager.findCityById(pid);
				adapter.setData(data);
				adapter.notifyDataSetChanged();
				selectMode = SELECT_CITY;
				break;
			}
		}
	};

	/**
	 * Holds the list by reference; setData swaps it, and callers must call notifyDataSetChanged
	 * afterwards for the list to redraw.
	 */
	public static class DataAdapter extends BaseAdapter {
		List<Map<String, String>> data = null;
		Context mContext = null;

		public DataAdapter(List<Map<String, String>> data, Context context) {
			this.data = data;
			mContext = context;
		}

		public void setData(List<Map<String, String>> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row's map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A TextView is built and styled only when there is no recycled view; a recycled one
			// is cast to TextView and only gets new text.
			if (view == null) {
				TextView txtName = new TextView(mContext);
				txtName.setText(data.get(position).get("name"));
				int color = mContext.getResources().getColor(R.color.txt_black);
				txtName.setTextColor(color);
				// The size is set in pixels because getDimension already gives the resource value
				// in px.
				txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(
						R.dimen.txt_size));
				int paddingLeft = (int) mContext.getResources().getDimension(
						R.dimen.txt_padding_left);
				int paddingTop = (int) mContext.getResources().getDimension(
						R.dimen.txt_padding_top);
				int paddingBottom = (int) mContext.getResources().getDimension(
						R.dimen.txt_padding_bottom);

				txtName.setPadding(paddingLeft, paddingTop, 0, paddingBottom);
				view = txtName;
			} else {
				((TextView) view).setText(data.get(position).get("name"));
			}
			return view;
		}
	}
}

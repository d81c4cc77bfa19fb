/*
 * Lists the current user's trips fetched from AppData.TRAVEL_URL and lets the user add one through
 * AddTravelActivity or pick one to hand back to the caller. Trips from either source become maps
 * with the keys start_date, end_date, country and type. The same keys fill each row and build the
 * result Intent. Picking a row returns those four values with result code 1010 and finishes this
 * screen.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelActivity extends BaseActivity
{

	ListView listPublishProduct = null;
	TravelAdapter adapter = null;

	protected void onCreate(android.os.Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_travel);
		super.onCreate(savedInstanceState);
		findViews();
		init();
	}

	private void init()
	{

		// The add button starts AddTravelActivity with request 1010; its answer is recognised in
		// onActivityResult by result code 1010, not by the request code.
		initHead(R.string.travel, true, true, getRightTextView(R.string.add, new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(TravelActivity.this, AddTravelActivity.class);
				startActivityForResult(intent, 1010);
			}
		}));

		requestTravel();
		listPublishProduct.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// Row data comes from the tag that getView sets on each row view, since getItem
				// returns only the position.
				Map<String, String> travel = (Map<String, String>) view.getTag();

				Intent intent = new Intent();
				intent.putExtra("start_date", travel.get("start_date"));
				intent.putExtra("end_date", travel.get("end_date"));
				intent.putExtra("country", travel.get("country"));
				intent.putExtra("type", travel.get("type"));
				// The caller receives result code 1010 together with the four trip extras.
				setResult(1010, intent);
				finish();
			}

		});


	}

	private void requestTravel()
	{
		JSONObject json = new JSONObject();
		try
		{
			// A JSONException from put is only printed, and the request is still sent.
			json.put("userid", AppData.currUser.userid);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		String url = URLUtil
				.createURL(
						AppData.TRAVEL_URL,
						json);
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback()
		{

			@Override
			public void getResult(boolean isSuccess, String Result)
			{
				// Only a successful call whose flag is 0 builds and sets the adapter; any other
				// outcome leaves the list as it was.
				if (isSuccess)
				{
					try
					{
						JSONObject json = new JSONObject(Result);
						int flag = json.getInt("flag");
						if (flag == 0)
						{
							adapter = new TravelAdapter(
									json.getJSONArray("triplist"));
							listPublishProduct.setAdapter(adapter);
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void findViews()
	{
		listPublishProduct = (ListView) findViewById(R.id.listPublistProduct);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == 1010)
		{
			Map<String, String> travel = new HashMap<String, String>();
			// The returned extras must hold start_date in the pattern below, days as a decimal
			// string, and country and type; parseInt throws NumberFormatException on a days value
			// that is not a number.
			Bundle bundle = data.getExtras();
			String startDate = bundle.getString("start_date");
			Log.e("start_date", startDate);
			travel.put("start_date", startDate);
			int days = Integer.parseInt(bundle.getString("days"));
			
			SimpleDateFormat simpleDateGormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
			    try
				{
					Date date = simpleDateGormat.parse(startDate);
					// A trip lasting days days ends days - 1 whole days after it starts: for days
					// = 3, lastTime is 86,400,000 × 2 = 172,800,000 ms, two days after the start;
					// the 24L literal makes the product a long.
					long lastTime = 1000 * 60 * 60 * 24L * (days - 1);
					date.setTime(date.getTime() + lastTime);
					Log.e("last time", "" + lastTime);
					String endDate = simpleDateGormat.format(date);
					travel.put("end_date", endDate);
					Log.e("end_date", endDate);
				} catch (ParseException e)
				{
					e.printStackTrace();
				}
			travel.put("country", bundle.getString("country"));
			travel.put("type", bundle.getString("type"));
			// If the server list has not arrived or came back with a nonzero flag, an empty
			// adapter is created so the new trip can still be shown.
			if (adapter == null)
			{
				adapter = new TravelAdapter();
				listPublishProduct.setAdapter(adapter);
			}
			adapter.addData(travel);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps trips as string maps in display order; addData appends one and redraws the list.
	 */
	class TravelAdapter extends BaseAdapter
	{

		List<Map<String, String>> data = null;

		public TravelAdapter()
		{
			this.data = new ArrayList<Map<String, String>>();
		}

		/**
		 * Each server trip is copied from its preorder fields to the shared keys; an entry missing
		 * a field is skipped after its exception is printed, so the list can be shorter than the
		 * array.
		 */
		public TravelAdapter(JSONArray json)
		{
			this.data = new ArrayList<Map<String, String>>();
			for (int i = 0; i < json.length(); i++)
			{
				try
				{
					JSONObject jsonTravel = json.getJSONObject(i);
					Map<String, String> travel = new HashMap<String, String>();
					travel.put("start_date",
							jsonTravel.getString("preorderstartdate"));
					travel.put("end_date",
							jsonTravel.getString("preorderenddate"));
					travel.put("country",
							jsonTravel.getString("preorderlocation"));
					travel.put("type", jsonTravel.getString("preorderway"));
					this.data.add(travel);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		public void addData(Map<String, String> travel)
		{
			this.data.add(travel);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return data.size();
		}

		@Override
		public Object getItem(int item)
		{
			return item;
		}

		@Override
		public long getItemId(int id)
		{
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				view = View.inflate(TravelActivity.this,
						R.layout.list_item_travel, null);
			}
			TextView txtCountry = (TextView) view.findViewById(R.id.txtCountry);
			TextView txtStartData = (TextView) view
					.findViewById(R.id.txtStartDate);
			TextView txtLast = (TextView) view.findViewById(R.id.txtLast);
			TextView txtTravelType = (TextView) view.findViewById(R.id.txtTravelType);

			txtCountry.setText(data.get(position).get("country"));
			// Only the codes 01801 and 01802 set a type label.
			if (data.get(position).get("type").equals("01801"))
				txtTravelType.setText(R.string.travel_type11);
			else if (data.get(position).get("type").equals("01802"))
				txtTravelType.setText(R.string.travel_type22);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd hh:mm:ss.S");
			SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(
					"yyyy.MM.dd");
			try
			{
				Date startDate = simpleDateFormat.parse(data.get(position).get(
						"start_date"));
				Date endDate = simpleDateFormat.parse(data.get(position).get(
						"end_date"));
				// Counts whole days between start and end plus one for the first day: an end two
				// days after the start gives 2, shown as 3; integer division drops any partial
				// day.
				long days = (endDate.getTime() - startDate.getTime())
						/ (24 * 60 * 60 * 1000);
				txtStartData.setText(simpleDateFormat2.format(startDate));
				txtLast.setText(days + 1 + getString(R.string.last));
			} catch (ParseException e)
			{
				e.printStackTrace();
			}
			// The row's map is stored as the tag that the item click handler reads.
			view.setTag(data.get(position));
			return view;
		}
	}
}

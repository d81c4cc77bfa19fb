/*
 * Lets the user pick a country and returns it to the caller. It shows a grid of hot countries and
 * three region choices; tapping a region hides the choice panel and shows a list of that region's
 * countries. Grid and list both load from CountryUtil by classify code. Each row view carries its
 * Country as its tag, and the click handlers read the tag to return the name in extra "country"
 * with result code 1011. Back from the list returns to the choice panel; back from the panel
 * finishes.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.model.Country;
import com.minedor.susugo.utils.CountryUtil;
import com.minedor.susugo.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class ChoiceCountryActivity extends BaseActivity {
    private static final String TAG = "ChoiceCountryActivity";
    ListView listCountry = null;
    TextView txtEurope, txtAsia, txtOther;
    private MyGridView gd_hotCounty;
    LinearLayout layoutHotCountry = null, layoutChoice = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_choice_country);
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Title with the left view only; there is no right view, so null is passed.
        initHead(R.string.addr, true, false, null);
        listCountry = (ListView) findViewById(R.id.listCountry);
        layoutHotCountry = (LinearLayout) findViewById(R.id.layoutHotCountry);
        gd_hotCounty = (MyGridView) findViewById(R.id.gd_hotCounty);
        layoutChoice = (LinearLayout) findViewById(R.id.choiceLayout);
        txtEurope = (TextView) findViewById(R.id.txtEurope);
        txtAsia = (TextView) findViewById(R.id.txtAsia);
        txtOther = (TextView) findViewById(R.id.txtOther);
        txtEurope.setOnClickListener(click);
        txtAsia.setOnClickListener(click);
        txtOther.setOnClickListener(click);

        gd_hotCounty.setAdapter(new MyGridViewAdapter());
        gd_hotCounty.setSelector(R.color.item_selected);
        gd_hotCounty.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent data = new Intent();
                // The grid adapter's getItem returns null, so the Country is taken from the tag
                // that getView set on the row.
                data.putExtra("country", ((Country) view.getTag()).getName());
                // The caller reads result code 1011 and the name; finish also plays the theme's
                // close animation.
                setResult(1011, data);
                finish();
            }
        });

        listCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent data = new Intent();
                data.putExtra("country", ((Country) view.getTag()).getName());
                setResult(1011, data);
                finish();
            }
        });
    }

    /**
     * 洲别选项的点击事件.这里时加载欧洲,亚洲,其他的
     */
    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new adapter is built on every region tap. It is bound before setClassify, which
            // loads the data and calls notifyDataSetChanged to refresh the list already showing
            // it.
            CountryAdapter countryAdapter = new CountryAdapter();
            switch (v.getId()) {
                case R.id.txtEurope:
                    listCountry.setAdapter(countryAdapter);
                    // Each region view passes its own classify code; the hot grid uses 01901.
                    countryAdapter.setClassify("01902");
                    layoutChoice.setVisibility(View.GONE);
                    listCountry.setVisibility(View.VISIBLE);
                    break;
                case R.id.txtAsia:
                    listCountry.setAdapter(countryAdapter);
                    countryAdapter.setClassify("01903");
                    layoutChoice.setVisibility(View.GONE);
                    listCountry.setVisibility(View.VISIBLE);
                    break;
                case R.id.txtOther:
                    listCountry.setAdapter(countryAdapter);
                    countryAdapter.setClassify("01904");

                    layoutChoice.setVisibility(View.GONE);
                    listCountry.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        Log.e(TAG, "返回键被点击");
        // A GONE choice panel means the region list is on screen, so back returns to the panel
        // instead of leaving.
        if (layoutChoice.getVisibility() == View.GONE) {
            Log.e(TAG, "layoutChoice被隐藏");
            layoutChoice.setVisibility(View.VISIBLE);
            listCountry.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * 热门国家的adapter
     */
    class MyGridViewAdapter extends BaseAdapter {

        /**
         * Loaded once in the constructor with the hot-country code; getCount needs CountryUtil to
         * return a non-null list.
         */
        List<Country> countrys = null;

        public MyGridViewAdapter() {
            CountryUtil cu = CountryUtil.getInstance(ChoiceCountryActivity.this);
            countrys = cu.getCountryByClassify("01901");
        }

        @Override
        public int getCount() {
            return countrys.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled, and the tag is set again each time so it matches the current
            // position.
            if (convertView == null) {
                convertView = View.inflate(ChoiceCountryActivity.this,
                        R.layout.list_item_choose_country, null);
            }
            TextView txtCountry = (TextView) convertView
                    .findViewById(R.id.txtCountry);
            txtCountry.setText(countrys.get(position).getName());
            convertView.setTag(countrys.get(position));
            return convertView;
        }

    }


    /**
     * 各个国家的adapter
     */
    class CountryAdapter extends BaseAdapter {
        List<Country> countrys = new ArrayList<Country>();

        public CountryAdapter() {
        }

        public void setClassify(String classify) {
            // Empties the previous list, then points the field at the list returned for the new
            // code.
            countrys.clear();
            Log.e(TAG, "setClassify，添加国家类型");
            CountryUtil cu = CountryUtil.getInstance(ChoiceCountryActivity.this);
            countrys = cu.getCountryByClassify(classify);
            Log.e(TAG, "countrys的个数：" + countrys.size());
            // Refreshes whichever list view this adapter is bound to.
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return countrys.size();
        }

        @Override
        public Object getItem(int position) {
            // Unlike the grid adapter, item and id are both the position; clicks still read the
            // Country from the view tag.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(ChoiceCountryActivity.this,
                        R.layout.list_item_choose_country2, null);
            }
            TextView txtCountry = (TextView) convertView
                    .findViewById(R.id.txtCountry);
            txtCountry.setText(countrys.get(position).getName());
            convertView.setTag(countrys.get(position));
            return convertView;
        }


    }


}

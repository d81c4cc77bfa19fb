/*
 * Loads the country list from a raw resource once, when the singleton is first built, and keeps it
 * in memory for filtering. The resource text is read with its line breaks dropped and split into
 * records on "#2#". Each record is then split into fields on "#1#", and a fixed-length prefix is
 * cut from each of the first four fields to build a Country. getCountryByClassify and
 * getSearchCountry only read that list, and getSearchCountry also uses the stored Context for its
 * localized labels.
 */
package com.minedor.susugo.utils;

import android.content.Context;

import com.minedor.susugo.R;
import com.minedor.susugo.model.Country;
import com.minedor.susugo.model.State;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取国家数据的工具类
 * @ClassName CountryUtil
 */
public class CountryUtil {

	public static CountryUtil mInstance;
	List<Country> countryModels = new ArrayList<Country>();
	Context mContext;
	
	private CountryUtil(Context context) {
		mContext = context;
		parseCountry();
	}
	
	/**
	 * Only the first caller's Context is kept; later calls return the same instance and ignore
	 * their argument.
	 */
	public static CountryUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CountryUtil(context);
		}
		return mInstance;
	}
	
	/**
	 * Appends to countryModels rather than replacing it, so calling it again after construction
	 * adds every country a second time. Each record needs at least four fields, each longer than
	 * the prefix cut from it (9, 11, 15 and 11 characters), or the field index or substring
	 * throws.
	 */
	public  List<Country> parseCountry(){
		InputStream is = mContext.getResources().openRawResource(R.raw.country);
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String line;
		StringBuilder sb = new StringBuilder();				
        try {
			while((line = br.readLine()) != null)
			{
			    sb.append(line);
			}
			is.close();
			isr.close();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
        String country = sb.toString();
		String[] countrys = country.split("#2#");
        
		for (int i = 0; i < countrys.length; i++) {
			if (countrys.length > 0) {
				String[] field = countrys[i].split("#1#");
				String id = field[0].substring(9);
				String name = field[1].substring(11);
				String classify = field[2].substring(15);
				String sort = field[3].substring(11);
				Country model = new Country(id, name, classify, sort);
				countryModels.add(model);
			}
		}
		return countryModels;
	}

	/**
	 * Compares with equals against each loaded country's classify value and keeps file order; a
	 * classify that no country has gives an empty list.
	 */
	public List<Country> getCountryByClassify(String classify){
		List<Country> countries = new ArrayList<Country>();
		for (int i = 0; i < countryModels.size(); i++) {
			if (countryModels.get(i).getClassify().equals(classify)) {
				countries.add(countryModels.get(i));
			}
		}
		return countries;
	}
	
	/**
	 * 在搜索机票和查询订单中查找国家，会额外有三个：欧洲其它、亚洲其它、其他地区
	 * 返回Map列表，其中Map的关键词有name、code、classify
	 */
	public List<Map<String, String>> getSearchCountry(){
		List<Map<String, String>> searchCountry = new ArrayList<Map<String,String>>();
		for (int i = 0; i < countryModels.size(); i++) {
			if (countryModels.get(i).getClassify().equals(State.CountryClassify.HOT_COUNTRY)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", countryModels.get(i).getName());
				map.put("code", countryModels.get(i).getId());
				map.put("classify", State.CountryClassify.HOT_COUNTRY);
				searchCountry.add(map);
			}
		}
		// The three fixed entries follow all hot countries in this order, and each uses its
		// classify constant as its code in place of a country id.
		Map<String, String> map = new HashMap<String,String>();
		map.put("name",mContext.getString(R.string.europe_other_country));
		map.put("code", State.CountryClassify.EUROPE_OTHER_COUNTRY);
		map.put("classify", State.CountryClassify.EUROPE_OTHER_COUNTRY);
		searchCountry.add(map);
		
		Map<String, String> map1 = new HashMap<String,String>();
		map1.put("name", mContext.getString(R.string.asia_other_country));
		map1.put("code", State.CountryClassify.ASIA_OTHER_COUNTRY);
		map1.put("classify", State.CountryClassify.ASIA_OTHER_COUNTRY);
		searchCountry.add(map1);
		
		Map<String, String> map2 = new HashMap<String,String>();
		map2.put("name", mContext.getString(R.string.other_zone));
		map2.put("code", State.CountryClassify.OTHER_ZONE);
		map2.put("classify", State.CountryClassify.OTHER_ZONE);
		searchCountry.add(map2);
		
		return searchCountry;
	}
}

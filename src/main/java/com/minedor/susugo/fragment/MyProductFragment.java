/*
 * Hosts a MyProductPager and uses its root view as the fragment's view; each onCreateView builds a
 * new pager and loads it.
 */
package com.minedor.susugo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minedor.susugo.pager.MyProductPager;

public class MyProductFragment extends Fragment {
	private static final String TAG = "MyProductFragment";
	public MyProductPager mMyProductPager;
	boolean isRecreate=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mMyProductPager = new MyProductPager(getActivity());
		mMyProductPager.loadData();
		
		return mMyProductPager.getRootView();
	}

	@Override
	public void onResume() {
		Log.e(TAG,"onResume + isRecreate="+isRecreate);
		// isRecreate is set only in onPause, so the first resume skips onLoad and every later
		// resume reloads.
		if(isRecreate)mMyProductPager.onLoad();
		super.onResume();
	}

	@Override
	public void onPause() {
		isRecreate=true;
		super.onPause();
	}
}

/*
 * Inflates a layout holding a photo GridView and, once the activity exists, starts an
 * ImageScannerUtil scan bound to the host activity.
 */
package com.minedor.susugo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.minedor.susugo.R;
import com.minedor.susugo.utils.ImageScannerUtil;

import java.util.List;
import java.util.Map;

public class SelectPhotoFragment extends Fragment {
	View rootView = null;

	GridView gridView = null;


	// Views exist only after onCreateView, so look them up here
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		findViews();
		init();
		super.onActivityCreated(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the inflater neither attaches the view nor applies the layout root's
		// XML layout params; the fragment machinery attaches the returned view.
		rootView = inflater.inflate(R.layout.fragment_select_photo, null);
		return rootView;
	}

	private void findViews() {
		gridView = (GridView) rootView.findViewById(R.id.gridViewPhoto);
	}

	private void init() {
		// The scan result arrives through onScanDone as a map from string keys to path lists plus
		// a flat list of all photo paths.
		ImageScannerUtil imageScannerutil = new ImageScannerUtil(getActivity());
		imageScannerutil.getImages(new ImageScannerUtil.ScanCallback() {
			@Override
			public void onScanDone(Map<String, List<String>> mGroupMap, List<String> allPhotoPath) {

			}
		});

	}

}

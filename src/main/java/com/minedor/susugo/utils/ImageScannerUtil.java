/*
 * Collects JPEG and PNG paths from the media store on a background thread, newest modified first.
 * It fills a flat list and a map keyed by parent folder name, then hands both to a ScanCallback
 * through the handler. The no-argument Handler binds to the Looper of the thread that constructs
 * this object, so construction must happen on a looper thread such as the main thread. Results
 * accumulate across calls, because neither collection is ever cleared.
 */
package com.minedor.susugo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageScannerUtil {
	Context mContext = null;
	private Map<String, List<String>> mGroupMap = new HashMap<String, List<String>>();
	private List<String> allPhotoPath = new ArrayList<String>();
	
	public ImageScannerUtil(Context context) {
		mContext = context;
	}
	
	public void getImages(ScanCallback scanCallback) {
		// When external storage is not mounted, a toast is shown and the callback is never called.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(mContext, "\ufffd\ufffd\ufffd\ufffd\ufffd\u2cbf\ufffd\u6d22", Toast.LENGTH_SHORT).show();
			return;
		}else{
			this.scanCallback = scanCallback;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					ContentResolver mContentResolver = mContext
							.getContentResolver();

					Cursor mCursor = mContentResolver.query(mImageUri, null,
							MediaStore.Images.Media.MIME_TYPE + "=? or "
									+ MediaStore.Images.Media.MIME_TYPE + "=?",
							new String[] { "image/jpeg", "image/png" },
							MediaStore.Images.Media.DATE_MODIFIED + " desc");

					while (mCursor.moveToNext()) {
						String path = mCursor
								.getString(mCursor
										.getColumnIndex(MediaStore.Images.Media.DATA));

						File parentFile = new File(path).getParentFile();
						// Grouping uses only the folder's name, so photos in different folders
						// with the same name share one list.
						String parentName = parentFile.getName();
						allPhotoPath.add(path);
						if (!mGroupMap.containsKey(parentName)) {
							List<String> childList = new ArrayList<String>();
							childList.add(path);
							mGroupMap.put(parentName, childList);
						} else {
							mGroupMap.get(parentName).add(path);
						}
					}
					mCursor.close();

					// Results go through the handler so that onScanDone runs on the handler's
					// thread rather than this worker thread.
					handler.sendEmptyMessage(1);

				}
			}).start();
		}		
	}

	public ScanCallback scanCallback = null;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			scanCallback.onScanDone(mGroupMap, allPhotoPath);
			super.handleMessage(msg);
		}
	};

	public interface ScanCallback {
		public void onScanDone(Map<String, List<String>> mGroupMap,
				List<String> allPhotoPath);
	}
}

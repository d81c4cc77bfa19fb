/*
 * Loads local image files as downsampled bitmaps off the main thread. loadNativeImage returns a
 * cached bitmap at once, or queues a decode on a two-thread pool. The decode stores its result in
 * an LRU cache keyed by path and posts it to a main-looper Handler. A single static instance owns
 * the cache, the pool and the handler.
 */
package com.minedor.susugo.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

/**
 * 本地图片异步加载：内存缓存 + 线程池，按目标尺寸缩小解码，回调在主线程。
 */
public class NativeImageLoader {

	private static NativeImageLoader mInstance = new NativeImageLoader();

	/**
	 * Keyed by path alone, so a second request for the same file with a different target size gets
	 * whichever size was decoded first.
	 */
	private final LruCache<String, Bitmap> mMemoryCache;
	private final ExecutorService mThreadPool = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private NativeImageLoader() {
		// 最大内存的 1/4 用作缓存，按字节计算
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 4);
		// The budget is a quarter of the max heap in bytes. Example: a 256 MB heap gives 64 MB.
		// sizeOf also returns bytes, so entries and budget share units.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Row bytes times height approximates the memory held by the bitmap's pixels.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static NativeImageLoader getInstance() {
		return mInstance;
	}

	/**
	 * 有缓存直接返回；否则返回 null，解码完成后在主线程回调 mCallBack
	 */
	public Bitmap loadNativeImage(final String path, final Point mPoint,
			final NativeImageCallBack mCallBack) {
		if (path == null) {
			return null;
		}
		// Two calls for the same uncached path before the first finishes queue two decodes. The
		// later put replaces the earlier entry.
		Bitmap bitmap = mMemoryCache.get(path);
		if (bitmap != null) {
			return bitmap;
		}
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap decoded = decodeThumbBitmapForFile(path,
						mPoint == null ? 0 : mPoint.x, mPoint == null ? 0 : mPoint.y);
				// A failed decode (null) is not cached, so a later call tries again. The callback
				// still runs and receives null.
				if (decoded != null) {
					mMemoryCache.put(path, decoded);
				}
				if (mCallBack != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mCallBack.onImageLoader(decoded, path);
						}
					});
				}
			}
		});
		return null;
	}

	private Bitmap decodeThumbBitmapForFile(String path, int viewWidth, int viewHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = computeScale(options, viewWidth, viewHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 采样率：2 的幂，解码后仍不小于目标尺寸
	 */
	private int computeScale(BitmapFactory.Options options, int viewWidth, int viewHeight) {
		int inSampleSize = 1;
		// With no point, or a non-positive size, the file is decoded at full resolution.
		if (viewWidth <= 0 || viewHeight <= 0) {
			return inSampleSize;
		}
		int bitmapWidth = options.outWidth;
		int bitmapHeight = options.outHeight;
		// The factor doubles while both halved dimensions still cover the view. Example: a
		// 1000x800 image for a 200x200 view. At 2, 500x400 fits. At 4, 250x200 fits. At 8, 125 <
		// 200, so the loop stops at 4.
		while (bitmapWidth / (inSampleSize * 2) >= viewWidth
				&& bitmapHeight / (inSampleSize * 2) >= viewHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public interface NativeImageCallBack {
		void onImageLoader(Bitmap bitmap, String path);
	}
}

/*
 * Static bitmap helpers for the UI. They crop a centred region and scale it to a fixed size, scale
 * uniformly, cut a circular avatar and fade in an image view. Rotation is delegated to
 * SettingActivity. No helper recycles its source bitmap. incise and redrawBitmapByRatio hand back
 * their input unchanged for null or invalid arguments.
 */
package com.minedor.susugo.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.animation.AlphaAnimation;

import com.minedor.susugo.activity.SettingActivity;
import com.minedor.susugo.view.NetworkImageView;

/**
 * 图片处理工具
 */
public class ImageUtil {

	private static final long ALPHA_DURATION = 500;

	/**
	 * 旋转图片，与 SettingActivity.rotaingBitmap 相同：0 度返回原对象
	 */
	public static Bitmap rotaingBitmap(int angle, Bitmap bitmap) {
		return SettingActivity.rotaingBitmap(angle, bitmap);
	}

	/**
	 * 裁剪：从中间截取宽高比为 w:h 的最大区域，再缩放到 w x h
	 */
	public static Bitmap incise(Bitmap bitmap, int w, int h) {
		if (bitmap == null || w <= 0 || h <= 0) {
			return bitmap;
		}
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		int cropW = bw;
		// Start with full width and the height that w:h implies. If that is too tall, fit the
		// height instead. Example: a 1000x800 source with w:h 100:100 gives cropH 1000, which
		// exceeds 800, so cropH and cropW both become 800. The long cast keeps bw*h from
		// overflowing int.
		int cropH = (int) ((long) bw * h / w);
		if (cropH > bh) {
			cropH = bh;
			cropW = (int) ((long) bh * w / h);
		}
		// Centres the crop. In the example above this gives x = 100 and y = 0.
		int x = (bw - cropW) / 2;
		int y = (bh - cropH) / 2;
		Matrix matrix = new Matrix();
		// The scale maps the crop exactly onto w x h. In the example both factors are 100/800 =
		// 0.125.
		matrix.postScale((float) w / cropW, (float) h / cropH);
		return Bitmap.createBitmap(bitmap, x, y, cropW, cropH, matrix, true);
	}

	/**
	 * 按比例缩放，例如 ratio = 100f / 宽 时结果宽为 100
	 */
	public static Bitmap redrawBitmapByRatio(Bitmap bitmap, float ratio) {
		// A non-positive ratio or a ratio of exactly 1 returns the same object. A caller that
		// recycles the result therefore also recycles its source.
		if (bitmap == null || ratio <= 0 || ratio == 1f) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 圆形头像：取中间的正方形，裁成圆
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		int size = Math.min(bw, bh);
		int left = (bw - size) / 2;
		int top = (bh - size) / 2;

		// ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		// First clear to transparent, then draw an opaque circle as the mask. SRC_IN then keeps
		// bitmap pixels only where the circle was drawn.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The source rect selects the centred square. Example: for 300x200, size is 200, left is
		// 50 and top is 0.
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size),
				new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * 淡入动画，在 setImageUrl 之前调用
	 */
	public static void setImageAlphaAnimation(NetworkImageView imageView) {
		if (imageView == null) {
			return;
		}
		// Fades from fully transparent to opaque over ALPHA_DURATION, which is 500 ms.
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(ALPHA_DURATION);
		imageView.startAnimation(animation);
	}
}

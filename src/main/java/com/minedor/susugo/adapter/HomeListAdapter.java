/*
 * Binds a list of Product entries to rows of the home feed. Each row shows up to three product
 * pictures, the poster's avatar and nickname, a country flag, and either booking or buying
 * details. getView sizes the pictures from AppData.screenWidth and picks labels, colors and title
 * padding from the product's status and order-way codes. It also attaches a click handler that
 * opens ProductActivity for that product. Flag images come from assets through the static country
 * table. The adapter holds the list by reference: setData replaces it, addData appends into it,
 * and both refresh the view.
 */
package com.minedor.susugo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.ProductActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.utils.ImageUtil;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.view.NetworkImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeListAdapter extends BaseAdapter {
	private static final String TAG = "HomeListAdapter";

	public List<Product> mData;
	public Context mContext;

	/**
	 * Maps a location name, as stored in a product's preorder location, to the file name of its
	 * flag under assets/country_photo.
	 */
	public static Map<String, String> country = new HashMap<String, String>();
	static {
		country.put("美国", "001");
		country.put("英国", "002");
		country.put("日本", "003");
		country.put("韩国", "004");
		country.put("澳大利亚", "005");
		country.put("新西兰", "006");
		country.put("德国", "007");
		country.put("泰国", "008");
		country.put("瑞士联邦", "009");
		country.put("意大利", "010");
		country.put("法国", "011");
		country.put("中国", "203");
	}

	public HomeListAdapter(Context context, List<Product> data) {
		mData = data;
		mContext = context;
	}

	public void setData(List<Product> data) {
		mData = data;
		notifyDataSetChanged();
	}

	/**
	 * Adds into the current list object, so mData must be non-null here, unlike in getCount.
	 */
	public void addData(List<Product> data) {
		mData.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds a row's views so that a recycled row skips the findViewById lookups. layoutLocation is
	 * shown only for buying requests.
	 */
	class ViewHolder {
		NetworkImageView imgHead = null;
		NetworkImageView imgProduct1 = null;
		NetworkImageView imgProduct2 = null;
		NetworkImageView imgProduct3 = null;
		ImageView flag;
		TextView txtNickName;
		TextView txtTitle;
		TextView txtType;
		TextView txtPrice;
		TextView txtCount;
		TextView txtCountry;  /*商品的购买地点*/
		TextView txtLocation;  /*求购单的购买地点*/
		TextView txtCivilProduct;
		LinearLayout layoutLocation;
		Product product;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.list_item_home_product, null);
			viewHolder = new ViewHolder();
			viewHolder.imgHead = (NetworkImageView) convertView
					.findViewById(R.id.imgUserHead);
			viewHolder.imgProduct1 = (NetworkImageView) convertView
					.findViewById(R.id.imgProduct1);
			viewHolder.imgProduct2 = (NetworkImageView) convertView
					.findViewById(R.id.imgProduct2);
			viewHolder.imgProduct3 = (NetworkImageView) convertView
					.findViewById(R.id.imgProduct3);
			viewHolder.flag = (ImageView) convertView.findViewById(R.id.img_banner);
			viewHolder.txtNickName = (TextView) convertView
					.findViewById(R.id.txtNickName);
			viewHolder.txtTitle = (TextView) convertView
					.findViewById(R.id.txtTitle);
			viewHolder.txtType = (TextView) convertView
					.findViewById(R.id.txtType);
			viewHolder.txtPrice = (TextView) convertView
					.findViewById(R.id.txtPrice);
			viewHolder.txtCount = (TextView) convertView
					.findViewById(R.id.txtCount);
			viewHolder.txtCountry = (TextView) convertView
					.findViewById(R.id.txtCountry);
			viewHolder.txtLocation = (TextView) convertView
					.findViewById(R.id.txtLocation);
			viewHolder.txtCivilProduct = (TextView) convertView
					.findViewById(R.id.txtCivilProduct);
			viewHolder.layoutLocation = (LinearLayout) convertView
					.findViewById(R.id.layoutLocation);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}


		//屏幕适配
		int side_margin = (int) (8.0f * mContext.getResources().getDisplayMetrics().density + 0.5f);
		int left_margin = (int) mContext.getResources().getDimension(R.dimen.left_margin);
		// Three equal square pictures share the screen width after four side margins and two gaps.
		// At a screen width of 1080 with side_margin 24 and a left_margin of 30 px, width = (1080
		// - 96 - 60) / 3 = 308 px.
		int width = (AppData.screenWidth - (side_margin * 4) - (left_margin * 2)) / 3;
		LinearLayout.LayoutParams[] paramArr ={
				(LinearLayout.LayoutParams) viewHolder.imgProduct1.getLayoutParams(),
				(LinearLayout.LayoutParams) viewHolder.imgProduct2.getLayoutParams(),
				(LinearLayout.LayoutParams) viewHolder.imgProduct3.getLayoutParams()
		};
		NetworkImageView[] imgPrdArr = new NetworkImageView[3];
		imgPrdArr[0] = viewHolder.imgProduct1;
		paramArr[0].width = width;
		paramArr[0].height = width;
		imgPrdArr[1] = viewHolder.imgProduct2;
		imgPrdArr[2] = viewHolder.imgProduct3;
		/*先清空三张商品图*/
		for (int i = 0; i < 3; i++) {
			imgPrdArr[i].setImageUrl("null", NetworkUtil.getImageLoader());
			imgPrdArr[i].setImageResource(R.drawable.img_blank);
		}
		/*图片大小根据屏幕大小定制，即由屏幕宽度决定*/
		for (int i = 0; i < mData.get(position).getImglist().length && i < 3; i++) {
			paramArr[i].width = width;
			paramArr[i].height = width;
			if (i == 0) {
				paramArr[i].leftMargin = 0;
			} else {
				paramArr[i].leftMargin = left_margin;
			}
			ImageUtil.setImageAlphaAnimation(imgPrdArr[i]);
			imgPrdArr[i].setDefaultImageResId(R.drawable.a20141222163104);
			imgPrdArr[i].setErrorImageResId(R.drawable.img_blank);
			imgPrdArr[i].setImageUrl("" + mData.get(position).getImglist()[i],
					NetworkUtil.getImageLoader());

			imgPrdArr[i].setLayoutParams(paramArr[i]);
			imgPrdArr[i].setVisibility(View.VISIBLE);
		}


		// 标题前留出空白，给类型标签让位；宽度随屏幕分辨率而定
		if (mData.get(position).getPreorderway().equals("01803")) {
			viewHolder.txtCivilProduct.setText(R.string.civil_commodity);

			if (AppData.screenWidth > 720) {
				viewHolder.txtTitle.setText("\t\t\t\t\t\t\t\t\t\t" + mData.get(position).getCommoditytitle());
			} else if (AppData.screenWidth <= 720) {
				viewHolder.txtTitle.setText("\t\t\t\t\t\t\t" + mData.get(position).getCommoditytitle());
			}


		} else if (mData.get(position).getPreorderway().equals("01802")) {
			viewHolder.txtCivilProduct.setText(R.string.travel_type22);
			if (AppData.screenWidth > 720) {
			viewHolder.txtTitle.setText("\t\t\t\t\t\t\t\t" + mData.get(position).getCommoditytitle());
			} else if (AppData.screenWidth <= 720) {
				viewHolder.txtTitle.setText("\t\t\t\t\t\t" + mData.get(position).getCommoditytitle());
			}
		} else if (mData.get(position).getPreorderway().equals("01801")) {
			viewHolder.txtCivilProduct.setText(R.string.travel_type11);
			if (AppData.screenWidth > 720) {
			viewHolder.txtTitle.setText("\t\t\t\t\t\t\t\t" + mData.get(position).getCommoditytitle());
			} else if (AppData.screenWidth <= 720) {
				viewHolder.txtTitle.setText("\t\t\t\t\t\t" + mData.get(position).getCommoditytitle());
			}

		}
		/*国旗*/
		Bitmap bitmap = getBitmapByCountry(mData.get(position).getPreorderlocation());
		if(bitmap == null) {
			viewHolder.flag.setImageResource(R.drawable.ic_menu_earth);
		}else {
			viewHolder.flag.setImageBitmap(bitmap);
		}

		viewHolder.txtNickName.setText(mData.get(position).getUsernickname() );
		viewHolder.txtCountry.setText(mData.get(position).getPreorderlocation() );/**国家*/

		//00801是申购，00802是求购
		if (mData.get(position).getPreorderstatus().equals("00801")) {

			/*商品数量*/
			String count = "" + mData.get(position).getCommodityqtyrqty();
			String ss = String.format(mContext.getString(R.string.book_count3), count);
			Spannable span = new SpannableString(ss);
			// The span colors the count digits, assuming the formatted string places the count at
			// offset 4. With count "12", characters 4 and 5 are colored yellow.
			span.setSpan(
					new ForegroundColorSpan(mContext.getResources().getColor(
							R.color.yellow_color)), 4, 4 + count.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			viewHolder.txtCount.setText(span);

			/*商品单价及颜色*/
			viewHolder.txtPrice.setText("￥" + mData.get(position).getPreunitprice());
			viewHolder.txtPrice.setTextColor(mContext.getResources().getColor(R.color.yellow_color));


			viewHolder.txtType.setBackgroundResource(R.drawable.txt_state_book);
			viewHolder.txtType.setText(R.string.product_state_book);
			viewHolder.layoutLocation.setVisibility(View.GONE);
		} else if (mData.get(position).getPreorderstatus().equals("00802")) {

			String count = "" + mData.get(position).getBuyingrqty();
			String ss = String.format(mContext.getString(R.string.grab_count3),
					count);
			Spannable span = new SpannableString(ss);
			// Same highlighting as for bookings, but the grab_count3 text places the count at
			// offset 3, and the color is main_color.
			span.setSpan(
					new ForegroundColorSpan(mContext.getResources().getColor(
							R.color.main_color)), 3, 3 + count.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			viewHolder.txtCount.setText(span);

			viewHolder.txtPrice.setText("￥"
					+ mData.get(position).getBuyingunitprice());
			viewHolder.txtPrice.setTextColor(mContext.getResources().getColor(
					R.color.main_color));

			viewHolder.txtType.setBackgroundResource(R.drawable.txt_state_grab);
			viewHolder.txtType.setText(R.string.product_state_grab);
			viewHolder.layoutLocation.setVisibility(View.VISIBLE);
			viewHolder.txtLocation.setText(mData.get(position).getPreordergeo());

		}

		// For the first slot, this replaces the blank error image set in the loop, so a failed
		// load there shows the same drawable as the default.
		viewHolder.imgProduct1.setDefaultImageResId(R.drawable.a20141222163104);
		viewHolder.imgProduct1.setErrorImageResId(R.drawable.a20141222163104);
		ImageUtil.setImageAlphaAnimation(viewHolder.imgProduct1);

		viewHolder.imgHead
				.setDefaultImageResId(R.drawable.ic_login_portrait);
		viewHolder.imgHead.setErrorImageResId(R.drawable.ic_login_portrait);
		ImageUtil.setImageAlphaAnimation(viewHolder.imgHead);
		viewHolder.imgHead.setImageUrl("" + mData.get(position).getUserhead(),
				NetworkUtil.getImageLoader());

		// The listener is replaced on every bind so it captures this row's position. mContext must
		// be an Activity, because the result of ProductActivity is delivered back to it.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pruductIntent = new Intent(mContext,
						ProductActivity.class);
				pruductIntent.putExtra("id", mData.get(position).getPreorderid());
				((Activity) mContext).startActivityForResult(pruductIntent,
						MainActivity.REQUEST_CODE_BOOK_SUCCESS);
			}
		});

		return convertView;
	}

	/**
	 * Opens country_photo/<code>.png from assets for a known location name. For example, a
	 * location of 日本 reads country_photo/003.png. An unknown name, or a read failure that is only
	 * logged, both return null.
	 */
	private Bitmap getBitmapByCountry(String preorderlocation) {
		Bitmap bitmap = null;
		String id = country.get(preorderlocation);
		if(id == null) return bitmap;

		try {
			AssetManager am = mContext.getAssets();
			InputStream is = am.open("country_photo/" + id + ".png");
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.e(TAG, "无法从assets中读取图片");
			e.printStackTrace();
		}

		return bitmap;
	}
}

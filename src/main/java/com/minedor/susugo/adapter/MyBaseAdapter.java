/*
 * Binds a list of Product2 records to list rows and drives the pop-up menus for managing a
 * product. getView reuses rows through a ViewHolder tag and fills each row in a fixed order: the
 * optional route card, up to three product thumbnails sized to a third of the screen width, the
 * country flag, then the count and price texts chosen by the preorder status. Tapping a row opens
 * ProductActivity for a result. showPopWindow, the delete confirmation and showPublishDialog each
 * replace the one shared popWindow field, so dismiss calls always act on whichever window was
 * built last. After a successful delete, the pager is asked to reload its data.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.ProductActivity;
import com.minedor.susugo.activity.PublishProductActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.model.Product2;
import com.minedor.susugo.pager.BasePager;
import com.minedor.susugo.utils.ImageUtil;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.MyPopWindow;
import com.minedor.susugo.view.NetworkImageView;
import com.android.volley.Request;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBaseAdapter extends BaseAdapter {
	private static final String TAG = "MyAdapter";
	private Context mContext;
	/**
	 * The caller's list is kept by reference, so changes the pager makes to it show up after the
	 * next notifyDataSetChanged.
	 */
	private List<Product2> mData;
	private MyPopWindow popWindow;
	/**
	 * Supplies the placeholder view shown for an empty list and reloads the data after a delete
	 * succeeds.
	 */
	private BasePager pager;
	private BaseAdapter adapter;

	public MyBaseAdapter(Context context, BasePager pager, List<Product2> data) {
		mContext = context;
		this.pager = pager;
		mData = data;
	}

	@Override
	public int getCount() {
		// An empty list still reports one row, so getView is called once and can return the
		// placeholder. For example, 0 items gives 1 row and 5 items gives 5.
		return mData.size() == 0 ? 1 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Every row returns a null item and an id of 0, so callers that rely on getItem or
		// getItemId get no per-row data.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Holds the child views that are looked up once per inflated row, so recycled rows skip
	 * findViewById.
	 */
	class ViewHolder {

		LinearLayout topLayout;
		TextView tv_location;
		TextView tv_date;
		TextView tv_duration;
		TextView tv_travelType;

		private ImageView flag;
		private Product product;
		private NetworkImageView imgHead = null;
		private NetworkImageView imgProduct1 = null;
		private NetworkImageView imgProduct2 = null;
		private NetworkImageView imgProduct3 = null;
		private TextView txtNickName;
		private TextView txtCountry;
		private TextView txtTitle;
		private TextView txtType;
		private TextView txtPrice;
		private TextView txtCount;
		private TextView txtCivilProduct;
		private LinearLayout layoutLocation;
		private TextView txtLocation;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// This check must run before mData.get(position), because position 0 would otherwise index
		// into an empty list.
		if (mData.size() == 0) {
			return pager.getBlankTextView(R.string.msg_no_product);
		}

		ViewHolder holder = null;
		final Product2 product = mData.get(position);
		// The null-tag test also covers a recycled placeholder view, which has no holder attached,
		// so it is replaced by a freshly inflated item layout.
		if (convertView == null || convertView.getTag() == null) {
			convertView = View.inflate(mContext, R.layout.list_item_others_product, null);
			holder = new ViewHolder();
			holder.topLayout = (LinearLayout) convertView.findViewById(R.id.topLayout);
			holder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tv_duration = (TextView) convertView.findViewById(R.id.tv_duration);
			holder.tv_travelType = (TextView) convertView.findViewById(R.id.tv_travelType);

			holder.imgHead = (NetworkImageView) convertView.findViewById(R.id.imgUserHead);
			holder.imgProduct1 = (NetworkImageView) convertView.findViewById(R.id.imgProduct1);
			holder.imgProduct2 = (NetworkImageView) convertView.findViewById(R.id.imgProduct2);
			holder.imgProduct3 = (NetworkImageView) convertView.findViewById(R.id.imgProduct3);
			holder.flag = (ImageView) convertView.findViewById(R.id.img_banner);
			holder.txtNickName = (TextView) convertView.findViewById(R.id.txtNickName);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			holder.txtType = (TextView) convertView.findViewById(R.id.txtType);
			holder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
			holder.txtCount = (TextView) convertView.findViewById(R.id.txtCount);
			holder.txtCountry = (TextView) convertView.findViewById(R.id.txtCountry);
			holder.txtLocation = (TextView) convertView.findViewById(R.id.txtLocation);
			holder.txtCivilProduct = (TextView) convertView.findViewById(R.id.txtCivilProduct);
			holder.layoutLocation = (LinearLayout) convertView.findViewById(R.id.layoutLocation);

			// The holder is stored as the tag so the else branch can fetch it when the view is
			// handed back for reuse.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 行程卡有关
		if (product.showRouteCard) {
			// Both preorder dates must match this pattern. If parsing throws, the date and
			// duration texts keep whatever the reused row showed before.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd");
			try {
				Date startDate = sdf.parse(product.preorderstartdate);
				Date endDate = sdf.parse(product.preorderenddate);
				// The day count is inclusive: whole days between the two timestamps plus one.
				// Equal timestamps give 0 + 1 = 1, and an end exactly two days later gives 2 + 1 =
				// 3.
				long duration = (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24) + 1;
				holder.tv_date.setText(sdf2.format(startDate));
				holder.tv_duration.setText(duration + mContext.getString(R.string.last));

			} catch (ParseException e) {
				e.printStackTrace();
			}

			// The preorderway code picks the travel-type label, and only "01801" shows the date
			// and duration. Any other value, including null, leaves the label and visibility from
			// the reused row.
			if (product.preorderway != null && product.preorderway.equals("01801")) {
				holder.tv_travelType.setText(mContext.getString(R.string.travel_type11));
				holder.tv_date.setVisibility(View.VISIBLE);
				holder.tv_duration.setVisibility(View.VISIBLE);
			} else if (product.preorderway != null && product.preorderway.equals("01802")) {
				holder.tv_travelType.setText(mContext.getString(R.string.travel_type22));
				holder.tv_date.setVisibility(View.GONE);
				holder.tv_duration.setVisibility(View.GONE);
			} else if (product.preorderway != null && product.preorderway.equals("01803")) {
				holder.tv_travelType.setText(mContext.getString(R.string.civil_commodity));
				holder.tv_date.setVisibility(View.GONE);
				holder.tv_duration.setVisibility(View.GONE);
			}

			holder.topLayout.setVisibility(View.VISIBLE);
			holder.tv_location.setText(product.preorderlocation);

		} else {
			// 不显示行程卡，则行程卡布局隐藏
			holder.topLayout.setVisibility(View.GONE);
		}

		// 产品图片处理
		// 计算图片宽度
		int px_8_8 = (int) (mContext.getResources().getDisplayMetrics().density * 8f + 0.5f);
		int px_8 = (int) mContext.getResources().getDimension(R.dimen.left_margin);
		// Takes four 8dp gaps and two left margins from the screen width and splits the rest
		// across three squares. For a 1080px screen with px_8_8 = 16 and px_8 = 16, this gives
		// (1080 − 64 − 32) / 3 = 328.
		int imageWidth = (AppData.screenWidth - px_8_8 * 4 - px_8 * 2) / 3;
		LinearLayout.LayoutParams[] paramss = new LinearLayout.LayoutParams[3];
		paramss[0] = (LinearLayout.LayoutParams) holder.imgProduct1.getLayoutParams();
		paramss[1] = (LinearLayout.LayoutParams) holder.imgProduct2.getLayoutParams();
		paramss[2] = (LinearLayout.LayoutParams) holder.imgProduct3.getLayoutParams();

		NetworkImageView[] views = new NetworkImageView[3];

		// 清除图片
		views[0] = holder.imgProduct1;
		// Only the first slot is always resized. Slots two and three get their size and margin
		// only when an image exists for them.
		paramss[0].width = imageWidth;
		paramss[0].height = imageWidth;
		views[1] = holder.imgProduct2;
		views[2] = holder.imgProduct3;
		for (int i = 0; i < views.length; i++) {
			// 清除imageURL，保证加载出来的是新图片，而不是缓存图片
			views[i].setImageUrl("null", NetworkUtil.getImageLoader());
			views[i].setImageResource(R.drawable.img_blank);
		}

		// 加载图片
		for (int i = 0; i < mData.get(position).imglist.length; i++) {
			if (i >= 3) {
				break;
			}
			paramss[i].width = imageWidth;
			paramss[i].height = imageWidth;
			// The first thumbnail sits flush left, and each later one is offset by px_8 from its
			// neighbour.
			if (i == 0) {
				paramss[i].leftMargin = 0;
			} else {
				paramss[i].leftMargin = px_8;
			}
			ImageUtil.setImageAlphaAnimation(views[i]);
			views[i].setDefaultImageResId(R.drawable.a20141222163104);
			views[i].setErrorImageResId(R.drawable.img_blank);
			// String concatenation turns a null entry into the text "null", the same value used
			// above to clear the slot.
			views[i].setImageUrl("" + mData.get(position).imglist[i], NetworkUtil.getImageLoader());
			views[i].setLayoutParams(paramss[i]);
			views[i].setVisibility(View.VISIBLE);
		}

		// 设置数据
		holder.txtTitle.setText(mData.get(position).commoditytitle);
		holder.txtCivilProduct.setVisibility(View.GONE);
		// A null bitmap, from an unknown country or a failed asset read, falls back to the generic
		// earth icon.
		Bitmap bitmap = getBitmapByCountry(mData.get(position).preorderlocation);
		if (bitmap == null) {
			holder.flag.setImageResource(R.drawable.ic_menu_earth);
		} else {
			holder.flag.setImageBitmap(bitmap);
		}
		holder.txtNickName.setText(mData.get(position).usernickname);
		holder.txtCountry.setText(mData.get(position).preorderlocation);

		// Status "00801" uses the book_count3 text, the yellow colour and the booking badge, and
		// hides the location line. Statuses other than "00801" and "00802" leave the count, price
		// and badge from the reused row.
		if (mData.get(position).preorderstatus.equals("00801")) {
			String countString = mData.get(position).commodityqtyrqty + "";
			String str = String.format(mContext.getString(R.string.book_count3), countString);
			Spannable span = new SpannableString(str);
			// The highlight assumes the number starts at character 4 of the formatted book_count3
			// text. A count of "12" colours characters 4 to 6.
			span.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.yellow_color)), 4, 4 + countString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.txtCount.setText(span);
			holder.txtPrice.setText("￥" + mData.get(position).preunitprice);
			holder.txtPrice.setTextColor(mContext.getResources().getColor(R.color.yellow_color));
			holder.txtType.setBackgroundResource(R.drawable.txt_state_book);
			holder.txtType.setText(R.string.product_state_book);

			holder.layoutLocation.setVisibility(View.GONE);
		} else if (mData.get(position).preorderstatus.equals("00802")) {
			String countString = mData.get(position).buyingrqty + "";
			String str = String.format(mContext.getString(R.string.grab_count3), countString);
			Log.e("count", countString + "   " + countString.length());
			Log.e("countFormat", str + "   " + str.length());
			Spannable span = new SpannableString(str);
			// Here the number is assumed to start at character 3 of grab_count3. A count of "7"
			// colours characters 3 to 4.
			span.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.main_color)), 3, 3 + countString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.txtCount.setText(span);
			holder.txtPrice.setText("￥" + mData.get(position).buyingunitprice);
			holder.txtPrice.setTextColor(mContext.getResources().getColor(R.color.main_color));
			holder.txtType.setBackgroundResource(R.drawable.txt_state_grab);
			holder.txtType.setText(R.string.product_state_grab);

			holder.layoutLocation.setVisibility(View.VISIBLE);
			holder.txtLocation.setText(mData.get(position).preordergeo);

		}

		// 设置默认图片和动画效果
		holder.imgProduct1.setDefaultImageResId(R.drawable.a20141222163104);
		holder.imgProduct1.setErrorImageResId(R.drawable.a20141222163104);
		ImageUtil.setImageAlphaAnimation(holder.imgProduct1);
		holder.imgHead.setDefaultImageResId(R.drawable.ic_login_portrait);
		holder.imgHead.setErrorImageResId(R.drawable.ic_login_portrait);
		ImageUtil.setImageAlphaAnimation(holder.imgHead);

		// 加载用户头像
		holder.imgHead.setImageUrl("" + mData.get(position).userhead, NetworkUtil.getImageLoader());

		// A new listener is set on every bind, so a reused row always opens the product at its
		// current position.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 跳转商品详情
				Intent pruductIntent = new Intent(mContext, ProductActivity.class);
				// The list is read when the row is tapped, not when it was bound, so the id comes
				// from whatever item is at that index at tap time. The cast below requires
				// mContext to be an Activity.
				pruductIntent.putExtra("id", mData.get(position).preorderid);
				((Activity) mContext).startActivityForResult(pruductIntent, MainActivity.REQUEST_CODE_BOOK_SUCCESS);

			}
		});

		return convertView;
	}

	/**
	 * Builds the edit menu for one product. Delete leads to a confirmation window, Edit opens the
	 * publish screen in edit mode, and Publish hands over to showPublishDialog. Cancel and the
	 * background go through the shared click listener.
	 */
	private void showPopWindow(final String preorderid, final int position, final Product2 product) {
		View view = View.inflate(mContext, R.layout.view_popwindow_editproduct_mycenter, null);
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.ll_ug);
		Button btnEdit = (Button) view.findViewById(R.id.btn_edit);
		Button btnDelete = (Button) view.findViewById(R.id.btn_delete);
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		Button btnPublish = (Button) view.findViewById(R.id.btn_publish);
		FrameLayout flbg = (FrameLayout) view.findViewById(R.id.fl_bg);
		LinearLayout llug = (LinearLayout) view.findViewById(R.id.ll_ug);

		// The menu is stored in the shared field so the button handlers and the click listener can
		// dismiss it later.
		popWindow = new MyPopWindow((Activity) mContext, view, bg, functionView, MyPopWindow.PLACE_CENTER);

		// 删除按钮点击事件
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu is closed first because the field is reassigned just below. After that,
				// the menu could no longer be reached through popWindow.
				if (popWindow != null && popWindow.isShowing()) {
					popWindow.dismiss();
				}

				View view = View.inflate(mContext, R.layout.view_popwindow_cancel_or_not, null);
				View bg = view.findViewById(R.id.bg);
				View functionView = view.findViewById(R.id.functionView);

				Button txtOk = (Button) view.findViewById(R.id.txtOk);
				Button txtCancel = (Button) view.findViewById(R.id.txtCancel);
				TextView txtDescription = (TextView) view.findViewById(R.id.txt);

				// 实例化并显示popWindow
				popWindow = new MyPopWindow((Activity) mContext, view, bg, functionView, MyPopWindow.PLACE_CENTER);
				txtDescription.setText(mContext.getResources().getString(R.string.delete_product_or_not));

				txtOk.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						popWindow.dismiss();

						deleteProduct(preorderid);
					}

					private void deleteProduct(String preorderid) {

						JSONObject json = new JSONObject();
						try {
							json.put("preorderid", preorderid);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The preorder id is sent as JSON built into the URL of a POST request to
						// the cancel-order endpoint.
						String url = URLUtil.createURL(AppData.CANCEL_ORDER, json);

						System.out.println(url);

						NetworkUtil.loadDataWithError(Request.Method.POST, url, new NetworkUtil.NetCallback() {
							@Override
							public void getResult(boolean isSuccess, String Result) {

								// Success reloads the list through the pager. Failure leaves the
								// list as it is and only shows the network-error toast.
								if (isSuccess) {
									popWindow.dismiss();

									// 刷新界面
									pager.refreshData();
									adapter.notifyDataSetChanged();

								} else {
									Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();

								}
							}
						});
					}
				});

				txtCancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						popWindow.dismiss();
					}
				});

				popWindow.showPopupWindow();

			}

		});

		// 编辑按钮点击事件
		btnEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popWindow.dismiss();

				Intent intent = new Intent(mContext, PublishProductActivity.class);
				intent.putExtra("preorderid", preorderid);
				// The edit mode is marked by the status value "00805", with "from" set to 2. The
				// result comes back under REQUEST_CODE_EDIT_PRODUCTS.
				intent.putExtra("preorderstatus", "00805");
				intent.putExtra("from", 2);
				intent.putExtra("preorderway", product.preorderway);
				((Activity) mContext).startActivityForResult(intent, MainActivity.REQUEST_CODE_EDIT_PRODUCTS);
			}
		});

		// 发布商品按钮点击事件
		btnPublish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opening the publish choice dismisses this menu itself before showing the next
				// window.
				showPublishDialog(preorderid, product);
			}
		});
		// The cancel button and the outer frame dismiss through the shared listener, whose switch
		// matches fl_bg and btn_cancel.
		btnCancel.setOnClickListener(click);
		popWindow.showPopupWindow();

		flbg.setOnClickListener(click);
		// ll_ug matches no case in the shared listener, so taps on the panel are taken by it and
		// do nothing, instead of reaching the outer frame.
		llug.setOnClickListener(click);
	}

	/**
	 * Offers publishing the product either as a presale or as a timed purchase. The two choices
	 * send the same "00801" and "00802" statuses that getView branches on.
	 */
	private void showPublishDialog(final String preorderid, final Product2 product) {
		View view = View.inflate(mContext, R.layout.view_popwindow_select_to_publish, null);
		// Closes the edit menu before the field is pointed at the new window.
		if (popWindow != null && popWindow.isShowing()) {
			popWindow.dismiss();
		}

		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.ll_bg2);

		popWindow = new MyPopWindow((Activity) mContext, view, bg, functionView, MyPopWindow.PLACE_CENTER);

		View btn_presell = view.findViewById(R.id.btn_presell);
		View btn_currsell = view.findViewById(R.id.btn_currsell);
		View fl_bg = view.findViewById(R.id.fl_bg);
		View ll_bg2 = view.findViewById(R.id.ll_bg2);

		OnClickListener click = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// fl_bg closes the window, and each publish button starts PublishProductActivity
				// with its own status before closing it. ll_bg2 has no case, so taps on the panel
				// are absorbed.
				switch (v.getId()) {
				case R.id.fl_bg:
					popWindow.dismiss();
					break;
				case R.id.btn_presell:
					// 发布预售商品
					Intent intent = new Intent(mContext, PublishProductActivity.class);
					intent.putExtra("preorderid", preorderid);
					intent.putExtra("preorderstatus", "00801");
					intent.putExtra("from", 2);
					intent.putExtra("preorderway", product.preorderway);
					((Activity) mContext).startActivityForResult(intent, MainActivity.REQUEST_CODE_EDIT_PRODUCTS);

					popWindow.dismiss();
					break;
				case R.id.btn_currsell:
					// 发布限时代购商品
					Intent intent2 = new Intent(mContext, PublishProductActivity.class);
					intent2.putExtra("preorderid", preorderid);
					intent2.putExtra("preorderstatus", "00802");
					intent2.putExtra("from", 2);
					intent2.putExtra("preorderway", product.preorderway);
					((Activity) mContext).startActivityForResult(intent2, MainActivity.REQUEST_CODE_EDIT_PRODUCTS);

					popWindow.dismiss();
					break;
				}
			}
		};

		btn_presell.setOnClickListener(click);
		btn_currsell.setOnClickListener(click);
		fl_bg.setOnClickListener(click);
		ll_bg2.setOnClickListener(click);

		popWindow.showPopupWindow();
	}

	/**
	 * Shared by the edit menu's cancel button, outer frame and panel. Only the fl_bg and
	 * btn_cancel ids dismiss popWindow; any other id is ignored.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fl_bg:
			case R.id.btn_cancel:
				popWindow.dismiss();
				break;
			}
		}
	};

	/** 从assets里面读取国旗图片 */
	private Bitmap getBitmapByCountry(String country) {
		String code = HomeListAdapter.country.get(country);
		if (code == null)
			return null;

		Bitmap bitmap = null;
		try {
			AssetManager am = mContext.getAssets();
			InputStream is = am.open("country_photo/" + code + ".png");
			bitmap = BitmapFactory.decodeStream(is);
			// If open throws, the IOException is logged and the method returns null. Callers treat
			// that the same as a missing country code.
			is.close();
		} catch (IOException e) {
			Log.e(TAG, "无法从assets中读取图片");
			e.printStackTrace();
		}
		return bitmap;
	}

}

/*
 * Builds a product listing from a form, either as a new product or as an edit of one loaded from
 * the server, and submits it in two stages. init reads the launch extras: a FROM_OTHER launch asks
 * the helper for the stored product, and its reply fills the form through the handler. Up to five
 * photos come from the camera or from the gallery through a crop step. They are tracked by slot in
 * the bitmaps array, with sum as the next free slot and, when editing, indexs as the set of
 * changed slots. On submit, buildProduct or rebuildProduct checks the fields, fills a Product and
 * uploads the photos. The helper replies through PublishProductHandler: on GET_PHOTOS_IDS the
 * image ids are joined into the product, which Gson serializes for commit or update, and success
 * replies open PublishSuccessActivity. findViews must run before init, and init before initHead,
 * because each step reads views or titles set by the one before.
 */
package com.minedor.susugo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.PublishProductActivity_helper;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.utils.ImageUtil;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.view.MyGridView;
import com.minedor.susugo.view.MyPopWindow;
import com.minedor.susugo.view.NetworkImageView;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.simonvt.numberpicker.NumberPicker;

/**
 * 发布商品界面
 *
 */
public class PublishProductActivity extends BaseActivity implements
		AMapLocationListener, AdapterView.OnItemClickListener {
	private static final String TAG = "PublishProductActivity";
	/**
	 * Confirmation popup built by showCancelPopwin; its cancel button closes it again through this
	 * field.
	 */
	private MyPopWindow cancelPopWin;
	/**
	 * Notice popup from showNoticePopwin; the shared click listener reads this field to dismiss
	 * it.
	 */
	MyPopWindow noticePopwin;

	/** 是否创建 */
	private boolean isCreate;
	LinearLayout statueLayout = null;
	LinearLayout choicePhotoLayout = null;
	LinearLayout layoutAddPhoto = null;
	/** 图片列表布局 */
	LinearLayout layoutImgList;
	TextView chooseCatgory;// 选择类别
	public RelativeLayout layout;
	public ScrollView layoutContent;

	/**
	 * Shared by the category, photo source and date popups; each show replaces the reference, so a
	 * later dismiss reaches only the popup opened last.
	 */
	private MyPopWindow popWindow;// 选择类别的弹窗
	private final static int IMGVIEW = 1;
	private final static int NETIMGVIEW = 2;
	/** 行程天数 */
	TextView edtDuration2;
	RadioGroup radioGroupState, radioGroupPay;

	/******************* 这些是关于图片的东西********************************/
	/** 相机返回 */
	public static final int CRMERA_REQUEST_CODE = 1004;

	/** 图库返回 */
	public static final int GALLERY_REQUEST_CODE = 1005;

	/** 裁剪返回 */
	public static final int CROP_REQUEST_CODE = 1006;
	/** 目的地返回 */
	public static final int COUNTRY_REQUEST_CODE = 1011;

	/**
	 * Message codes PublishProductHandler matches: PRODUCT carries the new product id after a
	 * publish, PRODUCT2 carries a loaded Product to show, UPDATE carries the id after an update.
	 */
	public static final int HANDLER_WHAT_PRODUCT = 1007;
	public static final int HANDLER_WHAT_PRODUCT2 = 1008;

	public static final int HANDLER_WHAT_UPDATE = 1009;
	/** 下一步 */
	Button btnNext;
	Bitmap bitmap;
	/** 发布成功启动传来 */
	public static final int FROM_PUBLISH = 1;
	/** 其他地方启动传来 */
	public static final int FROM_OTHER = 2;
	/**
	 * Side length in pixels of each square photo tile, computed by getImageViewWidth and used for
	 * the add button, the placeholders and every photo view.
	 */
	int wh;
	TextView btnSure;
	ImageView btnCancel;
	/** 添加图片、添加旅程、返回 */
	ImageView imgAddPhoto, imgAddTravel, imgBack;
	public Button btnCamera, btnGallery;
	String headStr;
	/**
	 * String resource for the head's right button; init changes it to button_save when editing a
	 * product whose status is "00805".
	 */
	int headRight = R.string.publish;
	/**
	 * Selectors for setLayoutVisible and setCheckedRadioButtonBackgound. AMBIGUOUS has the same
	 * value as BOOK, so both methods treat the two alike.
	 */
	static final int BOOK = 1000;
	static final int GRAB = 1001;
	static final int ALL_PRICE = 1002;
	static final int ADVANCE_PRICE = 1003;
	static final int AMBIGUOUS = 1000;
	EditText edtCount, edtTitle, edtExplan, edtBookPrice, edtAllPrice,
			edtAdvance, edtDuration;
	String type;// 商品类型
	/**
	 * Starts at "01202", the value radioAdvance sets; radioAll sets "01201". Grab validation and
	 * the saved paymentway depend on it.
	 */
	String paymentMethod = "01202";// 支付方式
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Stays null until onLocationChanged gets a province, city or district; grab submissions are
	 * refused while it is null.
	 */
	String location;// 定位获取的地区
	LinearLayout layoutDataPick;
	LinearLayout layoutTravelBuy, layoutGrab;
	RelativeLayout advanceLayout, layoutBook, layoutJourneyPublish,
			layoutJourneyUpdate;
	private RadioButton radioAll, radioAdvance, radioBook, radioGrab,
			radioAmbiguous;
	/** 是否为编辑或转发布 */
	boolean isUpdate = false;
	boolean flag;
	ToggleButton tbtnOk;
	SharedPreferences sp;

	/**
	 * buildProduct creates a fresh Product on each attempt; in edit mode this holds the Product
	 * delivered by HANDLER_WHAT_PRODUCT2, which rebuildProduct then changes in place.
	 */
	Product product = null;
	/** id用_隔开 */
	List<String> imgIds;
	/**
	 * Merged id list from makeUpImgIds in edit mode, with new ids in changed slots and the old ids
	 * elsewhere.
	 */
	List<String> newImgIds;

	/** 存放商品图片文件的集合 */
	ArrayList<Bitmap> choiceBitmaps = null;
	BitmapFactory.Options options = null;
	/** 发布商品的逻辑类 */
	PublishProductActivity_helper helper = null;
	/** 启动该页面的状态 */
	private int from = 0;
	/** 编辑时的旅程布局 */
	LinearLayout layoutTravelBuy2;
	private RelativeLayout bg;
	/** 选目的地，时间，预订方式， */
	TextView txtCountry, txtStartDate, txtRadioAll, txtRadioAdvance,
			txtCountry2, txtStartDate2, txtTravelType;
	/** 目的地，时间等 */
	String country, startDate, endDate, status, preorderway;

	private PublishProductHandler handler;

	/**
	 * Helper state codes passed with the JSON: publishState is set by buildProduct, and
	 * updateState by rebuildProduct from status.
	 */
	int publishState = 0;
	int updateState = 0;
	int imageListSum = 0;
	/** 选择的年月日 */
	NumberPicker nbYear = null;
	NumberPicker nbMonth = null;
	NumberPicker nbDay = null;

	/** 说明:选择旅程页面过来 */
	public static final int TRAVEL_REQUEST_CODE = 1010;
	InputMethodManager imm;
	public NetworkImageView imgUpdate = null;

	/**
	 * Rotation applied to the cropped image in onActivityResult; the camera path sets it from EXIF
	 * data and a gallery pick resets it to 0.
	 */
	int degree = 0;// 图片的旋转角度
	/**
	 * Server images decoded by the network loads started in addPhotos; addPhoto adds its size to
	 * the insert index in edit mode, and it is the fallback share image after an update.
	 */
	List<Bitmap> netBitmaps;// 网络图片转换成的bitmap
	/**
	 * Every locally added bitmap in add order; after an update its first entry becomes the share
	 * image.
	 */
	List<Bitmap> allBitmaps = new ArrayList<Bitmap>();
	/**
	 * Ids cut from the server image URLs after "id=", in server order; reused as-is when no slot
	 * changed, or merged by makeUpImgIds.
	 */
	List<String> oldImgIds = new ArrayList<String>();
	List<ImageView> imageViews;
	/** 存放5张图片的引用 */
	Bitmap[] bitmaps = new Bitmap[5];
	/**
	 * Raw image URL strings copied by addPhotos, one per slot.
	 */
	String[] ids = new String[5];
	/**
	 * Next free slot in bitmaps and the count of shown photos: addPhoto writes bitmaps[sum] and
	 * increments it, and reaching 5 hides the add button. In edit mode it starts at the number of
	 * server images, so added photos take the slots after them. Submission collects the non-null
	 * bitmaps in slot order.
	 */
	int sum = 0;// 添加照片sum自加，移除照片sum自减
	String[] oldImgIdArray;
	/** 它在原图片集合中的下标 */
	int exchangeIndex;
	/**
	 * Set true by tapping an existing photo and false by the add button; onActivityResult uses it
	 * to choose replacing the slot in exchangeIndex or appending a new photo.
	 */
	boolean isExchange = false;
	/**
	 * Slots changed while editing. When it is empty, rebuildProduct reuses oldImgIds without
	 * uploading; otherwise makeUpImgIds puts an uploaded id in each listed slot.
	 */
	Set<Integer> indexs = new HashSet<Integer>();
	/**
	 * One listener for the form widgets, the photo source buttons and the notice buttons,
	 * dispatching on view id.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.txtCountry: // 目的地

				Intent intent = new Intent(PublishProductActivity.this,
						ChoiceCountryActivity.class);
				startActivityForResult(intent, COUNTRY_REQUEST_CODE);

				break;

			case R.id.txtStartDate:
				showDatePopWin();
				break;
			case R.id.imgBack:
				showCancelPopwin();
				break;
			case R.id.imgAddPhoto:// 添加图片
				showAddProductPhotoPopWin();
				isExchange = false;
				imgUpdate = null;

				break;

			case R.id.txtCatgory:// 选择类别
				showChooseCategoryPopWin();
				break;
			case R.id.txtRadioAll:// 全额文字点击
				radioAll.setChecked(true);
				break;
			case R.id.txtRadioAdvance:// 部分文字点击
				radioAdvance.setChecked(true);
				break;

			case R.id.btnCamera:
				// The camera writes to one fixed file on external storage, so each capture
				// overwrites the last; onActivityResult decodes the same path. The directory and
				// file are created first so the path exists.
				String PHOTO_PATH = Environment.getExternalStorageDirectory()
						.toString() + "/susugo/photo.jpg";
				Log.e("PHOTO_PATH", PHOTO_PATH);
				File file = new File(PHOTO_PATH);
				File dir = new File(Environment.getExternalStorageDirectory()
						.toString() + "/susugo");
				if (!dir.exists()) {
					dir.mkdir();
				}
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Intent intent2 = new Intent(PublishProductActivity.this,
						CameraActivity.class);
				// The target path travels to CameraActivity as the intent action rather than as an
				// extra.
				intent2.setAction(PHOTO_PATH);
				startActivityForResult(intent2, CRMERA_REQUEST_CODE);

				popWindow.dismiss();

				break;
			case R.id.btnGallery:
				// ACTION_PICK on the external image store; the picked Uri comes back under
				// GALLERY_REQUEST_CODE and is sent on to the crop step.
				Intent intentGallery = new Intent(Intent.ACTION_PICK, null);
				intentGallery.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intentGallery, GALLERY_REQUEST_CODE);
				popWindow.dismiss();
				break;
			case R.id.view_cancel:// 关闭提示并退出
				noticePopwin.dismiss();
				finish();
				break;
			case R.id.btn_sure:// 不再提示，并关闭
				// The notice preference is keyed by preorderway, so turning it off here silences
				// the notice for this listing way only.
				sp.edit().putBoolean(preorderway, false).commit();
				noticePopwin.closePopupWindow();
				break;
			}
		}

	};

	/**
	 * Shared by both radio groups because their button ids differ. State buttons set status and
	 * switch between the book and grab sections; payment buttons set paymentMethod and show or
	 * hide the advance field.
	 */
	private RadioGroup.OnCheckedChangeListener checkChange = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.radioAmbiguous:
				setLayoutVisible(AMBIGUOUS);
				status = "00805";
				setCheckedRadioButtonBackgound(AMBIGUOUS);
				break;
			case R.id.radioBook:
				setLayoutVisible(BOOK);
				status = "00801";
				setCheckedRadioButtonBackgound(BOOK);
				break;
			case R.id.radioGrab:
				setLayoutVisible(GRAB);
				status = "00802";
				setCheckedRadioButtonBackgound(GRAB);
				break;
			case R.id.radioAll:
				paymentMethod = "01201";
				setLayoutVisible(ALL_PRICE);

				break;
			case R.id.radioAdvance:
				paymentMethod = "01202";
				setLayoutVisible(ADVANCE_PRICE);

				break;
			}

		}
	};

	List<Map<String, String>> category = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_publish);
		super.onCreate(savedInstanceState);

		isCreate = true;
		showNavDialog("PublishProductActivity", R.drawable.navi_publish, NAV_PLACE_BOTTOM);
		// findViews has to come first, since init reads the views it binds and the tile size it
		// computes.
		findViews();
		init();
		// onWindowFocusChanged reads this preference, so it must be assigned during onCreate.
		sp = getSharedPreferences("PUBLISH_PRODUCT_NOTICE", MODE_PRIVATE);
		// headStr and headRight are set in init, so this call must follow it. The right button
		// runs rebuildProduct when editing and buildProduct otherwise.
		initHead(headStr, true, true, getRightTextView(headRight,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isUpdate) {
							// 更新一个宝贝
							rebuildProduct();
						} else {
							// 发布一个宝贝
							buildProduct();
						}

					}
				}));

	}

	@Override
	protected void onDestroy() {
		// startLocation is called only from init, so the updates run until the screen is
		// destroyed.
		mLocationManagerProxy.removeUpdates(this);
		mLocationManagerProxy.destroy();
		super.onDestroy();
	}

	/**
	 * Binds every form view, then sizes the add-photo button to the computed tile side so it lines
	 * up with the photo tiles.
	 */
	private void findViews() {

		radioGroupState = (RadioGroup) findViewById(R.id.radioGroupStatus);
		radioGroupPay = (RadioGroup) findViewById(R.id.radioGroupPay);
		chooseCatgory = (TextView) findViewById(R.id.txtCatgory);
		statueLayout = (LinearLayout) findViewById(R.id.statusLayout);
		advanceLayout = (RelativeLayout) findViewById(R.id.advanceLayout);
		layoutImgList = (LinearLayout) findViewById(R.id.layoutImgList);
		imgAddPhoto = (ImageView) findViewById(R.id.imgAddPhoto);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		edtCount = (EditText) findViewById(R.id.edtCount);
		edtTitle = (EditText) findViewById(R.id.edtTitle);
		edtExplan = (EditText) findViewById(R.id.edtExplan);
		edtBookPrice = (EditText) findViewById(R.id.edtBookPrice);
		edtAllPrice = (EditText) findViewById(R.id.edtAllPrice);
		edtAdvance = (EditText) findViewById(R.id.edtAdvance);
		txtCountry = (TextView) findViewById(R.id.txtCountry);
		txtStartDate = (TextView) findViewById(R.id.txtStartDate);
		radioAmbiguous = (RadioButton) findViewById(R.id.radioAmbiguous);
		radioBook = (RadioButton) findViewById(R.id.radioBook);
		radioGrab = (RadioButton) findViewById(R.id.radioGrab);
		radioAll = (RadioButton) findViewById(R.id.radioAll);
		txtRadioAll = (TextView) findViewById(R.id.txtRadioAll);
		radioAdvance = (RadioButton) findViewById(R.id.radioAdvance);
		txtRadioAdvance = (TextView) findViewById(R.id.txtRadioAdvance);// 部分
		edtDuration = (EditText) findViewById(R.id.edtDuration);

		layoutTravelBuy = (LinearLayout) findViewById(R.id.layout_travel_buy);
		layoutGrab = (LinearLayout) findViewById(R.id.layout_grab);
		layoutBook = (RelativeLayout) findViewById(R.id.layout_book);
		layoutJourneyPublish = (RelativeLayout) findViewById(R.id.layoutJourneyPublish);
		layoutJourneyUpdate = (RelativeLayout) findViewById(R.id.layoutJourneyUpdate);

		layoutTravelBuy2 = (LinearLayout) findViewById(R.id.layout_travel_buy2);
		txtCountry2 = (TextView) findViewById(R.id.txtCountry2);
		txtStartDate2 = (TextView) findViewById(R.id.txtStartDate2);
		edtDuration2 = (TextView) findViewById(R.id.edtDuration2);// 行程时间
		layout = (RelativeLayout) findViewById(R.id.layout);
		layoutContent = (ScrollView) findViewById(R.id.scrollView1);

		getImageViewWidth();
		ViewGroup.LayoutParams para = imgAddPhoto.getLayoutParams();
		para.height = wh;
		para.width = wh;
		imgAddPhoto.setLayoutParams(para);

	}

	/**
	 * 计算将要添加的图片的宽度
	 */
	private void getImageViewWidth() {

		// 屏幕总宽度
		int screenWidth = AppData.screenWidth;
		// 控件间的间隙
		int margin = (int) getResources().getDimension(
				R.dimen.publish_image_sizemargin);
		int left = (int) getResources().getDimension(
				R.dimen.publish_image_marginLeft);
		int controlSum = 5;
		// Five tiles share the screen width after two outer margins and four inner gaps. For
		// example, width 1080 with margin 20 and gap 10 gives (1080 - (40 + 40)) / 5 = 200.
		wh = (screenWidth - (margin * 2 + left * (controlSum - 1)))
				/ controlSum;

	}

	/**
	 * Sets up the screen from the launch extras. FROM_OTHER turns on edit mode: it hides the state
	 * choice, shows the section for the stored status ("00805" shows the book section), shows a
	 * loading view and requests the product, whose reply arrives as HANDLER_WHAT_PRODUCT2.
	 * FROM_PUBLISH starts as status "00805" with the advance field visible. The preorderway then
	 * decides the journey section and the head title, and the method finishes by adding
	 * placeholders, wiring listeners, starting location and loading categories.
	 */
	@SuppressLint("ResourceAsColor")
	public void init() {
		helper = PublishProductActivity_helper.getInstance(this);
		handler = new PublishProductHandler();
		helper.setHandler(handler);
		Bundle bundle = getIntent().getExtras();
		from = bundle.getInt("from");
		// 启动该页面传来的预订类型
		preorderway = bundle.getString("preorderway");
		// 如果是编辑发布出去的商品
		if (from == FROM_OTHER) {
			isUpdate = true;
			// 商品id
			String preorderid = bundle.getString("preorderid");
			// 商品状态
			String preorderstatus = bundle.getString("preorderstatus");
			status = preorderstatus;
			radioGroupState.setVisibility(View.GONE);
			layoutJourneyPublish.setVisibility(View.GONE);

			if (preorderstatus.equals("00801")) {
				setLayoutVisible(BOOK);
			} else if (preorderstatus.equals("00802")) {
				setLayoutVisible(GRAB);
			} else if (preorderstatus.equals("00805")) {
				setLayoutVisible(BOOK);
			}
			// If loading reports no data, message 1003 swaps the layout for the no-data view.
			showLoadingDialog(PublishProductActivity.this, layoutContent, null,
					0, new NoDataCallBack() {

						@Override
						public void noDataCallBack() {
							handler.sendEmptyMessage(1003);
						}
					});
			helper.loadProductDetail(preorderid);
		}
		// 如果是发布一个新的宝贝
		else if (from == FROM_PUBLISH) {
			setLayoutVisible(BOOK);
			status = "00805";
			setLayoutVisible(ADVANCE_PRICE);
			layoutJourneyUpdate.setVisibility(View.GONE);
		}

		// 旅行代购显示旅程选择
		if (preorderway != null && preorderway.equals("01801")) {
			// Only way "01801" shows the journey fields; ways "01802" and "01803" hide them and
			// disable the book option.
			layoutTravelBuy.setVisibility(View.VISIBLE);
		}
		// 其余方式不可预订，隐藏旅程选择
		else if (preorderway != null && preorderway.equals("01802")) {
			radioBook.setEnabled(false);
			layoutTravelBuy.setVisibility(View.GONE);
		} else if (preorderway != null && preorderway.equals("01803")) {
			radioBook.setEnabled(false);
			layoutTravelBuy.setVisibility(View.GONE);
		}

		// from is 0 when the extra is missing; then only an error is logged and headStr stays
		// null.
		if (from != 0) {// 跳转进来

			if (from == FROM_OTHER) {// 编辑或转发布启动
				if (status.equals("00801")) {
					headStr = getString(R.string.head_book_to_order);
				} else if (status.equals("00802")) {
					headStr = getString(R.string.head_book_to_grab);
				} else if (status.equals("00805")) {
					headStr = getString(R.string.head_edit_product);
					headRight = R.string.button_save;
				}
			} else if (from == FROM_PUBLISH) {
				if (preorderway.equals("01801")) {
					headStr = getString(R.string.head_publish_travel);
				} else if (preorderway.equals("01802")) {
					headStr = getString(R.string.head_publish_local);
				} else if (preorderway.equals("01803")) {
					headStr = getString(R.string.head_publish_local_goods);
				}
			}
		} else {
			Log.e(TAG, "从哪里跳转进来出错");
		}
		// Fills the photo row with four grey placeholders; addPhoto and addPhotos later remove one
		// child for each photo inserted, keeping the row length fixed.
		setDefaultImgView(4);

		imgAddPhoto.setOnClickListener(click);

		radioGroupState.setOnCheckedChangeListener(checkChange);

		chooseCatgory.setOnClickListener(click);

		radioGroupPay.setOnCheckedChangeListener(checkChange);
		txtCountry.setOnClickListener(click);

		txtStartDate.setOnClickListener(click);

		// 返回
		imgBack.setImageResource(R.drawable.close);
		imgBack.setOnClickListener(click);

		txtRadioAll.setOnClickListener(click);

		txtRadioAdvance.setOnClickListener(click);

		// Location is requested up front because grab listings need it at submit time.
		startLocation();
		loadCategory();

		// Shows the running length of the description against 800 on every change.
		final TextView textCount = (TextView) findViewById(R.id.txtExplanCount);
		edtExplan.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				textCount.setText(s.length() + "/800");

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Builds name/code pairs from two parallel string arrays, skipping index 0 of both.
	 * CatgoryAdapter and fillData look entries up by position and by code.
	 */
	private void loadCategory() {
		category = new ArrayList<Map<String, String>>();
		String[] titles = getResources().getStringArray(R.array.catgory_name);
		String[] catgorysCode = getResources().getStringArray(
				R.array.catgory_code);
		// 跳过第一项
		for (int i = 1; i < catgorysCode.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", titles[i]);
			map.put("code", catgorysCode[i]);
			category.add(map);

		}
	}

	/**
	 * Checks in this order: at least one photo, the count, the status-specific fields, the
	 * category, the destination and, for way "01801", the start date and duration. Any failure
	 * shows a toast and returns. On success it fills the Product and starts the photo upload; the
	 * product itself is sent later, when the helper returns the image ids through GET_PHOTOS_IDS.
	 */
	private void buildProduct() {
		int count = 0;

		// 如果已选择图片
		if (choiceBitmaps != null && choiceBitmaps.size() != 0) {

			String editTextCount = edtCount.getText().toString();// 总件数

			// A count that does not parse is treated as 0 and cleared, so the later count <= 0
			// check rejects it.
			if (!editTextCount.equals("")) {
				try {
					count = Integer.parseInt(editTextCount);
				} catch (NumberFormatException e) {
					count = 0;
					edtCount.setText("");
				}
			}
			String title = edtTitle.getText().toString();// 名称

			String explan = edtExplan.getText().toString();// 说明

			String price = edtBookPrice.getText().toString();// 预订价格

			String allPrice = edtAllPrice.getText().toString();// 抢

			String advancePrice = edtAdvance.getText().toString();// 预付款

			product = new Product();
			// 如果是预订或者不定
			if (status.equals("00801") || status.equals("00805")) {
				// Book and "00805" listings need a title, a description, a positive count and a
				// unit price. The price is rounded to two decimals by filterFloat.
				if (title.trim().equals("") || explan.trim().equals("")
						|| count <= 0 || price.equals("")) {
					ToastUtil.showToast(this,
							getString(R.string.publish_book_hint));
					return;

				} else {
					product.setPreunitprice(filterFloat(Float
							.parseFloat(price)));
					product.setCommodityqty(count);
					publishState = PublishProductActivity_helper.PUBLISH_YS;
				}
			} else if (status.equals("00802")) {

				// Grab listings need a known location, stored as the product's geo text.
				if (location == null) {
					ToastUtil.showToast(this,
							getString(R.string.location_fail));
					return;
				}
				product.setPreordergeo(location);

				if (paymentMethod.equals("01201")) {
					if (title.trim().equals("") || explan.trim().equals("")
							|| count <= 0 || allPrice.equals("")) {
						ToastUtil.showToast(this,
								getString(R.string.publish_grab_hint));
						return;

					}
				} else if (paymentMethod.equals("01202")) {

					if (title.trim().equals("") || explan.trim().equals("")
							|| count <= 0 || allPrice.equals("")
							|| advancePrice.equals("")) {
						ToastUtil.showToast(this,
								getString(R.string.publish_grab_hint));
						return;
					} else {

						// With advance payment the deposit must be strictly below the full price;
						// for example, 50 against 50 is refused.
						if (Float.parseFloat(advancePrice) >= Float
								.parseFloat(allPrice)) {
							Toast.makeText(this,
									R.string.publish_advance_error,
									Toast.LENGTH_SHORT).show();

							return;
						}

						product.setPreorderdeposit(filterFloat(Float
								.parseFloat(advancePrice)));

					}
				}
				product.setBuyingqty(count);
				product.setPaymentway(paymentMethod);
				product.setBuyingunitprice(filterFloat(Float
						.parseFloat(allPrice)));
				publishState = PublishProductActivity_helper.PUBLISH_QG;

			}

			// 判断不空
			if (type != null && !TextUtils.isEmpty(type)) {
				// 判断选择了地点等条件
				if ("".equals(txtCountry.getText().toString())) {
					ToastUtil.showToast(this, R.string.choice_country);
					return;
				} else {

					// Locals copy the fields so the setters below read values fixed at this point.
					String status = this.status;
					String type = this.type;
					String user = AppData.currUser.userid;
					String paymentMethod = this.paymentMethod;
					String startTime = null;
					String endTime = null;
					if (preorderway.equals("01801")) {
						startTime = txtStartDate.getText().toString();
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd");
						long now = System.currentTimeMillis();
						try {
							long time = sdf.parse(startTime).getTime();
							// The parsed start is midnight and the margin is one day, so any start
							// from today on passes. For example, at 15:00 a start of yesterday
							// gives about -39 hours and is refused, while today gives -15 hours
							// and passes. A start that fails to parse skips the check.
							if (time - now < -1000 * 60 * 60 * 24) {

								Toast.makeText(PublishProductActivity.this,
										"时间段设置不正确", Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}

						if ("".equals(edtDuration.getText().toString())) {
							ToastUtil.showToast(this, R.string.choice_travel);
							return;
						} else {

							// The duration in days is turned into an end date by getEndTime.
							int duration = Integer.parseInt(edtDuration
									.getText().toString());
							endDate = getEndTime(startTime, duration);
							endTime = endDate;
							// startDate is set only by the date picker's confirm button, so a
							// listing with no picked date stops here.
							if (startDate == null || endDate == "0") {
								ToastUtil.showToast(this, R.string.choice_travel);
								return;
							}
						}

					}

					// Start and end dates are set only for way "01801"; other ways leave them
					// unset.
					product.setCommoditytitle(title);
					product.setCommoditydes(explan);
					product.setCommoditytype(type);
					if (preorderway.equals("01801")) {
						product.setPreorderstartdate(startTime);
						product.setPreorderenddate(endTime);
					}
					product.setPreorderstatus(status);
					product.setPreordersperson(user);
					product.setPreorderlocation(this.country);
					product.setUserSessionID(AppData.userSessionId);
					product.setPreorderway(this.preorderway);
					// Collects the occupied slots in slot order, so slots emptied on removal are
					// skipped.
					ArrayList<Bitmap> allBitmaps = new ArrayList<Bitmap>();
					for (int i = 0; i < bitmaps.length; i++) {
						if (bitmaps[i] != null) {
							allBitmaps.add(bitmaps[i]);
						}
					}
					/**
					 * 即将上传一个商品，注意需要生成图片id,才能添加商品
					 */

					showProgressingDialog(this, new NoDataCallBack() {

						@Override
						public void noDataCallBack() {
							closeLoading(null);
							handler.sendEmptyMessage(1004);
						}
					});
					// The progress dialog's timeout callback closes loading and posts 1004, the
					// network toast. The upload reply arrives as GET_PHOTOS_IDS.
					helper.commitPhoto(allBitmaps);

				}
			}// 不为空结束
			else {
				ToastUtil.showToast(this, R.string.choice_type);
				return;
			}
		} else {
			Toast.makeText(PublishProductActivity.this, "请上传宝贝图片",
					Toast.LENGTH_SHORT).show();
			return;
		}
	}

	/**
	 * 根据开始时间以及持续时间，计算出结束时间
	 *
	 * @param startTime
	 *            开始时间
	 * @param duration
	 *            持续时间
	 * @return 结束时间
	 */
	private String getEndTime(String startTime, int duration) {
		// Parses the start as yyyy-MM-dd and adds duration - 1 whole days, so a duration of 1 ends
		// on the start day and 3 ends two days later. A start that fails to parse returns null.
		SimpleDateFormat sdf1 = new SimpleDateFormat(
				"yyyy-MM-dd hh:mm:ss.S");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");

		Date endDate = null;
		String endDateStr = null;

		try {
			// 把开始时间转换成Date类型
			Date startDate = sdf2.parse(startTime);
			// The cast to long comes before the multiplication, so large durations do not overflow
			// int arithmetic.
			long durationMilisecond = (long) (duration - 1) * 1000 * 60 * 60
					* 24;

			// 开始时间加上有效期就是结束时间
			endDate = new Date(startDate.getTime() + durationMilisecond);

			// 日志
			Log.e("PublishProductActivity", "startDate=" + startTime);
			Log.e("PublishProductActivity", "durationMilisecond="
					+ durationMilisecond);
			Log.e("PublishProductActivity", "endDate="
					+ (startDate.getTime() + durationMilisecond));

			// 把endDate转换成String
			endDateStr = sdf2.format(endDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return endDateStr;
	}

	/**
	 * Edit-mode counterpart of buildProduct. It changes the loaded product in place, checks the
	 * category first, and picks updateState from status. It does not require local photos, because
	 * the server images already count.
	 */
	private void rebuildProduct() {
		int count = 0;

		String editTextCount = edtCount.getText().toString();// 总件数
		if (!editTextCount.equals("")) {
			try {
				count = Integer.parseInt(editTextCount);
			} catch (NumberFormatException e) {
				count = 0;
				edtCount.setText("");
			}
		}
		if (type == null || TextUtils.isEmpty(type)) {
			ToastUtil.showToast(this, R.string.choice_type);
			return;
		}
		String title = edtTitle.getText().toString();// 名称

		String explan = edtExplan.getText().toString();// 说明

		String price = edtBookPrice.getText().toString();// 预订价格

		String allPrice = edtAllPrice.getText().toString();// 抢

		String advancePrice = edtAdvance.getText().toString();// 预付款

		// Book and "00805" products use the same field check; the status then chooses
		// UPDATA_PRODUCT_YS or UPDATA_PRODUCT_DFB.
		if (status.equals("00801") || status.equals("00805")) {

			if (title.trim().equals("") || explan.trim().equals("")
					|| count <= 0 || price.equals("")) {
				ToastUtil.showToast(this,
						getString(R.string.publish_book_hint));
				return;

			} else {
				product.setPreunitprice(filterFloat(Float.parseFloat(price)));
				product.setCommodityqty(count);
				if (status.equals("00801")) {
					updateState = PublishProductActivity_helper.UPDATA_PRODUCT_YS;
				} else if (status.equals("00805")) {
					updateState = PublishProductActivity_helper.UPDATA_PRODUCT_DFB;
				}

			}

		} else if (status.equals("00802")) {
			// Grab products follow the same location, payment and deposit rules as buildProduct.
			updateState = PublishProductActivity_helper.UPDATA_PRODUCT_QG;
			if (location == null) {
				ToastUtil.showToast(this, getString(R.string.location_fail));
				return;
			}
			product.setPreordergeo(location);
			if (paymentMethod.equals("01201")) {
				if (title.trim().equals("") || explan.trim().equals("")
						|| count <= 0 || allPrice.equals("")) {
					ToastUtil.showToast(this,
							getString(R.string.publish_grab_hint));
					return;

				}
			} else if (paymentMethod.equals("01202")) {

				if (title.trim().equals("") || explan.trim().equals("")
						|| count <= 0 || allPrice.equals("")
						|| advancePrice.equals("")) {
					ToastUtil.showToast(this,
							getString(R.string.publish_grab_hint));
					return;
				} else {

					if (Float.parseFloat(advancePrice) >= Float
							.parseFloat(allPrice)) {
						Toast.makeText(this, R.string.publish_advance_error,
								Toast.LENGTH_SHORT).show();

						return;
					}
					Log.e("advancePrice", advancePrice + "");
					product.setPreorderdeposit(filterFloat(Float
							.parseFloat(advancePrice)));
				}

			}

			product.setBuyingqty(count);
			product.setPaymentway(paymentMethod);

			product.setBuyingunitprice(filterFloat(Float.parseFloat(allPrice)));

		}

		product.setPreorderstatus(status);
		// The image URL list is cleared before serialization; images are sent as the joined id
		// string set in imgkeys.
		product.setImglist(null);

		product.setCommoditytitle(title);
		product.setCommoditydes(explan);
		product.setCommoditytype(type);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		try {
			// Refuses a product whose end date is before today. The parsed date is midnight and
			// the margin is one day (86,400,000 ms), so any date from today on passes. A missing
			// or unparsable date is only logged and skips the check.
			long time = sdf.parse(product.getPreorderenddate()).getTime();

			if (time - now < -1000 * 60 * 60 * 24) {
				Toast.makeText(PublishProductActivity.this, "行程已过期",
						Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (ParseException | NullPointerException e) {
			e.printStackTrace();
		}

		showProgressingDialog(this, new NoDataCallBack() {

			@Override
			public void noDataCallBack() {
				closeLoading(null);
				handler.sendEmptyMessage(1004);
			}
		});
		// With no changed slots the old ids are joined and the update is sent at once; otherwise
		// only the new bitmaps are uploaded and the update waits for GET_PHOTOS_IDS.
		if (indexs.size() == 0) {
			// 不用上传东西
			Log.e(TAG, "转发布没有需要上传的图片");
			// 拼接所有图片的id
			product.setImgkeys(makeupImgIds(oldImgIds));
			// 拼接完毕转发布
			updateProduct(updateState, product);

		} else {
			Log.e(TAG, "转发布有添加或替换的图片");
			// 上传添加替换图片
			ArrayList<Bitmap> uploadBitmaps = new ArrayList<Bitmap>();
			// In edit mode bitmaps holds only new or replaced photos, because server images are
			// never stored there. They are collected in ascending slot order, which is the order
			// makeUpImgIds takes the returned ids.
			for (Bitmap bitmap : bitmaps) {
				if (bitmap != null) {
					uploadBitmaps.add(bitmap);
				}
			}
			helper.commitPhoto(uploadBitmaps);

		}
	}

	/**
	 * Serializes the product with Gson and passes the JSON to the helper with the state code from
	 * buildProduct.
	 */
	void publishProduct(int state, Product product) {
		Gson gson = new Gson();
		String json = gson.toJson(product);
		helper.commitProcuct(state, json);
	}

	/**
	 * Same as publishProduct, but sends the JSON through the helper's update call with a code from
	 * rebuildProduct.
	 */
	public void updateProduct(int state, Product product) {
		Gson gson = new Gson();
		String json = gson.toJson(product);
		Log.e("PublishProduct - json", json);

		helper.updateProduct(state, json);
	}

	/**
	 * Copies a loaded product into the form, restores the category and payment choice, shows the
	 * journey dates for way "01801", and finally adds the server images.
	 */
	private void fillData() {

		closeLoading(layoutContent);
		// A product in the grab state keeps its quantity and price in the buying fields; any
		// other fills both price fields from the unit price.
		boolean grab = "00802".equals(product.getPreorderstatus());
		edtCount.setText((grab ? product.getBuyingqty() : product.getCommodityqty()) + "");
		edtTitle.setText(product.getCommoditytitle());
		edtExplan.setText(product.getCommoditydes());
		edtBookPrice.setText(product.getPreunitprice() + "");
		// 抢价格
		edtAllPrice.setText((grab ? product.getBuyingunitprice() : product.getPreunitprice()) + "");

		// Any payment way other than "01201" selects the advance option.
		if (product.getPaymentway().equals("01201")) {
			radioAll.setChecked(true);// 全额
			radioAdvance.setChecked(false);
		} else {
			radioAll.setChecked(false);
			radioAdvance.setChecked(true);// 预付款
		}

		txtCountry2.setText(product.getPreorderlocation());
		if (product.getPreorderway().equals("01801")) {
			layoutTravelBuy2.setVisibility(View.VISIBLE);
			// Server dates carry a time part after a space; only the date before the first space
			// is shown.
			txtStartDate2.setText(product.getPreorderstartdate().substring(0,
					product.getPreorderstartdate().indexOf(" ")));
			edtDuration2.setText(getDuration(product.getPreorderstartdate(),
					product.getPreorderenddate()));
		}

		// Finds the category entry whose code matches the product type and sets both the label and
		// type, so resubmitting passes the category check.
		for (int i = 0; i < category.size(); i++) {
			if (category.get(i).get("code").equals(product.getCommoditytype())) {
				chooseCatgory.setText(category.get(i).get("name"));
				type = category.get(i).get("code");
			}
		}

		addPhotos(product.getImglist());

	}

	/**
	 * Counts days from start to end, inclusive, as the inverse of getEndTime: the same day gives
	 * "1", and two days apart gives "3". parse(String) reads only the leading yyyy-MM-dd, so
	 * trailing time text is ignored. Returns null on a parse failure.
	 */
	private String getDuration(String preorderstartdate, String preorderenddate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		String duration = null;
		long startTime;
		try {
			startTime = sdf.parse(preorderstartdate).getTime();

			long endTime = sdf.parse(preorderenddate).getTime();

			duration = (endTime - startTime) / (1000 * 60 * 60 * 24) + 1 + "";

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return duration;
	}

	/**
	 * Handles the camera, gallery, crop and destination results. Camera and crop results either
	 * replace the tapped slot or append a new photo; in edit mode both also record the slot in
	 * indexs so it gets uploaded. A gallery pick only starts the crop, whose result arrives here
	 * as CROP_REQUEST_CODE.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.e(TAG, "resultCode=" + resultCode);
		Log.e(TAG, "requestCode=" + requestCode);
		// 相机返回
		if (requestCode == CRMERA_REQUEST_CODE) {

			// Only CameraActivity's CAMERA_DONE code counts as a capture; any other result returns
			// without changes.
			if (resultCode == CameraActivity.CAMERA_DONE) {
				String PHOTO_PATH = Environment.getExternalStorageDirectory()
						.toString() + "/susugo/photo.jpg";
				bitmap = BitmapFactory.decodeFile(PHOTO_PATH);
				String filePath = Environment.getExternalStorageDirectory()
						.toString() + "/susugo/photo.jpg";
				degree = readImageDegree(filePath);

				if (isUpdate) {// 转发布
					if (isExchange) {// 更换
						Log.e(TAG, "转发布——相机——替换，替换的是第="
								+ exchangeIndex + "张");
						imgUpdate.setImageBitmap(bitmap);
						// 替换新的bitmap
						bitmaps[exchangeIndex] = bitmap;
						// 保存被修改的下标
						indexs.add(exchangeIndex);

					} else if (!isExchange) {// 新增
						Log.e(TAG, "转发布——相机——新增,新增的是第=" + sum + "张");
						// sum is the slot addPhoto is about to fill, so it is recorded before
						// addPhoto increments it.
						indexs.add(sum);
						addPhoto(bitmap);
					}
				} else {
					// 普通发布
					if (isExchange) {
						Log.e(TAG, "发布——相机——替换，替换的是第=" + exchangeIndex + "张");
						imgUpdate.setImageBitmap(bitmap);
						bitmaps[exchangeIndex] = bitmap;
					} else {
						Log.e(TAG, "发布——相机——新增，新增的是第=" + sum + "张");
						addPhoto(bitmap);
					}
				}

			} else {
				return;
			}

		}
		// 图库返回

		else if (requestCode == GALLERY_REQUEST_CODE && data != null) {

			// Gallery picks are cropped without rotation, so degree is reset here.
			degree = 0;
			Uri uri = data.getData();
			startPhotoZoom(uri);
		}
		// 截取返回
		else if (requestCode == CROP_REQUEST_CODE && resultCode != RESULT_CANCELED) {
			// The crop output is read from the temp file, not from the returned intent; data only
			// has to be non-null.
			if (data != null) {
				Bitmap bitmapNotRotate = BitmapFactory
						.decodeFile(getCropTempFile().getAbsolutePath());
				Bitmap bitmap = ImageUtil.rotaingBitmap(degree,
						bitmapNotRotate);
				if (isUpdate) {
					if (isExchange) {
						Log.e(TAG, "转发布——图库——替换，替换的是第="
								+ exchangeIndex + "张");
						imgUpdate.setImageBitmap(bitmap);
						bitmaps[exchangeIndex] = bitmap;
						indexs.add(exchangeIndex);

					} else if (!isExchange) {
						Log.e(TAG, "转发布——图库——新增，新增的是第=" + sum + "张");
						indexs.add(sum);
						addPhoto(bitmap);
					}
				} else {
					if (isExchange) {
						Log.e(TAG, "发布——图库——替换，替换的是第=" + exchangeIndex + "张");
						imgUpdate.setImageBitmap(bitmap);
						bitmaps[exchangeIndex] = bitmap;
					} else {
						Log.e(TAG, "发布——图库——新增，新增的是第=" + sum + "张");
						addPhoto(bitmap);
					}
				}

			}
		} else if (requestCode == COUNTRY_REQUEST_CODE && data != null) {
			// The chosen destination is stored for setPreorderlocation and shown in the form,
			// where buildProduct checks that it is non-empty.
			country = data.getExtras().getString("country");
			txtCountry.setText(country);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 读取图片的旋转角度
	 *
	 * @param path
	 * @return 旋转角度
	 */
	public static int readImageDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Maps the EXIF orientation to 90, 180 or 270. Other values, and an unreadable file,
			// give 0.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}

		} catch (IOException ex) {
			Log.d("读取图片旋转了的角度时发生严重问题", "----" + ex.getMessage());
			ex.printStackTrace();
		}

		return degree;
	}

	/**
	 * 添加照片
	 *
	 * @param bitmap2
	 *            要添加的图片
	 */
	private void addPhoto(Bitmap bitmap2) {
		// Inflates a photo tile, stores the bitmap in the lists and in slot sum, inserts it into
		// the row and removes one child further on, so the row length stays the same. Tapping the
		// tile later marks its slot for replacement.
		View view = View.inflate(this, R.layout.add_img, null);

		NetworkImageView imageView = (NetworkImageView) view;
		imageView.setImageBitmap(bitmap2);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(wh, wh);
		int left = (int) getResources().getDimension(
				R.dimen.publish_image_marginLeft);

		view.setPadding(1, 1, 1, 1);
		view.setBackgroundResource(R.drawable.outline_img);

		imageView.setImageUrl("null", NetworkUtil.getImageLoader());

		p.setMargins(left, 0, 0, 0);

		view.setLayoutParams(p);

		if (choiceBitmaps == null) {
			choiceBitmaps = new ArrayList<Bitmap>();
		}
		// choiceBitmaps must be non-empty for buildProduct to proceed, and its first entry becomes
		// the share image after a publish.
		choiceBitmaps.add(bitmap2);
		allBitmaps.add(bitmap2);

		Log.e("添加 sum", "sum=" + sum);
		bitmaps[sum] = bitmap2;
		// The tag keeps the slot index, which the click handler reads into exchangeIndex.
		view.setTag(sum);
		sum++;

		// Five is the slot limit, matching the size of bitmaps and ids.
		if (sum == 5) {
			this.imgAddPhoto.setVisibility(View.GONE);
		}
		// New mode inserts the view after the earlier local photos, at choiceBitmaps.size() - 1.
		// Edit mode also counts the decoded server bitmaps in that index.
		if (isUpdate) {
			layoutImgList.addView(view, choiceBitmaps.size() + netBitmaps.size()
					- 1);

		} else {
			layoutImgList.addView(view, choiceBitmaps.size() - 1);

		}

		// After the insert, the child at sum + 1 is removed, or the child at 5 when the row is
		// full. For example, the first photo in new mode goes in at 0 and the child at 2 is
		// removed.
		if (!isUpdate) {
			if (sum < 5) {
				layoutImgList.removeViewAt(sum + 1);
			} else {

				layoutImgList.removeViewAt(5);
			}
		} else {
			Log.e(TAG,
					"删除的是第"
							+ (choiceBitmaps.size() + netBitmaps.size() + 1)
							+ "张");
			layoutImgList
					.removeViewAt((sum == 5 ? 5 : (sum + 1)));
		}

		// Tapping a tile selects it for replacement and reopens the photo source popup.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imgUpdate = (NetworkImageView) v;

				exchangeIndex = ((Integer) v.getTag());
				isExchange = true;
				showAddProductPhotoPopWin();
			}
		});
	}

	/**
	 * 添加默认的占位控件
	 *
	 * @param count
	 *            控件的数量
	 */
	private void setDefaultImgView(int count) {

		// Appends count grey tiles of the same size and margin to the end of the row. Each call
		// replaces imageViews with a list of only the tiles it just made.
		imageViews = new ArrayList<ImageView>();
		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.color.bg_gray1);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(wh, wh);
			int left = (int) getResources().getDimension(
					R.dimen.publish_image_marginLeft);

			imageView.setPadding(1, 1, 1, 1);
			imageView.setBackgroundResource(R.drawable.outline_img);

			p.setMargins(left, 0, 0, 0);

			imageView.setLayoutParams(p);
			layoutImgList.addView(imageView);
			imageViews.add(imageView);
		}

	}

	/**
	 * 编辑宝贝的时候快速添加图片
	 *
	 * @param imageList
	 *            图片地址列表
	 */
	public void addPhotos(String[] imageList) {

		// Starting sum at the server image count makes later added photos take the following
		// slots.
		sum = imageList.length;
		for (int i = 0; i < imageList.length; i++) {
			ids[i] = imageList[i];
		}

		// 加载旧图的id
		oldImgIdArray = new String[imageList.length];
		// The id is everything after the first "id=" in each URL.
		for (int i = 0; i < imageList.length; i++) {
			oldImgIdArray[i] = imageList[i].substring(imageList[i]
					.indexOf("id=") + 3);
			oldImgIds.add(imageList[i]
					.substring(imageList[i].indexOf("id=") + 3));
		}
		// 加载第一张图片的id
		if (imageList[0].length() != 0) {
			oldFirstImgId = imageList[0]
					.substring(imageList[0].indexOf("id=") + 3);
		}

		// Five server images fill every slot, so the add button is hidden.
		if (imageList.length == 5) {
			imgAddPhoto.setVisibility(View.GONE);
		} else {
			imgAddPhoto.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < imageList.length; i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wh, wh);
			int left = (int) getResources().getDimension(
					R.dimen.publish_image_marginLeft);
			lp.setMargins(left, 0, 0, 0);
			NetworkImageView img = new NetworkImageView(this);
			img.setTag(i);
			// netBitmaps is reassigned on each pass, and the callbacks add to whatever list the
			// field holds when they fire, so responses that arrive after the loop all land in the
			// last list.
			netBitmaps = new ArrayList<Bitmap>();
			NetworkUtil.loadNetBitmap("" + imageList[i], wh, wh,
					new Response.Listener<Bitmap>() {

						@Override
						public void onResponse(Bitmap response) {
							netBitmaps.add(response);
							Log.e(TAG, "网络图片已加载" + netBitmaps.size() + "张");

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							Log.e(TAG, "访问网络加载图片异常");

						}
					});

			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					imgUpdate = (NetworkImageView) v;

					exchangeIndex = ((Integer) v.getTag());
					isExchange = true;
					showAddProductPhotoPopWin();
				}
			});
			img.setPadding(1, 1, 1, 1);
			img.setBackgroundResource(R.drawable.outline_img);

			// A local drawable shows until the network image loads into the view.
			img.setImageResource(R.drawable.a20141222163104);
			img.setImageUrl("" + imageList[i], NetworkUtil.getImageLoader());
			// Server images go in at indices 0 upward, ahead of the existing children. After the
			// loop, imageList.length children are removed from index 5 (the ternary gives that
			// count in both cases), returning the row to its earlier length.
			layoutImgList.addView(img, i, lp);

		}

		// 移除多余的占位view
		layoutImgList.removeViews(5, (imageList.length == 5 ? 5
				: imageList.length));
	}

	/** 第一张图片的id */
	String oldFirstImgId;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	/**
	 * 裁剪照片
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a 1:1 crop scaled to 400 x 400, written to the temp file rather
		// than returned in the intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra("return-data", false);
		intent.putExtra(
				"output",
				Environment.getExternalStorageDirectory().toString()
						+ "/susugo/photo_crop.png");
		// This second "output" extra replaces the String one above with a file Uri for the same
		// path.
		intent.putExtra("output", Uri.fromFile(getCropTempFile()));
		// The parent directory has to exist before the crop activity writes there.
		getCropTempFile().getParentFile().mkdirs();
		startActivityForResult(intent, CROP_REQUEST_CODE);
	}

	File getCropTempFile() {
		return new File(Environment.getExternalStorageDirectory().toString()
				+ "/susugo/photo_crop.png");
	}

	public void startLocation() {
		Log.e(TAG, "开始定位");
		// Requests updates from the "lbs" provider every 2000 ms or 10 m. They stop in
		// onLocationChanged once a place name arrives, or in onDestroy.
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// 每隔固定时间发起一次定位请求，定位成功后调用removeUpdates()取消定位请求

		mLocationManagerProxy.requestLocationData("lbs", 2000L, 10.0F,
				this);

	}

	/********************* 图片结束 *******************************/
	/********************
	 * 设置状态布局可视化
	 * 
	 */
	private void setLayoutVisible(int radio) {
		// State selectors switch between the book and grab sections; payment selectors only show
		// or hide the advance field, so the two choices combine freely.
		if (radio == BOOK || radio == AMBIGUOUS) {
			layoutBook.setVisibility(View.VISIBLE);
			layoutGrab.setVisibility(View.GONE);
		} else if (radio == GRAB) {
			layoutBook.setVisibility(View.GONE);
			layoutGrab.setVisibility(View.VISIBLE);
		} else if (radio == ALL_PRICE) {
			advanceLayout.setVisibility(View.GONE);
		} else if (radio == ADVANCE_PRICE) {
			advanceLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets all three state buttons to the hint color, then highlights one. For BOOK it chooses
	 * ambiguous or book from status, which checkChange assigns just before the call.
	 */
	private void setCheckedRadioButtonBackgound(int radio) {
		radioAmbiguous.setTextColor(getResources().getColor(R.color.txt_hint));
		radioBook.setTextColor(getResources().getColor(R.color.txt_hint));
		radioGrab.setTextColor(getResources().getColor(R.color.txt_hint));
		if (radio == BOOK) {
			if ("00805" == status) {
				radioAmbiguous.setTextColor(getResources().getColor(
						R.color.main_color));
			} else if ("00801" == status) {
				radioBook.setTextColor(getResources().getColor(
						R.color.main_color));
			}

		} else if (radio == GRAB) {
			radioGrab.setTextColor(getResources()
					.getColor(R.color.main_color));
		}
	}

	@Override
	public void onLocationChanged(Location arg0) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// An update with no province, city or district is ignored and location keeps running. The
		// first one with any part stops the updates and stores "province-city-district", or
		// "city-district" when the province is null.
		String locationProvince = aMapLocation.getProvince();
		String locationCity = aMapLocation.getCity();
		String locationDistrict = aMapLocation.getDistrict();

		Log.e("locationProvince", locationProvince + "");
		Log.e("locationCity", locationCity + "");
		Log.e("locationDistrict", locationDistrict + "");

		if (TextUtils.isEmpty(locationProvince)
				&& TextUtils.isEmpty(locationCity)
				&& TextUtils.isEmpty(locationDistrict)) {

		} else {
			mLocationManagerProxy.removeUpdates(this);
			if (locationProvince == null) {
				location = locationCity + "-" + locationDistrict;

			} else {
				location = locationProvince + "-" + locationCity + "-"
						+ locationDistrict;
			}

			Log.e("location", location);
		}
	}

	public void showChooseCategoryPopWin() {
		View view = View.inflate(this, R.layout.view_popwindow_select_category,
				null);
		View bg = view.findViewById(R.id.bg);
		// 选择类型布局
		View functionView = view.findViewById(R.id.functionView);
		final MyGridView gvCategory = (MyGridView) view
				.findViewById(R.id.gv_category);
		// Each grid item sets its own click listener in CatgoryAdapter, and that listener chooses
		// the category and closes the popup.
		gvCategory.setAdapter(new CatgoryAdapter());
		gvCategory.setSelector(R.color.item_selected);

		popWindow = new MyPopWindow(this, view, bg, functionView, MyPopWindow.PLACE_BOTTOM);
		popWindow.showPopupWindow();
	}

	/**
	 * Serves the category list to the grid. Each item view is tagged with its name/code map and,
	 * when clicked, sets type and the label text.
	 */
	class CatgoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return category.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = View.inflate(PublishProductActivity.this,
						R.layout.list_item_publish_category, null);
			}
			String name = category.get(position).get("name");
			TextView txtCatgory = (TextView) convertView
					.findViewById(R.id.txtCatgory);
			txtCatgory.setText(name);

			convertView.setTag(category.get(position));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String typeCode = category.get(position).get("code");
					type = typeCode;
					chooseCatgory.setText(category.get(position).get("name"));
					chooseCatgory.setTextColor(getResources().getColor(
							R.color.txt_black));
					popWindow.dismiss();
				}
			});

			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the name/code map CatgoryAdapter stores as the item tag and applies it the same
		// way as the item click.
		HashMap<String, String> typeMap = (HashMap<String, String>) view
				.getTag();
		String typeCode = typeMap.get("code");
		type = typeCode;
		chooseCatgory.setText(typeMap.get("name"));
		chooseCatgory.setTextColor(getResources().getColor(R.color.txt_black));
		Log.e("", "" + typeMap.get("name"));
		popWindow.dismiss();
	}

	public void showAddProductPhotoPopWin() {
		View view = View.inflate(this, R.layout.view_popwindow_add_product_photo,
				null);
		View bg = view.findViewById(R.id.bg);
		// 选择图片布局
		View functionView = view.findViewById(R.id.choicePhotoLayout);

		btnCamera = (Button) view.findViewById(R.id.btnCamera);
		btnGallery = (Button) view.findViewById(R.id.btnGallery);

		btnCamera.setOnClickListener(click);
		btnGallery.setOnClickListener(click);

		popWindow = new MyPopWindow(this, view, bg, functionView, MyPopWindow.PLACE_BOTTOM);
		popWindow.showPopupWindow();
	}

	@Override
	public void onBackPressed() {
		// Back presses go first to closeNavDialog, then close any open popup, and only after that
		// leave the screen.
		if (closeNavDialog()) {
			if (popWindow != null && popWindow.isShowing()) {
				popWindow.dismiss();
			} else {
				super.onBackPressed();
			}
		}

	}

	@SuppressLint("SimpleDateFormat")
	public void showDatePopWin() {
		View view = View.inflate(this, R.layout.view_popwindow_travel_date_select,
				null);
		btnNext = (Button) view.findViewById(R.id.btnNext);
		nbYear = (NumberPicker) view.findViewById(R.id.numberPickerYear);
		nbMonth = (NumberPicker) view.findViewById(R.id.numberPickerMonth);
		nbDay = (NumberPicker) view.findViewById(R.id.numberPickerDay);

		bg = (RelativeLayout) view.findViewById(R.id.bg);

		layoutDataPick = (LinearLayout) view
				.findViewById(R.id.layoutDataPick);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");

		int year = Integer.parseInt(simpleDateFormat.format(new Date()));

		nbYear.setMinValue(year);
		// Years run from the current year to 2114. Months are 1 to 12, and days start at 1 to 31
		// with the limit adjusted per month below.
		nbYear.setMaxValue(2114);
		nbYear.setFocusable(true);
		nbYear.setFocusableInTouchMode(true);
		nbYear.setOnValueChangedListener(onValueChangedListener);

		nbMonth.setMaxValue(12);
		nbMonth.setMinValue(1);
		nbMonth.setFocusable(true);
		nbMonth.setFocusableInTouchMode(true);
		nbMonth.setOnValueChangedListener(onValueChangedListener);

		nbDay.setMaxValue(31);
		nbDay.setMinValue(1);
		nbDay.setFocusable(true);
		nbDay.setFocusableInTouchMode(true);
		nbDay.setOnValueChangedListener(onValueChangedListener);

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int year = nbYear.getValue();
				String month = null;
				String day = null;
				// Month and day are zero-padded so the text parses as yyyy-MM-dd; for example,
				// month 3 and day 7 give "-03-07".
				if (nbMonth.getValue() <= 9) {
					month = "0" + nbMonth.getValue();
				} else {
					month = nbMonth.getValue() + "";
				}
				if (nbDay.getValue() <= 9) {
					day = "0" + nbDay.getValue();
				} else {
					day = "" + nbDay.getValue();
				}

				startDate = year + "-" + month + "-" + day;
				txtStartDate.setText(startDate);
				popWindow.dismiss();

			}
		});

		popWindow = new MyPopWindow(this, view, bg, layoutDataPick, MyPopWindow.PLACE_BOTTOM);
		popWindow.showPopupWindow();
	}

	/**
	 * Keeps the day picker's maximum in line with the chosen month. February is always capped at
	 * 28, whatever the year.
	 */
	NumberPicker.OnValueChangeListener onValueChangedListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker numberPicker, int oldVal,
								  int newVal) {
			switch (numberPicker.getId()) {
				case R.id.numberPickerMonth:
					// 1、3、5、7、8、10、12月31天
					// 2月按28天
					// 其余30天
					if (newVal == 1 || newVal == 3 || newVal == 5 || newVal == 7
							|| newVal == 8 || newVal == 10 || newVal == 12) {
						nbDay.setMaxValue(31);
					} else if (newVal == 2) {
						nbDay.setMaxValue(28);
					} else {
						nbDay.setMaxValue(30);
					}
					break;

				default:
					break;
			}

		}
	};

	/**
	 * Asks whether to leave without saving: OK finishes the activity and cancel closes the popup.
	 */
	public void showCancelPopwin() {
		View view = View.inflate(this, R.layout.view_popwindow_cancel_or_not, null);

		View bg = view.findViewById(R.id.bg);
		// 选择图片布局
		View functionView = view.findViewById(R.id.functionView);
		TextView txtHead = (TextView) view.findViewById(R.id.txt);
		Button txtCancel = (Button) view.findViewById(R.id.txtCancel);
		Button txtOk = (Button) view.findViewById(R.id.txtOk);
		txtHead.setGravity(Gravity.CENTER_VERTICAL);
		txtHead.getLayoutParams();
		txtHead.setText(R.string.not_save);
		txtOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelPopWin.closePopupWindow();
			}
		});

		cancelPopWin = new MyPopWindow(this, view, bg, functionView, MyPopWindow.PLACE_CENTER);
		cancelPopWin.showPopupWindow();
	}

	/**
	 * Removes one photo: it drops the bitmap from both lists and its view from the row, clears the
	 * slot only for local bitmaps, decreases sum and appends a placeholder to keep the row length.
	 */
	public class RemoveImageOnClick implements View.OnClickListener {
		int index;
		Bitmap bitmap;
		boolean isNetBitmap = false;

		public RemoveImageOnClick(int index, Bitmap bitmap, boolean isNetBitmap) {
			this.index = index;
			this.bitmap = bitmap;
			this.isNetBitmap = isNetBitmap;
		}

		@Override
		public void onClick(View v) {
			choiceBitmaps.remove(bitmap);
			allBitmaps.remove(bitmap);
			layoutImgList.removeView(v);
			if (!isNetBitmap) {
				bitmaps[index] = null;
			}
			sum--;// 减1
			Log.e("移除 sum", "sum=" + index);
			setDefaultImgView(1);
		}
	}

	// 用_拼接图片id
	public String makeupImgIds(List<String> imgIds) {
		// Joins ids with "_" and drops the trailing separator; for example, ["a", "b"] gives
		// "a_b".
		StringBuffer sb = new StringBuffer();
		for (String str : imgIds) {
			sb.append(str + "_");
		}
		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * 作用：拼接新的图片id
	 * 
	 * @param oldImgIds
	 *            旧id集合
	 * @param updateImgIds
	 *            新id集合
	 * @param indexs
	 *            上传了的图片的下标
	 * @return 新id集合
	 */
	public List<String> makeUpImgIds(List<String> oldImgIds,
									 List<String> updateImgIds, Set<Integer> indexs) {

		Log.e(TAG, "被操作过的图片一共有" + indexs.size() + "张");
		List<String> newImgIds = new ArrayList<String>();
		Log.e(TAG, "indexs.size()=" + indexs.size() + "index=="
				+ indexs.toString());

		// Walks the five slots, taking the next uploaded id for each changed slot and the old id
		// otherwise. For example, old [x0, x1, x2] with changes {1, 3} and uploads [n1, n3] gives
		// [x0, n1, x2, n3]. The uploaded list is consumed as it is read.
		for (int i = 0; i < 5; i++) {
			// 包含(使用了更新的图片)
			if (indexs.contains(i)) {
				Log.e(TAG, "替换的是第" + i + "张");
				// 拿到更新的图片
				newImgIds.add(updateImgIds.remove(0));

			} else {

				// A slot past the end of the old list that was not changed adds nothing.
				if (oldImgIds.size() > i) {
					Log.e(TAG, "拼接原来的第" + i + "张");
					newImgIds.add(oldImgIds.get(i));
				}

			}

		}
		Log.e(TAG, "newImgIds=" + newImgIds.toString());
		return newImgIds;
	}

	/**
	 * 浮点数保留两位小数
	 */
	public float filterFloat(float num) {
		// US symbols keep '.' as the decimal separator so parseFloat can read the text back; for
		// example, 3.14159 becomes "3.14" and then 3.14.
		DecimalFormat df = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.US));
		return Float.parseFloat(df.format(num));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Shows the notice every time the window gains focus while this way's preference is still
		// true, which is its default.
		if (hasFocus && sp.getBoolean(preorderway, true))
			showNoticePopwin();
	}

	private void showNoticePopwin() {
		View view = View.inflate(this,
				R.layout.view_popwindow_publish_notice, null);

		View bg = view.findViewById(R.id.bg);
		// 提示内容布局
		View functionView = view.findViewById(R.id.functionView);
		btnSure = (TextView) view.findViewById(R.id.btn_sure);
		btnCancel = (ImageView) view.findViewById(R.id.view_cancel);
		TextView txtNoticeContent = (TextView) view
				.findViewById(R.id.txtNoticeContent);
		txtNoticeContent.setText(Html.fromHtml(getString(R.string.publish_notice)));
		txtNoticeContent.setMovementMethod(ScrollingMovementMethod
				.getInstance());

		btnCancel.setClickable(true);
		btnSure.setOnClickListener(click);
		btnCancel.setOnClickListener(click);

		// The backdrop is disabled so the notice can be closed only through its own buttons.
		bg.setEnabled(false);

		// The cancel icon dismisses the notice and finishes the activity; the sure button turns
		// the notice off for this way and closes it.
		noticePopwin = new MyPopWindow(this, view, bg, functionView, MyPopWindow.PLACE_CENTER);
		noticePopwin.showPopupWindow();
	}

	/**
	 * Receives the helper's replies and the screen's own timeout and no-data messages on the main
	 * thread, driving the stages after each network call.
	 */
	class PublishProductHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// After a publish, it closes loading and opens the success screen with the new id,
			// share link and texts. The first chosen photo is stored as the share image, then the
			// screen finishes.
			if (msg.what == HANDLER_WHAT_PRODUCT) {
				closeLoading(null);
				final String productid = (String) msg.obj;

				Intent intent = new Intent(PublishProductActivity.this,
						PublishSuccessActivity.class);
				intent.putExtra("product_id", productid);
				intent.putExtra("status", status);
				intent.putExtra("isUpdate", isUpdate);
				intent.putExtra("url", AppData.SHARE_PRODUCT
						+ productid);
				intent.putExtra("title",
						product.getCommoditytitle());
				intent.putExtra("content",
						product.getCommoditydes());
				intent.putExtra("preorderway",
						product.getPreorderway());

				if (choiceBitmaps != null) {
					Bitmap bitmap = choiceBitmaps.get(0);
					AppData.setShareBitmap(bitmap);
				}
				startActivity(intent);
				finish();
			} else if (msg.what == HANDLER_WHAT_PRODUCT2) {

				// The loaded product becomes the one rebuildProduct changes, and its data fills
				// the form.
				product = (Product) msg.obj;
				fillData();

			} else if (msg.what == HANDLER_WHAT_UPDATE) {
				closeLoading(null);
				String productid = (String) msg.obj;
				// Updates other than status "00805" open the success screen. A "00805" edit only
				// returns RESULT_OK to the caller, and both cases then finish.
				if (!(status.equals("00805"))) {

					Intent intent = new Intent(PublishProductActivity.this,
							PublishSuccessActivity.class);
					intent.putExtra("product_id", productid);
					intent.putExtra("status", status);
					intent.putExtra("isUpdate", isUpdate);
					intent.putExtra("url", AppData.SHARE_PRODUCT
							+ productid);
					intent.putExtra("title",
							product.getCommoditytitle());
					intent.putExtra("content",
							product.getCommoditydes());
					intent.putExtra("preorderway",
							product.getPreorderway());
					// The share image is the first locally added photo if there is one, otherwise
					// the first decoded server image.
					if (allBitmaps.size() != 0) {
						Log.e(TAG, "上传添加的或替换的图片");
						AppData.setShareBitmap(allBitmaps.get(0));
					} else if (netBitmaps.size() != 0) {
						AppData.setShareBitmap(netBitmaps.get(0));

						Log.e(TAG, "上传原网络图片");
					}

					startActivity(intent);
				} else if (status.equals("00805")) {

					Log.e(TAG, "编辑宝贝");
					setResult(RESULT_OK);

				}

				finish();

			} else if (msg.what == PublishProductActivity_helper.GET_PHOTOS_IDS) {
				// 图片上传完成，拿到图片id
				imgIds = (List<String>) msg.obj;

				Log.e(TAG, "imgIds=" + imgIds.toString());

				Log.e(TAG, "imgIds.toArray(new String[imgIds.size()])="
						+ imgIds.toArray(new String[imgIds.size()]).toString());

				// 如果商品属于转发布
				if (isUpdate) {
					// 直接更新商品id
					newImgIds = makeUpImgIds(oldImgIds, imgIds, indexs);
					// In edit mode the uploaded ids are merged into their slots among the old ids;
					// a new listing uses the uploaded ids as they are.
					Log.e(TAG, "新的需要绑定的newImgIds=" + newImgIds.toString());
					String imgIds = makeupImgIds(newImgIds);
					product.setImgkeys(imgIds);
				} else {

					product.setImgkeys(makeupImgIds(imgIds));
				}

				// The product is sent only now, once its imgkeys are set, as an update or a
				// publish using the state code chosen at submit time.
				if (isUpdate) {
					updateProduct(updateState, product);

				} else {
					// 上传商品
					publishProduct(publishState, product);
				}
			} else if (msg.what == 1003) {
				// Message 1003 comes from the loading view's no-data callback in init.
				setNoDataView(PublishProductActivity.this, layout, 0, 0);
			}
			// 网络超时
			else if (msg.what == 1004) {

				// Message 1004 comes from the progress dialog's timeout callback in either submit
				// path.
				Toast.makeText(PublishProductActivity.this,
						"网络不给力，请到个人中心查看是否已经发布成功~", Toast.LENGTH_SHORT)
						.show();
			}
			super.handleMessage(msg);
		}
	}

}

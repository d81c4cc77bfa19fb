/*
 * Shows the signed-in user's profile from AppData.currUser and opens the screens that edit
 * nickname, password and signature. Changing the head image runs as a chain of activity results. A
 * popup offers camera or gallery, and a camera photo saved to photo.png is first turned upright
 * from its EXIF orientation. Either picture then goes to the system cropper, and the cropped file
 * is scaled, rounded, shown and uploaded. The popWindow field holds whichever popup was built
 * last, and onResume rereads the user fields so edits made on other screens show up here.
 */
package com.minedor.susugo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.PayAccount;
import com.minedor.susugo.service.MessageListenerService;
import com.minedor.susugo.service.SmackService;
import com.minedor.susugo.utils.ImageUtil;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.UploadImageUtil;
import com.minedor.susugo.utils.UserAccountUtils;
import com.minedor.susugo.view.MyPopWindow;
import com.minedor.susugo.view.NetworkImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity
{
	private static final String TAG = "SettingActivity";
	/**
	 * Set in onCreate and cleared in onDestroy. UpdatePwdActivity finishes this screen through it.
	 */
	public static SettingActivity mInstance;

	private View layoutFavicon = null;
	private View layoutNickName = null;
	private View layoutResetPwd = null;
	private View layoutNotice  = null;

	private NetworkImageView niv_userhead;
	private TextView et_nickname, txtEmail, txtId, txtNotice;

	public static final int RESULT_USER_INFO_CHANGED = 99;
	public static final int REQUEST_BIND_ACCOUNT = 2100;
	public static final int RESULT_ACCOUNT_CHANGED = 2101;

	private List<PayAccount> accountList;
	// 启动相册
	public static final int GALLERY_REQUEST_CODE = 1001;
	// 启动相机
	public static final int CRMERA_REQUEST_CODE = 1002;

	/**
	 * Request code for the system cropper; its picture is read from getCropTempFile rather than
	 * from the returned Intent.
	 */
	public static final int CROP_REQUEST_CODE = 1003;

	private Bitmap photo;

	/**
	 * Holds the popup built most recently by setHeadPortrait or logout; the click listener and
	 * onBackPressed both act on this one instance.
	 */
	private MyPopWindow popWindow;

	String userHeadImgId;

	protected void onCreate(android.os.Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_setting);
		super.onCreate(savedInstanceState);
		mInstance = this;

		findViews();
		init();
		initHead(R.string.setting, true, false, null);
	}

	void findViews()
	{
		layoutFavicon = findViewById(R.id.layoutFavicon);
		layoutNickName = findViewById(R.id.layoutNickName);
		layoutResetPwd = findViewById(R.id.layoutResetPwd);
		layoutNotice = findViewById(R.id.layoutNotice);
		niv_userhead = (NetworkImageView) findViewById(R.id.niv_userhead);
		et_nickname = (TextView) findViewById(R.id.et_nickname);
		txtEmail = (TextView) findViewById(R.id.txtEmail);
		txtId = (TextView) findViewById(R.id.txtId);
		txtNotice = (TextView) findViewById(R.id.txtNotice);
	}

	void init()
	{
		// 判断是否使用第三方账户登录
		SharedPreferences sharedPreferences = getSharedPreferences(
				"appinfo.spfile", Context.MODE_PRIVATE);
		// When the stored flag is true the password row is hidden, so third-party sign-ins get no
		// way into UpdatePwdActivity from here; a missing key reads as false.
		boolean isThirdLogin = sharedPreferences.getBoolean(
				"last_login_is_third", false);
		if (isThirdLogin)
		{
			layoutResetPwd.setVisibility(View.GONE);
		}
		layoutFavicon.setOnClickListener(click);
		layoutNickName.setOnClickListener(click);
		layoutResetPwd.setOnClickListener(click);
		layoutNotice.setOnClickListener(click);
		et_nickname.setOnClickListener(click);

		et_nickname.setText(AppData.currUser.usernickname);

		et_nickname.setOnClickListener(click);

		niv_userhead.setDefaultImageResId(R.drawable.ic_login_portrait);
		niv_userhead.setErrorImageResId(R.drawable.ic_login_portrait);
		niv_userhead.setImageUrl("" + AppData.currUser.userhead, NetworkUtil.getImageLoader());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every return to this screen, so values in AppData.currUser that changed while
		// another screen was on top are redrawn.
		setUserInfo();
	}

	/**
	 * 设置用户信息
	 */
	private void setUserInfo()
	{
		// Returns without touching the views when there is no current user or the views have not
		// yet been found.
		if (AppData.currUser == null)
		{
			return;
		}
		if (et_nickname == null || niv_userhead == null)
		{
			return;
		}

		et_nickname.setText(AppData.currUser.usernickname);
		txtEmail.setText(AppData.currUser.usermail);
		txtId.setText(AppData.currUser.userid);
		txtNotice.setText(AppData.currUser.usernote);
		niv_userhead.setImageUrl("" + AppData.currUser.userhead, NetworkUtil.getImageLoader());
	}

	/**
	 * One listener serves the rows of this layout and also the camera and gallery buttons of the
	 * head popup, which setHeadPortrait wires to it.
	 */
	View.OnClickListener click = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.layoutFavicon:
				// 头像
				setHeadPortrait();
				break;

			// No break here: tapping the nickname row falls through to the nickname text's case
			// and opens UpdateNickActivity.
			case R.id.layoutNickName:
				// 昵称
			case R.id.et_nickname:
				startActivity(new Intent(SettingActivity.this,
						UpdateNickActivity.class));

				break;
			case R.id.layoutResetPwd:
				// 修改密码
				startActivity(new Intent(SettingActivity.this,
						UpdatePwdActivity.class));
				break;
			case R.id.layoutNotice:
				// 个性签名
				startActivity(new Intent(SettingActivity.this,
						NoticeActivity.class));
				break;
			case R.id.btnCamera:
				// 拍照
				String PHOTO_PATH = Environment
						.getExternalStorageDirectory().toString()
						+ "/susugo/photo.png";
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Log.e("PHOTO_PATH", PHOTO_PATH);
				File file = new File(PHOTO_PATH);
				File dir = new File(Environment.getExternalStorageDirectory()
						.toString() + "/susugo");
				// mkdir creates one level, the susugo folder directly under external storage, so
				// the camera has a folder to write into.
				if (!dir.exists())
				{
					dir.mkdir();
				}
				// Any earlier capture is removed before the camera is asked to write a new one to
				// the same path.
				if (file.exists())
				{
					file.delete();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(PHOTO_PATH)));
				startActivityForResult(intent, CRMERA_REQUEST_CODE);
				// popWindow is set at this point because btnCamera and btnGallery exist only
				// inside the popup that setHeadPortrait creates and stores.
				popWindow.dismiss();
				break;
			case R.id.layoutMyAddress:
				// 收货地址
				startActivity(new Intent(SettingActivity.this,
						ReceiptAddressActivity.class));
				break;
			case R.id.btnGallery:
				// 相册选择
				Intent intentGallery = new Intent(Intent.ACTION_PICK, null);
				intentGallery.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intentGallery, GALLERY_REQUEST_CODE);
				popWindow.dismiss();
				break;
			// Tapping the popup's backdrop only closes it.
			case R.id.fl_bg:
				popWindow.dismiss();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 设置头像
	 */
	private void setHeadPortrait()
	{
		// Each call inflates a fresh popup and replaces popWindow; its camera and gallery buttons
		// route through the shared click listener, where each choice starts its activity and then
		// dismisses the popup.
		View view = View
				.inflate(this, R.layout.view_popwindow_add_product_photo, null);
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.choicePhotoLayout);
		popWindow = new MyPopWindow(SettingActivity.this, view, bg,
				functionView, 3);
		View btnCamera = view.findViewById(R.id.btnCamera);
		View btnGallery = view.findViewById(R.id.btnGallery);
		btnCamera.setOnClickListener(click);
		btnGallery.setOnClickListener(click);
		popWindow.showPopupWindow();
	}

	/**
	 * 登出
	 */
	private void logout()
	{
		// Builds the sign-out confirmation popup, also stored in popWindow so a back press closes
		// it.
		View view = View
				.inflate(this, R.layout.view_popwindow_logout, null);
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.functionView);
		popWindow = new MyPopWindow(
				SettingActivity.this,
				view,
				bg,
				functionView,
				3);
		TextView txt_logout = (TextView) view.findViewById(R.id.txt_logout);
		TextView txt_cancel = (TextView) view.findViewById(R.id.txt_cancel);
		txt_logout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Order matters: the account is signed out, then the MainActivity held in
				// AppData.temp is told through onUserLogout, and only afterwards is AppData.temp
				// cleared; clearing it first would skip that notice.
				UserAccountUtils.getInstance(SettingActivity.this).logout();
				if (AppData.temp != null && AppData.temp instanceof MainActivity)
				{
					MainActivity activity = (MainActivity) AppData.temp;
					activity.onUserLogout();
				}
				popWindow.dismiss();

				// 登出
				stopService();

				// finish is followed by clearing AppData.temp; onDestroy clears it again when the
				// activity is actually destroyed.
				finish();

				AppData.temp = null;
			}
		});
		txt_cancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				popWindow.dismiss();
			}
		});
		popWindow.showPopupWindow();
	}

	/**
	 * 将service停掉(手动停掉)
	 */
	private void stopService()
	{
		// XMPP
		Intent intentSmackService = new Intent(this, SmackService.class);
		intentSmackService.setClass(this, SmackService.class);
		// Stops the XMPP service and the message listener; stopService on a service that is not
		// running leaves things as they are.
		stopService(intentSmackService);

		// Message
		Intent intentMessageListenerService = new Intent(this,
				MessageListenerService.class);
		stopService(intentMessageListenerService);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.e(TAG, "resultCode="+resultCode);
		// A camera result needs RESULT_OK, since the photo exists only in the file; the gallery
		// and crop branches instead test for a returned Intent.
		if (requestCode == CRMERA_REQUEST_CODE && resultCode == RESULT_OK)
		{
			String filePath = Environment
					.getExternalStorageDirectory().toString()
					+ "/susugo/photo.png";
			// ORIENTATION_ROTATE_90 yields 90, so the photo is rotated 90 degrees and written back
			// over photo.png, and the cropper then receives it upright; degree 0 leaves the file
			// untouched.
			int degree = readImageDegree(filePath);
			Log.e("readImageDegree", "" + degree);
			if (degree != 0)
			{
				// 找到原始照片
				Bitmap fileBeforeBitmap = BitmapFactory
						.decodeFile(filePath);
				Bitmap tempBitmap = rotaingBitmap(degree, fileBeforeBitmap);
				// 删除原始文件
				File f = new File(filePath);
				if (f.exists())
				{
					f.delete();
				}
				// 保存新的文件
				try
				{
					// PNG is lossless, so the quality value of 100 has no effect; exceptions are
					// only logged and the flow still goes on to the cropper.
					FileOutputStream fos = new FileOutputStream(f);
					tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e)
				{
					Log.d("FileNotFoundException", "----进入这里表示文件么有找到啊");
				} catch (IOException e)
				{
					Log.d("IOException", "----进入这里表示IO输入输出有问题了啊");
				}
			}
			File temp = new File(filePath);

			startPhotoZoom(Uri.fromFile(temp));
		} else if (requestCode == GALLERY_REQUEST_CODE && data != null)
		{
			// The picked image's content Uri goes straight to the cropper, with no EXIF
			// correction.
			Uri uri = data.getData();
			// 系统裁剪
			startPhotoZoom(uri);
		} else if (requestCode == CROP_REQUEST_CODE && data != null)
		{
			// startPhotoZoom asked for no returned data, so the cropped picture is read from
			// getCropTempFile, not from data.
			photo = BitmapFactory.decodeFile(getCropTempFile().getAbsolutePath());
			// The cropper may return without a picture that can be read.
			if (photo == null)
			{
				return;
			}
			// Scales by 100 divided by the width, which is 0.25 for the 400-pixel square that
			// startPhotoZoom requests; the bitmap is then made round and shown at once, before the
			// upload finishes.
			photo = ImageUtil.redrawBitmapByRatio(photo, 100.0f / photo.getWidth());
			photo = ImageUtil.toRoundBitmap(photo);
			niv_userhead.setImageBitmap(photo);
			
			final List<Bitmap> photos = new ArrayList<Bitmap>();
			photos.add(photo);
			/*
			 * 上传服务器代码
			 */
			final UploadImageUtil uploadImageUtil = UploadImageUtil.getInstance();
			// On success the returned ids are linked to the user by buildRelevancy, whose callback
			// stores the new head URL in AppData.currUser.userhead; on failure only a toast
			// appears and the round image stays on screen.
			uploadImageUtil.commitImages(photos, 2,
					new UploadImageUtil.CommitImagesCallBack()
					{

						@Override
						public void successCallBack(List<String> ids)
						{
							uploadImageUtil.buildRelevancy(ids,
									AppData.currUser.userid,
									new UploadImageUtil.CallbackBuildRelevancy()
									{

										@Override
										public void getUserheadUrl(
												String userHeadUrl)
										{
											AppData.currUser.userhead = userHeadUrl;
										}
									});
							Log.e(TAG, "用户头像已和用户信息绑定");

						}

						@Override
						public void unsuccessCallBack(String content)
						{
							Toast.makeText(SettingActivity.this, "头像上传不成功,请重试...",
									Toast.LENGTH_SHORT).show();
						}
					});
			
			// Evicts the cached image under whatever URL userhead holds when this line runs, so a
			// later load of that URL fetches it again.
			NetworkUtil.getImageCache().removeCache(""+AppData.currUser.userhead);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri)
	{

		// Asks the system crop activity for a 1:1 crop of 400 by 400 pixels.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// 宽高的比例(注释掉就用户可以随意剪裁)
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// 裁剪区域的宽高(若要裁剪为正方形将宽高设置一样即可)
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);

		// return-data为true时，会直接返回bitmap数据，但是大图裁剪时不建议使用这种方式，以免OOM
		// return-data为false时，不会返回bitmap，但需要指定一个MediaStore.EXTRA_OUTPUT保存图片uri
		intent.putExtra("return-data", false);
		intent.putExtra("output", Environment.getExternalStorageDirectory().toString() + "/susugo/photo_crop.png");
		// The cropper gets the Uri from getCropTempFile for output, as it replaces the string set
		// just above; the CROP_REQUEST_CODE branch of onActivityResult decodes that same file.
		intent.putExtra("output", Uri.fromFile(getCropTempFile()));

		// 开启一个带有返回值的Activity，请求码为CROP_REQUEST_CODE
		startActivityForResult(intent, CROP_REQUEST_CODE);

	}

	/**
	 * 读取照片旋转角度
	 * 
	 * @param path
	 *            照片路径
	 * @return 角度
	 */
	public static int readImageDegree(String path)
	{
		// Starts at 0, which is also the result for a normal, missing or mirrored orientation and
		// when the file cannot be read.
		int degree = 0;
		try
		{
			ExifInterface exifInterface = new ExifInterface(path);
			// 读取图片中相机方向信息
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation)
			{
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
		} catch (IOException ex)
		{
			Log.d("读取图片旋转了的角度时发生严重问题", "----" + ex.getMessage());
			ex.printStackTrace();
		}

		return degree;
	}

	/*
	 * 旋转图片 @param angle @param bitmap @return Bitmap
	 */
	public static Bitmap rotaingBitmap(int angle, Bitmap bitmap)
	{
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		// postRotate turns the image clockwise on screen, so a 90 degree turn of a 300 by 400
		// bitmap yields 400 by 300; angle 0 returns the same bitmap object.
		if (angle != 0)
		{
			matrix.postRotate(angle);
			Log.d("向右旋转的角度是", "--" + angle);
			// 创建新的图片
			return Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}

		return bitmap;
	}

	/**
	 * Fixed path shared by startPhotoZoom, which hands it to the cropper, and onActivityResult,
	 * which decodes it.
	 */
	File getCropTempFile()
	{
		return new File(Environment.getExternalStorageDirectory().toString()
				+ "/susugo/photo_crop.png");
	}

	@Override
	protected void onDestroy()
	{
		// Clears the static references so no code reaches this destroyed activity through
		// mInstance or AppData.temp.
		AppData.temp = null;
		mInstance = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// An open popup takes the back press: it is dismissed and the activity stays.
		if (popWindow != null && popWindow.isShowing())
		{
			popWindow.dismiss();
			return;
		} else
		{
			super.onBackPressed();
		}
	}

}

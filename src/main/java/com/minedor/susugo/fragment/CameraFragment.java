/*
 * Shows a live camera preview, takes a photo, lets the user retake or accept it, and writes an
 * accepted photo as a JPEG to the path given in the arguments. onCreateView opens the back camera,
 * sizes the preview against the screen width, lays black bars over it, and wires every button to
 * the one click listener. A capture goes through mJpegPictureCallback, which crops and rotates the
 * frame into the shared bitmap field and swaps the camera layout for the result layout. imgOk then
 * saves that bitmap and finishes with result code 1, while imgFinish finishes with code 2. The
 * camera is released in onStop and when the preview surface is destroyed, and each later onStart
 * reopens the side recorded in cameraPosition.
 */
package com.minedor.susugo.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.CameraActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.utils.ImageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 相机Fragment
 */
public class CameraFragment extends Fragment {

	private static final String TAG = "CameraFragment" ;
	private ImageView imgBack;
	private ImageView imgFinish;
	private ImageView imgOk;

	/**
	 * Leaves filePath null unless arguments reach the fragment another way, and saveBitmap needs
	 * it set.
	 */
	public CameraFragment() {

	}

	/**
	 * saveBitmap writes the accepted photo to filePath. It is kept in the arguments, so that a
	 * fragment that the system recreates with the constructor above gets it back in onCreate.
	 */
	public CameraFragment(String filePath) {
		Bundle args = new Bundle();
		args.putString("filePath", filePath);
		setArguments(args);
	}

	boolean isHasCamera = false;
	View mainView = null;
	FrameLayout frameLayout = null;
	Camera mCamera = null;
	// 1 = 后置, 0 = 前置
	int cameraPosition = 1;
	/**
	 * Created only after Camera.open succeeds, and setCameraParams reads its layout params, so it
	 * must exist before that call.
	 */
	CameraPreview preview = null;
	View btnHandover = null;
	TextView btnFlash = null;
	View btnCamera = null;
	ImageView imgImage = null;
	RelativeLayout layoutCamera;
	RelativeLayout layoutHas;
	/**
	 * Labels from R.array.camera_flash, indexed in step with flashTag.
	 */
	String[] flashText = null;
	/**
	 * A tag of 1, 2 or 3 on btnFlash marks the current flash mode as on, off or auto, with label
	 * flashText[0], [1] or [2]. Each click moves on to off, off to auto and auto to on.
	 */
	final int[] flashTag = { 1, 2, 3 };
	String filePath = null;
	/**
	 * Stays true until the first onStart has run, so the camera that onCreateView opened is not
	 * opened a second time.
	 */
	boolean isCreate = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		isHasCamera = checkCameraHardware(getActivity());
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			filePath = getArguments().getString("filePath");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so container's layout params are not applied to the root
		// view.
		mainView = inflater.inflate(R.layout.fragment_camera, null);
		// Opens the camera and builds the preview. If opening fails it finishes the activity and
		// returns, but findViews and init still run on the inflated view.
		initCameraView();
		findViews();
		init();
		return mainView;
	}

	private void findViews() {
		layoutCamera = (RelativeLayout) mainView
				.findViewById(R.id.layoutCameraContent);
		layoutHas = (RelativeLayout) mainView.findViewById(R.id.layoutHas);
		btnHandover = mainView.findViewById(R.id.btnHandover);
		btnFlash = (TextView) mainView.findViewById(R.id.btnFlash);
		btnCamera = mainView.findViewById(R.id.btnCamera);
		imgImage = (ImageView) mainView.findViewById(R.id.imgImage);
		imgFinish = (ImageView) mainView.findViewById(R.id.imgFinish);
		imgBack = (ImageView) mainView.findViewById(R.id.imgBack);
		imgOk = (ImageView) mainView.findViewById(R.id.imgOk);
	}

	/**
	 * 初始化
	 */
	private void init() {
		flashText = getResources().getStringArray(R.array.camera_flash);
		btnCamera.setOnClickListener(click);
		// Starts on tag 3 with the auto label, which matches the auto flash that setCameraParams
		// sets for the back camera.
		btnFlash.setTag(flashTag[2]);
		btnFlash.setText(flashText[2]);
		btnFlash.setOnClickListener(click);
		btnHandover.setOnClickListener(click);
		imgFinish.setOnClickListener(click);
		imgBack.setOnClickListener(click);
		imgOk.setOnClickListener(click);
	}

	@Override
	public void onStart() {
		// Later starts follow an onStop that released the camera. Passing the opposite position
		// makes changeCameraByCode reopen the side already in use: with cameraPosition 0 (front)
		// it is called with 1, which opens a front camera again.
		if (!isCreate) {
			if (cameraPosition == 0) {
				changeCameraByCode(1);
			} else if (cameraPosition == 1) {
				changeCameraByCode(0);
			}
		}
		super.onStart();

		isCreate = false;
	}

	OnClickListener click = new OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// Retake: hides the result and shows the live view again. The preview was already
			// restarted in the picture callback.
			case R.id.imgBack:
				layoutHas.setVisibility(View.INVISIBLE);
				layoutCamera.setVisibility(View.VISIBLE);
				break;
			case R.id.btnHandover:
				// Passing the current position switches to the other side. For example, 1 (back)
				// opens the first front-facing camera and sets cameraPosition to 0.
				changeCameraByCode(cameraPosition);
				break;
			case R.id.btnCamera:
				// The preview stops until the picture callback restarts it, and so does the button.
				view.setEnabled(false);
				mCamera.takePicture(mShutterCallback, null, mJpegPictureCallback);
				break;
			case R.id.imgFinish:
				// Result code 2 closes the screen without saving, and the intent carries no
				// extras.
				Intent intent = new Intent();
				getActivity().setResult(2, intent);
				getActivity().finish();
				break;
			case R.id.btnFlash:
				// The tag holds the mode set by init, by the last click or by a switch to the back
				// camera (see flashTag).
				int mode = (Integer) view.getTag();

				Log.e("CameraFragment", "btnFlash+mode=" + mode);
				if (mode == flashTag[0]) {
					Parameters params = mCamera.getParameters();
					/* 关闭闪光灯 */
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(params);
					TextView txt = (TextView) view;
					txt.setText(flashText[1]);
					txt.setTag(flashTag[1]);
				} else if (mode == flashTag[1]) {
					Parameters params = mCamera.getParameters();
					/* 自动闪光灯 */
					params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
					mCamera.setParameters(params);
					TextView txt = (TextView) view;
					txt.setText(flashText[2]);
					txt.setTag(flashTag[2]);
				} else if (mode == flashTag[2]) {
					Parameters params = mCamera.getParameters();
					/* 开启闪光灯 */
					params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					mCamera.setParameters(params);
					TextView txt = (TextView) view;
					txt.setText(flashText[0]);
					txt.setTag(flashTag[0]);
				}

				break;
			case R.id.imgOk:
				Intent intents = new Intent();

				// Saves the last captured bitmap, then finishes with result code 1 through
				// CameraActivity.mInstance instead of getActivity().
				saveBitmap(bitmap);
				getActivity().setResult(1, intents);
				CameraActivity.mInstance.finish();
				break;
			}
		}
	};
	/**
	 * The last captured photo after cropping and rotation. The picture callback sets it and
	 * saveBitmap reads it when the user accepts.
	 */
	Bitmap bitmap = null;
	PictureCallback mJpegPictureCallback = new PictureCallback() {

		/* 在这个回调方法中将拍摄到的照片传递过来 */
		public void onPictureTaken(byte[] data, Camera camera) {
			// With null data the preview stays stopped and the capture button stays disabled,
			// since only this branch restarts both.
			if (null != data) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				mCamera.stopPreview();
				Log.e("原图 bitmap w", bitmap.getWidth() + "");
				Log.e("原图 bitmap h", bitmap.getHeight() + "");
				// Crops with ImageUtil.incise(400, 400), then turns back-camera frames 90 degrees
				// and front-camera frames 270, to match the portrait display orientation that
				// setCameraParams sets.
				bitmap = ImageUtil.incise(bitmap, 400, 400);
				if (cameraPosition == 1) {
					bitmap = ImageUtil.rotaingBitmap(90, bitmap); // 旋转90度
				} else {
					bitmap = ImageUtil.rotaingBitmap(270, bitmap); // 旋转270度
				}
				// Restarts the preview and re-enables the capture button that the click handler
				// disabled, so a retake can follow.
				mCamera.startPreview();
				btnCamera.setEnabled(true);
				Log.e("bitmap w", bitmap.getWidth() + "");
				Log.e("bitmap h", bitmap.getHeight() + "");
				// Swaps the live view for the result view, which holds the retake and accept
				// buttons.
				layoutCamera.setVisibility(View.GONE);
				layoutHas.setVisibility(View.VISIBLE);
				imgImage.setImageBitmap(bitmap);
			}
		}

	};

	/* 发生了快门事件 ,按下快门瞬间会发生的事件 */
	ShutterCallback mShutterCallback = new ShutterCallback() {
		public void onShutter() {
			Log.i(TAG, "myShutterCallback:onShutter...");
		}
	};

	/**
	 * Measures JPEG sizes in a byte buffer, then writes mBitmap to filePath.
	 */
	public void saveBitmap(Bitmap mBitmap) {
		ByteArrayOutputStream baos = null;
		baos = new ByteArrayOutputStream();
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		int options = 100;
		// Qualities run 100, 100, 90, 80 and so on, until the buffer is under 33 KB, because
		// integer division by 1024 stays above 32 from 33792 bytes up. If it is still that large
		// at quality 0, the next pass uses -10 and compress throws IllegalArgumentException.
		while (baos.toByteArray().length / 1024 > 32) {
			baos.reset();
			// 保存质量 0--100
			mBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}

		ByteArrayInputStream isBm = null;
		isBm = new ByteArrayInputStream(baos.toByteArray());
		BitmapFactory.decodeStream(isBm, null, null);
		// new File(filePath) throws NullPointerException when no filePath argument was given.
		File myCaptureFile = new File(filePath);
		FileOutputStream fOut = null;
		try {
			// If the file cannot be opened, the exception is only printed and fOut stays null for
			// the calls below.
			fOut = new FileOutputStream(myCaptureFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// The file gets mBitmap at quality 100, whatever quality the loop above reached.
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* 初始化Camera */
	private void initCameraView() {
		frameLayout = (FrameLayout) mainView.findViewById(R.id.layoutCamera);
		try {
			// Camera.open() without an id opens the first back-facing camera, which matches
			// cameraPosition's starting value of 1.
			mCamera = Camera.open();// open camera

		} catch (Exception e) {
			// The camera is busy or missing: the screen closes without a photo.
			getActivity().finish();
			return;
		}
		preview = new CameraPreview(getActivity(), mCamera);
		frameLayout.addView(preview);
		// The bars cover the screen outside a centred square as wide as the screen. A 1080×1920
		// screen gives (1920 - 1080) / 2 = 420-pixel bars, leaving a 1080-pixel gap when the
		// layout spans the full height.
		int viewHeight = (AppData.screenHeight - AppData.screenWidth) / 2;
		View viewTop = new View(getActivity());
		viewTop.setBackgroundColor(getActivity().getResources().getColor(
				R.color.black));
		View viewBottom = new View(getActivity());
		viewBottom.setBackgroundColor(getActivity().getResources().getColor(
				R.color.black));
		// Added after the preview, so they draw on top of it, because a FrameLayout draws its
		// children in the order they were added.
		frameLayout.addView(viewTop, AppData.screenWidth, viewHeight);
		frameLayout.addView(viewBottom, AppData.screenWidth, viewHeight);
		// 下面两个添加的view，布局变为正在上（top）下（bottom）显示。
		FrameLayout.LayoutParams paramsTop = (FrameLayout.LayoutParams) viewTop
				.getLayoutParams();
		FrameLayout.LayoutParams paramsBottom = (FrameLayout.LayoutParams) viewBottom
				.getLayoutParams();
		paramsTop.gravity = Gravity.TOP;
		paramsBottom.gravity = Gravity.BOTTOM;
		// Runs only after addView, because setCameraParams reads the preview's FrameLayout params.
		setCameraParams(mCamera, true);
	}

	/* 释放Camera */
	public void relaseCamera() {

		// With the null check, onStop and surfaceDestroyed can both call this; a second call finds
		// mCamera null and does nothing.
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onStop() {
		// Releases the camera whenever the fragment stops, and onStart reopens it on the next
		// start.
		relaseCamera();
		super.onStop();
	}

	/**
	 * 根据屏幕宽度适配分辨率，设置Camera的pictureSize和previewSize
	 * 
	 * @param camera
	 * @param supportFocus
	 *            设置是否支持自动聚焦
	 */
	private void setCameraParams(Camera camera, boolean supportFocus) {
		Log.e("camera", camera.toString());
		camera.setDisplayOrientation(90); // 旋转90度才是人正常的方向

		// 设置相机拍照保存的图片的格式、大小
		Camera.Parameters params = camera.getParameters();
		// 设置图片格式
		params.setPictureFormat(PixelFormat.JPEG);
		List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();// 拍摄的尺寸列表
		// Sorted by width only, so "first match" below means the narrowest width, not the smallest
		// height.
		Collections.sort(pictureSizes, new CameraSizeComparator());// 按升序排序
		Camera.Size pictureSizeT = null;
		// Stops at the first size whose height covers the screen width. If none does, pictureSizeT
		// is left at the last, widest size. With screen width 1080 and sizes 640×480, 1280×720 and
		// 1920×1080, it picks 1920×1080.
		for (int i = 0; i < pictureSizes.size(); i++) {
			// 在竖屏的情况下， 图片的高，应大于屏幕的宽
			pictureSizeT = pictureSizes.get(i);
			if (pictureSizeT.height >= AppData.screenWidth) {
				Log.e("cameraSize", "cameraSize.H" + pictureSizeT.height);
				Log.e("cameraSize", "cameraSize.W" + pictureSizeT.width);
				break;
			}
		}
		params.setPictureSize(pictureSizeT.width, pictureSizeT.height);
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) preview
				.getLayoutParams();
		p.gravity = Gravity.CENTER_VERTICAL;// 因为下面要按比例缩放，所以要重新设置gravity
		// 设置预览尺寸
		List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
		Collections.sort(previewSizes, new CameraSizeComparator());

		Camera.Size previewSize = null;
		for (Camera.Size size : previewSizes) {
			// 在竖屏的情况下， 预览的高，应大于屏幕的宽
			if (size.height >= AppData.screenWidth) {
				previewSize = size;
				Log.e("previewSize", "previewSize.height = "
						+ previewSize.height + "   previewSize.width="
						+ previewSize.width);
				break;
			}
		}
		// 找不到合适的，直接取分辨率最高的
		if (previewSize == null) {
			previewSize = previewSizes.get(previewSizes.size() - 1);
		}
		// 将预览的宽设为按照屏幕宽
		float scaleW = (float) AppData.screenWidth / previewSize.height;
		Log.e("缩放比例", "scaleW" + scaleW);
		// 使用预览的宽*scale作为预览的高度。
		p.height = (int) (previewSize.width * scaleW);
		// Width and height are swapped for the 90-degree display, so the view keeps the camera's
		// aspect ratio and is as wide as the screen.
		p.width = (int) (previewSize.height * scaleW);
		preview.setLayoutParams(p);
		// The camera takes its own unswapped landscape size.
		params.setPreviewSize(previewSize.width, previewSize.height);

		// 设置相机硬件参数
		if (supportFocus) {
			// 自动聚焦
			params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			// Only the back camera passes true here and gets auto flash. Continuous-picture focus
			// is preferred, then auto focus, and the focus mode is left unchanged if neither is
			// supported.
			List<String> focusModes = params.getSupportedFocusModes();
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}

		// 参数设置到Camera中
		camera.setParameters(params);
	}

	/**
	 * 比较器，按宽度升序排列尺寸列表
	 */
	public class CameraSizeComparator implements Comparator<Camera.Size> {
		/**
		 * Sizes of equal width compare as equal, and Collections.sort, which is stable, keeps
		 * their list order.
		 */
		public int compare(Camera.Size lhs, Camera.Size rhs) {
			return (lhs.width == rhs.width) ? 0
					: ((lhs.width > rhs.width) ? 1 : -1);
		}
	}

	/**
	 * Asks the package manager whether the device declares the camera feature.
	 */
	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	@SuppressLint("NewApi")
	private void changeCameraByCode(int cameraPosition) {
		// Scans cameras in id order and opens the first one facing the other side. If none
		// matches, nothing is released or opened and cameraPosition is unchanged.
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = 0;
		cameraCount = Camera.getNumberOfCameras();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			Log.e("cameraInfo.facing", "cameraInfo.facing = " + cameraInfo.facing);

			if (cameraPosition == 1) {
				// 现在是后置， 变更为前置
				Log.e("cameraPosition", "cameraPosition = " + cameraPosition);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {// 准备切换前置
					Log.e("change to front", "change to front");
					// The held camera is released first, because opening a second camera while one
					// is open can fail.
					relaseCamera();
					mCamera = Camera.open(i);
					// open第几个摄像头， , 切换后要重新设置预览
					setCameraParams(mCamera, false);
					// The front camera gets no flash setup, so the flash button is hidden.
					btnFlash.setVisibility(View.INVISIBLE);
					// Points the existing surface at the new camera, restarts the preview and
					// re-enables the capture button.
					preview.resetPreview(mCamera);
					// The this. prefix is needed because the parameter shadows the field.
					this.cameraPosition = 0;
					break;
				}
			} else {
				// 現在是前置， 變更為後置
				Log.e("cameraPosition", "cameraPosition = " + cameraPosition);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {// 切換後置
					Log.e("change to back", "change to back");
					relaseCamera();
					mCamera = Camera.open(i);
					// open第几个摄像头, 切换后要重新设置预览
					setCameraParams(mCamera, true);
					// setCameraParams set the back camera to auto flash, so the button shows that.
					btnFlash.setTag(flashTag[2]);
					btnFlash.setText(flashText[2]);
					btnFlash.setVisibility(View.VISIBLE);
					preview.resetPreview(mCamera);
					this.cameraPosition = 1;
					break;
				}
			}

		}

	}

	/*
	 * 相机预览
	 */
	public class CameraPreview extends SurfaceView implements
			SurfaceHolder.Callback {
		SurfaceHolder mHolder = null;
		/**
		 * The preview's own reference, separate from the fragment's mCamera. resetPreview replaces
		 * it after a switch, and the surface callbacks use it.
		 */
		Camera mCamera = null;

		@SuppressWarnings("deprecation")
		public CameraPreview(Context context, Camera camera) {
			super(context);
			mCamera = camera;

			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);
			// Push buffers were required for camera previews on older platform versions; later
			// versions ignore the setting.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * A failed setPreviewDisplay is only printed, and the preview is started regardless.
		 */
		public void resetPreview(Camera camera) {
			mCamera = camera;
			try {
				mCamera.setPreviewDisplay(mHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}

			mCamera.startPreview();
			btnCamera.setEnabled(true);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// The Surface has been created, now tell the camera where to draw
			// the preview.
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (IOException e) {
				Log.d(TAG, "Error setting camera preview: " + e.getMessage());
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {

			// Without a surface there is nothing to attach the preview to.
			if (mHolder.getSurface() == null) {
				return;
			}

			// stop preview before making changes
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
			}

			// Re-attaching and restarting picks up the new surface size or format.
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();

			} catch (Exception e) {
				Log.d(TAG, "Error starting camera preview: " + e.getMessage());
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releases the fragment's camera together with its surface; onStop then finds mCamera
			// null.
			relaseCamera();
			Log.e("surfaceDestroyed", "surfaceDestroyed");

		}

	}

}// CameraFragment

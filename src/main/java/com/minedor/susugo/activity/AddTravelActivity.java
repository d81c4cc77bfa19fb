/*
 * Lets the user build a trip from a start date, a number of days, a country and one of two trip
 * types, and returns it to the calling screen. The date comes from a bottom popup with year, month
 * and day pickers, which writes startDate as yyyy-MM-dd. The country comes back from
 * ChoiceCountryActivity under result code 1010. The OK button needs all three values. It then
 * returns them with setResult(1010) and closes. While the popup is open, Back only dismisses the
 * popup.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.view.MyPopWindow;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.simonvt.numberpicker.NumberPicker;

public class AddTravelActivity extends BaseActivity {

	TextView txtStartDate = null;
	LinearLayout layoutDate = null;
	LinearLayout layoutCountry = null;
	NumberPicker nbYear = null;
	NumberPicker nbMonth = null;
	NumberPicker nbDay = null;
	Button btnNext = null;
	Button btnOk = null;
	LinearLayout layoutDataPick = null;
	RadioGroup radioGroup = null;
	EditText edtDays = null;
	private RelativeLayout bg;
	
	int layoutDataPickHeight = 0;
	/**
	 * Stays null until the popup's next button is pressed; the OK check relies on this.
	 */
	String startDate = null;
	String days = null;
	String country = null;
	/**
	 * The default matches radioType1, so a trip saved without touching the radio group gets this
	 * type.
	 */
	String type = "01801";
	MyPopWindow popWindow = null;
	TextView txtCountry = null;
	private RelativeLayout rl_whole;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_add_travel);
		super.onCreate(savedInstanceState);
		findViews();
		init();
	}	

	private void findViews(){
		layoutCountry = (LinearLayout)findViewById(R.id.layoutCountry);
		layoutDate = (LinearLayout)findViewById(R.id.layoutDate);
		txtStartDate = (TextView)findViewById(R.id.txtStartDate);
		txtCountry = (TextView)findViewById(R.id.txtCountry);
		btnOk = (Button)findViewById(R.id.btnOk);
		radioGroup = (RadioGroup)findViewById(R.id.radioGroupType);
		edtDays = (EditText)findViewById(R.id.edtDays);
		rl_whole = (RelativeLayout) findViewById(R.id.rl_whole);
	}
	
	private void init(){
		initHead(R.string.travel_add, true, false, null);
		layoutDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePopWin();
			}
		});
		layoutCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddTravelActivity.this, ChoiceCountryActivity.class);
				// The picked country comes back in onActivityResult, which matches result code
				// 1010 and ignores the request code.
				startActivityForResult(intent, 1010);
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Days are read only when OK is tapped. Any non-empty text passes and is sent
				// exactly as typed.
				days = edtDays.getText().toString();
				if (days.equals("") || startDate == null
						|| country == null) {
					ToastUtil.showToast(AddTravelActivity.this, R.string.travel_hint);
				} else {
					Intent intent = new Intent();
					// The date is turned into a timestamp-style string, "yyyy-MM-dd 00:00:00.0",
					// meaning midnight of the chosen day.
					intent.putExtra("start_date", startDate + " 00:00:00.0");
					intent.putExtra("days", days);
					intent.putExtra("country", country);
					intent.putExtra("type", type);
					// The caller must read result code 1010 to receive the extras start_date,
					// days, country and type.
					setResult(1010, intent);
					finish();
				}	
			}
		});
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int checkedId) {
				if (checkedId == R.id.radioType1) {
					type = "01801";
				} else if (checkedId == R.id.radioType2) {
					type = "01802";
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == 1010){
			country = data.getExtras().getString("country");
			txtCountry.setText(country);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//显示年月日期选择弹窗
	public void showDatePopWin(){
		// A new popup view is inflated on every call. The picker fields, bg and layoutDataPick are
		// rebound to it, and rl_whole is replaced by the popup's own rl_whole.
		View view = View.inflate(this, R.layout.view_popwindow_travel_date_select, null);
		btnNext = (Button)view.findViewById(R.id.btnNext);
		nbYear = (NumberPicker)view.findViewById(R.id.numberPickerYear);
		nbMonth = (NumberPicker)view.findViewById(R.id.numberPickerMonth);
		nbDay = (NumberPicker)view.findViewById(R.id.numberPickerDay);
		rl_whole = (RelativeLayout) view.findViewById(R.id.rl_whole);
		bg = (RelativeLayout) view.findViewById(R.id.bg);
		layoutDataPick = (LinearLayout)view.findViewById(R.id.layoutDataPick);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
		// The lowest year is the current year taken from the device clock; the highest is fixed at
		// 2114.
		int year = Integer.parseInt(simpleDateFormat.format(new Date()));
		nbYear.setMinValue(year);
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
		
		popWindow = new MyPopWindow(this, view, bg, layoutDataPick, MyPopWindow.PLACE_BOTTOM);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int year = nbYear.getValue();
				String month = "";
				String day = "";
				// Values up to 9 get a leading zero: month 3 becomes "03", and day 12 stays "12".
				if(nbMonth.getValue() <= 9){
					month = "0" + nbMonth.getValue();
				}else{
					month = "" + nbMonth.getValue();
				}
				if(nbDay.getValue() <= 9){
					day = "0" + nbDay.getValue();
				}else{
					day = "" + nbDay.getValue();
				}
				// For example, year Y, month 3 and day 12 produce "Y-03-12".
				startDate = year + "" + "-" + month + "" + "-" + day + "" ;
				txtStartDate.setText(startDate);
				popWindow.dismiss();
			}
		});
		// Tapping the popup's outer area closes it without changing startDate.
		rl_whole.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popWindow.dismiss();
			}
		});
		popWindow.showPopupWindow();
	}
	
	/**
	 * Only month changes are handled; year changes are ignored. For example, month 4 limits days
	 * to 30, and month 2 always limits them to 28, whatever the year.
	 */
	NumberPicker.OnValueChangeListener onValueChangedListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			switch (picker.getId()) {
			case R.id.numberPickerMonth:
				if(newVal == 1 || newVal == 3 || newVal == 5 || newVal == 7 || newVal == 8 || newVal == 10 || newVal == 12){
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

	@Override
	public void onBackPressed() {
		// If the date popup is showing, Back closes it and the activity stays open.
		if (popWindow != null && popWindow.isShowing()) {
			popWindow.dismiss();
		} else{
			super.onBackPressed();
		}
		
	}

}

/*
 * Lets the user pick a date and time in a dialog and writes the choice into a TextView. A
 * constructor splits the starting timestamp (seconds since the epoch) into date and time strings.
 * showExitGameAlert builds the dialog and seeds the pickers from those strings, and its listeners
 * keep year through minute in step and rebuild timeStr and timestamp through showDate. The confirm
 * button copies timeStr into the target view, while the optional unlimited item sets timestamp to
 * 0 instead. Callers read the result with getTimeStamp and getTimeStr after the dialog closes.
 */
package com.branolio.gain.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.branolio.gain.R;
import com.branolio.gain.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Picker {
	
	private boolean showUnlimited = false;	// 是否显示无限定 
	
	/**
	 * Seconds since the epoch; it is set to 0 when the unlimited item is chosen.
	 */
	private long timestamp = -1;
	
	private Activity activity;
	
	private String timeStr;	// ex: 2014-7-15 11:50
	
	/**
	 * Filled only when initDateTime gets a positive time: dates holds year, 1-based month and day,
	 * and times holds hour and minute.
	 */
	private String[] dates, times;
	
	/**
	 * month is zero-based, as Calendar and DatePicker use it.
	 */
	private int year, month, day, hour, minute;
	
	/**
	 * 构造器
	 * @param activity
	 * @param timestamp
	 */
	public Picker(Activity activity, long timestamp) {
		this.activity = activity;
		// This gets the raw argument, so a zero or negative timestamp leaves dates and times null
		// and the dialog opens at the current time, while this.timestamp still falls back to now.
		initDateTime(timestamp);
		if (timestamp > 0) {
			this.timestamp = timestamp;
		} else {
			this.timestamp = System.currentTimeMillis()/1000;
		}
		this.timeStr = TimeUtil.getStrTimeFromLong(this.timestamp*1000, "yyyy-MM-dd HH:mm");
	}
	
	/**
	 * 构造器，通过参数 showUnlimited 可以决定是否显示无限定项
	 * @param activity
	 * @param timestamp
	 * @param showUnlimited
	 */
	public Picker(Activity activity, long timestamp, boolean showUnlimited) {
		this.activity = activity;
		this.showUnlimited = showUnlimited;
		initDateTime(timestamp);
		if (timestamp > 0) {
			this.timestamp = timestamp;
		} else {
			this.timestamp = System.currentTimeMillis()/1000;
		}
		this.timeStr = TimeUtil.getStrTimeFromLong(this.timestamp*1000, "yyyy-MM-dd HH:mm");
	}
	
	/*
	 * 将时间戳赋值给当前时间(年、月、日、时、分)
	 */
	public void initDateTime(long time) {
		if (time > 0) {
			// Seconds are multiplied by 1000 because the formatter is given milliseconds here.
			String timeTemp = TimeUtil.getStrTimeFromLong(time*1000, "yyyy-MM-dd");
			dates = timeTemp.split("-");
			timeTemp = TimeUtil.getStrTimeFromLong(time*1000, "HH:mm");
			times = timeTemp.split(":");
		}
	}
	
	public void showExitGameAlert(final TextView tv) {
		final AlertDialog dlg = new AlertDialog.Builder(activity).create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
		
		Window window = dlg.getWindow();
		window.setContentView(R.layout.picker);
		final TextView tips = (TextView) window.findViewById(R.id.picker_tips);
		final DatePicker datePicker = (DatePicker) window.findViewById(R.id.picker_date);
		TimePicker timePicker = (TimePicker) window.findViewById(R.id.picker_time);
		timePicker.setIs24HourView(true);
		resizeTimerPicker(timePicker);
		TextView confirm = (TextView) window.findViewById(R.id.picker_confirm);
		
		//当前时间
		Calendar c = Calendar.getInstance();
        // The current time is the default; the branches below overwrite it when a start time was
        // given.
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
		// 监听 Date 改变
		datePicker.init(year, month, day,
				new DatePicker.OnDateChangedListener() {
					
					@Override
					public void onDateChanged(DatePicker view, int year2, int monthOfYear, int dayOfMonth) {
						year = year2;
						month = monthOfYear;
						day = dayOfMonth;
						showDate(year, month, day, hour, minute, tips);
					}
				});
		
		// 初始化 Date
		if (dates != null && dates.length > 0) {
			// The month in the string is 1-based, so 1 is subtracted for DatePicker.
			datePicker.updateDate(Integer.valueOf(dates[0]),
					Integer.valueOf(dates[1])-1, 
					Integer.valueOf(dates[2]));
		}
		
		// 初始化 Time
		if (times != null && times.length > 0) {
			hour = Integer.valueOf(times[0]);
			minute = Integer.valueOf(times[1]);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			// Rebuilds timeStr from the fields so the confirm button has a value even if the user
			// changes nothing.
			showDate(year, month, day, hour, minute, tips);
		} else {
			timePicker.setCurrentHour(hour);
	        timePicker.setCurrentMinute(minute);
		}
		
		// 监听 Time 改变
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hour2, int minute2) {
				hour = hour2;
				minute = minute2;
				showDate(year, month, day, hour2, minute2, tips);
			}
		});
		
		// 确定
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Writes the last value built by showDate, or the constructor's formatted text if
				// showDate never ran.
				tv.setText(timeStr);
				dlg.dismiss();
			}
		});
		
		// 是否显示无限定
		if (showUnlimited) {
			TextView unlimited = (TextView) window.findViewById(R.id.picker_unlimited);
			unlimited.setVisibility(View.VISIBLE);
			unlimited.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					timestamp = 0;
					tv.setText("无限定日期");
					dlg.dismiss();
				}
			});
		}
	}
	
	/*
	 * 设置时间
	 */
	private void showDate(int y, int month, int d, int h, int m, TextView tips) {
		// Fields are not zero-padded, so year 2014, month 6, day 15 and 11:05 give "2014-7-15
		// 11:5"; tips is not used.
		timeStr = y + "-" + (month+1) + "-" + d + " " + h + ":" + m;
		// Dividing by 1000 keeps timestamp in seconds, like the constructor argument.
		timestamp = TimeUtil.getLongTime(timeStr, "yyyy-MM-dd HH:mm")/1000;
	}
	
	/**
	 * 不足版本避免报错
	 * @param tp
	 */
	@SuppressLint("NewApi")
	private void resizeTimerPicker(TimePicker tp) {
		List<NumberPicker> npList = findNumberPicker(tp);
		int currentapiVersion = Build.VERSION.SDK_INT;
		for (NumberPicker np : npList) {
			// Below Honeycomb the loop stops on its first pass, so no margins change.
			if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB) {
				break;
			}
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) np.getLayoutParams();
			// The negative top and bottom margins shrink the vertical space each NumberPicker
			// takes.
			params.setMargins(10, -10, 10, -10);
		}
	}
	
	/**
	 * 遍历ViewGroup下所有的NumberPicker
	 * @param viewGroup
	 * @return
	 */
	private List<NumberPicker> findNumberPicker(ViewGroup viewGroup) {
		List<NumberPicker> npList = new ArrayList<NumberPicker>();
		if (null != viewGroup) {
			View child = null;
			// The search is depth-first: a nested LinearLayout that yields any NumberPicker ends
			// it, and that list is returned in place of the pickers gathered at this level.
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				child = viewGroup.getChildAt(i);
				if (child instanceof NumberPicker) {
					npList.add((NumberPicker) child);
				} else if (child instanceof LinearLayout) {
					List<NumberPicker> result = findNumberPicker((ViewGroup) child);
					if (result.size() > 0) {
						return result;
					}
				}
			}
		}
		return npList;
	}
	
	public long getTimeStamp() {
		return timestamp;
	}
	
	public String getTimeStr() {
		return timeStr;
	}
}

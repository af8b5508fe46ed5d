/*
 * Converts between date strings, millisecond timestamps and relative Chinese labels, using
 * SimpleDateFormat with the default locale and time zone. On a parse failure, the parse helpers
 * print the stack trace and return null or 0. Units differ between methods: converTime and
 * getDayNum take seconds, while displayTime and isToday take milliseconds.
 */
package com.branolio.gain.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
	
	/**
	 * 
	 * @param user_time String
	 * @return 毫秒时间戳字符串
	 */
	public static String getTime(String user_time)  {
		
		String re_time = null;
		// Input in yyyy.MM.dd form parses to local midnight of that day, returned as a millisecond
		// string. Unparseable input leaves re_time null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
		try {
			Date d;
			d = sdf.parse(user_time);
			long l = d.getTime();
      String str = String.valueOf(l);
      re_time = str;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return re_time;
	}


	/**
	 * 
	 * @param user_time String
	 * @return long
	 */
	public static Long getLongTime(String user_time)  {
		
		// Unparseable input returns 0, which cannot be told apart from the epoch itself.
		long re_time = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
		try {
			re_time = sdf.parse(user_time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return re_time;
	}
	
	/**
	 * 
	 * @param user_time String
	 * @return long
	 */
	public static Long getLongTime(String user_time, String strFormat)  {
		
		long re_time = 0;
		SimpleDateFormat sdf = new SimpleDateFormat(strFormat, Locale.getDefault());
		try {
			re_time = sdf.parse(user_time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return re_time;
	}
	
	/**
	 * 
	 * @param cc_time
	 * @return
	 */
	public static String getStrTime(String cc_time, String strDateFormat) {
		
		SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.getDefault());
		// A non-numeric cc_time makes Long.valueOf throw NumberFormatException, which is not
		// caught here.
		long lcc_time = Long.valueOf(cc_time);
		String re_StrTime = sdf.format(new Date(lcc_time));

		return re_StrTime;
	}

	/**
	 * 
	 * @param lcc_time
	 * @return
	 */
	public static String getStrTimeFromLong(long lcc_time, String strDateFormat) {
		
		SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.getDefault());
		String re_StrTime = sdf.format(new Date(lcc_time));

		return re_StrTime;
	}

	/**
	 * 转换时间戳
	 * 
	 */
	public static String converTime(long timestamp) {
		
		long currentSeconds = System.currentTimeMillis() / 1000;
		// Here timestamp is in seconds. A gap of 7200 is above 3600 but not above 86400, so it
		// gives 7200/3600 = "2小时前". A gap of 90000 gives "1天前". The boundaries are strict, so a
		// gap of exactly 60, or a negative gap from a future timestamp, gives "刚刚".
		long timeGap = currentSeconds - timestamp;
		String timeStr = null;
		if (timeGap > 24 * 60 * 60) {// 1天以上
			timeStr = timeGap / (24 * 60 * 60) + "天前";
		} else if (timeGap > 60 * 60) {// 1小时-24小时
			timeStr = timeGap / (60 * 60) + "小时前";
		} else if (timeGap > 60) {// 1分钟-59分钟
			timeStr = timeGap / 60 + "分钟前";
		} else {// 1秒钟-59秒钟
			timeStr = "刚刚";
		}
		return timeStr;
	}
	
	public static String getLastMonth() {

		DateFormat df = new SimpleDateFormat("M", Locale.getDefault());
		Date date = new Date();
		String now = df.format(date);
		int month = Integer.parseInt(now);
		// January wraps to 12, so the result is always a month from 1 to 12 followed by 月.
		if (month - 1 == 0) {
			month = 12;
		} else {
			month = month - 1;
		}
		return month + "月";
	}

	public static String getDayNum(long targetTime)  {

		DateFormat df = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
		Date date = new Date();
		String now = df.format(date);
		// Formatting now and parsing it back gives local midnight today, so the countdown is
		// measured from the start of today.
		long currentTime = getLongTime(now);//当前时间
		
		long temp = (targetTime*1000 - currentTime);//距到期的毫秒数

		String result = "任务已过期";
		if(temp>=0){
			// Integer division rounds down. For example, a target 36 hours after today's midnight
			// gives 129600000/86400000 = 1 day. Any target later today gives 0, and only targets
			// before today's midnight are reported as expired.
			temp = temp / (24 * 60 * 60 * 1000);
			result = temp+"天后到期";
		}
		return result;
	}
	
	
	/**
	 * 获取显示的时间，今天，昨天，几月几号
	 * @param timestamp
	 * @return
	 */
	public static String displayTime(long timestamp) {
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("M月d日", Locale.getDefault());		
		//先得到当日0点的时间
		long currentSeconds = System.currentTimeMillis();
		// Epoch milliseconds count from UTC, so removing the remainder modulo 86400000 gives the
		// start of the current UTC day.
		long currentStart = currentSeconds - currentSeconds % (86400*1000);
		
		long timeGap = (currentStart - timestamp) / 1000;
		String timeStr = null;
		// A timestamp at or after that start gives 今天, including future ones. One up to 86400 s
		// before the start gives 昨天. Older timestamps are formatted as M月d日 in local time.
		if (timeGap <= 0) // 今天
			timeStr = "今天";
		else if (timeGap > 0 && timeGap <= (60*60*24)) // 昨天
			timeStr = "昨天";
		else// 1天以上
			timeStr = sdf.format(timestamp);
		return timeStr;
	}
	
	public static boolean isToday(long timestamp){
		
		//先得到当日0点的时间
		long currentSeconds = System.currentTimeMillis();
		// Uses the same UTC day start as displayTime, so isToday is true exactly when displayTime
		// would return 今天.
		long currentStart = currentSeconds - currentSeconds % (86400*1000);
		
		long timeGap = (currentStart - timestamp) / 1000;
		
		if (timeGap <= 0){
			return true;
		}
		return false;
	}
}

/*
 * Builds a device identifier from three values read through PhoneInfo, kept in one lazily created
 * static instance. toString joins the non-empty values in field order and returns the result of
 * MD5.getMD5ofStr on that text. getDeviceUUID returns that string, or null if any step throws.
 */
package com.branolio.gain.util;

import android.content.Context;
import android.text.TextUtils;

public final class GCGainUUID {
	
	private String mImei;
	private String mImsi;
	private String mMac;
	/**
	 * Created on the first getDeviceUUID call and reused afterwards, so later calls return the
	 * same string without reading PhoneInfo again.
	 */
	private static GCGainUUID instance = null;
	
	public GCGainUUID(String mac, String imei, String imsi) {
     this.mMac = mac;
     this.mImei = imei;
     this.mImsi = imsi;
	} 

	public static final String getDeviceUUID(Context mContext) {
		try {
		  if (instance == null) {
		    instance = new GCGainUUID(PhoneInfo.getImei(mContext), PhoneInfo.getImsi(mContext), PhoneInfo.getLocalMacAddress(mContext));
		  }
    	return instance.toString();
		} catch (Exception e) {
    	e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 拼装【mac地址、imei、imsi】的字符串
	 * @return
	 */
	private String getOriginString() {
		
		StringBuffer originBuff = new StringBuffer();
	
		// Null or empty parts are skipped rather than appended as "null", so the hashed text holds
		// only the values actually present.
		if (!TextUtils.isEmpty(mMac)) {
			originBuff.append(mMac);
		}
		if (!TextUtils.isEmpty(mImei)) {
			originBuff.append(mImei);
		}
		if (!TextUtils.isEmpty(mImsi)) {
			originBuff.append(mImsi);
		}

    return originBuff.toString();
	}

	@Override
	public String toString() {
		
		MD5 md5 = new MD5();
		return md5.getMD5ofStr(getOriginString());
	}
}

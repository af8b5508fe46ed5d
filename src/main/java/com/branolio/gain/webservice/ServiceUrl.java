/*
 * Builds request targets for ClientRequest from a function name and parallel key and value arrays.
 * Either getService gives a path for getJson with getParams, the POST form body, or
 * getServiceValue gives a full GET URL. Version, device and token are always added, and null
 * values become empty strings. Building a URL also writes GCApp.tempLog, which ClientRequest
 * copies into its access log.
 */
package com.branolio.gain.webservice;

import com.branolio.gain.util.GCApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ServiceUrl {

	private final String TAG = this.getClass().getSimpleName();
	
	public final String VERSION = "1.7.1";	// 客户端版本号
	public final int DEV_TYPE = 2; // 设备类型
	
	private String fun;
	private boolean isUpgrade;
	
	/**
	 * keys[i] pairs with values[i]; both arrays must be set before getParams, setTempLog or
	 * non-upgrade getServiceValue, and values needs at least keys.length entries.
	 */
	private Object[] keys, values;
	
	public static final String HOST_URL = "http://api.host.example/",
			WEB_APK_URL = "http://files.host.example/updateapp/android-latest.apk";
	
	public static final String UPGRADE_URL = HOST_URL + "check.php?";
	
	public void setServiceKey(String...keys) {
		this.keys = keys;
	}
	
	public void setServiceValue(Object...values) {
		this.values = values;
	}
		
	/**
	 * 构造URL
	 */
	public ServiceUrl(String fun) {	
		
		this.fun = fun;
	}
	
	public ServiceUrl(boolean isUpgrade) {
		
		this.isUpgrade = isUpgrade;
	}
	
	/**
	 * Writes a short tempLog naming only fun, because the POST path appends its own parameters to
	 * the log.
	 */
	public String getService() {
		
		GCApp.tempLog = "service=" + fun;
		return HOST_URL + fun;	
 	}
	
	public List<NameValuePair> getParams() {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The token goes first so that the log line below can drop it with subList(1, size).
		params.add(new BasicNameValuePair("token", GCApp.secretToken));
		params.add(new BasicNameValuePair("version", VERSION));
		params.add(new BasicNameValuePair("device", String.valueOf(DEV_TYPE)));
		String temp = "";
		for (int i = 0; i < keys.length; i ++) {
			temp = "";
			if (values[i] != null) {
				temp = values[i].toString();
			}
			params.add(new BasicNameValuePair(keys[i].toString(), temp));
		}
		System.out.println(TAG + "************ServiceName = " + HOST_URL + fun);
		// 不输出token
		System.out.println(TAG + "************post_params = " + params.subList(1, params.size()).toString());
		return params;
	}
	
	public String getServiceValue() {
		
		StringBuffer stb = new StringBuffer();
		String tempValue = "";
		
		// Upgrade mode ignores fun, keys and values, giving HOST_URL +
		// "check.php?version=1.7.1&device=2".
		if (!isUpgrade) {
			
			for (int i = 0; i < keys.length; i ++) {
				String temp = "*****************" + keys[i] + " = ";
				if (values[i] == null) {
					temp += "";
				} else {
					temp += values[i];
				}
				System.out.println(temp);
			}
			
			// With fun "login", keys {"name"} and values {"a b"}, this yields
			// ".../login?version=1.7.1&device=2&token=<token>&name=a+b", since URLEncoder turns
			// the space into "+".
			stb.append(HOST_URL)
				.append(fun)
				.append("?version=").append(VERSION)
				.append("&device=").append(DEV_TYPE)				
				.append("&token=").append(GCApp.secretToken);
						
			for (int i = 0; i < keys.length; i ++) {
				tempValue = "";
				if (values[i] != null) {
					tempValue = values[i].toString();
				}
				try {
					stb.append("&").append(keys[i]).append("=").append(URLEncoder.encode(tempValue, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			setTempLog();
		} else {
			stb.append(HOST_URL).append("check.php?")
				.append("version=").append(VERSION)
				.append("&device=").append(DEV_TYPE);
			
		}	
		// 输出时隐藏token
		String logUrl = stb.toString();
		// Only the printed copy is masked with "***"; the returned URL keeps the token.
		if (GCApp.secretToken != null && GCApp.secretToken.length() > 0) {
			logUrl = logUrl.replace(GCApp.secretToken, "***");
		}
		System.out.println(TAG + "************ServiceUrl = " + logUrl);
		return stb.toString();
	}
	
	public void setTempLog() {
		StringBuffer stb = new StringBuffer();
		stb.append("service=").append(fun)
			.append(", version=").append(VERSION)
			.append(", device=").append(DEV_TYPE)
			.append(", token=").append(GCApp.secretToken);
		String tempValue = "";		
		for (int i = 0; i < keys.length; i ++) {
			tempValue = "";
			if (values[i] != null) {
				tempValue = values[i].toString();
			}
			try {
				stb.append(", ").append(keys[i]).append("=").append(URLEncoder.encode(tempValue, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		GCApp.tempLog = stb.toString();
	}
	
	/**
	 * Printing the object runs getServiceValue, so it also logs the URL and, outside upgrade mode,
	 * rewrites tempLog.
	 */
	@Override
	public String toString() {
		return getServiceValue();
	}
}

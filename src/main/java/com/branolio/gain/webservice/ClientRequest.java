/*
 * Fetches server responses over HTTP for the app and returns them as raw text or as a parsed
 * JSONObject. GET and other single-verb calls go through HttpURLConnection, while form POSTs go
 * through a fresh Apache DefaultHttpClient. Every call first checks connectivity with getNetState
 * and returns null when offline. Each call also copies GCApp.tempLog, which ServiceUrl fills while
 * building a URL, into GCApp.accessLog. getJsonErr additionally reports problems through the
 * ErrorCodeIntfc callbacks, the offline case and a server code of 601.
 */
package com.branolio.gain.webservice;

import android.content.Context;
import android.net.ConnectivityManager;

import com.branolio.gain.common.CodeActivity;
import com.branolio.gain.common.ErrorCodeIntfc;
import com.branolio.gain.util.GCApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function 用于代理与服务器通讯<br>
 *       通过回调函数处理错误异常
 */
public class ClientRequest {

	/**
	 * Used only to reach the connectivity service in getNetState; the third constructor fills it
	 * from errorCode.
	 */
	public Context context;

	public static final String TAG = ClientRequest.class.getSimpleName();
	
	public interface NetStopIntf {
		public void netStop();

	}

	/**
	 * Target of the errorNull and error601 callbacks; only the third constructor sets it, so
	 * getJsonErr needs an instance built that way.
	 */
	public ErrorCodeIntfc errorCode;
	/**
	 * Connect timeout in milliseconds for the HttpURLConnection calls; the read timeout is fixed
	 * separately at 20000 ms, and the POST path uses neither.
	 */
	public int connectTimtout = 30000;

	public ClientRequest(Context context) {
		this.context = context;
	}

	public ClientRequest(Context context, int connectTimtout) {
		this.context = context;
		this.connectTimtout = connectTimtout;
	}

	/**
	 * errorCode must also be a CodeActivity because it is cast to one to serve as the context; any
	 * other implementation throws ClassCastException.
	 */
	public ClientRequest(ErrorCodeIntfc errorCode, int temp) {
		this.errorCode = errorCode;
		context = (CodeActivity) errorCode;
	}

	/**
	 * Response lines are joined with no line breaks, so body lines "{" and "\"a\":1}" become
	 * "{\"a\":1}". Returns null when offline, on a non-200 status or on any exception.
	 */
	public String getJson(String serviceName) {

		if (getNetState()) {

			return null;
		}
		// Reads the tempLog that ServiceUrl wrote, so the URL must be built before this call for
		// the log to describe this request.
		GCApp.accessLog = "[method=get, " + GCApp.tempLog + "]";
		URL url = null;
		InputStream inputStream = null;
		BufferedReader inputBuffReader = null;
		HttpURLConnection httpConnection = null;

		try {
			InetAddress myaddr = InetAddress
					.getByName(ServiceUrl.HOST_URL.substring(7,
							ServiceUrl.HOST_URL.length() - 1));

			System.out.println("*****************address = " + myaddr);
			url = new URL(serviceName);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setDoInput(true);
			httpConnection.setConnectTimeout(connectTimtout);
			httpConnection.setReadTimeout(20000);
			httpConnection.setRequestProperty("Accept", "*/*");
			httpConnection.addRequestProperty("Connection", "keep-alive");
			httpConnection.addRequestProperty("Connection", "keep-alive");
			httpConnection.addRequestProperty("Connection", "keep-alive");
			httpConnection.addRequestProperty("Connection", "keep-alive");
			httpConnection.connect();
			if ((inputStream = httpConnection.getInputStream()) == null) {
				if (inputBuffReader != null)
					inputBuffReader.close();
				if (inputStream != null)
					inputStream.close();
				httpConnection.disconnect();
				return null;
			} else {
				inputBuffReader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"));
				String inputLine = null;
				// For error statuses such as 404, getInputStream has already thrown, so this
				// branch sees other non-200 codes such as 204.
				if (httpConnection.getResponseCode() == 200) {
					StringBuilder json = new StringBuilder();
					while (((inputLine = inputBuffReader.readLine()) != null)) {
						json.append(inputLine);
					}
					System.out.println(TAG + "************json = "
							+ json.toString());
					return json.toString();

				} else {

					if (inputBuffReader != null)
						inputBuffReader.close();
					if (inputStream != null)
						inputStream.close();
					httpConnection.disconnect();
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputBuffReader != null)
					inputBuffReader.close();
				if (inputStream != null)
					inputStream.close();
				httpConnection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Same flow as getJson without the host lookup; type goes to setRequestMethod, so it must be a
	 * verb HttpURLConnection accepts, such as "GET" or "DELETE", or the call ends in null.
	 */
	public String getJsonByRest(String type,String serviceName) {

		if (getNetState()) {

			return null;
		}
		GCApp.accessLog = "[method=" + type + ", " + GCApp.tempLog + "]";
		URL url = null;
		InputStream inputStream = null;
		BufferedReader inputBuffReader = null;
		HttpURLConnection httpConnection = null;

		try {
			url = new URL(serviceName);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setDoInput(true);
			httpConnection.setConnectTimeout(connectTimtout);
			httpConnection.setReadTimeout(20000);
			httpConnection.setRequestMethod(type);
			httpConnection.setRequestProperty("Accept", "*/*");
			httpConnection.addRequestProperty("Connection", "keep-alive");
			httpConnection.addRequestProperty("Connection", "keep-alive");
			httpConnection.addRequestProperty("Connection", "keep-alive");
			httpConnection.addRequestProperty("Connection", "keep-alive");
			httpConnection.connect();
			if ((inputStream = httpConnection.getInputStream()) == null) {
				if (inputBuffReader != null)
					inputBuffReader.close();
				if (inputStream != null)
					inputStream.close();
				httpConnection.disconnect();
				return null;
			} else {
				inputBuffReader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"));
				String inputLine = null;
				if (httpConnection.getResponseCode() == 200) {
					StringBuilder json = new StringBuilder();
					while (((inputLine = inputBuffReader.readLine()) != null)) {
						json.append(inputLine);
					}
					System.out.println(TAG + "************json = "
							+ json.toString());
					return json.toString();

				} else {

					if (inputBuffReader != null)
						inputBuffReader.close();
					if (inputStream != null)
						inputStream.close();
					httpConnection.disconnect();
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputBuffReader != null)
					inputBuffReader.close();
				if (inputStream != null)
					inputStream.close();
				httpConnection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Sends params as a UTF-8 form body and returns the body only for status 200, otherwise null.
	 * The client's connection manager is shut down after every call, even when execute throws.
	 */
	public String getJson(String serviceName, List<NameValuePair> params) {
		if (getNetState()) {
			return null;
		}
		StringBuffer stb = new StringBuffer();
		stb.append("method=post, ");
		stb.append(GCApp.tempLog);
		// params must not be null; each pair is appended to the access log after the tempLog text.
		for (NameValuePair param : params) {
			stb.append(", ");
			stb.append(param);
		}
		GCApp.accessLog = stb.toString();
		HttpPost post = new HttpPost(serviceName);
		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(post);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				System.out.println(TAG + "POST_json = " + strResult);
				return strResult;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Unlike getJson, being offline triggers errorCode.errorNull, and a 200 body is handed to
	 * CheckCode.
	 */
	public JSONObject getJsonErr(String serviceName) {
		if (getNetState()) {
			errorCode.errorNull();
			return null;
		}
		URL url = null;
		InputStream inputStream = null;
		BufferedReader inputBuffReader = null;
		HttpURLConnection httpConnection = null;

		try {
			url = new URL(serviceName);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setDoInput(true);
			httpConnection.setConnectTimeout(connectTimtout);
			httpConnection.setReadTimeout(20000);
			httpConnection.connect();
			if ((inputStream = httpConnection.getInputStream()) == null) {
				return null;
			} else {
				inputBuffReader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"));
				String inputLine = null;
				if (httpConnection.getResponseCode() == 200) {
					StringBuilder json = new StringBuilder();
					while (((inputLine = inputBuffReader.readLine()) != null)) {
						json.append(inputLine);
					}
					System.out.println(TAG + "************json = "
							+ json.toString());
					return CheckCode(json.toString());
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputBuffReader != null)
					inputBuffReader.close();
				if (inputStream != null)
					inputStream.close();
				if (httpConnection != null)
					httpConnection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns true when there is no active network or it is unavailable, which is why every caller
	 * bails out on true.
	 */
	private boolean getNetState() {

		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager.getActiveNetworkInfo() == null
				|| !conManager.getActiveNetworkInfo().isAvailable()) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 将JSON格式的字符串转化为JSONObject，并在本方法中对601进行捕获
	 */
	private JSONObject CheckCode(String jsonStr) {

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jsonStr);
			// A code of 601 fires error601 but the object is still returned, and a missing code
			// reads as 0. Invalid JSON leaves jsonObj null.
			if (jsonObj.optInt("code") == 601) {
				errorCode.error601();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

}

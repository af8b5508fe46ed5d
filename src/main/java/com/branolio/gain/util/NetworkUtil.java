/*
 * Static helpers that read Android's ConnectivityManager and LocationManager for network and
 * location-provider state, plus blocking HTTP POST, DELETE and PUT calls on Apache HttpClient.
 * Each HTTP helper builds a new DefaultHttpClient with 10-second connect and socket timeouts and a
 * UTF-8 content charset, and sends one request. Any exception is printed and swallowed, and the
 * helper returns null. doPost hands the raw HttpResponse to the caller to read. doDelete and doPut
 * read the body into a String only on status 200, and always shut their client down.
 */
package com.branolio.gain.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class NetworkUtil {

	public static final String TAG = NetworkUtil.class.getSimpleName();

	/**
	 * 判断是否存在因特网连接(任意种类的连接)
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {

		// Stays false when the connectivity service is unavailable or there is no active network.
		boolean isConnected = false;

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connManager != null) {
			NetworkInfo info = connManager.getActiveNetworkInfo();

			// 判断网络是正在连接或者连接成功
			if (info != null && info.isConnectedOrConnecting()) {
				isConnected = true;
			}
		}
		return isConnected;
	}

	/**
	 * 判断GPS定位是否开启状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isGpsEnabled(Context context) {

		// Any enabled location provider makes this true, not only GPS. The passive provider is
		// always enabled and locates nothing by itself, so it does not count.
		LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		List<String> accessibleProviders = locationManager.getProviders(true);
		if (accessibleProviders != null) {
			// getProviders(true) lists only enabled providers. For example, [gps, passive] becomes
			// [gps] and gives true, while [passive] alone becomes [] and gives false.
			accessibleProviders.remove(LocationManager.PASSIVE_PROVIDER);
		}
		return accessibleProviders == null ? false : accessibleProviders.size() > 0;
	}

	/**
	 * 判断Wifi状态是否开启状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiEnabled(Context context) {

		ConnectivityManager mgrConn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Requires the active network to be both Wi-Fi and in the CONNECTED state, so a Wi-Fi
		// network that is still connecting gives false here but true in isWifi. The &&
		// short-circuits before any call on a null active network.
		return (mgrConn.getActiveNetworkInfo() != null && mgrConn.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED && mgrConn.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * 判断是否Wifi连接状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifi(Context context) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// Checks only the type of the active network, not whether it has finished connecting.
			if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断是否3G网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean is3G(Context context) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Any active network of TYPE_MOBILE counts, whatever its generation, because nothing finer
		// than the type is checked.
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		return false;
	}

	/**
	 * 采用Post发送网络请求 ，提交文本表单数据
	 * 
	 * @param ServiceUrl
	 *          请求链接
	 * @param PostForms
	 *          表单域
	 * @return
	 */
	public static HttpResponse doPost(String ServiceUrl, Map<String, String> PostForms) {

		// Stays null when building or executing the request throws, so callers must check for null
		// before reading the status or entity.
		HttpResponse httpResponse = null;
		try {
			HttpPost httppost = new HttpPost(ServiceUrl);
			System.out.println(TAG + "************ServiceUrl = " + ServiceUrl);
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntityBuilder.setCharset(Charset.forName("UTF-8")); // 设置请求的编码格式
			// 对请求的表单域进行填充
			Iterator<Map.Entry<String, String>> iterator = PostForms.entrySet().iterator();
			System.out.println(TAG + "************PostForms = " + PostForms.toString());
			// Each map entry becomes one text/plain UTF-8 form part. A null map throws at the
			// iterator above and is caught, so the method returns null.
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				multipartEntityBuilder.addTextBody(entry.getKey(), entry.getValue(), ContentType.create("text/plain", "UTF-8"));
			}

			HttpEntity httpEntity = multipartEntityBuilder.build();
			httppost.setEntity(httpEntity);

			// 设置请求的参数
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpParams httpParams = httpClient.getParams();
			// Parameter values are in milliseconds, so 10000 means 10 seconds for both the connect
			// timeout and the socket read timeout.
			httpParams.setParameter("http.connection.timeout", 10000); // 设置连接超时时间
			httpParams.setParameter("http.socket.timeout", 10000); // 超时设置
			httpParams.setParameter("http.protocol.content-charset", "UTF-8"); // 设置内容编码

			// 发送请求，并得到服务器的响应
			httpResponse = httpClient.execute(httppost, httpContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpResponse;
	}

	/**
	 * 采用Delete发送网络请求
	 * 
	 * @param ServiceUrl
	 *          请求链接
	 * @return 网络请求返回的数据
	 */
	public static String doDelete(String ServiceUrl) {

		// Null is returned for any status other than 200, other 2xx codes such as 204 included,
		// and for any thrown exception.
		String strResponse = null;
		HttpClient httpClient = null;
		try {
			// 创建连接服务的HttpDelete实例
			HttpDelete httpdelete = new HttpDelete(ServiceUrl);
			System.out.println(TAG + "************ServiceUrl = " + ServiceUrl);

			// 设置请求的参数
			httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpParams httpParams = httpClient.getParams();
			httpParams.setParameter("http.connection.timeout", 10000); // 设置连接超时时间
			httpParams.setParameter("http.socket.timeout", 10000); // 超时设置
			httpParams.setParameter("http.protocol.content-charset", "UTF-8"); // 设置内容编码

			HttpResponse httpResponse = httpClient.execute(httpdelete, httpContext);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 得到服务器端返回的响应信息
				strResponse = EntityUtils.toString(httpResponse.getEntity());
				System.out.println(TAG + "************Response = " + strResponse);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				// Runs whether or not the request succeeded. The body has already been copied into
				// strResponse by this point, so the returned string is unaffected.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return strResponse;
	}

	/**
	 * 采用Put发送网络请求
	 * 
	 * @param ServiceUrl
	 *          请求链接
	 * @return 网络请求返回的数据
	 */
	public static String doPut(String ServiceUrl) {

		String strResponse = null;
		HttpClient httpClient = null;
		try {
			// 创建连接服务的HttpPut实例
			HttpPut httpput = new HttpPut(ServiceUrl);
			System.out.println(TAG + "************ServiceUrl = " + ServiceUrl);

			// 设置请求的参数
			httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpParams httpParams = httpClient.getParams();
			httpParams.setParameter("http.connection.timeout", 10000); // 设置连接超时时间
			httpParams.setParameter("http.socket.timeout", 10000); // 超时设置
			httpParams.setParameter("http.protocol.content-charset", "UTF-8"); // 设置内容编码

			// The PUT carries only the URL and no entity. Response handling matches doDelete: the
			// body is returned only for status 200, and null otherwise.
			HttpResponse httpResponse = httpClient.execute(httpput, httpContext);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 得到服务器端返回的响应信息
				strResponse = EntityUtils.toString(httpResponse.getEntity());
				System.out.println(TAG + "************Response = " + strResponse);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return strResponse;
	}
}

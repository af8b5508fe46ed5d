package com.branolio.gain.common;

/**
 * Share result callbacks. ShareCodeActivity only ever passes 1, meaning success.
 */
public interface SharePlatIntfc {
	/**
	 * 发送到新浪微博
	 * @param resultCode 1.分享成功
	 */
	void shareToSina(int resultCode);
	/**
	 * 发送到腾讯微博
	 * @param resultCode 1.分享成功
	 */
	void shareToTctWeibo(int resultCode);
	/**
	 * 发送到微信朋友圈
	 * @param resultCode 1.分享成功
	 */
	void shareToWMoments(int resultCode);
	/**
	 * 发送到QQ空间
	 * @param resultCode 1.分享成功
	 */
	void shareToQzone(int resultCode);
}

/*
 * Holds the Tencent QQ app id as a shared constant.
 */
package com.branolio.gain.share;

public interface ConstantsQzone {
	
	/**
	 * 腾讯app id
	 */
	public static final String  APP_ID				= "YOUR_QQ_APP_ID";
	
}

// Stand-in for the Tencent QQ / Qzone SDK (not served): only the members this app calls.
package com.tencent.tauth;

/**
 * The error a failed QQ / Qzone call reports.
 */
public class UiError {
}

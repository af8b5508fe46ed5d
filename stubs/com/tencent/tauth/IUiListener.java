// Stand-in for the Tencent QQ / Qzone SDK (not served): only the members this app calls.
package com.tencent.tauth;

/**
 * The outcome of a QQ / Qzone call.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}

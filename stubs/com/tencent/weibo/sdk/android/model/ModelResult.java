// Stand-in for the Tencent Weibo SDK (not served): only the members this app calls.
package com.tencent.weibo.sdk.android.model;

/**
 * The result of a Tencent Weibo request.
 */
public class ModelResult {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

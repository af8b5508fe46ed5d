package com.branolio.gain.common;

/**
 * 错误码监听。
 */
public interface ErrorCodeIntfc {

    /**
     * 请求返回为空。
     */
    void errorNull();

    /**
     * 登录已失效。代表Activity会finish
     * 需要重新登录，刷新Token。
     */
    void error601Finish();

    /**
     * 登录已失效。代表Activity会finish
     * 需要重新登录。
     */
    void error603Finish();

    /**
     * 登录已失效。
     * 需要重新登录，刷新Token。
     */
    void error601();

    /**
     * 登录已失效。
     * 需要重新登录。
     */
    void error603();

    /**
     * 登录已失效。
     * 需要重新登录，刷新Token。
     */
    void error601Refresh();
}

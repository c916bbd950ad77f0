package cn.com.bellavan.asca.face;

import cn.com.bellavan.asca.bean.Result;

/**
 * Receives the live check outcome on the main thread, including transport errors.
 */
public interface  LiveCallback {
    /**
     * success 成功
     *
     * @param result          Result
     */
    void success(Result result);

    /**
     * fail 失败
     *
     * @param result          Result
     */
    void fail(Result result);
}

/*
 * Callback pair through which the face-verification flow reports its final Result.
 */
package cn.com.bellavan.asca.face;

import cn.com.bellavan.asca.bean.Result;

public interface FaceCallback {
    void success(Result result);

    void fail(Result result);
}

/*
 * Drives a face-verification flow as a chain of signed JSON POSTs around the ZIMFacade SDK. A
 * getFaceInit overload starts an authentication request. When its status is "success",
 * getFaceToken sends the returned requestId with device meta info to get a certifyId and launches
 * SDK verification; on SDK code 1000, getFaceQuery fetches the final outcome. Every request
 * carries the same header set, with a DIGEST over its JSON body, and goes through the shared
 * static RetrofitService. Each step reports to one FaceCallback: success comes only from the query
 * step, and fail covers transport errors or any non-success reply.
 */
package cn.com.bellavan.asca.face;

import android.content.Context;
import android.util.Log;

import cn.com.bellavan.asca.api.Constants;
import cn.com.bellavan.asca.api.RetrofitHelper;
import cn.com.bellavan.asca.api.RetrofitService;
import cn.com.bellavan.asca.bean.Result;

import com.alibaba.fastjson.JSON;
import com.alipay.face.api.ZIMCallback;
import com.alipay.face.api.ZIMFacade;
import com.alipay.face.api.ZIMFacadeBuilder;
import com.alipay.face.api.ZIMResponse;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FaceUtil {
    /**
     * Created once when the class loads and shared by every request, so RetrofitHelper's singleton
     * must be usable at that point.
     */
    private static RetrofitService service = RetrofitHelper.getInstance().getServer();

    /**
     * This ID_PRO variant sends the ID number and real name for checking. callbackUrl and
     * outerOrderNo are fixed values on every call.
     */
    public static void getFaceInit(Context mContext, String easyFlag, String idCardNum, String realName, FaceCallback callback) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("authType", "ID_PRO");
        paramMap.put("idCardNum", idCardNum);
        paramMap.put("realName", realName);
        paramMap.put("callbackUrl", "-1");
        paramMap.put("outerOrderNo", "Android");
        // The same json string is both signed and sent as the body, so the DIGEST covers exactly
        // the bytes posted. Changing one without the other would make them disagree.
        final String json = JSON.toJSONString(paramMap);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");
        headerMap.put("REQUEST_ACTION", "EXT_FACE_AUTH_INIT");
        headerMap.put("APP_KEY", "YOUR_APP_KEY");
        // DIGEST is generateSignature applied to the body with the app secret appended, then
        // trimmed of surrounding whitespace.
        headerMap.put("DIGEST", RetrofitHelper.generateSignature(json.concat("YOUR_APP_SECRET")).trim());
        RequestBody body = RequestBody.create(Constants.POST_TYPE, json);
        // The call runs on a new thread. The later observeOn overrides the io one for delivery, so
        // onNext and onError, and with them the FaceCallback, run on the Android main thread.
        service.post(headerMap, body).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Observer<Result>() {
                    public void onCompleted() {
                    }

                    // Transport or conversion errors get a fresh Result in which only errorMsg is
                    // assigned, holding the stack trace.
                    public void onError(Throwable e) {
                        Result result = new Result();
                        Result.ResultCode resultCode = new Result.ResultCode();
                        resultCode.errorMsg = Log.getStackTraceString(e);
                        result.setResult(resultCode);
                        callback.fail(result);
                    }

                    public void onNext(Result result) {
                        // Only the exact, case-sensitive status "success" moves on; anything else
                        // hands the server's Result to fail unchanged.
                        if (result.getResult().getResult().equals("success")) {
                            // The requestId issued here links the token and query calls to this
                            // authentication.
                            FaceUtil.getFaceToken(mContext, easyFlag, "ID_PRO", result.getRequestId(), callback);
                        } else {
                            callback.fail(result);
                        }
                    }
                });
    }

    /**
     * This ID_PLUS variant sends no identity fields. Otherwise it builds the request and handles
     * the reply exactly as the ID_PRO overload does, passing "ID_PLUS" on.
     */
    public static void getFaceInit(Context mContext, String easyFlag, FaceCallback callback) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("authType", "ID_PLUS");
        paramMap.put("callbackUrl", "-1");
        paramMap.put("outerOrderNo", "Android");
        final String json = JSON.toJSONString(paramMap);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");
        headerMap.put("REQUEST_ACTION", "EXT_FACE_AUTH_INIT");
        headerMap.put("APP_KEY", "YOUR_APP_KEY");
        headerMap.put("DIGEST", RetrofitHelper.generateSignature(json.concat("YOUR_APP_SECRET")).trim());
        RequestBody body = RequestBody.create(Constants.POST_TYPE, json);
        service.post(headerMap, body).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Observer<Result>() {
                    public void onCompleted() {
                    }

                    public void onError(Throwable e) {
                        Result result = new Result();
                        Result.ResultCode resultCode = new Result.ResultCode();
                        resultCode.errorMsg = Log.getStackTraceString(e);
                        result.setResult(resultCode);
                        callback.fail(result);
                    }

                    public void onNext(Result result) {
                        if (result.getResult().getResult().equals("success")) {
                            FaceUtil.getFaceToken(mContext, easyFlag, "ID_PLUS", result.getRequestId(), callback);
                        } else {
                            callback.fail(result);
                        }
                    }
                });
    }

    /**
     * Second step: exchanges the requestId for a certifyId, then runs SDK face verification with
     * it when easyFlag is "1". easyFlag must be non-null, since equals is called on it.
     */
    private static void getFaceToken(Context mContext, String easyFlag, String authType, String requestID, FaceCallback callback) {
        if (easyFlag.equals("1")) {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("requestId", requestID);
            // Device meta info is gathered from the SDK on the calling thread, which is the main
            // thread when this is reached from getFaceInit's onNext.
            paramMap.put("metaInfo", ZIMFacade.getMetaInfos(mContext));
            final String json = JSON.toJSONString(paramMap);
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("Content-Type", "application/json");
            // Uses a different REQUEST_ACTION from init; the header and DIGEST construction are
            // otherwise the same.
            headerMap.put("REQUEST_ACTION", "EXT_APP_GET_FACE_AUTH_TOKEN");
            headerMap.put("APP_KEY", "YOUR_APP_KEY");
            headerMap.put("DIGEST", RetrofitHelper.generateSignature(json.concat("YOUR_APP_SECRET")).trim());
            RequestBody body = RequestBody.create(Constants.POST_TYPE, json);
            service.post(headerMap, body).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    new Observer<Result>() {
                        public void onCompleted() {
                        }

                        // A failure at this step drops the earlier init reply and reports only the
                        // stack trace.
                        public void onError(Throwable e) {
                            Result result = new Result();
                            Result.ResultCode resultCode = new Result.ResultCode();
                            resultCode.errorMsg = Log.getStackTraceString(e);
                            result.setResult(resultCode);
                            callback.fail(result);
                        }

                        public void onNext(Result result) {
                            // On status "success" the reply's certifyId is used; otherwise the
                            // server's Result goes to fail.
                            if (result.getResult().getResult().equals("success")) {
                                Map<String, String> config = new HashMap<>();

                                config.put("ext_params_key_screen_orientation", "ext_params_val_screen_land");
                                config.put("ext_params_key_use_video", "true");
                                config.put("ext_params_key_ocr_bottom_button_color", "#0D57AD");
                                config.put("ext_params_key_face_progress_color", "#0D57AD");
                                // The certifyId from the token reply identifies the session to the
                                // SDK, whose outcome comes back through response.
                                ZIMFacadeBuilder.create(mContext).verify(result.getCertifyId(), true, new ZIMCallback() {
                                    public boolean response(ZIMResponse response) {
                                        // Code 1000 counts as passed and leads to the result query
                                        // with an empty verifyMsg. A null response or any other
                                        // code ends the flow with fail.
                                        if (response != null && 1000 == response.code) {
                                            FaceUtil.getFaceQuery(easyFlag, requestID, "", callback);
                                        } else {
                                            // The token-response Result is reused. Codes without a
                                            // mapped message keep the server's earlier errorMsg
                                            // and get only the new errorCode; a null response
                                            // leaves it as the server sent it.
                                            if (response != null) {
                                                // errorCode becomes the SDK code as text; for
                                                // example, 2006 becomes "2006", even for codes with
                                                // no mapped message.
                                                result.getResult().errorCode = String.valueOf(response.code);
                                                if (response.code == 2006) {
                                                    result.getResult().errorMsg = "刷脸失败，认证未通过。";
                                                } else if (response.code == 2003) {
                                                    result.getResult().errorMsg = "客户端设备时间错误。";
                                                } else if (response.code == 2002) {
                                                    result.getResult().errorMsg = "网络错误。";
                                                } else if (response.code == 1003) {
                                                    result.getResult().errorMsg = "验证中断。";
                                                } else if (response.code == 1001) {
                                                    result.getResult().errorMsg = "系统错误。";
                                                }
                                            }
                                            callback.fail(result);
                                        }
                                        return true;
                                    }
                                });
                            } else {
                                callback.fail(result);
                            }
                        }
                    });
        } else if (easyFlag.equals("2")) {
        }
    }

    /**
     * Final step: asks the server for the authentication outcome by requestId. easyFlag "1" sends
     * only requestId, while "2" also sends verifyMsg.
     */
    private static void getFaceQuery(String easyFlag, String requestID, String verifyMsg, FaceCallback callback) {
        if (easyFlag.equals("1")) {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("requestId", requestID);
            final String json = JSON.toJSONString(paramMap);
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("Content-Type", "application/json");
            headerMap.put("REQUEST_ACTION", "EXT_GET_APP_FACE_AUTH_RESULT");
            headerMap.put("APP_KEY", "YOUR_APP_KEY");
            headerMap.put("DIGEST", RetrofitHelper.generateSignature(json.concat("YOUR_APP_SECRET")).trim());
            RequestBody body = RequestBody.create(Constants.POST_TYPE, json);
            service.post(headerMap, body).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    new Observer<Result>() {
                        public void onCompleted() {
                        }

                        public void onError(Throwable e) {
                            // Unlike the earlier steps, errors here are also logged before being
                            // turned into a fail Result.
                            Log.e("Throwable===", Log.getStackTraceString(e));
                            Result result = new Result();
                            Result.ResultCode resultCode = new Result.ResultCode();
                            resultCode.errorMsg = Log.getStackTraceString(e);
                            result.setResult(resultCode);
                            callback.fail(result);
                        }

                        public void onNext(Result result) {
                            if (result.getResult().getResult().equals("success")) {
                                // Success needs two checks: status "success" and errorCode "1".
                                // For example, status "success" with errorCode "0" goes to fail,
                                // and a null errorCode throws NullPointerException.
                                if (result.getResult().getErrorCode().equals("1")) {
                                    callback.success(result);
                                } else {
                                    callback.fail(result);
                                }
                            } else {
                                callback.fail(result);
                            }
                        }
                    });
        } else if (easyFlag.equals("2")) {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("requestId", requestID);
            // verifyMsg is sent in this branch only; otherwise the request matches the "1" branch.
            paramMap.put("verifyMsg", verifyMsg);
            final String json = JSON.toJSONString(paramMap);
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("Content-Type", "application/json");
            headerMap.put("REQUEST_ACTION", "EXT_GET_APP_FACE_AUTH_RESULT");
            headerMap.put("APP_KEY", "YOUR_APP_KEY");
            headerMap.put("DIGEST", RetrofitHelper.generateSignature(json.concat("YOUR_APP_SECRET")).trim());
            RequestBody body = RequestBody.create(Constants.POST_TYPE, json);
            service.post(headerMap, body).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    new Observer<Result>() {
                        public void onCompleted() {
                        }

                        public void onError(Throwable e) {
                            Log.e("Throwable===", Log.getStackTraceString(e));
                            Result result = new Result();
                            Result.ResultCode resultCode = new Result.ResultCode();
                            resultCode.errorMsg = Log.getStackTraceString(e);
                            result.setResult(resultCode);
                            callback.fail(result);
                        }

                        public void onNext(Result result) {
                            if (result.getResult().getResult().equals("success")) {
                                // Follows the same two-level rule as the "1" branch: status
                                // "success" and errorCode "1" are both needed for success.
                                if (result.getResult().getErrorCode().equals("1")) {
                                    callback.success(result);
                                } else {
                                    callback.fail(result);
                                }
                            } else {
                                callback.fail(result);
                            }
                        }
                    });
        }
    }
}

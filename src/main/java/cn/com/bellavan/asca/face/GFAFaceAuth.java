/*
 * Runs signed JSON requests against a face-authentication backend and drives the ZIMFacade
 * verification screen, reporting the final outcome through a FaceCallback or LiveCallback. Every
 * step serializes a map to JSON, derives a DIGEST header from that JSON, posts it through the
 * shared Retrofit service, and starts the next step only when the response's result string is
 * "success". Identity checks chain getFaceInit, then getFaceToken (which opens the SDK screen),
 * then getFaceQuery; comparison checks chain getLiveInit, then getLiveToken, then getLiveQuery.
 * Transport errors and non-success responses end a chain through the callback's fail method. init
 * is the only place ZIMFacade is installed with a Context.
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

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GFAFaceAuth {
    /**
     * Built once when the class loads and shared by every request, so all steps go through the
     * same server configuration from RetrofitHelper.
     */
    private static RetrofitService service = RetrofitHelper.getInstance().getServer();


    /**
     * Installs the face SDK with the given Context; the later getMetaInfos and ZIMFacadeBuilder
     * calls use the SDK this sets up.
     */
    public static void init(Context context) {
        ZIMFacade.install(context);
    }
    /**
     * getFaceLine获取线路
     *
     * @param context 上下文
     */
    public static void getFaceLine(final Context context,String idcard,String realName,final FaceCallback faceCallback) {
        // An empty HashMap serializes to "{}", so this request carries no parameters and is told
        // apart from the others only by its REQUEST_ACTION header.
        String json = JSON.toJSONString(new HashMap<>());
        // The digest input is the exact JSON string that becomes the body, followed by the secret.
        // It must be computed from the final JSON, because any later change to the body would no
        // longer match DIGEST.
        String sign = RetrofitHelper.generateSignature(json.concat("YOUR_SIGN_SECRET")).trim();

        Map<String,String> headMaps = new HashMap<>();
        headMaps.put("Content-Type", "application/json");
        // Every call posts through the same service method; the REQUEST_ACTION header is what
        // selects the backend operation for each step.
        headMaps.put("REQUEST_ACTION","GET_FACE_AUTH_LINE");
        headMaps.put("APP_KEY", "YOUR_APP_KEY");
        headMaps.put("DIGEST", sign);

        RequestBody requestBody = RequestBody.create(Constants.POST_TYPE, json);
        Observable<Result> observable = service.post(headMaps, requestBody);

        // subscribeOn moves the network call off the calling thread. The last observeOn wins, so
        // onNext and onError run on the Android main thread, and callbacks invoked from them may
        // touch the UI.
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A transport or parsing failure is wrapped in a new Result holding only a
                        // ResultCode whose errorMsg is the full stack trace. That way fail always
                        // receives a Result, whether the server refused or the request never
                        // completed.
                        Result result = new Result();

                        Result.ResultCode resultCode = new Result.ResultCode();
                        resultCode.errorMsg = Log.getStackTraceString(e);
                        result.setResult(resultCode);
                        faceCallback.fail(result);
                    }

                    @Override
                    public void onNext(Result result) {
                        // Only the exact string "success" continues the flow. The returned face
                        // line, together with idcard and realName unchanged, is handed to
                        // FaceUtil, which takes over from here.
                        if (result.getResult().getResult().equals("success")){
                            FaceUtil.getFaceInit(context,result.getFaceAuthLine(),idcard,realName,faceCallback);
                        }else {
                            faceCallback.fail(result);
                        }
                    }
                });

    }

    /**
     * Same line request as the overload above, but it hands off to the FaceUtil variant that takes
     * no identity fields.
     */
    public static void getFaceLine(final Context context,final FaceCallback faceCallback) {
        String json = JSON.toJSONString(new HashMap<>());
        String sign = RetrofitHelper.generateSignature(json.concat("YOUR_SIGN_SECRET")).trim();

        Map<String,String> headMaps = new HashMap<>();
        headMaps.put("Content-Type", "application/json");
        headMaps.put("REQUEST_ACTION","GET_FACE_AUTH_LINE");
        headMaps.put("APP_KEY", "YOUR_APP_KEY");
        headMaps.put("DIGEST", sign);

        RequestBody requestBody = RequestBody.create(Constants.POST_TYPE, json);
        Observable<Result> observable = service.post(headMaps, requestBody);

        observable.subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Result result = new Result();

                        Result.ResultCode resultCode = new Result.ResultCode();
                        resultCode.errorMsg = Log.getStackTraceString(e);
                        result.setResult(resultCode);
                        faceCallback.fail(result);
                    }

                    @Override
                    public void onNext(Result result) {
                        // Any result other than "success" is passed to fail as the server sent it,
                        // so the caller sees the server's own result code.
                        if (result.getResult().getResult().equals("success")){
                            FaceUtil.getFaceInit(context,result.getFaceAuthLine(),faceCallback);
                        }else {
                            faceCallback.fail(result);
                        }
                    }
                });

    }

    /**
     * getFaceInit 通用认证初始化
     *
     * @param context          上下文
     */
    public static void getFaceInit(final Context context, final FaceCallback faceCallback) {
        // Init request for the ID_PLUS type, which sends no ID number or name. callbackUrl "-1"
        // and outerOrderNo "Android" are fixed values sent with every init in this class.
        Map<String,String> map = new HashMap<>();
        map.put("authType","ID_PLUS");
        map.put("callbackUrl","-1");
        map.put("outerOrderNo","Android");

        String json = JSON.toJSONString(map);
        String sign = RetrofitHelper.generateSignature(json.concat("YOUR_SIGN_SECRET")).trim();

        Map<String,String> headMaps = new HashMap<>();
        headMaps.put("Content-Type", "application/json");
        headMaps.put("REQUEST_ACTION","EXT_FACE_AUTH_INIT");
        headMaps.put("APP_KEY", "YOUR_APP_KEY");
        headMaps.put("DIGEST", sign);

        RequestBody requestBody = RequestBody.create(Constants.POST_TYPE, json);
        Observable<Result> observable = service.post(headMaps, requestBody);

        observable.subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Result result = new Result();

                        Result.ResultCode resultCode = new Result.ResultCode();
                        resultCode.errorMsg = Log.getStackTraceString(e);
                        result.setResult(resultCode);
                        faceCallback.fail(result);
                    }

                    @Override
                    public void onNext(Result result) {
                        if (result.getResult().getResult().equals("success")){
                            // The requestId issued by init is the key that ties the following
                            // token and query requests to this authentication.
                            getFaceToken(context,result.getRequestId(),faceCallback);
                        }else {
                            faceCallback.fail(result);
                        }
                    }
                });

    }

    /**
     * getFaceInit 通用认证初始化
     *
     * @param context          上下文
     */
    public static void getFaceInit(final Context context, String idCard,String realName,final FaceCallback faceCallback) {
        // Init request for the ID_PRO type: the ID number and real name go in the signed body next
        // to the same fixed callbackUrl and outerOrderNo.
        Map<String,String> map = new HashMap<>();
        map.put("authType","ID_PRO");
        map.put("idCardNum",idCard);
        map.put("realName",realName);
        map.put("callbackUrl","-1");
        map.put("outerOrderNo","Android");

        String json = JSON.toJSONString(map);
        String sign = RetrofitHelper.generateSignature(json.concat("YOUR_SIGN_SECRET")).trim();

        Map<String,String> headMaps = new HashMap<>();
        headMaps.put("Content-Type", "application/json");
        headMaps.put("REQUEST_ACTION","EXT_FACE_AUTH_INIT");
        headMaps.put("APP_KEY", "YOUR_APP_KEY");
        headMaps.put("DIGEST", sign);

        RequestBody requestBody = RequestBody.create(Constants.POST_TYPE, json);
        Observable<Result> observable = service.post(headMaps, requestBody);

        observable.subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Builds the same error Result as the other steps, only in a different
                        // statement order; the object fail receives is identical.
                        Result.ResultCode resultCode = new Result.ResultCode();
                        resultCode.errorMsg = Log.getStackTraceString(e);

                        Result result = new Result();
                        result.setResult(resultCode);
                        faceCallback.fail(result);
                    }

                    @Override
                    public void onNext(Result result) {
                        if (result.getResult().getResult().equals("success")){
                            // Continues exactly like the ID_PLUS init: the requestId goes on to
                            // getFaceToken with the same callback.
                            getFaceToken(context,result.getRequestId(),faceCallback);
                        }else {
                            faceCallback.fail(result);
                        }
                    }
                });

    }

    /**
     * getFaceToken 获取Token
     *
     * @param context 上下文
     */
    private static void getFaceToken(final Context context, final String requestId, final FaceCallback faceCallback) {
        Map<String,String> map = new HashMap<>();
        map.put("requestId",requestId);
        // Device meta info comes from the installed SDK and goes to the backend together with
        // requestId; the backend's reply carries the certifyId used for the verify screen below.
        map.put("metaInfo", ZIMFacade.getMetaInfos(context));

        String json = JSON.toJSONString(map);
        String sign = RetrofitHelper.generateSignature(json.concat("YOUR_SIGN_SECRET")).trim();

        Map<String,String> headMaps = new HashMap<>();
        headMaps.put("Content-Type", "application/json");
        headMaps.put("REQUEST_ACTION","EXT_APP_GET_FACE_AUTH_TOKEN");
        headMaps.put("APP_KEY", "YOUR_APP_KEY");
        headMaps.put("DIGEST", sign);

        RequestBody requestBody = RequestBody.create(Constants.POST_TYPE, json);
        Observable<Result> observable = service.post(headMaps, requestBody);

        observable.subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Result result = new Result();

                        Result.ResultCode resultCode = new Result.ResultCode();
                        resultCode.errorMsg = Log.getStackTraceString(e);
                        result.setResult(resultCode);
                        faceCallback.fail(result);
                    }

                    @Override
                    public void onNext(final Result result) {
                        if (result.getResult().getResult().equals("success")){
                            Map<String, String> extParams = new HashMap<String, String>();
                            // 刷脸界面扩展参数
                            extParams.put("ext_params_key_screen_orientation",
                                    "ext_params_val_screen_land");
                            extParams.put("ext_params_key_use_video", "true");
                            extParams.put("ext_params_key_ocr_bottom_button_color","#0D57AD");
                            extParams.put("ext_params_key_face_progress_color","#0D57AD");
                            // Opens the SDK verification for the certifyId returned by the token
                            // step. The outcome arrives asynchronously in response(), not as a
                            // return value of verify.
                            ZIMFacadeBuilder.create(context).verify(result.getCertifyId(), true, new ZIMCallback() {

                                public boolean response(ZIMResponse response) {
                                    // Response code 1000 is the only outcome that moves on to
                                    // querying the backend. A null response or any other code ends
                                    // the flow with fail.
                                    if (null != response && 1000 == response.code) {
                                        // 查询认证结果
                                        getFaceQuery(requestId,faceCallback);

                                    } else {

                                        if (response != null) {
                                            // The token-step Result captured in onNext is reused
                                            // as the failure report: its errorCode is overwritten
                                            // with the SDK code in text form. For example,
                                            // response.code 2002 gives errorCode "2002" and the
                                            // network-error message.
                                            result.getResult().errorCode = String.valueOf(response.code);

                                            // Messages are set only for codes 2006, 2003, 2002,
                                            // 1003 and 1001. Any other code keeps whatever
                                            // errorMsg the token response already held.
                                            if (response.code == 2006){
                                                result.getResult().errorMsg = "刷脸失败，认证未通过。";
                                            }else if (response.code == 2003){
                                                result.getResult().errorMsg = "客户端设备时间错误。";
                                            }else if (response.code == 2002){
                                                result.getResult().errorMsg = "网络错误。";
                                            }else if (response.code == 1003){
                                                result.getResult().errorMsg = "验证中断。";
                                            }else if (response.code == 1001){
                                                result.getResult().errorMsg = "系统错误。";
                                            }
                                        }

                                        // Reached both for a null response, where errorCode stays
                                        // as the server sent it, and for every code other than
                                        // 1000.
                                        faceCallback.fail(result);
                                    }

                                    // Returns true for every response, success or failure.
                                    return true;
                                }
                            });
                        }else {
                            faceCallback.fail(result);
                        }
                    }
                });

    }

    /**
     * getFaceQuery 认证结果查询
     *
     */
    private static void getFaceQuery(String requestId,final FaceCallback faceCallback) {
        // The query identifies the authentication only by the requestId from init; no SDK data is
        // sent.
        Map<String,String> map = new HashMap<>();
        map.put("requestId",requestId);

        String json = JSON.toJSONString(map);
        String sign = RetrofitHelper.generateSignature(json.concat("YOUR_SIGN_SECRET")).trim();

        Map<String,String> headMaps = new HashMap<>();
        headMaps.put("Content-Type", "application/json");
        headMaps.put("REQUEST_ACTION","EXT_GET_APP_FACE_AUTH_RESULT");
        headMaps.put("APP_KEY", "YOUR_APP_KEY");
        headMaps.put("DIGEST", sign);

        RequestBody requestBody = RequestBody.create(Constants.POST_TYPE, json);
        Observable<Result> observable = service.post(headMaps, requestBody);

        observable.subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Result result = new Result();

                        Result.ResultCode resultCode = new Result.ResultCode();
                        resultCode.errorMsg = Log.getStackTraceString(e);
                        result.setResult(resultCode);
                        faceCallback.fail(result);
                    }

                    @Override
                    public void onNext(Result result) {
                        if (result.getResult().getResult().equals("success")){
                            // Success needs two checks: the call's result must be "success" and
                            // its errorCode must be "1". For example, result "success" with
                            // errorCode "0" still goes to fail.
                            if (result.getResult().getErrorCode().equals("1")){
                                faceCallback.success(result);
                            }else {
                                faceCallback.fail(result);
                            }

                        }else {
                            faceCallback.fail(result);
                        }
                    }
                });

    }

    /**
     * getLiveInit 人脸核验初始化
     *
     * @param context          上下文
     */
    public static void getLiveInit(final Context context, String compareReqId, final LiveCallback liveCallback) {
        // Comparison init: the PV_FV type together with the caller's compareReqId, plus the same
        // fixed callbackUrl and outerOrderNo as the identity inits.
        Map<String,String> map = new HashMap<>();
        map.put("compareReqId",compareReqId);
        map.put("authType","PV_FV");
        map.put("callbackUrl","-1");
        map.put("outerOrderNo","Android");

        String json = JSON.toJSONString(map);
        String sign = RetrofitHelper.generateSignature(json.concat("YOUR_SIGN_SECRET")).trim();

        Map<String,String> headMaps = new HashMap<>();
        headMaps.put("Content-Type", "application/json");
        headMaps.put("REQUEST_ACTION","EXT_FACE_AUTH_INIT");
        headMaps.put("APP_KEY", "YOUR_APP_KEY");
        headMaps.put("DIGEST", sign);

        RequestBody requestBody = RequestBody.create(Constants.POST_TYPE, json);
        Observable<Result> observable = service.post(headMaps, requestBody);

        observable.subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Result result = new Result();

                        Result.ResultCode resultCode = new Result.ResultCode();
                        resultCode.errorMsg = Log.getStackTraceString(e);
                        result.setResult(resultCode);
                        liveCallback.fail(result);
                    }

                    @Override
                    public void onNext(Result result) {
                        if (result.getResult().getResult().equals("success")){
                            // Both the face line chosen by the backend and the requestId are
                            // forwarded; the line decides in getLiveToken how verification
                            // proceeds.
                            getLiveToken(context,result.getFaceAuthLine(),result.getRequestId(),liveCallback);
                        }else {
                            liveCallback.fail(result);
                        }
                    }
                });

    }

    /**
     * getLiveToken 获取Token
     *
     * @param context 上下文
     */
    private static void getLiveToken(final Context context, final String faceLine, final String requestId,
                                     final LiveCallback liveCallback) {
        // Face line "1" takes the same path as getFaceToken: a signed token request with device
        // meta info, then the SDK verify screen.
        if (faceLine.equals("1")){
            Map<String,String> map = new HashMap<>();
            map.put("requestId",requestId);
            map.put("metaInfo",ZIMFacade.getMetaInfos(context));

            String json = JSON.toJSONString(map);
            String sign = RetrofitHelper.generateSignature(json.concat("YOUR_SIGN_SECRET")).trim();

            Map<String,String> headMaps = new HashMap<>();
            headMaps.put("Content-Type", "application/json");
            headMaps.put("REQUEST_ACTION","EXT_APP_GET_FACE_AUTH_TOKEN");
            headMaps.put("APP_KEY", "YOUR_APP_KEY");
            headMaps.put("DIGEST", sign);

            RequestBody requestBody = RequestBody.create(Constants.POST_TYPE, json);
            Observable<Result> observable = service.post(headMaps, requestBody);

            observable.subscribeOn(Schedulers.newThread())
                    .observeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Result>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Same stack-trace wrapping as the other steps, but reported through
                            // LiveCallback.
                            Result result = new Result();

                            Result.ResultCode resultCode = new Result.ResultCode();
                            resultCode.errorMsg = Log.getStackTraceString(e);
                            result.setResult(resultCode);
                            liveCallback.fail(result);
                        }

                        @Override
                        public void onNext(final Result result) {
                            if (result.getResult().getResult().equals("success")){
                                Map<String,String> extParams = new HashMap<String,String>();
                                // 刷脸界面扩展参数
                                extParams.put("ext_params_key_screen_orientation",
                                        "ext_params_val_screen_land");
                                extParams.put("ext_params_key_use_video", "true");
                                extParams.put("ext_params_key_ocr_bottom_button_color","#0D57AD");
                                extParams.put("ext_params_key_face_progress_color","#0D57AD");
                                // The certifyId comes from this step's token response. The
                                // anonymous callback keeps faceLine and requestId so the query can
                                // be sent without extra state.
                                ZIMFacadeBuilder.create(context).verify(result.getCertifyId(), true, new ZIMCallback() {

                                    public boolean response(ZIMResponse response) {
                                        // As in the identity flow, only code 1000 leads to the
                                        // backend query. An empty verifyMsg is passed because
                                        // faceLine here is "1", so getLiveQuery leaves it out of
                                        // the body.
                                        if (null != response && 1000 == response.code) {
                                            // 查询认证结果
                                            getLiveQuery(faceLine,requestId,"",liveCallback);

                                        } else {

                                            if (response != null) {
                                                // Overwrites the token response's errorCode with the
                                                // SDK code and maps the same five codes to messages
                                                // before reporting fail through LiveCallback.
                                                result.getResult().errorCode = String.valueOf(response.code);

                                                if (response.code == 2006){
                                                    result.getResult().errorMsg = "刷脸失败，认证未通过。";
                                                }else if (response.code == 2003){
                                                    result.getResult().errorMsg = "客户端设备时间错误。";
                                                }else if (response.code == 2002){
                                                    result.getResult().errorMsg = "网络错误。";
                                                }else if (response.code == 1003){
                                                    result.getResult().errorMsg = "验证中断。";
                                                }else if (response.code == 1001){
                                                    result.getResult().errorMsg = "系统错误。";
                                                }
                                            }

                                            liveCallback.fail(result);
                                        }

                                        // Returns true for every response, as in the identity
                                        // flow.
                                        return true;
                                    }
                                });
                            }else {
                                liveCallback.fail(result);
                            }
                        }
                    });
        }else if (faceLine.equals("2")){

        }

    }

    /**
     * getLiveQuery 认证结果查询
     *
     */
    private static void getLiveQuery(String faceLine, String requestId, String verifyMsg,final LiveCallback liveCallback) {
        Map<String,String> map = new HashMap<>();
        map.put("requestId",requestId);
        // verifyMsg goes into the body only for face line "2". From the shown caller faceLine is
        // always "1", so the signed body holds just requestId.
        if (faceLine.equals("2")){
            map.put("verifyMsg",verifyMsg);
        }

        String json = JSON.toJSONString(map);
        String sign = RetrofitHelper.generateSignature(json.concat("YOUR_SIGN_SECRET")).trim();

        Map<String,String> headMaps = new HashMap<>();
        headMaps.put("Content-Type", "application/json");
        headMaps.put("REQUEST_ACTION","EXT_GET_APP_FACE_AUTH_RESULT");
        headMaps.put("APP_KEY", "YOUR_APP_KEY");
        headMaps.put("DIGEST", sign);

        RequestBody requestBody = RequestBody.create(Constants.POST_TYPE, json);
        Observable<Result> observable = service.post(headMaps, requestBody);

        observable.subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Result result = new Result();

                        Result.ResultCode resultCode = new Result.ResultCode();
                        resultCode.errorMsg = Log.getStackTraceString(e);
                        result.setResult(resultCode);
                        liveCallback.fail(result);
                    }

                    @Override
                    public void onNext(Result result) {
                        // Unlike getFaceQuery, which checks the result's errorCode, the outcome
                        // here is read from authData's subCode. The call must report "success" and
                        // subCode must be "1"; any other subCode goes to fail.
                        if (result.getResult().getResult().equals("success")){
                            if (result.getAuthData().getSubCode().equals("1")){
                                liveCallback.success(result);
                            }else {
                                liveCallback.fail(result);
                            }

                        }else {
                            liveCallback.fail(result);
                        }
                    }
                });

    }

}

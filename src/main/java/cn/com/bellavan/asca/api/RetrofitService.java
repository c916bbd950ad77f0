package cn.com.bellavan.asca.api;

import cn.com.bellavan.asca.bean.LogBean;
import cn.com.bellavan.asca.bean.RaBean;
import cn.com.bellavan.asca.bean.Result;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import rx.Observable;

/**
 * The RA/CA server's single POST endpoint. The REQUEST_ACTION header picks the operation; the
 * three methods differ only in the answer they parse.
 */
public interface RetrofitService {

    @POST("gateway")
    Observable<RaBean> ra(@HeaderMap Map<String, String> headers, @Body RequestBody body);

    @POST("gateway")
    Observable<Result> post(@HeaderMap Map<String, String> headers, @Body RequestBody body);

    @POST("gateway")
    Observable<LogBean> log(@HeaderMap Map<String, String> headers, @Body RequestBody body);
}

/*
 * Runs the face verification entry points of GFAFaceAuth and FaceUtil under Robolectric against a
 * RaServer started by TestServer.fresh for user alice. Each call gets a Got that records the
 * success or fail result, and call or fails polls with TestServer.await until one arrives. The
 * server's request history, read through actions, shows which steps ran and how each ended. The
 * tests cover the success path, a Result passed through an Intent, server refusals, SDK error
 * codes, an SDK that answers nothing and a stopped server.
 */
package cn.com.bellavan.asca.face;

import static cn.com.bellavan.asca.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.com.bellavan.asca.TestServer;
import cn.com.bellavan.asca.bean.JsonObj;
import cn.com.bellavan.asca.bean.Result;

import com.alipay.face.api.ZIMCallback;
import com.alipay.face.api.ZIMFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import raserver.RaServer;
import raserver.Store;

/**
 * The face verification calls of GFAFaceAuth and FaceUtil against the server replacement and the
 * face SDK stand-in: each reaches success, and refusals, SDK codes and transport errors reach fail.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceAuthTest {
    private static final String ID = "110101199003071234";
    private static final String NAME = "张三";

    private RaServer server;
    private Application app;

    /** Both callbacks: keeps what arrived. */
    private static class Got implements FaceCallback, LiveCallback {
        Result ok;
        Result failed;

        @Override
        public void success(Result result) {
            ok = result;
        }

        @Override
        public void fail(Result result) {
            failed = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh("alice");
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs a call and waits for its callback. */
    private static Got call(Consumer<Got> call) {
        Got got = new Got();
        call.accept(got);
        // Polls until either callback has stored a result.
        await("the callback", () -> got.ok != null || got.failed != null);
        return got;
    }

    private static Result fails(Consumer<Got> c) {
        Got got = call(c);
        // If success was called instead, the assertion fails with the message "success".
        assertNull("success", got.ok);
        return got.failed;
    }

    private List<String> actions() {
        List<String> out = new ArrayList<>();
        for (Store.HistoryEntry e : server.store().history("")) {
            // Each entry becomes ACTION:result, and inserting at the front reverses the order that
            // history returns.
            out.add(0, e.requestAction() + ":" + e.result());
        }
        return out;
    }

    @Test
    public void eachCallReachesSuccessWithTheServersResult() {
        // init must run first, since without it the SDK answers 1001, as
        // anSdkCodeReachesFailWithItsMessage shows.
        GFAFaceAuth.init(app);
        List<Consumer<Got>> calls = Arrays.asList(
                g -> GFAFaceAuth.getFaceLine(app, ID, NAME, g),
                g -> GFAFaceAuth.getFaceLine(app, g),
                g -> GFAFaceAuth.getFaceInit(app, g),
                g -> GFAFaceAuth.getFaceInit(app, ID, NAME, g),
                g -> FaceUtil.getFaceInit(app, "1", g),
                g -> FaceUtil.getFaceInit(app, "1", ID, NAME, g),
                g -> GFAFaceAuth.getLiveInit(app, "compare-1", g));
        List<String> requestIds = new ArrayList<>();
        for (Consumer<Got> c : calls) {
            Got got = call(c);
            // On failure, the assertion message is the server's error text.
            assertNull(got.failed == null ? null : got.failed.getResult().getErrorMsg(), got.failed);
            assertEquals("1", got.ok.getResult().getErrorCode());
            assertEquals("认证通过", got.ok.getResult().getErrorMsg());
            assertEquals("1", got.ok.getAuthData().getSubCode());
            requestIds.add(got.ok.getAuthData().getRequestId());
        }
        // Each of the seven calls got its own requestId.
        assertEquals(calls.size(), requestIds.stream().distinct().count());
        // The first four entries of actions must be these steps, each successful.
        assertEquals(Arrays.asList("GET_FACE_AUTH_LINE:success", "EXT_FACE_AUTH_INIT:success",
                "EXT_APP_GET_FACE_AUTH_TOKEN:success", "EXT_GET_APP_FACE_AUTH_RESULT:success"), actions().subList(0, 4));
    }

    /** A verified Result goes to another screen as a Serializable extra, marshalled as on a device. */
    @Test
    public void aResultTravelsAsASerializableExtra() {
        GFAFaceAuth.init(app);
        Result ok = call(g -> GFAFaceAuth.getLiveInit(app, "compare-1", g)).ok;
        // A JsonObj with a cert serial is attached so that nested objects are checked as well.
        ok.setSignData(new JsonObj());
        ok.getSignData().setCertSn("5A");
        // delivered marshals the intent as on a device, so each field read below has come back
        // through serialization.
        Intent intent = TestServer.delivered(new Intent().putExtra("result", ok));
        Result got = (Result) intent.getSerializableExtra("result");
        assertEquals("5A", got.getSignData().getCertSn());
        assertEquals("1", got.getAuthData().getSubCode());
        assertEquals(ok.getAuthData().getRequestId(), got.getAuthData().getRequestId());
        assertEquals("认证通过", got.getResult().getErrorMsg());
    }

    @Test
    public void serverRefusalsReachFail() throws Exception {
        GFAFaceAuth.init(app);
        // the init answer waits on the main looper while the server restarts: its requestId is
        // unknown to the token step
        Got got = new Got();
        // The call helper is not used here because the server must be restarted mid-flow.
        FaceUtil.getFaceInit(app, "1", got);
        long end = System.currentTimeMillis() + 30_000;
        // Waits until the server has recorded an action and the main looper holds queued work (the
        // init answer), giving up after 30 seconds.
        while (actions().isEmpty() || shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no init answer", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The fresh server has no record of the init request, so the token step fails with 4003
        // and is the only action recorded.
        server = TestServer.fresh("alice");
        await("the callback", () -> got.ok != null || got.failed != null);
        assertNull(got.ok);
        assertEquals("4003", got.failed.getResult().getErrorCode());
        assertEquals("认证请求不存在", got.failed.getResult().getErrorMsg());
        assertEquals(Arrays.asList("EXT_APP_GET_FACE_AUTH_TOKEN:fail"), actions());

        // ID_PRO without the real name
        Result refused = fails(g -> GFAFaceAuth.getFaceLine(app, ID, null, g));
        // A null name yields 4001 with the message that the ID number and name must not be empty.
        assertEquals("4001", refused.getResult().getErrorCode());
        assertEquals("身份证号和姓名不能为空", refused.getResult().getErrorMsg());
    }

    /** The three flows that go on to the SDK's verify after a token answer. */
    private List<Consumer<Got>> verifyingFlows() {
        // Shared by both SDK tests so that each failure case runs through all three flows.
        return Arrays.asList(
                g -> GFAFaceAuth.getFaceInit(app, g),
                g -> GFAFaceAuth.getLiveInit(app, "compare-1", g),
                g -> FaceUtil.getFaceInit(app, "1", g));
    }

    @Test
    public void anSdkCodeReachesFailWithItsMessage() {
        // no GFAFaceAuth.init for this app: the SDK answers 1001, whichever flow verifies
        for (Consumer<Got> c : verifyingFlows()) {
            Result r = fails(c);
            assertEquals("1001", r.getResult().getErrorCode());
            assertEquals("系统错误。", r.getResult().getErrorMsg());
        }
        // The SDK failure ends the flow, so no result query reaches the server.
        assertTrue(actions().stream().noneMatch(a -> a.startsWith("EXT_GET_APP_FACE_AUTH_RESULT")));
    }

    /** The SDK answering with no response at all. */
    @Implements(ZIMFacade.class)
    public static class NoResponse {
        @Implementation
        protected void verify(String certifyId, boolean useMsgBox, ZIMCallback callback) {
            // Answers null instead of a response object, and the flows must then reach fail.
            callback.response(null);
        }
    }

    @Test
    @Config(shadows = NoResponse.class, instrumentedPackages = "com.alipay.face.api")
    public void noSdkResponseReachesFailWithTheTokenAnswer() {
        GFAFaceAuth.init(app);
        for (Consumer<Got> c : verifyingFlows()) {
            Result r = fails(c);
            // The fail result still carries the token step's success result and its certifyId.
            assertEquals("success", r.getResult().getResult());
            assertTrue(r.getCertifyId() != null);
        }
    }

    @Test
    public void aTransportErrorReachesFailWithTheStackTrace() {
        GFAFaceAuth.init(app);
        // With the server stopped, each call fails when it connects.
        server.stop();
        Result face = fails(g -> GFAFaceAuth.getFaceLine(app, g));
        Result live = fails(g -> GFAFaceAuth.getLiveInit(app, "compare-1", g));
        for (Result r : Arrays.asList(face, live)) {
            // There is no error code: the message holds the exception's stack trace, recognised by
            // its class name and the tab-indented "at" lines.
            assertNull(r.getResult().getErrorCode());
            assertTrue(r.getResult().getErrorMsg(), r.getResult().getErrorMsg().contains("ConnectException"));
            assertTrue(r.getResult().getErrorMsg(), r.getResult().getErrorMsg().contains("\tat "));
        }
    }
}

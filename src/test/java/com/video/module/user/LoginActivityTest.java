/*
 * Drives LoginActivity under Robolectric against a local MockWebServer, whose URL goes into the
 * API_BASE_URL meta-data before each test so every Api call goes there. Each test queues a JSON
 * reply before the click that sends its request. Replies arrive on OkHttp threads and reach the
 * screen through the main looper, so waitFor idles that looper until a toast, a finish or another
 * state shows. Captcha input is read from the shared CaptchaGenerator, which holds the code the
 * screen drew last.
 */
package com.video.module.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.kkvideos.R;

import com.video.bus.RxBus;
import com.video.bus.event.BindSuccessEvent;
import com.video.bus.event.LoginEvent;
import com.video.util.CaptchaGenerator;
import com.video.util.PrefsUtil;
import com.video.util.UserUtils;

import io.reactivex.observers.TestObserver;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * An 11-digit number starting 13, which PhoneValidator accepts.
     */
    private static final String PHONE = "13800138000";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * JUnit makes a new instance for each test, so each test subscribes afresh. The ofType stream
     * also counts LoginSuccessEvent.
     */
    private final TestObserver<LoginEvent> loginEvents = RxBus.getInstance().toObservable(LoginEvent.class).test();

    @Before
    public void pointApiAtServer() throws Exception {
        server.start();
        // Written into the package info that Robolectric serves, so DeviceInfo.getMetaData finds
        // it. server.url("/") ends in "/", so Api's joining gives paths like /user/bindPhone.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("API_BASE_URL", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        // Releases the subscription on the bus singleton, which outlives the test instance.
        loginEvents.dispose();
        server.shutdown();
    }

    private void reply(String json) {
        // MockResponse defaults to status 200, so only the JSON "code" decides success. Replies
        // are served in the order they were queued.
        server.enqueue(new MockResponse().setBody(json));
    }

    /** Runs the main looper until the condition holds, as the HTTP answers arrive from other threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 300 rounds, each a 10 ms real sleep for the worker thread plus 100 ms of
        // looper time for the posted callbacks. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean toasted(String text) {
        // Only the latest toast counts, so an earlier toast with this text no longer matches.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static boolean logged(String analytics) {
        // A prefix match against Analytics lines, so "login login success=false" matches
        // onLogin(ctx, "login", false, extras).
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(item -> item.msg.startsWith(analytics));
    }

    private static Activity open(boolean loginMode) {
        // The boolean goes in the "login_activity" extra; false opens the phone-binding mode
        // tested at the end.
        return Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("login_activity", loginMode)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets all three fields every time, so each call replaces the earlier input.
     */
    private static void type(Activity activity, String phone, String checkCode, String smsCode) {
        ((EditText) activity.findViewById(R.id.et_phone_num)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_check_code)).setText(checkCode);
        ((EditText) activity.findViewById(R.id.et_sms_code)).setText(smsCode);
    }

    private static String drawnCode() {
        // Gives the code of the picture drawn last. Clicking the captcha image changes it, so read
        // it again after a click.
        return CaptchaGenerator.getInstance().getCode();
    }

    @Test
    public void loginModeEnablesLoginOnlyWhileAllFieldsPass() {
        // Built without the extra yet titled as login, so login mode is the default.
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View login = activity.findViewById(R.id.btn_login);
        assertEquals("登录", text(activity, R.id.tv_title));
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_check_code)).getDrawable());
        Spanned contact = (Spanned) ((TextView) activity.findViewById(R.id.tv_user_contact)).getText();
        UnderlineSpan underline = contact.getSpans(0, contact.length(), UnderlineSpan.class)[0];
        // The underline covers the last 12 characters of the contact text.
        assertEquals(contact.length() - 12, contact.getSpanStart(underline));
        assertEquals(0xFFF57E5C, contact.getSpans(0, contact.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        // Surrounding spaces and letter case are ignored when the captcha is compared.
        type(activity, PHONE, " " + drawnCode().toUpperCase() + " ", "123456");
        assertTrue(login.isEnabled());
        // Ten digits fail PhoneValidator.
        type(activity, "1380013800", drawnCode(), "123456");
        assertFalse(login.isEnabled());
        // "0000" never matches, since the captcha alphabet has no 0.
        type(activity, PHONE, "0000", "123456");
        assertFalse(login.isEnabled());
        // Five SMS digits keep the button off, while six turn it on.
        type(activity, PHONE, drawnCode(), "12345");
        assertFalse(login.isEnabled());

        // Draws a new picture and code, so drawnCode below gives the new one.
        activity.findViewById(R.id.iv_check_code).performClick();
        type(activity, PHONE, drawnCode(), "123456");
        assertTrue(login.isEnabled());

        activity.findViewById(R.id.tv_user_contact).performClick();
        // The contact text opens UserContactActivity.
        assertEquals(UserContactActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendsSmsCodeThenLogsInByPhone() throws Exception {
        Activity activity = open(true);
        TextView send = activity.findViewById(R.id.tv_send_sms_code);
        type(activity, PHONE, drawnCode(), "654321");
        // Queued before the click so the request finds its reply.
        reply("{\"code\":0,\"message\":\"ok\",\"data\":{}}");
        send.performClick();
        waitFor(() -> toasted("已成功发送验证码,请查收!"));
        // Only the phone reaches the server; the captcha is checked on the device alone.
        assertEquals("phone=" + PHONE, server.takeRequest().getBody().readUtf8());
        // After a successful send, the send text stays locked and shows a 60-second countdown.
        assertFalse(send.isClickable());
        assertEquals("60s后重新获取", send.getText().toString());

        reply("{\"code\":0,\"message\":\"ok\",\"data\":{\"token\":\"token-1\",\"isFirstLogin\":1}}");
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(activity::isFinishing);
        // Uses startsWith because channel and deviceId follow in Api.mobileLogin's order, and
        // their values vary.
        assertTrue(server.takeRequest().getBody().readUtf8().startsWith("phone=" + PHONE + "&smsCode=654321"));
        // The token comes from data.token, and "mobile" holds the typed phone.
        assertEquals("token-1", UserUtils.getString(app, "user_token"));
        assertEquals(PHONE, UserUtils.getString(app, "mobile"));
        // One login gives exactly one LoginEvent.
        loginEvents.assertValueCount(1);
        for (String event : new String[] {"event login_page_view", "event verification_code", "event login_count",
                "register login success=true"}) {
            assertTrue(event, logged(event));
        }
    }

    @Test
    public void sendingStopsAtBadPhoneThenBadCaptchaAndResetsOnServerFailure() throws Exception {
        Activity activity = open(true);
        TextView send = activity.findViewById(R.id.tv_send_sms_code);
        // A five-digit phone stops the send before the captcha is checked.
        type(activity, "12345", drawnCode(), "");
        send.performClick();
        assertTrue(toasted("请输入正确的手机号"));
        type(activity, PHONE, "0000", "");
        send.performClick();
        assertTrue(toasted("图形验证码错误"));
        // Neither local failure sent a request.
        assertEquals(0, server.getRequestCount());

        // A non-zero code reaches onFail with the server's message, which the screen shows after a
        // prefix.
        reply("{\"code\":1001,\"message\":\"发送太频繁\"}");
        type(activity, PHONE, drawnCode(), "");
        send.performClick();
        waitFor(() -> toasted("获取验证码失败:发送太频繁"));
        // A failed send frees the send text again and shows the retry text instead of a countdown.
        assertTrue(send.isClickable());
        assertEquals("重新获取", send.getText().toString());
    }

    @Test
    public void wrongSmsCodeKeepsScreenOpen() throws Exception {
        Activity activity = open(true);
        type(activity, PHONE, drawnCode(), "000000");
        // The server's refusal message is shown as it is.
        reply("{\"code\":1002,\"message\":\"验证码错误\"}");
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(() -> toasted("验证码错误"));
        // A failed login is still recorded, with success=false.
        assertTrue(logged("login login success=false"));
        assertFalse(activity.isFinishing());
        assertFalse(UserUtils.isLogin(app));
        // A failed login posts no LoginEvent.
        loginEvents.assertNoValues();
    }

    @Test
    public void thirdPartyLoginStoresTokenOrToastsFailure() throws Exception {
        // Queued before the screen opens. The QQ click is authorized by the stub on the main
        // looper and then sends a request that gets this reply.
        reply("{\"code\":500,\"message\":\"服务器错误\"}");
        Activity failed = open(true);
        failed.findViewById(R.id.iv_login_qq).performClick();
        // A third-party failure shows a fixed message, not the server's.
        waitFor(() -> toasted("登录失败，请重试"));
        assertFalse(failed.isFinishing());

        reply("{\"code\":0,\"message\":\"ok\",\"data\":{\"token\":\"token-wx\",\"isFirstLogin\":1}}");
        Activity activity = open(true);
        activity.findViewById(R.id.iv_login_weichat).performClick();
        waitFor(activity::isFinishing);
        // The first recorded request is the failed QQ attempt; the second is this WeChat one.
        server.takeRequest();
        // The platform name goes out as convertPlatformName's "wechat", and the openId comes from
        // the stub.
        assertTrue(server.takeRequest().getBody().readUtf8().startsWith("platform=wechat&openId="));
        assertEquals("token-wx", UserUtils.getString(app, "user_token"));
        // Only the successful WeChat login posted a LoginEvent.
        loginEvents.assertValueCount(1);
    }

    @Test
    public void bindModeBindsPhoneOrShowsServerRefusal() throws Exception {
        // Subscribed before any bind, and disposed at the end because the bus is shared.
        TestObserver<BindSuccessEvent> bound = RxBus.getInstance().toObservable(BindSuccessEvent.class).test();
        // A stored token lets Api send the token header that the final checks read.
        PrefsUtil.put(app, "user_token", "token-1");
        Activity refused = open(false);
        assertEquals("绑定手机号", text(refused, R.id.tv_title));
        assertEquals("确认绑定", text(refused, R.id.btn_login));
        // Bind mode hides the contact link and both other-login areas.
        for (int id : new int[] {R.id.tv_user_contact, R.id.ll_other_test_layout, R.id.ll_other_login_layout}) {
            assertEquals(View.GONE, refused.findViewById(id).getVisibility());
        }
        type(refused, PHONE, drawnCode(), "111111");
        reply("{\"code\":1005,\"message\":\"该手机号已绑定其他账号\"}");
        refused.findViewById(R.id.btn_login).performClick();
        waitFor(() -> toasted("该手机号已绑定其他账号"));
        // A refusal keeps the screen open.
        assertFalse(refused.isFinishing());

        Activity activity = open(false);
        type(activity, PHONE, drawnCode(), "222222");
        reply("{\"code\":0,\"message\":\"ok\",\"data\":{}}");
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(activity::isFinishing);
        // Skips the refused bind's request.
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        assertEquals("/user/bindPhone", request.getPath());
        assertEquals("token-1", request.getHeader("token"));
        // A successful bind shows a toast, posts a BindSuccessEvent and finishes the screen.
        assertTrue(toasted("手机号绑定成功"));
        bound.assertValueCount(1);
        bound.dispose();
    }
}

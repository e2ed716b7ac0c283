/*
 * Runs a phone-number login screen that an intent flag can switch into a bind-phone screen, and
 * also offers third-party login through JShare. Every edit to the phone, image-captcha or SMS-code
 * field re-runs three validators and enables the action button only when all pass. The validators
 * also store the phone and smsCode fields that sendSmsCode, loginByPhone and bindPhone later send.
 * Sending an SMS code starts a 60-second Timer countdown on the send view. Third-party login first
 * removes any stored authorization, then authorizes with a single timed retry; a returned token is
 * exchanged with the server, saved and broadcast over RxBus.
 */
package com.video.module.user;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.model.AccessTokenInfo;
import cn.jiguang.share.android.model.BaseResponseInfo;
import cn.jiguang.share.qqmodel.QQ;
import cn.jiguang.share.wechat.Wechat;
import cn.jiguang.share.weibo.SinaWeibo;
import cn.kkvideos.R;

import com.video.VideoApplication;
import com.video.api.Api;
import com.video.api.ApiCallback;
import com.video.base.BaseActivity;
import com.video.bus.RxBus;
import com.video.bus.event.BindSuccessEvent;
import com.video.bus.event.LoginSuccessEvent;
import com.video.util.Analytics;
import com.video.util.CaptchaGenerator;
import com.video.util.DeviceInfo;
import com.video.util.PhoneValidator;
import com.video.util.PrefsUtil;
import com.video.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private ImageView checkCodeImage;
    private EditText phoneEdit;
    private EditText checkCodeEdit;
    private EditText smsCodeEdit;
    private TextView sendSmsCodeView;
    private Button loginButton;

    /**
     * Lower-cased code of the captcha image now on screen, compared case-insensitively in
     * validateCheckCode. Every place that draws a new image calls createBitmap first and then
     * reads getCode, so the stored code and the image are replaced together.
     */
    private String expectedCheckCode;
    /**
     * Written only by validateSmsCode and read by loginByPhone and bindPhone, so those calls rely
     * on onTextChanged having run the validators on the current text.
     */
    private String smsCode;
    /**
     * Written by validatePhone on every call, even when the number fails the check; sendSmsCode,
     * loginByPhone and bindPhone send whatever it holds.
     */
    private String phone;
    private TextView userContactView;
    private ImageView wechatIcon;
    private ImageView sinaIcon;
    private ImageView qqIcon;

    private LinearLayout testLoginLayout;
    private LinearLayout otherLoginLayout;
    /**
     * True for login and false for binding a phone; initData, initListener and onClick all branch
     * on it.
     */
    private boolean isLoginMode;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_login);
        checkCodeImage = findViewById(R.id.iv_check_code);
        sendSmsCodeView = findViewById(R.id.tv_send_sms_code);
        loginButton = findViewById(R.id.btn_login);

        phoneEdit = findViewById(R.id.et_phone_num);
        checkCodeEdit = findViewById(R.id.et_check_code);
        smsCodeEdit = findViewById(R.id.et_sms_code);

        userContactView = findViewById(R.id.tv_user_contact);
        wechatIcon = findViewById(R.id.iv_login_weichat);
        sinaIcon = findViewById(R.id.iv_login_sina);
        qqIcon = findViewById(R.id.iv_login_qq);
        testLoginLayout = findViewById(R.id.ll_other_test_layout);
        otherLoginLayout = findViewById(R.id.ll_other_login_layout);
    }

    @Override
    protected void initData() {
        super.initData();
        // Defaults to login mode when the intent carries no "login_activity" extra.
        isLoginMode = getIntent().getBooleanExtra("login_activity", true);
        titleView.setText(isLoginMode ? R.string.login_title : R.string.bind_phone);
        checkCodeImage.setImageBitmap(CaptchaGenerator.getInstance().createBitmap());

        if (isLoginMode) {   //登录模式
            expectedCheckCode = CaptchaGenerator.getInstance().getCode().toLowerCase();
            SpannableString ss = new SpannableString(userContactView.getText());
            // Both spans cover the last 12 characters of the contact text, so that text must be at
            // least 12 characters long or setSpan throws.
            ss.setSpan(new UnderlineSpan(), ss.length() - 12, ss.length(), 0);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_f57e5c)), ss.length() - 12, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            userContactView.setText(ss);

            Analytics.onEvent(VideoApplication.instance, "login_page_view", new HashMap<>());
        } else {  //账号绑定手机模式
            expectedCheckCode = CaptchaGenerator.getInstance().getCode().toLowerCase();
            // Bind mode hides the contact link and both alternative-login rows and relabels the
            // button, so only the phone form remains.
            userContactView.setVisibility(View.GONE);

            testLoginLayout.setVisibility(View.GONE);
            otherLoginLayout.setVisibility(View.GONE);

            loginButton.setText(getResources().getString(R.string.confirm_bind));

        }

    }

    @Override
    protected void initListener() {
        super.initListener();
        checkCodeImage.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        sendSmsCodeView.setOnClickListener(this);
        // All three fields share this watcher, so any edit re-runs the three validations in
        // onTextChanged.
        checkCodeEdit.addTextChangedListener(this);
        smsCodeEdit.addTextChangedListener(this);
        phoneEdit.addTextChangedListener(this);

        // The contact link and the platform icons get click handlers only in login mode. In bind
        // mode they are hidden as well.
        if (isLoginMode) {
            userContactView.setOnClickListener(this);
            wechatIcon.setOnClickListener(this);
            sinaIcon.setOnClickListener(this);
            qqIcon.setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_send_sms_code:
                Analytics.onEvent(VideoApplication.instance, "verification_code", new HashMap<>());
                sendSmsCode();
                break;
            case R.id.iv_check_code:
                // Replaces the image and the expected code together, so the old code stops
                // matching at once.
                checkCodeImage.setImageBitmap(CaptchaGenerator.getInstance().createBitmap());
                expectedCheckCode = CaptchaGenerator.getInstance().getCode().toLowerCase();
                break;
            case R.id.btn_login:
                // Both branches send the phone and smsCode fields as last stored by the
                // validators.
                if (isLoginMode) {
                    Analytics.onEvent(VideoApplication.instance, "login_count", new HashMap<>());

                    loginByPhone();
                } else {
                    bindPhone();
                }
                break;

            case R.id.tv_user_contact:
                startActivity(new Intent(this, UserContactActivity.class));

                break;
            case R.id.iv_login_weichat:
                // The flag is reset on each tap so that authorize schedules its single
                // 3-second retry again.
                isRetrying = false;
                authorizePlatform(Wechat.Name);

                break;
            case R.id.iv_login_sina:
                isRetrying = false;
                authorizePlatform(SinaWeibo.Name);
                break;
            case R.id.iv_login_qq:
                isRetrying = false;
                authorizePlatform(QQ.Name);
                break;
        }
    }

    /**
     * 绑定手机号
     */
    private void bindPhone() {
        // On success it broadcasts a BindSuccessEvent carrying the phone and closes the screen. On
        // failure it shows the server's message and keeps the screen open so the user can retry.
        showLoading("", true);

        Api.bindPhone("", phone, smsCode, new ApiCallback() {
            @Override
            public void onSuccess(String data) {
                com.jiguang.applib.b.c.b("LoginActivity", "bindPhone onSuccess：");
                hideLoading();
                ToastUtil.show(null, getResources().getString(R.string.bind_phone_success), Toast.LENGTH_LONG);

                RxBus.getInstance().post(new BindSuccessEvent(phone));

                LoginActivity.this.finish();
            }

            @Override
            public void onFail(int code, String message) {  //绑定失败
                com.jiguang.applib.b.c.b("LoginActivity", "bindPhone onFail code ：" + code + "    ,message:" + message);
                hideLoading();
                ToastUtil.show(null, message, Toast.LENGTH_LONG);
            }
        });

    }

    /**
     * Fires when authorize has given no callback within 3 s. Setting isRetrying first makes the
     * repeated authorize skip scheduling, so each tap retries at most once.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN:
                    isRetrying = true;
                    // The platform name that authorize placed in the message, so the retry targets
                    // the same platform.
                    String platformName = (String) msg.obj;
                    authorize(platformName);
                    break;

            }
        }
    };

    /**
     * Removes any stored authorization for the platform, and only when that removal completes does
     * it call authorize, posted 200 ms later on the button's view queue. If the removal errors or
     * is cancelled, loading is hidden and no authorization starts.
     */
    private void authorizePlatform(String platformName) {
        showLoading("", true);
        JShareInterface.removeAuthorize(platformName, new AuthListener() {
            @Override
            public void onComplete(Platform platform, int action, BaseResponseInfo baseResponseInfo) {
                com.jiguang.applib.b.c.b("LoginActivity", "removeAuthorize onComplete platform:");
                loginButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        authorize(platformName);
                    }
                }, 200);
            }

            @Override
            public void onError(Platform platform, int action, int errorCode, Throwable throwable) {
                com.jiguang.applib.b.c.b("LoginActivity", "removeAuthorize onError platform:");
                hideLoading();
            }

            @Override
            public void onCancel(Platform platform, int action) {
                com.jiguang.applib.b.c.b("LoginActivity", "removeAuthorize onCancel platform:");
                hideLoading();
            }
        });
    }

    /**
     * Set to true only by the handler just before its retry call. Every authorize callback, every
     * icon tap and onStop set it back to false.
     */
    private boolean isRetrying = false;
    /**
     * The what value of the delayed retry message that the handler reacts to.
     */
    private final int MSG_LOGIN = 100;

    /**
     * Starts JShare authorization. The delayed MSG_LOGIN is queued only on the first attempt.
     */
    private void authorize(final String platformName) {
        showLoading("", true);
        if (!isRetrying) {
            Message message = new Message();
            message.obj = platformName;
            message.what = MSG_LOGIN;
            // Trace for one tap: isRetrying is false, so this message is queued for 3000 ms. If no
            // callback arrives, the handler sets isRetrying and calls authorize again, which skips
            // this block. That gives at most two authorize calls per tap.
            handler.sendMessageDelayed(message, 3000);
        }
        JShareInterface.authorize(platformName, new AuthListener() {
            @Override
            public void onComplete(Platform platform, int action, BaseResponseInfo baseResponseInfo) {
                com.jiguang.applib.b.c.b("LoginActivity", "onComplete platform:" + platform + ",    BaseResponseInfo:" + baseResponseInfo);
                isRetrying = false;
                // Passing null removes every message and callback of this handler, which cancels a
                // pending retry once any answer has arrived.
                handler.removeCallbacksAndMessages(null);

                // Only action value 1 is handled. For any other value nothing more happens after
                // the retry is cancelled.
                switch (action) {
                    case 1:
                        if (baseResponseInfo instanceof AccessTokenInfo) {
                            AccessTokenInfo info = (AccessTokenInfo) baseResponseInfo;
                            String accessToken = info.getToken();
                            info.getExpiresIn();  //token过期时间
                            info.getRefeshToken();
                            String openId = info.getOpenid();//授权用户的openid。

                            // Server login starts only when the platform name, openId and token
                            // are all non-empty. The name is first converted by
                            // ToastUtil.convertPlatformName.
                            if (!TextUtils.isEmpty(platformName) && !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)) {
                                loginThird(ToastUtil.convertPlatformName(platformName), openId, accessToken);
                            }
                        }

                        break;
                }
            }

            @Override
            public void onError(Platform platform, int action, int errorCode, Throwable throwable) {
                com.jiguang.applib.b.c.b("LoginActivity", "onError platform:" + platform + ",    Throwable:" + throwable);
                isRetrying = false;
                handler.removeCallbacksAndMessages(null);
                hideLoading();
                ToastUtil.show(null, getResources().getString(R.string.login_fail), Toast.LENGTH_LONG);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                hideLoading();
                isRetrying = false;
                handler.removeCallbacksAndMessages(null);
            }
        });
    }

    /**
     * 第三方登录
     */
    private void loginThird(String platformName, String openId, String accessToken) {
        // Sends the device id and the JPUSH_CHANNEL metadata with the third-party credentials. On
        // success it stores a non-empty token, closes the screen and posts a LoginSuccessEvent
        // with an empty phone. A reply that fails to parse shows the login-failure toast and keeps
        // the screen open.
        String channel = DeviceInfo.getMetaData(LoginActivity.this, "JPUSH_CHANNEL");
        String deviceId = DeviceInfo.getDeviceId(LoginActivity.this);
        Api.thirdLogin(platformName, openId, accessToken, deviceId, channel, new ApiCallback() {
            @Override
            public void onSuccess(String data) {
                com.jiguang.applib.b.c.b("LoginActivity", "loginThird onSuccess");

                try {
                    JSONObject dataObject = new JSONObject(data);
                    dataObject.optInt("isFirstLogin", 0);

                    String token = dataObject.optString("token");
                    if (!TextUtils.isEmpty(token)) {
                        PrefsUtil.put(LoginActivity.this, "user_token", token);
                    }
                    hideLoading();
                    LoginActivity.this.finish();

                    RxBus.getInstance().post(new LoginSuccessEvent(""));

                } catch (Exception e) {
                    e.printStackTrace();
                    hideLoading();
                    ToastUtil.show(null, getResources().getString(R.string.login_fail), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onFail(int code, String message) {
                com.jiguang.applib.b.c.b("LoginActivity", "loginThird onFail code:" + code + "     message:" + message);
                hideLoading();
                ToastUtil.show(null, getResources().getString(R.string.login_fail), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * The validators run with toasts and short-circuit, so the captcha is checked and reported
     * only after the phone passes. validatePhone also refreshes the phone field that is sent.
     * Success starts the countdown; failure shows the server message and resets the send view
     * through stopCountdown.
     */
    private void sendSmsCode() {
        if (!validatePhone(true) || !validateCheckCode(true)) {
            return;
        }

        Api.sendSmsCode(phone, new ApiCallback() {
            @Override
            public void onSuccess(String data) {
                Toast.makeText(LoginActivity.this, "已成功发送验证码,请查收!", Toast.LENGTH_SHORT).show();
                startCountdown();

            }

            @Override
            public void onFail(int statusCode, String message) {
                Toast.makeText(LoginActivity.this, "获取验证码失败:" + message, Toast.LENGTH_SHORT).show();
                stopCountdown();
            }
        });
    }

    /**
     * Validity is decided by PhoneValidator.isMobileNumber on the trimmed text. The showToast flag
     * only controls whether a failure is reported to the user.
     */
    private boolean validatePhone(boolean showToast) {
        boolean valid = false;
        phone = phoneEdit.getText().toString().trim();
        if (!PhoneValidator.isMobileNumber(phone)) {
            if (showToast) {
                Toast.makeText(this, R.string.login_mobile_num_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            valid = true;
        }
        return valid;
    }

    private boolean validateCheckCode(boolean showToast) {
        boolean valid = false;
        String code = checkCodeEdit.getText().toString().trim();
        // The comparison ignores case, so typing "aB3x" matches a stored "ab3x". Surrounding
        // spaces were already trimmed.
        if (!expectedCheckCode.equalsIgnoreCase(code)) {
            if (showToast) {
                Toast.makeText(this, R.string.login_checkcode_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            valid = true;
        }
        return valid;
    }

    private boolean validateSmsCode(boolean showToast) {
        boolean valid = false;
        smsCode = smsCodeEdit.getText().toString().trim();
        // Any content of exactly six characters after trimming passes. For example, "12345" fails
        // and " 123456 " passes.
        if (smsCode.length() != 6) {
            if (showToast) {
                Toast.makeText(this, R.string.login_smscode_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * 手机号登录
     * deviceId，JPush channel
     */
    private void loginByPhone() {
        String channel = DeviceInfo.getMetaData(this, "JPUSH_CHANNEL");
        String deviceId = DeviceInfo.getDeviceId(this);
        showLoading("", true);
        Api.mobileLogin(phone, smsCode, channel, deviceId, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                hideLoading();
                // An empty reply only hides the loading view. Nothing is saved and the screen
                // stays open.
                if (!TextUtils.isEmpty(response)) {
                    int isFirstLogin = 0; //是否首次登录 0表示非首次登录 ，1表示首次登录
                    try {
                        JSONObject data = new JSONObject(response);
                        if (data == null) {
                            return;
                        }
                        // 1 means first login and is reported as a registration. Any other value
                        // is reported as a login; a reply that is not JSON keeps the screen open.
                        isFirstLogin = data.optInt("isFirstLogin");
                        String token = data.optString("token");

                        if (!TextUtils.isEmpty(token)) {
                            PrefsUtil.put(context, "user_token", token);
                        }
                        // The phone is saved even when the reply has no token. The
                        // LoginSuccessEvent is posted before analytics are reported and before
                        // finish.
                        PrefsUtil.put(context, "mobile", phone);

                        RxBus.getInstance().post(new LoginSuccessEvent(phone));

                    } catch (JSONException e) {
                        com.jiguang.applib.b.c.c("LoginActivity", "login error:" +e);
                        Toast.makeText(context, R.string.login_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // isFirstLogin decides which analytics event is sent. Both events carry
                    // loginMethod "mobile" and a success flag of true.
                    if (isFirstLogin == 1) {
                        Map<String, String> extras = new HashMap<>();
                        extras.put("loginMethod", "mobile");
                        Analytics.onRegister(LoginActivity.this, "login", true, extras);
                    } else {
                        Map<String, String> extras = new HashMap<>();
                        extras.put("loginMethod", "mobile");
                        Analytics.onLogin(LoginActivity.this, "login", true, extras);
                    }
                    finish();
                }
            }

            @Override
            public void onFail(int statusCode, String message) {
                hideLoading();
                com.jiguang.applib.b.c.b("LoginActivity", "登录失败：" + statusCode);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                Map<String, String> extras = new HashMap<>();
                extras.put("loginMethod", "mobile");
                Analytics.onLogin(LoginActivity.this, "login", false, extras);
            }
        });
    }

    /**
     * The task and the timer are created lazily and set back to null in stopCountdown, because a
     * cancelled Timer or TimerTask cannot be scheduled again.
     */
    private TimerTask countdownTask;
    private Timer countdownTimer;
    private int countdownSeconds;

    /**
     * Trace: the view shows "60s", is made unclickable and turns grey. After 1 s it shows 59 and
     * keeps counting down once a second. The tick that brings the count to 0, about 60 s later,
     * calls stopCountdown, which restores the text, colour and clickability.
     */
    private void startCountdown() {
        countdownSeconds = 60;
        sendSmsCodeView.setClickable(false);
        sendSmsCodeView.setTextColor(getResources().getColor(R.color.color_999999));
        sendSmsCodeView.setText(countdownSeconds + "s后重新获取");

        // 初始化定时器任务
        if (countdownTask == null) {
            countdownTask = new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread, so the decrement and the view
                    // updates are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            countdownSeconds--;
                            if (countdownSeconds <= 0) {
                                stopCountdown();
                            } else {
                                sendSmsCodeView.setText(countdownSeconds + "s后重新获取");
                                sendSmsCodeView.setTextColor(getResources().getColor(R.color.color_999999));
                            }
                        }
                    });
                }
            };
        }

        // 初始化定时器
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }

        // 设置倒计时一秒后开始，每秒钟更新一次数字
        countdownTimer.schedule(countdownTask, 1000, 1000);
    }

    /**
     * This works even when no countdown is running: the null checks skip the cancels and the view
     * is still reset. It is called when a tick reaches zero, when sending the SMS fails, and from
     * onDestroy.
     */
    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        sendSmsCodeView.setText("重新获取");
        sendSmsCodeView.setTextColor(getResources().getColor(R.color.color_f57e5c));
        sendSmsCodeView.setClickable(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * The three checks run silently and short-circuit, so phone is refreshed on every edit but
     * smsCode only when the phone and captcha both pass. The button is enabled only after all
     * three checks have refreshed the stored values.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (validatePhone(false) && validateCheckCode(false) && validateSmsCode(false)) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
        isRetrying = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCountdown();
    }
}

/*
 * Shows the user profile screen and keeps its login display current. updateLoginState reads the
 * stored login state through UserUtils and sets the name text, hint visibility and login icon; it
 * runs on refreshData and again on each LoginEvent posted to RxBus. updateLoginState needs the
 * views bound in initView first. The bus subscription lives in a CompositeDisposable that
 * onDestroy releases. onClick sends each button to its target screen, with login checks in front
 * of some of them.
 */
package com.video.module.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import cn.kkvideos.R;

import com.video.base.BaseActivity;
import com.video.bus.RxBus;
import com.video.bus.event.LoginEvent;
import com.video.util.UserUtils;

public class UserActivity extends BaseActivity implements View.OnClickListener {

    private TextView userNameView;
    private ImageButton loginButton;
    private TextView unloginHint;

    /**
     * Holds the bus subscription so onDestroy can release it; stays null until initData runs.
     */
    private CompositeDisposable disposables;

    @Override
    protected void initView() {
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar
        // while newer ones draw the layout under a transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_user);

        userNameView = findViewById(R.id.user_name);
        unloginHint = findViewById(R.id.tv_unlogin_hint);
        loginButton = findViewById(R.id.user_login);

        findViewById(R.id.back).setOnClickListener(this);
        loginButton.setOnClickListener(this);
        findViewById(R.id.my_collect).setOnClickListener(this);
        findViewById(R.id.play_record).setOnClickListener(this);
        findViewById(R.id.setting).setOnClickListener(this);
    }

    @Override
    protected void refreshData() {
        updateLoginState();
    }

    private void updateLoginState(){
        // Login state is read fresh on each call rather than cached, so a bus event and a refresh
        // both show the latest stored value.
        if (UserUtils.isLogin(UserActivity.this)) {
            userNameView.setText(UserUtils.getString(UserActivity.this, "mobile"));
            unloginHint.setVisibility(View.GONE);
            loginButton.setBackgroundResource(R.drawable.icon_login);
        } else {
            userNameView.setText(R.string.user_unlogin);
            unloginHint.setVisibility(View.VISIBLE);
            loginButton.setBackgroundResource(R.drawable.icon_unlogin);
        }
    }

    @Override
    protected void initData() {
        subscribeLoginEvent();
    }


    private void subscribeLoginEvent(){
        // Must exist before subscribe, because onSubscribe is called during subscribe and adds to
        // it at once.
        disposables = new CompositeDisposable();
        RxBus.getInstance().toObservable(LoginEvent.class)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object object) {
                        // Nothing in the event is read; any LoginEvent only triggers a re-read of
                        // the stored state.
                        onLoginEvent((LoginEvent) object);
                    }

                    @Override
                    public void onError(Throwable t) {
                    }

                    @Override
                    public void onComplete() {
                    }

                    public void onLoginEvent(LoginEvent object) {
                        updateLoginState();
                    }

                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an activity destroyed before initData created the container.
        if (disposables != null && !disposables.isDisposed()){
            disposables.dispose();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Tapping the icon while logged in does nothing; only logged-out users are sent to
            // LoginActivity.
            case R.id.user_login:
                if (!UserUtils.isLogin(this)){
                    startActivity(new Intent(UserActivity.this, LoginActivity.class));
                }
                break;

            case R.id.back:
                finish();
                break;

            case R.id.my_collect:
                // Favorites opens only when checkLogin returns true, while play record and
                // settings open without any login check.
                if (checkLogin()) {
                    startActivity(new Intent(UserActivity.this, FavoritesActivity.class));
                }
                break;

            case R.id.play_record:
                startActivity(new Intent(UserActivity.this, BrowseActivity.class));
                break;

            case R.id.setting:
                startActivity(new Intent(UserActivity.this, SettingActivity.class));
                break;

            default:
                break;

        }
    }
}

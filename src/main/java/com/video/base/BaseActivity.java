/*
 * Subclasses give the layout in initView and fill in the optional hooks. The base adds one
 * reusable progress dialog and a login gate that sends logged-out users to LoginActivity.
 */
package com.video.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.kkvideos.R;

import com.video.module.user.LoginActivity;
import com.video.util.UserUtils;

/**
 * Runs initView, then finds the layout's title, then initData and initListener; refreshData runs
 * on every resume.
 */
public abstract class BaseActivity extends Activity {

    protected Context context;
    protected TextView titleView;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initView so subclasses can use it there.
        context = this;
        initView();
        // Looked up only after initView has set the layout; it is null for a layout without
        // tv_title.
        titleView = findViewById(R.id.tv_title);
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so refreshData runs on the first show as well as on
        // every return.
        refreshData();
    }

    protected abstract void initView();

    protected void initData() {
    }

    protected void initListener() {
    }

    protected void refreshData() {
    }

    protected void showLoading(String message, boolean cancelable) {
        // The dialog is made once and reused; later calls only change its message and whether it
        // can be cancelled.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(cancelable);
        // Skips show when the dialog is already visible, so repeated calls keep a single dialog.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    protected void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** True when logged in; otherwise opens the login screen and gives false. */
    protected boolean checkLogin() {
        if (UserUtils.isLogin(this)) {
            return true;
        }
        // Returns false at once. The guarded action does not run again after login, so the user
        // must trigger it again.
        startActivity(new Intent(this, LoginActivity.class));
        return false;
    }
}

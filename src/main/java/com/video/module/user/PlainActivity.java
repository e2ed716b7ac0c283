/*
 * Subclasses pass a string resource id. initView sets the shared layout, and initData writes the
 * title into the titleView that BaseActivity looks up between the two.
 */
package com.video.module.user;

import cn.kkvideos.R;

import com.video.base.BaseActivity;

/** A plain screen that shows only its title; the content of these screens is not in this code. */
abstract class PlainActivity extends BaseActivity {

    private final int title;

    PlainActivity(int title) {
        this.title = title;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_plain);
    }

    @Override
    protected void initData() {
        titleView.setText(title);
    }
}

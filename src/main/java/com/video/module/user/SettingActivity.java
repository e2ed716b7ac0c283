/*
 * A PlainActivity titled with the setting string.
 */
package com.video.module.user;

import cn.kkvideos.R;

public class SettingActivity extends PlainActivity {

    public SettingActivity() {
        super(R.string.setting);
    }
}

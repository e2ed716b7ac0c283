/*
 * A PlainActivity titled with the user_contact string.
 */
package com.video.module.user;

import cn.kkvideos.R;

public class UserContactActivity extends PlainActivity {

    public UserContactActivity() {
        super(R.string.user_contact);
    }
}

/*
 * A PlainActivity titled with the play_record string.
 */
package com.video.module.user;

import cn.kkvideos.R;

public class BrowseActivity extends PlainActivity {

    public BrowseActivity() {
        super(R.string.play_record);
    }
}

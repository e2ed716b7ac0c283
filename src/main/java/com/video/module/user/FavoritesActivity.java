/*
 * A PlainActivity titled with the my_collect string.
 */
package com.video.module.user;

import cn.kkvideos.R;

public class FavoritesActivity extends PlainActivity {

    public FavoritesActivity() {
        super(R.string.my_collect);
    }
}

/*
 * Tests UserActivity against stored prefs and the bus. Writing a token and mobile and posting a
 * LoginSuccessEvent must switch the name, hint and icon. Each button must open its screen, with
 * favourites going to login while logged out. clickAndOpen builds the started screen from the
 * recorded intent so its title can be read.
 */
package com.video.module.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.kkvideos.R;

import com.video.bus.RxBus;
import com.video.bus.event.LoginSuccessEvent;
import com.video.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    /**
     * The icon is checked by the drawable resource its background was created from.
     */
    private static void assertState(Activity activity, String name, int hintVisibility, int icon) {
        assertEquals(name, ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        assertEquals(hintVisibility, activity.findViewById(R.id.tv_unlogin_hint).getVisibility());
        assertEquals(icon, shadowOf(activity.findViewById(R.id.user_login).getBackground()).getCreatedFromResId());
    }

    /** Opens the screen that a click starts, with the intent it was given, and gives its title. */
    @SuppressWarnings("unchecked")
    private static String clickAndOpen(Activity activity, int id) throws ClassNotFoundException {
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Unchecked cast, since the class is known only from the intent's name at run time.
        Class<Activity> screen = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        // Built with the recorded intent, so extras such as login_activity reach the opened
        // screen.
        Activity opened = Robolectric.buildActivity(screen, next).setup().get();
        return ((TextView) opened.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void showsLoginStateAndFollowsLoginEvents() {
        Activity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertState(activity, "未登录", View.VISIBLE, R.drawable.icon_unlogin);

        // Both the prefs and the event carry the number, so the check holds whichever one the
        // screen reads.
        PrefsUtil.put(RuntimeEnvironment.getApplication(), "user_token", "token-1");
        PrefsUtil.put(RuntimeEnvironment.getApplication(), "mobile", "13800138000");
        RxBus.getInstance().post(new LoginSuccessEvent("13800138000"));

        // The assertion comes right after the post, with no looper idling in between.
        assertState(activity, "13800138000", View.GONE, R.drawable.icon_login);
    }

    @Test
    public void buttonsOpenTheirScreensLoggedOutAndLoggedIn() throws Exception {
        Activity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        // Logged out, the login button opens LoginActivity, titled as login.
        assertEquals("登录", clickAndOpen(activity, R.id.user_login));
        // Favourites is gated, so while logged out it also opens login.
        assertEquals("登录", clickAndOpen(activity, R.id.my_collect));
        // Play record and settings open without a login check.
        assertEquals("播放记录", clickAndOpen(activity, R.id.play_record));
        assertEquals("设置", clickAndOpen(activity, R.id.setting));

        PrefsUtil.put(RuntimeEnvironment.getApplication(), "user_token", "token-1");
        // Logged in, the login button starts nothing.
        activity.findViewById(R.id.user_login).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With a token stored, favourites opens FavoritesActivity.
        assertEquals("我的收藏", clickAndOpen(activity, R.id.my_collect));

        // The back view finishes the screen.
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}

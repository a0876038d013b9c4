package com.cyrazo.care;

import static com.cyrazo.care.StandIns.browse;
import static com.cyrazo.care.StandIns.click;
import static com.cyrazo.care.StandIns.idleUntil;
import static com.cyrazo.care.StandIns.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void reset() throws Exception { StandIns.reset(); }

    /**
     * Signs in as a user would: the test plays the browser and hands the callback back to the
     * activity, as Android would.
     */
    static ActivityController<MainActivity> signedIn(String button, String name) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = main.get();
        click(activity, button);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browse(browser.getDataString()))));
        idleUntil(() -> shows(activity, name));
        return main;
    }

    @Test public void signInShowsTheAccountAndSignOutEndsIt() throws Exception {
        Activity activity = signedIn("使用 ChatGPT 登入", "ChatGPT 使用者").get();
        click(activity, "登出");
        idleUntil(() -> shows(activity, "使用 Google 登入"));
        assertTrue(shows(activity, "已登出。"));
    }

    @Test public void savedRegistrationIsPairedOnceSignedIn() throws Exception {
        StandIns.ROBOTS.add("code-for-CZ-0042");
        SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
        String id = UUID.randomUUID().toString();
        store.put("registration", new JSONObject().put("device_id", id).put("serial", "CZ-0042").put("registration_code", "code-for-CZ-0042"));
        Activity activity = signedIn("使用 Google 登入", "Google 使用者").get();
        idleUntil(() -> shows(activity, "CZ-0042"));
        assertEquals(id, store.get("device").getString("id"));
        assertNull(store.get("registration"));
    }

    @Test public void guideGoesThroughItsFourSteps() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "認識 CyraZo");
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        for (String title : new String[]{"點一下，走一小段", "拖曳搖桿，輕鬆控制", "框住想拿的東西"}) {
            assertTrue(shows(activity, title));
            click(activity, "下一步");
        }
        assertTrue(shows(activity, "想說什麼，都可以"));
        click(activity, "練習傳送");
        assertTrue(shows(activity, "就是這樣！到「對話」頁就能和 CyraZo 聊天。"));
        click(activity, "學會了，開始使用");
        assertTrue(activity.isFinishing());
    }
}

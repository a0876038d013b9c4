package com.cyrazo.care;

import static com.cyrazo.care.StandIns.click;
import static com.cyrazo.care.StandIns.idleUntil;
import static com.cyrazo.care.StandIns.postEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CloudEventServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Before public void reset() throws Exception { StandIns.reset(); }

    private boolean connected() {
        Notification connection = notifications.getNotification(4100);
        return connection != null && "已連線，等待新的裝置事件。".equals(String.valueOf(connection.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    private Notification event(String title) {
        for (Notification notification : notifications.getAllNotifications())
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
        return null;
    }

    private static ServiceController<CloudEventService> start(String device) {
        return Robolectric.buildService(CloudEventService.class, new Intent().putExtra("device_id", device)).create().startCommand(0, 1);
    }

    private static boolean enabled() { return RuntimeEnvironment.getApplication().getSharedPreferences("native_events", Context.MODE_PRIVATE).getBoolean("enabled", false); }

    @Test public void switchingOnNotifiesEachNewEvent() throws Exception {
        String device = UUID.randomUUID().toString(), code = "code-" + device;
        StandIns.ROBOTS.add(code);
        new SecureStore(app).put("registration", new JSONObject().put("device_id", device).put("serial", "CZ-0100").put("registration_code", code));
        MainActivity main = MainActivityTest.signedIn("使用 Google 登入", "Google 使用者").get();
        idleUntil(() -> StandIns.shows(main, "開啟事件通知"));
        postEvent(device, code, "舊事件", "開啟通知前的事件");
        click(main, "開啟事件通知");
        assertTrue(enabled());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(device, started.getStringExtra("device_id"));
        ServiceController<CloudEventService> service = Robolectric.buildService(CloudEventService.class, started).create().startCommand(0, 1);
        idleUntil(this::connected);
        assertEquals(1, notifications.size());
        postEvent(device, code, "門口有人", "CyraZo 看到門口有人。");
        // The next poll comes 30 s after the first.
        idleUntil(() -> event("門口有人") != null);
        assertEquals("CyraZo 看到門口有人。", event("門口有人").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notifications.size());
        service.destroy();
    }

    @Test public void eventSeenBeforeIsNotNotifiedAgain() throws Exception {
        CloudApi api = CloudApi.shared(app);
        StandIns.signIn(api);
        String device = UUID.randomUUID().toString(), code = "code-" + device;
        StandIns.ROBOTS.add(code);
        api.request("POST", CloudApi.API + "/devices/register", new JSONObject().put("device_id", device).put("serial", "").put("registration_code", code));
        app.getSharedPreferences("native_events", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        ServiceController<CloudEventService> service = start(device);
        idleUntil(this::connected);
        Method poll = CloudEventService.class.getDeclaredMethod("poll");
        poll.setAccessible(true);
        postEvent(device, code, "跌倒警示", "請確認家人狀況。");
        poll.invoke(service.get());
        assertTrue(event("跌倒警示") != null);
        app.getSystemService(NotificationManager.class).cancelAll();
        poll.invoke(service.get());
        assertEquals(null, event("跌倒警示"));
        service.destroy();
    }

    @Test public void serviceStopsWithoutADeviceOrASession() throws Exception {
        app.getSharedPreferences("native_events", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        assertTrue(shadowOf(start("not-a-device").get()).isStoppedBySelf());
        new SecureStore(app).put("session", new JSONObject().put("access_token", "expired").put("refresh_token", "unknown"));
        ServiceController<CloudEventService> service = start(UUID.randomUUID().toString());
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(enabled());
        service.destroy();
    }
}

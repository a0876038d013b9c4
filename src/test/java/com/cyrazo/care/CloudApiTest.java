package com.cyrazo.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {
    private final SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());

    @Before public void reset() throws Exception { StandIns.reset(); }

    /** A client that starts from the stored session, as after the app restarts. */
    private static CloudApi restarted() throws Exception {
        StandIns.reset();
        CloudApi api = CloudApi.shared(RuntimeEnvironment.getApplication());
        api.load();
        return api;
    }

    @Test public void expiredAccessIsRefreshedOnceAndARefusedRefreshSignsOut() throws Exception {
        StandIns.signIn(CloudApi.shared(RuntimeEnvironment.getApplication()));
        JSONObject session = store.get("session");
        store.put("session", new JSONObject(session.toString()).put("access_token", "expired"));
        StandIns.ROBOTS.add("code-refresh");
        JSONObject body = new JSONObject().put("device_id", UUID.randomUUID().toString()).put("serial", "").put("registration_code", "code-refresh");
        assertTrue(restarted().request("POST", CloudApi.API + "/devices/register", body).has("device"));
        assertNotEquals(session.getString("refresh_token"), store.get("session").getString("refresh_token"));

        store.put("session", new JSONObject().put("access_token", "expired").put("refresh_token", "unknown"));
        CloudApi api = restarted();
        CloudApi.Failure refused = assertThrows(CloudApi.Failure.class, () -> api.request("POST", CloudApi.API + "/devices/register", body));
        assertEquals(401, refused.status);
        assertFalse(api.signedIn());
        assertNull(store.get("session"));
    }

    @Test public void callbackWithAnotherStateIsRefused() throws Exception {
        CloudApi api = CloudApi.shared(RuntimeEnvironment.getApplication());
        api.load();
        Uri callback = Uri.parse(StandIns.browse(api.authorize("google")));
        Uri forged = callback.buildUpon().clearQuery().appendQueryParameter("code", callback.getQueryParameter("code")).appendQueryParameter("state", "another").build();
        assertEquals("INVALID_STATE", assertThrows(CloudApi.Failure.class, () -> api.exchange(forged)).code);
        assertFalse(api.signedIn());
    }
}

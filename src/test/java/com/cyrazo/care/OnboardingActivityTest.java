package com.cyrazo.care;

import static com.cyrazo.care.StandIns.click;
import static com.cyrazo.care.StandIns.find;
import static com.cyrazo.care.StandIns.idleUntil;
import static com.cyrazo.care.StandIns.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.CyrazoStubs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HotspotNetwork.class)
public class OnboardingActivityTest {
    static final String LINK = "cyrazo://setup?serial=CZ-0001&ssid=CyraZo-7F3A&password=hotspot-pass&secret=setup-secret";
    private final Application app = RuntimeEnvironment.getApplication();
    private CyrazoStubs.RobotSetup robot;

    @Before public void startRobot() throws Exception {
        robot = new CyrazoStubs.RobotSetup(0, "setup-secret", "CZ-0001", "robot-code", List.of(new String[]{"Home", "WPA2"}, new String[]{"Cafe", "--"}));
        System.setProperty("cyrazo.setup", "http://127.0.0.1:" + robot.port());
    }

    @After public void stopRobot() { robot.stop(); }

    private static Activity open(String link) {
        return Robolectric.buildActivity(OnboardingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /** Connects to the hotspot as Android would and waits until the robot is checked. */
    private Activity atWifiStep() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        Activity activity = open(LINK);
        click(activity, "連接 CyraZo");
        shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        idleUntil(() -> shows(activity, "選擇家中的 Wi-Fi"));
        return activity;
    }

    private static void sendWifi(Activity activity, String name, String password) {
        find(activity, "Wi-Fi 名稱").setText(name);
        find(activity, "Wi-Fi 密碼").setText(password);
        click(activity, "連接家中 Wi-Fi");
    }

    @Test public void setupLinkIsReadFromIntentDataAndBadPastedLinkIsRefused() throws Exception {
        assertTrue(shows(open(LINK), "步驟 2 / 4"));
        Activity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        click(activity, "貼上設定連結");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("https://example.com/setup?ssid=CyraZo-1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shows(activity, "這不是 CyraZo 設定卡，請重新掃描。"));
        assertTrue(shows(activity, "步驟 1 / 4"));
    }

    @Test public void currentWifiNameIsRemembered() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home-5G");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        Activity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        click(activity, "使用手機目前 Wi-Fi");
        assertTrue(shows(activity, "稍後建議：Home-5G"));
    }

    @Test public void connectingChecksTheRobot() throws Exception {
        assertTrue(shows(atWifiStep(), "步驟 3 / 4"));
    }

    @Test public void nearbyWifiIsPicked() throws Exception {
        Activity activity = atWifiStep();
        click(activity, "選擇附近的 Wi-Fi");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Cafe", find(activity, "Wi-Fi 名稱").getText().toString());
        assertTrue(((CheckBox) find(activity, "這個 Wi-Fi 沒有密碼")).isChecked());
    }

    @Test public void wifiSharingQrFillsTheFields() throws Exception {
        Activity activity = atWifiStep();
        click(activity, "掃描 Wi-Fi 分享 QR");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(scan.getBooleanExtra("wifi_qr", false));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr", "WIFI:S:Home;T:WPA;P:home-pass;;"));
        assertEquals("Home", find(activity, "Wi-Fi 名稱").getText().toString());
        assertEquals("home-pass", find(activity, "Wi-Fi 密碼").getText().toString());
    }

    @Test public void homeWifiIsSentToTheRobot() throws Exception {
        Activity activity = atWifiStep();
        sendWifi(activity, "Home", "short");
        assertTrue(shows(activity, "Wi-Fi 密碼請填寫 8～63 位元組"));
        assertTrue(shows(activity, "步驟 3 / 4"));
        sendWifi(activity, "Home", "home-pass");
        idleUntil(() -> shows(activity, "最後一步，配對帳號"));
        assertEquals("Home", robot.ssid);
        assertEquals("home-pass", robot.password);
    }

    @Test public void pairingSavesTheRegistrationAndOpensMain() throws Exception {
        Activity activity = atWifiStep();
        sendWifi(activity, "Home", "home-pass");
        idleUntil(() -> shows(activity, "最後一步，配對帳號"));
        click(activity, "登入並完成配對");
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        JSONObject registration = new SecureStore(app).get("registration");
        assertEquals(robot.deviceId, registration.getString("device_id"));
        assertEquals("robot-code", registration.getString("registration_code"));
    }

    @Test public void setupLinkRules() throws Exception {
        for (String bad : new String[]{
                "cyrazo://pair?ssid=CyraZo-7F3A&password=hotspot-pass&secret=s",
                "cyrazo://setup?ssid=Home&password=hotspot-pass&secret=s",
                "cyrazo://setup?ssid=CyraZo-7F3A&password=short&secret=s",
                "cyrazo://setup?ssid=CyraZo-7F3A&password=hotspot-pass"})
            assertThrows(bad, Exception.class, () -> SetupPayload.parse(bad));
        SetupPayload card = SetupPayload.parse(LINK);
        assertEquals("setup-secret", card.secret);
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        assertEquals(id, card.registrationDescriptor(new JSONObject().put("device_id", id).put("serial", "CZ-0001").put("registration_code", "c")).getString("device_id"));
        JSONObject other = new JSONObject().put("device_id", id).put("serial", "CZ-0002").put("registration_code", "c");
        for (JSONObject reply : new JSONObject[]{
                other,
                new JSONObject().put("device_id", id.toUpperCase()).put("serial", "CZ-0001").put("registration_code", "c"),
                new JSONObject().put("device_id", id).put("serial", "CZ-0001").put("registration_code", "")})
            assertThrows(Exception.class, () -> card.registrationDescriptor(reply));
        assertEquals("CZ-0002", SetupPayload.parse("cyrazo://setup?ssid=CyraZo-7F3A&password=hotspot-pass&secret=s").registrationDescriptor(other).getString("serial"));
    }

    @Test public void wifiQrRules() {
        for (String bad : new String[]{"WIFI:S:Home;S:Other;P:home-pass;;", "WIFI:S:Home;P:home-pass", "WIFI:S:Home;T:WEP;P:home-pass;;"})
            assertThrows(bad, Exception.class, () -> WifiQr.parse(bad));
    }
}

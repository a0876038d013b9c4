/*
 * Runs a four-step setup wizard that pairs a device with the app: read a setup card, join the
 * device's own Wi-Fi hotspot, send home Wi-Fi credentials to it, then store the device's
 * registration data and hand over to MainActivity. The field step selects which screen render()
 * builds, and every transition rebuilds the whole view tree. Network work runs on one background
 * thread through call(), which posts JSON over the hotspot network held in localNetwork. Results
 * come back to the UI thread, where they are applied only if the activity is alive and setup still
 * holds the payload the request was started with.
 */
package com.cyrazo.care;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OnboardingActivity extends Activity {
    /**
     * One worker thread runs scans, provisioning, the Wi-Fi send and storage one after another, so
     * requests never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback callback;
    /**
     * Network bound to the device hotspot, used by call(); null whenever no hotspot is joined or
     * release() has run.
     */
    private Network localNetwork;
    private SetupPayload setup;
    private JSONObject registration;
    /**
     * Wizard position from 0 to 3; it indexes the steps array in render(), so it must stay in that
     * range.
     */
    private int step;
    private boolean destroyed;
    /**
     * While true, losing the hotspot is expected (the device is changing networks, or the app is
     * leaving), so onLost stays silent.
     */
    private boolean switching;
    private TextView status;
    private Button provision, register, wifi;
    private EditText qr;
    private EditText ssid;
    private EditText password;
    /**
     * These values outlive each render(), which recreates the ssid and password fields;
     * saveWifiFields() copies field text into them before a rebuild.
     */
    private boolean openWifi;
    private String suggestedSsid = "";
    private String wifiName = "";
    private String wifiPassword = "";
    private LinearLayout column;

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Keeps the window out of screenshots and the recents preview, since these screens show
        // hotspot and Wi-Fi passwords.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Reads the current SSID without asking for permission, so a suggestion appears only if
        // location access was already granted.
        readCurrentSsid(false);
        render();
        // A launch with a data URI is treated like a scanned card and jumps straight to step 1
        // when it parses.
        if (getIntent().getData() != null) load(getIntent().getData().toString());
    }

    private void render() {
        column = Ui.col(this);
        column.setPadding(Ui.dp(this, 24), Ui.dp(this, 28), Ui.dp(this, 24), Ui.dp(this, 24));
        column.setBackgroundColor(Ui.BG);
        // Once insets arrive, the initial 24/28 dp padding is replaced by 24 dp plus the system
        // bar inset on each side.
        column.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(Ui.dp(this, 24) + insets.getSystemWindowInsetLeft(), Ui.dp(this, 24) + insets.getSystemWindowInsetTop(), Ui.dp(this, 24) + insets.getSystemWindowInsetRight(), Ui.dp(this, 24) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout header = Ui.row(this);
        header.addView(Ui.bold(this, "新增 CyraZo", 22), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(Ui.button(this, "稍後設定", false, this::finish));
        column.addView(header);
        Ui.gap(column, 22);
        // The count is one-based, so step 0 displays 1 of 4.
        column.addView(Ui.text(this, "步驟 " + (step + 1) + " / 4", 16, Ui.GREEN));
        Ui.gap(column, 12);
        String[] steps = new String[]{"讓我們認識彼此", "連上你的 CyraZo", "選擇家中的 Wi-Fi", "最後一步，配對帳號"};
        column.addView(Ui.bold(this, steps[step], 30));
        Ui.gap(column, 12);
        status = Ui.text(this, "", 18, Ui.MUTED);
        status.setContentDescription("設定進度");

        if (step == 0) {
            column.addView(Ui.text(this, "打開 CyraZo 電源，掃描盒內的設定卡。", 20, Ui.MUTED));
            Ui.product(column, 180); Ui.gap(column, 12);
            button(column, "掃描設定卡", () -> startActivityForResult(new Intent(this, QrScanActivity.class), 72));
            Ui.gap(column, 20);
            button(column, "貼上設定連結", () -> {
                // A new field is built on each tap, and the dialog's positive button reads that
                // same instance.
                qr = Ui.field(this, "CyraZo 設定連結", false);
                // TYPE_TEXT_VARIATION_PASSWORD (0x80) is only valid on TYPE_CLASS_TEXT (0x01).
                qr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                new AlertDialog.Builder(this).setTitle("貼上設定連結").setView(qr)
                    .setPositiveButton("讀取", (dialog, which) -> load(qr.getText().toString()))
                    .setNegativeButton("取消", null).show();
            });
            button(column, "使用手機目前 Wi-Fi", () -> readCurrentSsid(true));
            // The suggestion line appears only after readCurrentSsid() accepted a network name.
            if (!suggestedSsid.isEmpty()) column.addView(Ui.text(this, "稍後建議：" + suggestedSsid, 18, Ui.MUTED));
        } else if (step == 1) {
            column.addView(Ui.text(this, "請允許手機連接 CyraZo 的專屬 Wi-Fi。", 20, Ui.MUTED));
            Ui.gap(column, 20);
            LinearLayout card = Ui.card(column);
            // An empty serial falls back to a generic title.
            card.addView(Ui.bold(this, setup.serial.isEmpty() ? "你的 CyraZo" : setup.serial, 20));
            Ui.gap(card, 8); card.addView(Ui.text(this, setup.ssid, 17, Ui.MUTED));
            provision = button(column, "連接 CyraZo", this::connect);
            button(column, "手動連接", () -> new AlertDialog.Builder(this)
                .setTitle(setup.ssid).setMessage("密碼：" + setup.password)
                .setPositiveButton("開啟 Wi-Fi", (dialog, which) -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
                .setNeutralButton("已連接", (dialog, which) -> manualNetwork()).show());
        } else if (step == 2) {
            column.addView(Ui.text(this, "選擇要讓 CyraZo 使用的網路。", 20, Ui.MUTED));
            Ui.gap(column, 16);
            button(column, "選擇附近的 Wi-Fi", this::scanWifi);
            ssid = Ui.field(this, "Wi-Fi 名稱", false);
            // A name already chosen or typed takes priority over the suggested SSID.
            ssid.setText(wifiName.isEmpty() ? suggestedSsid : wifiName);
            Ui.gap(column, 14); column.addView(ssid);
            password = Ui.field(this, "Wi-Fi 密碼", false);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setText(wifiPassword); Ui.gap(column, 12); column.addView(password);
            CheckBox open = new CheckBox(this);
            open.setText("這個 Wi-Fi 沒有密碼");
            open.setTextSize(17);
            open.setMinHeight(Ui.dp(this, 52));
            open.setChecked(openWifi);
            // Ticking the box clears and disables the password field, and unticking re-enables it
            // empty.
            open.setOnCheckedChangeListener((view, checked) -> { openWifi = checked; password.setEnabled(!checked); if (checked) password.setText(""); });
            column.addView(open);
            password.setEnabled(!openWifi);
            // Typed values are saved first so they survive if the scan is abandoned and the screen
            // is rebuilt later.
            button(column, "掃描 Wi-Fi 分享 QR", () -> { saveWifiFields(); startActivityForResult(new Intent(this, QrScanActivity.class).putExtra("wifi_qr", true), 74); });
            wifi = button(column, "連接家中 Wi-Fi", this::configureWifi);
            Ui.gap(column, 12);
            column.addView(Ui.text(this, "手機不會提供已儲存的密碼。可掃描家人手機的 Wi-Fi 分享 QR。", 16, Ui.MUTED));
        } else {
            column.addView(Ui.text(this, "Wi-Fi 設定已送出。讓手機恢復上網後，登入並加入這台 CyraZo。", 20, Ui.MUTED));
            Ui.gap(column, 20);
            register = button(column, "登入並完成配對", this::openRegister);
            button(column, "開啟手機 Wi-Fi", () -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
            // Returns to step 1 with switching cleared, so a lost hotspot is reported again while
            // the user reconnects.
            button(column, "CyraZo 沒有連上？", () -> { switching=false; step=1; render(); status.setText("連線失敗時，CyraZo 會恢復專屬 Wi-Fi。請重新連接後檢查名稱與密碼。"); });
        }
        Ui.gap(column, 18);
        column.addView(status);
        // Back from step 3 goes to 1, not 2, because step 3 has already released the hotspot
        // network that step 2's scan and send need.
        if (step > 0) button(column, "上一步", () -> { if (step == 2) saveWifiFields(); step = step == 3 ? 1 : Math.max(0, step - 1); render(); });
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(column);
        Ui.screen(this, scroll);
    }

    private void saveWifiFields() {
        if (ssid != null) wifiName=ssid.getText().toString();
        if (password != null) wifiPassword=password.getText().toString();
    }

    private Button button(LinearLayout parent, String text, Runnable action) {
        // Primary styling is chosen by exact label match, so renaming one of these labels also
        // changes how its button looks.
        boolean primary = text.equals("掃描設定卡") || text.equals("連接 CyraZo") || text.equals("連接家中 Wi-Fi") || text.equals("登入並完成配對");
        return Ui.button(parent, text, primary, action);
    }

    /**
     * Can be called from the worker thread, and the message is dropped once the activity is
     * destroyed.
     */
    private void say(String message) { runOnUiThread(() -> { if (!destroyed) status.setText(message); }); }

    private void load(String value) {
        try {
            // Parsing comes first, so a bad code never drops a working hotspot connection on its
            // own; the failure path does reset everything to step 0, discarding any card already
            // loaded.
            SetupPayload parsed = SetupPayload.parse(value);
            release();
            setup=parsed; registration=null; switching=false; step=1; render();
        } catch (Exception error) { release(); setup=null; registration=null; step=0; render(); status.setText("這不是 CyraZo 設定卡，請重新掃描。"); }
    }

    private void readCurrentSsid(boolean ask) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ask) requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 76);
            return;
        }
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String value = info == null ? "" : info.getSSID();
            // Android reports SSIDs in quotes, so "Home" wrapped in quotes becomes Home.
            if (value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
            // "<unknown ssid>" is reported when location access is missing, and CyraZo- names are
            // the device's own hotspot; throwing leaves suggestedSsid unchanged.
            if (value.isEmpty() || "<unknown ssid>".equals(value) || value.startsWith("CyraZo-")) throw new Exception();
            // suggestedSsid is overwritten only by an accepted name, and a rejected read keeps the
            // previous suggestion.
            suggestedSsid=value;
            if (ask) { render(); status.setText("已記住 Wi-Fi 名稱，密碼仍需輸入或掃描分享 QR。"); }
        } catch (Exception error) { if (ask) say("無法讀取目前 Wi-Fi 名稱。稍後仍可選擇網路或自行輸入。"); }
    }

    private void scanWifi() {
        SetupPayload payload = setup;
        Network network = localNetwork;
        say("正在尋找附近的 Wi-Fi…");
        // setup and localNetwork are captured before queueing, so the scan uses the card and
        // network current at tap time.
        worker.execute(() -> {
            try {
                JSONArray list = call("/setup/scan", new JSONObject(), payload, network).getJSONArray("networks");
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> display = new ArrayList<>();
                ArrayList<String> security = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item == null) continue;
                    String name = item.optString("ssid");
                    String value = item.optString("security");
                    // Blank names, repeats and the device's own hotspot are skipped, so each home
                    // network appears once.
                    if (name.isEmpty() || names.contains(name) || name.equals(payload.ssid)) continue;
                    names.add(name);
                    security.add(value);
                    // An empty or "--" security value counts as an open network: entries
                    // Home/WPA2, Home/WPA2, Cafe/-- give two rows, Home and Cafe with the
                    // open-network suffix.
                    display.add(name + (value.isEmpty() || value.equals("--") ? " · 無密碼" : ""));
                }
                runOnUiThread(() -> {
                    // Results are dropped if the user loaded another card or left step 2 while the
                    // scan ran.
                    if (destroyed || payload != setup || step != 2) return;
                    if (names.isEmpty()) { status.setText("附近沒有找到 Wi-Fi，請手動輸入或重新尋找。"); return; }
                    status.setText("");
                    new AlertDialog.Builder(this).setTitle("選擇家中 Wi-Fi").setItems(display.toArray(new String[0]), (dialog, which) -> {
                        saveWifiFields();
                        wifiName = names.get(which);
                        // names and security were filled in the same order, so which indexes both
                        // lists.
                        openWifi = security.get(which).isEmpty() || security.get(which).equals("--");
                        wifiPassword = "";
                        render();
                    }).setNegativeButton("取消", null).show();
                });
            } catch (Exception ignored) { say("暫時找不到網路。可手動填寫名稱與密碼。"); }
        });
    }

    private void connect() {
        if (setup == null) return;
        // From API 33 joining a specific network needs NEARBY_WIFI_DEVICES; earlier versions need
        // fine location.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{permission}, 73); return; }
        // WifiNetworkSpecifier exists only from API 29, so older versions are sent to system Wi-Fi
        // settings with the hotspot name and password shown.
        if (Build.VERSION.SDK_INT < 29) {
            status.setText("此 Android 版本請在 Wi-Fi 設定選擇 " + setup.ssid + "，密碼：" + setup.password + "。連接後回來按「已手動連接」。");
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            return;
        }
        // Any earlier request is unregistered first, so only one callback can be active.
        release(); switching=false;
        try {
            SetupPayload payload = setup;
            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder().setSsid(setup.ssid).setWpa2Passphrase(setup.password).build();
            // Dropping the INTERNET capability lets the request match the CyraZo hotspot, which has
            // no internet; otherwise Android would never offer it.
            NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(specifier).build();
            callback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // A callback from an earlier card or request may still fire after a new one was
                    // loaded or it was released; comparing payload and callback ignores it.
                    runOnUiThread(() -> { if (payload != setup || callback != this || destroyed) return;
                    // fetchDescriptor() reads the new localNetwork, so it must be set before that
                    // call.
                    localNetwork=network; say("已連接 CyraZo，正在核對裝置…"); fetchDescriptor(); }); }
                // Also fires when the 45000 ms timeout on requestNetwork passes without a match.
                @Override public void onUnavailable() { say("未連接熱點。請確認 CyraZo 已開機，或使用手動 Wi-Fi 設定。"); }
                // localNetwork is cleared only if the lost network is the one in use.
                @Override public void onLost(Network network) { runOnUiThread(() -> { if (network.equals(localNetwork)) localNetwork=null; if (!switching) say("CyraZo 熱點連線已中斷，請重新連接。"); }); }
            };
            manager.requestNetwork(request, callback, 45000);
            status.setText("請在 Android 視窗同意連接 " + setup.ssid + "；此熱點本身沒有網際網路。");
        } catch (Exception error) { release(); status.setText("Android 無法自動加入。請用 Wi-Fi 設定連接 " + setup.ssid + "，再按「已手動連接」。"); }
    }

    private void manualNetwork() {
        if (setup == null) { status.setText("請先讀取設定 QR。"); return; }
        // From API 29 the "connected" button still goes through connect(), because the hotspot
        // must be bound by a network request.
        if (Build.VERSION.SDK_INT >= 29) { connect(); return; }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 75); return;
        }
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String current = info == null ? "" : info.getSSID();
            if (current != null && current.startsWith("\"") && current.endsWith("\"")) current = current.substring(1, current.length() - 1);
            // Setup data is sent only if the phone's current SSID matches the card exactly, and
            // the error is only used to jump to the message below.
            if (!setup.ssid.equals(current)) throw new Exception("wrong_wifi");
            @SuppressWarnings("deprecation") java.util.List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
            boolean verifiedSaved = false;
            if (saved != null) for (WifiConfiguration candidate : saved) {
                // The saved configuration with the current network id must use WPA-PSK, which
                // confirms the joined hotspot is encrypted.
                if (candidate.networkId == info.getNetworkId() && candidate.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) { verifiedSaved = true; break; }
            }
            if (!verifiedSaved) throw new Exception("unverified_wifi_security");
            // The active network must be Wi-Fi; it then becomes localNetwork without any callback
            // registered.
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) throw new Exception("wifi_not_active");
            localNetwork = network;
            fetchDescriptor();
        } catch (Exception error) { status.setText("尚未核對到 " + setup.ssid + " 的加密 Wi-Fi，未傳送設定資料。請在系統 Wi-Fi 連接此熱點，並開啟定位服務後重試。"); }
    }

    private JSONObject call(String path, JSONObject body, SetupPayload payload, Network network) throws Exception {
        if (network == null || payload == null) throw new Exception("local_network_unavailable");
        // Opening through the Network object sends traffic over the hotspot even when it is not
        // the default route; the base URL comes from a system property, with a fixed fallback.
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(new URL(System.getProperty("cyrazo.setup", "http://10.42.0.1:8088") + path));
        // Redirects are not followed, so a 3xx answer fails the 2xx check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000); connection.setReadTimeout(8000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // The card's secret is sent as a bearer token on every request.
        connection.setRequestProperty("Authorization", "Bearer " + payload.secret);
        connection.setDoOutput(true);
        byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
        // The body length is known in advance, so it is streamed without chunked encoding.
        connection.setFixedLengthStreamingMode(encoded.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(encoded); }
            // Any status outside 200–299 fails the whole call.
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) throw new Exception("setup_request_rejected");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            try (InputStream input = connection.getInputStream()) {
                int read;
                while ((read = input.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    // The check runs after each read of up to 1024 bytes, so a reply over 16384
                    // bytes fails after buffering at most 17408 bytes.
                    if (buffer.size() > 16384) throw new Exception("response_too_large");
                }
            }
            // A body that is not a JSON object throws here and reaches the caller's catch like any
            // network error.
            return new JSONObject(buffer.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }

    private void fetchDescriptor() {
        SetupPayload payload = setup;
        Network network = localNetwork;
        worker.execute(() -> {
            try {
                // The provision reply is passed through the payload's registrationDescriptor(),
                // and its result is what openRegister() stores later.
                JSONObject descriptor = payload.registrationDescriptor(call("/setup/provision", new JSONObject(), payload, network));
                runOnUiThread(() -> {
                    // A reply for a card replaced meanwhile is ignored.
                    if (destroyed || setup != payload) return;
                    registration=descriptor; step=2; render(); status.setText("已連上 CyraZo。");
                });
            } catch (Exception error) { say("未能核對 CyraZo。請確認手機連的是這台裝置熱點，且設定服務已啟動。"); }
        });
    }

    private void configureWifi() {
        saveWifiFields();
        String name = wifiName;
        // An open network always sends an empty password, whatever is left in wifiPassword.
        String value = openWifi ? "" : wifiPassword;
        // The validator's exception message is shown to the user as is.
        try { WifiQr.validate(name, value, openWifi); }
        catch (Exception error) { status.setText(error.getMessage()); return; }
        // Set switching before the send so the hotspot dropping as CyraZo changes networks is not
        // reported as a failure.
        wifi.setEnabled(false); switching=true; status.setText("正在送出 Wi-Fi 設定…");
        // Captured before the background call so a card reload during the send can be detected
        // afterward.
        SetupPayload payload=setup; Network network=localNetwork;
        worker.execute(() -> { try {
            // The response body is not used; reaching the next line only means the request got a
            // 2xx reply.
            call("/setup/wifi", new JSONObject().put("ssid", name).put("password", value), payload, network);
            // The password is cleared from the field and memory once CyraZo accepted it.
            runOnUiThread(() -> { if (destroyed || setup != payload) return; password.setText(""); wifiPassword=""; release(); step=3; render(); });
        } catch (Exception error) { runOnUiThread(() -> { if (destroyed || setup != payload) return; switching=false; wifi.setEnabled(true); status.setText("未確認 Wi-Fi 設定送達。請重新連接 CyraZo 熱點，再試一次。"); }); } });
    }

    private void openRegister() {
        // registration is set only by fetchDescriptor(), so this button does nothing unless
        // provisioning succeeded.
        if (registration == null) return;
        // switching is raised before release() so dropping the hotspot is not reported as a
        // failure.
        switching=true;
        release();
        JSONObject value = registration;
        register.setEnabled(false);
        worker.execute(() -> {
            try {
                // Storage runs on the worker thread, and the activity closes only after the put
                // succeeds.
                new SecureStore(this).put("registration", value);
                runOnUiThread(() -> {
                    if (destroyed) return;
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity below this one
                    // instead of stacking a new one.
                    startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                });
            } catch (Exception error) { runOnUiThread(() -> { if (destroyed) return; switching=false; register.setEnabled(true); status.setText("無法保存待綁定資料，請重試。"); }); }
        });
    }

    private void release() {
        // Unregistering an unknown callback throws IllegalArgumentException, which is ignored;
        // nulling callback makes stale callbacks fail their callback != this check.
        if (callback != null) { try { manager.unregisterNetworkCallback(callback); } catch (Exception ignored) {} callback=null; }
        localNetwork=null;
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Code 73 comes from connect(); a denial falls through to the last branch.
        if (request == 73 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) connect();
        else if (request == 76) {
            // Code 76 asked for both coarse and fine location, so fine access is checked directly
            // rather than through results[0].
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) readCurrentSsid(true);
            else say("未允許讀取名稱，稍後可選擇或輸入 Wi-Fi。");
        }
        else if (request == 75) {
            // Code 75 comes from manualNetwork() on versions below 29.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) manualNetwork();
            else status.setText("未允許核對 Wi-Fi 名稱，尚未傳送設定資料。請允許定位權限後重試。");
        }
        else if (request == 73) status.setText("未授權連接，尚未傳送設定資料。可在系統 Wi-Fi 手動使用原 AP 遙控；App 設定需要允許附近 Wi-Fi 連線。");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Code 72 is the setup-card scan; its text goes through load(), which resets to step 0 on
        // a bad code.
        if (request == 72 && result == Activity.RESULT_OK && data != null) load(data.getStringExtra("qr"));
        else if (request == 74 && result == Activity.RESULT_OK && data != null) {
            try {
                WifiQr parsed = WifiQr.parse(data.getStringExtra("qr"));
                // Code 74 is the Wi-Fi share scan; it overwrites name, password and open flag,
                // then returns to step 2.
                wifiName=parsed.ssid; wifiPassword=parsed.password; openWifi=parsed.open; step=2; render();
                status.setText("已讀取 Wi-Fi，請確認後連接。");
            } catch (Exception error) { say(error.getMessage()); }
        }
    }

    @Override public void onBackPressed() {
        // Back follows the same step rules as the on-screen back button; at step 0 the activity
        // closes normally.
        if (step > 0) { if (step == 2) saveWifiFields(); step = step == 3 ? 1 : step - 1; render(); }
        else super.onBackPressed();
    }

    /**
     * destroyed is set first so UI runnables still queued return early; shutdownNow() interrupts
     * the worker and drops any tasks still waiting.
     */
    @Override protected void onDestroy() { destroyed=true; release(); worker.shutdownNow(); setup=null; registration=null; super.onDestroy(); }
}

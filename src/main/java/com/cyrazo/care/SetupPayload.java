package com.cyrazo.care;

import android.net.Uri;

import org.json.JSONObject;

/**
 * The setup card's link: cyrazo://setup?serial=SERIAL&ssid=CyraZo-XXXX&password=PASS&secret=SECRET.
 * serial may be empty; the others are required.
 */
final class SetupPayload {
    final String serial, ssid, password, secret;

    private SetupPayload(String serial, String ssid, String password, String secret) {
        this.serial = serial;
        this.ssid = ssid;
        this.password = password;
        this.secret = secret;
    }

    /**
     * Throws for anything that is not a CyraZo setup link, including a hotspot name or password
     * that WifiQr.validate refuses.
     */
    static SetupPayload parse(String raw) throws Exception {
        Uri uri = Uri.parse(raw);
        if (!"cyrazo".equals(uri.getScheme()) || !"setup".equals(uri.getHost()) || !uri.getPath().isEmpty()) throw new Exception("not_setup_link");
        String serial = uri.getQueryParameter("serial"), ssid = uri.getQueryParameter("ssid");
        String password = uri.getQueryParameter("password"), secret = uri.getQueryParameter("secret");
        WifiQr.validate(ssid, password, false);
        if (!ssid.startsWith("CyraZo-") || secret == null || secret.isEmpty()) throw new Exception("not_setup_link");
        return new SetupPayload(serial == null ? "" : serial, ssid, password, secret);
    }

    /**
     * Checks the robot's /setup/provision reply against this card: a lowercase UUID device id, a
     * registration code, and the card's serial when the card has one. Returns what the cloud
     * needs to pair the device.
     */
    JSONObject registrationDescriptor(JSONObject reply) throws Exception {
        String id = reply.optString("device_id"), number = reply.optString("serial"), code = reply.optString("registration_code");
        if (!id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}") || code.isEmpty() || (!serial.isEmpty() && !serial.equals(number)))
            throw new Exception("device_mismatch");
        return new JSONObject().put("device_id", id).put("serial", number).put("registration_code", code);
    }
}

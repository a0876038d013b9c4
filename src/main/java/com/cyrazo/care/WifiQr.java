/*
 * Parses a Wi-Fi sharing QR payload into an SSID, a password and an open-network flag. parse
 * splits the payload into fields, rejects malformed or duplicate fields, works out the security
 * type, and runs validate before it builds the result. validate can also be called on its own to
 * check values typed in by hand.
 */
package com.cyrazo.care;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class WifiQr {
    final String ssid, password;
    final boolean open;

    private WifiQr(String ssid, String password, boolean open) {
        this.ssid = ssid;
        this.password = password;
        this.open = open;
    }

    static WifiQr parse(String raw) throws Exception {
        // Input longer than 2048 characters, or input without the "WIFI:" prefix, is rejected
        // before any parsing starts.
        if (raw == null || raw.length() > 2048 || !raw.startsWith("WIFI:")) throw new Exception("請掃描 Wi-Fi 分享 QR");
        Map<String, String> f = new HashMap<>();
        StringBuilder k = new StringBuilder();
        boolean escaped = false;
        // Fields are "KEY:value;" pairs; a backslash takes the next character literally.
        for (int i = 5; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (escaped) {
                k.append(c);
                escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == ';') {
                // The key is the text before the first colon. For "WIFI:S:Home;P:a\;b;;", this
                // yields S=Home and P=a;b, and the empty final segment is skipped. A segment with
                // an empty key, or text with no colon, is an error.
                int colon = k.indexOf(":");
                if (colon > 0) {
                    String key = k.substring(0, colon);
                    if (f.containsKey(key)) throw new Exception("QR 欄位重複");
                    f.put(key, k.substring(colon + 1));
                } else if (k.length() > 0) {
                    throw new Exception("QR 格式不完整");
                }
                k.setLength(0);
            } else k.append(c);
        }
        // A trailing backslash, or text left over without a closing ';', means the payload was cut
        // short.
        if (escaped || k.length() > 0) throw new Exception("QR 格式不完整");
        String ssid = f.get("S"), password = f.containsKey("P") ? f.get("P") : "";
        String type = f.containsKey("T") ? f.get("T") : "nopass";
        // A missing or empty T counts as an open network. Besides open networks, only WPA and WPA2
        // are accepted, in any letter case.
        boolean open = type.equalsIgnoreCase("nopass") || type.isEmpty();
        if (!open && !type.equalsIgnoreCase("WPA") && !type.equalsIgnoreCase("WPA2"))
            throw new Exception("請使用一般家用 Wi-Fi 或手機熱點");
        // For open networks any P value is dropped. A missing S reaches validate as null and is
        // rejected there.
        validate(ssid, open ? "" : password, open);
        return new WifiQr(ssid, open ? "" : password, open);
    }

    static void validate(String ssid, String password, boolean open) throws Exception {
        // Lengths are counted in UTF-8 bytes, so eleven 3-byte characters (33 bytes) exceed the
        // 32-byte SSID limit.
        int s = ssid == null ? 0 : ssid.getBytes(StandardCharsets.UTF_8).length;
        int p = password == null ? 0 : password.getBytes(StandardCharsets.UTF_8).length;
        if (s < 1 || s > 32 || ssid.indexOf('\0') >= 0) throw new Exception("Wi-Fi 名稱請填寫 1～32 位元組");
        // A secured network needs 8 to 63 bytes of password. A null password fails even for an
        // open network, so open callers must pass an empty string.
        if ((!open && (p < 8 || p > 63)) || password == null || password.indexOf('\0') >= 0) throw new Exception("Wi-Fi 密碼請填寫 8～63 位元組");
        if (open && p != 0) throw new Exception("無密碼 Wi-Fi 請留空密碼");
    }
}

package com.cyrazo.care;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

/**
 * Reads a QR from a photo taken with the phone's camera app and returns its text as the result
 * extra "qr". The extra "wifi_qr" tells a Wi-Fi sharing QR from the setup card.
 */
public final class QrScanActivity extends Activity {
    private TextView status;

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        boolean wifi = getIntent().getBooleanExtra("wifi_qr", false);
        LinearLayout column = Ui.col(this);
        column.setPadding(Ui.dp(this, 24), Ui.dp(this, 28), Ui.dp(this, 24), Ui.dp(this, 24));
        column.addView(Ui.bold(this, wifi ? "掃描 Wi-Fi 分享 QR" : "掃描設定卡", 30));
        Ui.gap(column, 12);
        column.addView(Ui.text(this, wifi ? "請拍下家人手機顯示的 Wi-Fi 分享 QR。" : "請拍下盒內設定卡上的 QR。", 20, Ui.MUTED));
        Ui.button(column, "拍照", true, this::capture);
        Ui.button(column, "取消", false, this::finish);
        Ui.gap(column, 18);
        status = Ui.text(this, "", 18, Ui.MUTED);
        column.addView(status);
        ScrollView scroll = new ScrollView(this); scroll.addView(column); Ui.screen(this, scroll);
    }

    /**
     * The camera app returns a small picture as the Bitmap extra "data", so no CAMERA permission is
     * needed.
     */
    private void capture() {
        try { startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1); }
        catch (ActivityNotFoundException error) { status.setText("找不到相機 App，請改用貼上設定連結。"); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 1 || result != RESULT_OK || data == null) return;
        try {
            Bitmap photo = data.getParcelableExtra("data");
            int width = photo.getWidth(), height = photo.getHeight();
            int[] pixels = new int[width * height];
            photo.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            String text = new QRCodeReader().decode(image, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            setResult(RESULT_OK, new Intent().putExtra("qr", text));
            finish();
        } catch (Exception error) { status.setText("照片裡找不到 QR，請對準後再拍一次。"); }
    }
}

package com.cyrazo.care;

import static com.cyrazo.care.StandIns.click;
import static com.cyrazo.care.StandIns.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QrScanActivityTest {
    /** Takes a "photo" with the camera app: the test gives the capture's result itself. */
    private static Activity photograph(Intent scan, Bitmap photo) {
        Activity scanner = Robolectric.buildActivity(QrScanActivity.class, scan).setup().get();
        click(scanner, "拍照");
        Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        return scanner;
    }

    @Test public void scannedSetupCardOpensStepTwo() throws Exception {
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        click(onboarding, "掃描設定卡");
        ShadowActivity.IntentForResult scan = shadowOf(onboarding).getNextStartedActivityForResult();
        assertEquals(72, scan.requestCode);
        BitMatrix matrix = new QRCodeWriter().encode(OnboardingActivityTest.LINK, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) photo.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        Activity scanner = photograph(scan.intent, photo);
        assertTrue(scanner.isFinishing());
        shadowOf(onboarding).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertTrue(shows(onboarding, "步驟 2 / 4"));
    }

    @Test public void photoWithoutQrAsksForAnother() {
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xffffffff);
        Activity scanner = photograph(new Intent().putExtra("wifi_qr", true), blank);
        assertTrue(shows(scanner, "掃描 Wi-Fi 分享 QR"));
        assertTrue(shows(scanner, "照片裡找不到 QR，請對準後再拍一次。"));
        assertFalse(scanner.isFinishing());
    }
}

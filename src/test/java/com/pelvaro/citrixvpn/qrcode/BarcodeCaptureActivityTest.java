package com.pelvaro.citrixvpn.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarcodeCaptureActivityTest {
	// The camera shows a picture of a token's QR code; the scanner returns its text to the token list.
	@Test
	public void scannedQrPictureIsReturned() throws Exception {
		String uri = "otpauth://totp/Example:alice@localhost?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Example";
		BitMatrix matrix = new QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
			}
		}
		File picture = File.createTempFile("qrcode", ".png");
		picture.deleteOnExit();
		ImageIO.write(image, "png", picture);
		System.setProperty("standin.camera.picture", picture.getPath());

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class,
				new Intent(app, BarcodeCaptureActivity.class).putExtra("AutoFocus", true)).setup().get();
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(0, shadowOf(activity).getResultCode());
		Barcode barcode = shadowOf(activity).getResultIntent().getParcelableExtra("Barcode");
		assertEquals(uri, barcode.rawValue);
	}
}

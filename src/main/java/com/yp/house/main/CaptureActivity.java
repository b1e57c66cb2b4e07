/*
 * The camera opens on resume or after the permission prompt and is released on pause. The preview
 * needs both an open camera and a surface, so whichever comes last starts it through
 * surfaceCreated. With the preview callback set, every frame goes to onPreviewFrame, which runs
 * the QR reader over the luminance plane and returns a result only for text whose query parameters
 * parse as integers.
 */
package com.yp.house.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.yp.hourse.R;

import java.io.IOException;

/**
 * 扫一扫: shows the camera preview and decodes QR codes from its frames. A code whose text carries
 * the query parameters ct and c (for example http://host/x?ct=2&c=5) ends the activity with result
 * code 20 and the int extras "ct_id" and "c_id"; other frames are skipped and scanning goes on.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private SurfaceHolder holder;
	private Camera camera;
	private QRCodeReader reader = new QRCodeReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		// From API 23 the camera permission is granted at run time; until it is, Camera.open fails
		// and openCamera returns quietly.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The camera is tried again whatever the answer, and a refusal only makes Camera.open fail
		// once more.
		openCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		// Releasing on pause frees the camera for other apps; clearing the callback first stops
		// frame delivery before the preview stops.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void openCamera() {
		// onResume and the permission result both call this, and the camera is opened only once.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			// 没有相机权限或相机被占用, 等待授权后再打开
			return;
		}
		// This rotates only the on-screen preview; frames passed to onPreviewFrame keep the sensor
		// orientation.
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		// If the surface already exists its callback will not fire again, so the preview starts
		// here; otherwise surfaceCreated starts it later.
		surfaceCreated(holder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		if (camera == null || surfaceHolder.getSurface() == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	/**
	 * 预览帧: data is an NV21 frame, whose first width*height bytes are the luminance.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		String text;
		try {
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
		} catch (ReaderException e) {
			return;
		} finally {
			// Resetting in finally keeps any reader state from carrying over to the next frame,
			// whether decoding failed or not.
			reader.reset();
		}
		Uri uri = Uri.parse(text);
		try {
			Intent intent = new Intent();
			// A missing parameter gives null, which parseInt rejects with NumberFormatException,
			// and text that is not a hierarchical URI makes getQueryParameter throw
			// UnsupportedOperationException; both are caught below.
			intent.putExtra("ct_id", Integer.parseInt(uri.getQueryParameter("ct")));
			intent.putExtra("c_id", Integer.parseInt(uri.getQueryParameter("c")));
			setResult(20, intent);
			finish();
		} catch (RuntimeException e) {
			// 不是本应用的二维码, 继续扫描
		}
	}
}

/*
 * Starts camera or picker activities for the host activity. In onActivityResult it turns whichever
 * result arrived into a bitmap and centre-crops it to the static output size before calling back.
 * The host must pass its onActivityResult on to this class; REQUEST_GALLERY images are read from
 * selectPicUrl, which must be set before that result arrives.
 */
package com.gartevo.fcc.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.InputStream;

/**
 * 取头像：拍照（请求码4）或从系统相册选择（请求码3），自建相册选择的图片路径放在selectPicUrl（请求码5）。
 * onActivityResult里同步地把图片居中裁剪成outputX×outputY，交给ResultCallback。
 */
public class CropPhoto {
	public static final int REQUEST_PICK = 3;
	public static final int REQUEST_CAMERA = 4;
	public static final int REQUEST_GALLERY = 5;
	/**
	 * The output size is static, so every instance shares it; it defaults to a 200 by 200 square.
	 */
	public static int outputX = 200;
	public static int outputY = 200;
	/** 自建相册选中的图片路径 */
	public static String selectPicUrl;

	private Activity activity;

	public interface ResultCallback {
		void handleResult(Bitmap bitmap);
	}

	public CropPhoto(Activity activity) {
		this.activity = activity;
	}

	public void takePhoto() {
		// 应用声明了相机权限，未授予时系统相机会被拒绝：先申请，授予后再点一次
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// The permission request reuses REQUEST_CAMERA as its request code.
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
			return;
		}
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
	}

	public void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_PICK);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, ResultCallback callback) {
		// Cancelled results and a missing callback return without calling back; any other failure
		// still calls back, with null.
		if (resultCode != Activity.RESULT_OK || callback == null) {
			return;
		}
		Bitmap bitmap = null;
		if (requestCode == REQUEST_CAMERA && data != null && data.getExtras() != null) {
			Bundle extras = data.getExtras();
			// Without an output file the camera returns only a thumbnail in the data extra; the
			// type check covers a missing or different extra.
			if (extras.get("data") instanceof Bitmap) {
				bitmap = (Bitmap) extras.get("data");
			}
		} else if (requestCode == REQUEST_PICK && data != null && data.getData() != null) {
			bitmap = decodeUri(data.getData());
		} else if (requestCode == REQUEST_GALLERY && selectPicUrl != null) {
			bitmap = BitmapFactory.decodeFile(selectPicUrl);
		}
		callback.handleResult(crop(bitmap));
	}

	private Bitmap decodeUri(Uri uri) {
		InputStream in = null;
		try {
			in = activity.getContentResolver().openInputStream(uri);
			// Decodes the whole image into memory; failures are logged and become null.
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** 居中裁剪并缩放到outputX×outputY */
	private static Bitmap crop(Bitmap src) {
		if (src == null || src.getWidth() == 0 || src.getHeight() == 0) {
			return null;
		}
		// Taking the larger ratio makes the scaled source cover the whole output. For example, an
		// 800x400 source with 200x200 output gives scale 0.5, so a 400x400 centre square starting
		// at x=200 is cut and scaled to 200x200.
		float scale = Math.max(outputX / (float) src.getWidth(), outputY / (float) src.getHeight());
		int w = Math.min(src.getWidth(), Math.round(outputX / scale));
		int h = Math.min(src.getHeight(), Math.round(outputY / scale));
		Bitmap cut = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
		return Bitmap.createScaledBitmap(cut, outputX, outputY, true);
	}
}

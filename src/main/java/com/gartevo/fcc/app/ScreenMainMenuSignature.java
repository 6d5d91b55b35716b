/*
 * Lets the user edit a personal signature. The current text arrives as an extra, is sent to the
 * server through the Elgg controller, and the saved text is returned to the caller. saveSign shows
 * a blocking dialog and starts the request. Both listener callbacks lead into onResult, which
 * dismisses the dialog and either returns RESULT_OK or leaves the screen open after a toast.
 */
package com.gartevo.fcc.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.MyApp;
import com.galrazo.library.BaseException;
import com.galrazo.library.utils.net.RequestListener;

/**
 * 编辑个性签名：原签名来自"UserSign"，保存到服务器后以"sign"返回
 */
public class ScreenMainMenuSignature extends Activity {
	private EditText signEt;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_main_menu_signature);
		signEt = (EditText) findViewById(R.id.sign_edit);
		String sign = getIntent().getStringExtra("UserSign");
		if (sign != null) {
			signEt.setText(sign);
			// Places the cursor after the prefilled text so typing appends to it.
			signEt.setSelection(signEt.getText().length());
		}
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.sign_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text is sent as is, so an all-blank entry is saved as an empty
				// signature.
				saveSign(signEt.getText().toString().trim());
			}
		});
	}

	private void saveSign(final String sign) {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.processing), true, false);
		MyApp.getIelggControler().asyncModifySignature(MyApp.userInfo.getUid(), sign, new RequestListener() {
			@Override
			public void onComplete(String response) {
				boolean success = false;
				try {
					// A parse exception is treated the same as a false result, so an unreadable
					// response counts as failure.
					success = MyApp.getIldapResultHandle().analysisNormal(response);
				} catch (BaseException e) {
					e.printStackTrace();
				}
				onResult(success, sign);
			}

			@Override
			public void onError(BaseException e) {
				onResult(false, sign);
			}
		});
	}

	private void onResult(boolean success, String sign) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// On success the caller gets the exact text that was sent, under "sign". On failure the
		// activity stays open so the user can edit and retry.
		if (success) {
			setResult(RESULT_OK, new Intent().putExtra("sign", sign));
			finish();
		} else {
			Toast.makeText(this, getString(R.string.sign_save_failed), Toast.LENGTH_SHORT).show();
		}
	}
}

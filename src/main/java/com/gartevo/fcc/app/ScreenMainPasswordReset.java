/*
 * Changes the account password. submit checks the three fields locally, then sends the old and new
 * passwords through the Elgg controller. The listener reduces every outcome to an error string,
 * with null meaning success, and onResult acts on it. After success the new password is written
 * into MyApp.userInfo and saved through LoginControler, so the stored credentials match the
 * server.
 */
package com.gartevo.fcc.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.galrazo.library.BaseException;
import com.galrazo.library.utils.net.RequestListener;

/**
 * 修改密码：原密码、新密码及确认，校验后提交服务器，成功后保存新密码供自动登录使用
 */
public class ScreenMainPasswordReset extends Activity {
	private EditText oldPasswordEt;
	private EditText newPasswordEt;
	private EditText repeatPasswordEt;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_main_password_reset);
		oldPasswordEt = (EditText) findViewById(R.id.old_password);
		newPasswordEt = (EditText) findViewById(R.id.new_password);
		repeatPasswordEt = (EditText) findViewById(R.id.repeat_password);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.password_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String oldPassword = oldPasswordEt.getText().toString();
		final String newPassword = newPasswordEt.getText().toString();
		String repeatPassword = repeatPasswordEt.getText().toString();
		// Only the old and new fields are checked for emptiness. An empty repeat field is still
		// caught below, because it cannot equal a non-empty new password.
		if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
			Toast.makeText(this, getString(R.string.password_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!newPassword.equals(repeatPassword)) {
			Toast.makeText(this, getString(R.string.password_mismatch), Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = ProgressDialog.show(this, "", getString(R.string.processing), true, false);
		MyApp.getIelggControler().asyncModifyPassword(MyApp.userInfo.getUid(), oldPassword, newPassword,
				new RequestListener() {
					@Override
					public void onComplete(String response) {
						// error stays null only when analysisNormal returns true. A false result
						// gives the generic failure text, and a parse exception gives the
						// exception's own message.
						String error = null;
						try {
							if (!MyApp.getIldapResultHandle().analysisNormal(response)) {
								error = getString(R.string.password_reset_failed);
							}
						} catch (BaseException e) {
							error = e.getMessage();
						}
						onResult(error, newPassword);
					}

					@Override
					public void onError(BaseException e) {
						// Request-level failures show the generic failure text rather than the
						// exception detail.
						onResult(getString(R.string.password_reset_failed), newPassword);
					}
				});
	}

	private void onResult(String error, String newPassword) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (error == null) {
			// The saved copy is updated only if a user object exists. The success toast and finish
			// happen either way.
			if (MyApp.userInfo != null) {
				MyApp.userInfo.setPassWord(newPassword);
				LoginControler.getInstance().saveUserInfo(MyApp.userInfo);
			}
			Toast.makeText(this, getString(R.string.password_reset_success), Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
	}
}

/*
 * Collects a user name and password, hands them to the shared LoginControler, and on success opens
 * ScreenMain and closes itself. The click handler runs login, which checks the input, shows a
 * progress dialog the user cannot cancel and passes a callback. Both callback paths call
 * closeProgressDialog before touching the UI, so the dialog field is only set while a request is
 * pending.
 */
package com.gartevo.fcc.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.login.LoginControler;

/**
 * 登录界面：用户名、密码，登录成功后进入主界面
 */
public class ScreenLogin extends Activity {
	private EditText userNameEt;
	private EditText passwordEt;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_login);
		userNameEt = (EditText) findViewById(R.id.login_username);
		passwordEt = (EditText) findViewById(R.id.login_password);
		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		// The name is trimmed but the password is taken exactly as typed, so leading or trailing
		// spaces in a password are kept.
		String name = userNameEt.getText().toString().trim();
		String password = passwordEt.getText().toString();
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, getString(R.string.login_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = ProgressDialog.show(this, "", getString(R.string.login_in_progress), true, false);
		LoginControler.getInstance().login(name, password, new LoginControler.LoginCallback() {
			@Override
			public void onSuccess() {
				closeProgressDialog();
				Intent intent = new Intent(ScreenLogin.this, ScreenMain.class);
				// CLEAR_TOP removes any activities above an existing ScreenMain in the task, and
				// finish then takes the login screen off the back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

			@Override
			public void onFailed(int code, String msg) {
				closeProgressDialog();
				// Falls back to the generic failure text when the message is empty or only repeats
				// the code, e.g. code 500 with msg "500".
				Toast.makeText(ScreenLogin.this, TextUtils.isEmpty(msg) || msg.equals(String.valueOf(code))
						? getString(R.string.login_failed) : msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}
}

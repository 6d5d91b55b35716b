/*
 * Shows the installed app's version code and, when the stored update info parses to a version
 * newer than the installed one, also shows that version and an update button. init finds the
 * views, parses the text from ConfigControler.getShareInfo into the appVersion field and decides
 * whether the button is visible. initListener parses the same text again to fill the new-version
 * label, then binds the button so it starts an UpdateManager download built from the field.
 */
package com.gartevo.fcc.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.ConfigControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.download.UpdateManager;
import com.galrazo.library.BaseException;
import com.galrazo.library.model.AppVersion;

public class VersionActivity extends Activity{

	private AppVersion appVersion;
	private View btuNVersion;
	private ImageButton back;
	private TextView verCode;
	private TextView newVerCode;
	private Button updateButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_verison_info);
		// init runs first because initListener binds to the views it finds, and the update click
		// reads the appVersion field it fills.
		init();
		initListener();
	}


	private void init(){
		back = (ImageButton) findViewById(R.id.back);
		verCode = (TextView) findViewById(R.id.version_code);
		btuNVersion = findViewById(R.id.btu_new_version);
		newVerCode=(TextView) findViewById(R.id.new_version_code);
		updateButton=(Button) findViewById(R.id.update_button);
		// Hidden by default, so a parse failure, a null result or no newer version leaves no way
		// to start an update.
		updateButton.setVisibility(View.GONE);

		String appUpdateInnfo = ConfigControler.getShareInfo();
		try {
			appVersion =MyApp.getIelggResultHandle().analysisGetAppVersion(appUpdateInnfo);
			// UpdateManager.isUpdate compares the parsed version against the installed app, found
			// through the application context.
			if(appVersion!=null && UpdateManager.isUpdate(appVersion.getVersion(),getApplicationContext())){
				updateButton.setVisibility(View.VISIBLE);
			}
		} catch (BaseException e) {
			e.printStackTrace();
		}
		initdate();
	}
	/**
	 * Shows the integer versionCode of the installed package, not its version name; if the package
	 * lookup fails, the label keeps its layout text.
	 */
	private void initdate(){
		PackageManager pm=getPackageManager();
		PackageInfo pi;
		try {
			pi=pm.getPackageInfo(getPackageName(), 0);
			verCode.setText(String.valueOf(pi.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}



	private void initListener(){
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});


		String appUpdateInfo = ConfigControler.getShareInfo();
		if(appUpdateInfo!=null){
			try {
				// This local variable shadows the field and feeds only the label; the click
				// handler below still reads the field set in init.
				AppVersion appVersion =MyApp.getIelggResultHandle().analysisGetAppVersion(appUpdateInfo);
				if(appVersion!=null && UpdateManager.isUpdate(appVersion.getVersion(),getApplicationContext())){
					newVerCode.setText(appVersion.getVersion()+"");
				}
			} catch (BaseException e) {
				e.printStackTrace();
			}
		}

		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The download URL is MyApp.updateService followed by the APK path from the parsed
				// info; the button can only be clicked when it is visible, which init allows only
				// for a non-null field.
				new UpdateManager(MyApp.updateService+appVersion.getApkUrl(), appVersion.getVersion(), appVersion.getDescription(),
						VersionActivity.this,new DialogOnKeyListener()).openUpdateSerive();
				Toast.makeText(VersionActivity.this, "开始下载新版App",Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * Returning false leaves every key event unhandled, so the update dialog keeps its default key
	 * behaviour.
	 */
	public class DialogOnKeyListener  implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return false;
		}
	}
}

package com.gartevo.fcc.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.ConfigControler;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.utils.view.CustomDialog;
import com.kyleduo.switchbutton.SwitchButton;
import com.galrazo.library.BaseException;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.GroupMember;
import com.galrazo.library.utils.net.RequestListener;

import java.util.List;

public class ScreenSystemSettings extends Activity {
	private ImageButton back;
	
	private SwitchButton weixinSwitch;
	private SwitchButton isring_switch;
	private SwitchButton isvibrate_switch;
	private SwitchButton undisturb_switch;
	private RelativeLayout undisturb_starttime_layout;
	private RelativeLayout undisturb_endtime_layout;
	private TextView undisturb_start_time;
	private TextView undisturb_end_time;
	
	private String loginUid;
	private Contacts user;
	
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_system_settings);
		init();
		initListener();
		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// loginUid and user stay null unless logged in. In that case every switch starts
		// unchecked, and turning any switch on is refused further down.
		if (LoginControler.checkIsElggLogin()) {
			loginUid = MyApp.userInfo.getUid();
			user = MyApp.userInfo.getUser();
		}
		back = (ImageButton) findViewById(R.id.back);
		weixinSwitch = (SwitchButton) findViewById(R.id.weixin_switch);
		isring_switch  = (SwitchButton) findViewById(R.id.isring_switch);
		isvibrate_switch  = (SwitchButton) findViewById(R.id.isvibrate_switch);
		undisturb_switch  = (SwitchButton) findViewById(R.id.undisturb_switch);
		undisturb_starttime_layout  = (RelativeLayout) findViewById(R.id.undisturb_starttime_layout);
		undisturb_endtime_layout  = (RelativeLayout) findViewById(R.id.undisturb_endtime_layout);
		undisturb_start_time  = (TextView) findViewById(R.id.undisturb_start_time);
		undisturb_end_time  = (TextView) findViewById(R.id.undisturb_end_time);
		// The stored times must look like "HH:mm:ss". Only the first 5 characters are shown, and
		// later code parses fixed positions 0-2 and 3-5.
		undisturb_start_time.setText(MyApp.unDisturbStartTime.substring(0, 5));
		undisturb_end_time.setText(MyApp.unDisturbEndTime.substring(0, 5));
		// These setChecked calls run before initListener attaches the listeners, so restoring the
		// saved state does not trigger a save or a network request.
		if(user != null) {
			if (user.getWxflag() == 1) {
				weixinSwitch.setChecked(true);
			}
			if (ConfigControler.getInstance().getGlobalRing()) {
				isring_switch.setChecked(true);
			}
			if (ConfigControler.getInstance().getGlobalVibrate()) {
				isvibrate_switch.setChecked(true);
			}
			if (ConfigControler.getInstance().getGlobalDistrub() ) {	
				undisturb_switch.setChecked(true);
			}
		}
		
		
	}
	
	private void initListener() {
		undisturb_starttime_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new TimePickerDialog(ScreenSystemSettings.this,  
						new TimePickerDialog.OnTimeSetListener() {  
                                    public void onTimeSet(TimePicker view, int hourOfDay,  
                                            int minute) { 
                                    	// A new start time is accepted only if it is at or before
                                    	// the end time on the same day, and equal times are
                                    	// allowed. Because of this, a window that crosses
                                    	// midnight, such as 22:00 to 07:00, cannot be set.
                                    	if ( ((hourOfDay < Integer.parseInt(MyApp.unDisturbEndTime.substring(0, 2))) || 
                                    			(hourOfDay == Integer.parseInt(MyApp.unDisturbEndTime.substring(0, 2)) && minute <= Integer.parseInt(MyApp.unDisturbEndTime.substring(3, 5))))) {
                                    		// Stored with seconds added, e.g. 9 h 5 min gives
                                    		// "09:05:00".
                                    		MyApp.unDisturbStartTime =  String.format("%02d:%02d" , hourOfDay,minute) + ":00";
                                    		ConfigControler.getInstance().setUnDisturbStartTime();
                                    		undisturb_start_time.setText(MyApp.unDisturbStartTime.substring(0, 5));
                                    		
                                    	} else {
                                    		Toast.makeText(ScreenSystemSettings.this, getResources().getString(R.string.end_time_later), Toast.LENGTH_SHORT).show();
                                    	}
                                    }  
                                }  
                                ,Integer.parseInt(MyApp.unDisturbStartTime.substring(0, MyApp.unDisturbStartTime.indexOf(":"))),
                                Integer.parseInt(MyApp.unDisturbStartTime.substring(MyApp.unDisturbStartTime.indexOf(":")+1, MyApp.unDisturbStartTime.indexOf(":")+3)), 
                                true)  
                                 .show();  
            }  
        }); 
		
		undisturb_endtime_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new TimePickerDialog(ScreenSystemSettings.this,  
						new TimePickerDialog.OnTimeSetListener() {  
                                    public void onTimeSet(TimePicker view, int hourOfDay,  
                                            int minute) { 
                                    	// This mirrors the start-time rule: the end time must be
                                    	// at or after the start time.
                                    	if ( ((hourOfDay > Integer.parseInt(MyApp.unDisturbStartTime.substring(0, 2))) || 
                                    			(hourOfDay == Integer.parseInt(MyApp.unDisturbStartTime.substring(0, 2)) && minute >= Integer.parseInt(MyApp.unDisturbStartTime.substring(3, 5))))) {
                                    		MyApp.unDisturbEndTime =  String.format("%02d:%02d" , hourOfDay,minute) + ":00";
                                    		ConfigControler.getInstance().setUnDisturbEndTime();
                                    		undisturb_end_time.setText(MyApp.unDisturbEndTime.substring(0, 5));
                                    	} else {
                                    		Toast.makeText(ScreenSystemSettings.this, getResources().getString(R.string.end_time_later), Toast.LENGTH_SHORT).show();
                                    	}
                                    }  
                                }  
                                ,Integer.parseInt(MyApp.unDisturbEndTime.substring(0, 2)),
                                Integer.parseInt(MyApp.unDisturbEndTime.substring(3, 5)), 
                                true)  
                                 .show();  
            }  
        }); 
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		weixinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(user != null) {
					int change = 0;
					if (isChecked) {
						change = 1;
					} else {
						change = 0;
					}
					// A request is sent only when the switch differs from the flag held in memory.
					// When a failed request flips the switch back, the flag has not changed, so
					// this listener does not send a second request.
					if (user.getWxflag() != change) {
						if (isChecked) {
							setWXReceive();
						} else {
							cancelWXReceive();
						}
					}
				} else {
					if (isChecked) {
						Toast.makeText(ScreenSystemSettings.this, getResources().getString(R.string.getting_information_please_later),
								Toast.LENGTH_SHORT).show();
						weixinSwitch.setChecked(false);
					}
				}
				
			}
		});
		
		isring_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(user != null) {
					int change = 0;
					if (isChecked) {
						change = 1;
					} else {
						change = 0;
					}
					boolean change_b = false;
					if(change == 1) {
						change_b = true;
					}
					// The setting is written only when it differs from the stored value, and the
					// same rule applies to the vibrate and do-not-disturb switches below.
					if (ConfigControler.getInstance().getGlobalRing() != change_b) {
						if (isChecked) {
							ConfigControler.getInstance().saveGlobalRing(change_b);
							
						} else {
							ConfigControler.getInstance().saveGlobalRing(change_b);
						}
					}
				} else {
					if (isChecked) {
						Toast.makeText(ScreenSystemSettings.this, getResources().getString(R.string.getting_information_please_later),
								Toast.LENGTH_SHORT).show();
						isring_switch.setChecked(false);
					}
				} 
			}
		});
		
		isvibrate_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(user != null) {
					int change = 0;
					if (isChecked) {
						change = 1;
					} else {
						change = 0;
					}
					boolean change_b = false;
					if(change == 1) {
						change_b = true;
					}
					if (ConfigControler.getInstance().getGlobalVibrate() != change_b) {
						if (isChecked) {
							ConfigControler.getInstance().saveGlobalVibrate(change_b);
						} else {
							ConfigControler.getInstance().saveGlobalVibrate(change_b);
						}
					}
				} else {
					if (isChecked) {
						Toast.makeText(ScreenSystemSettings.this, getResources().getString(R.string.getting_information_please_later),
								Toast.LENGTH_SHORT).show();
						isvibrate_switch.setChecked(false);
					}
				}
			}
		});
		
		undisturb_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(user != null) {
					int change = 0;
					if (isChecked) {
						change = 1;
					} else {
						change = 0;
					}
					boolean change_b = false;
					if(change == 1) {
						change_b = true;
					}
					if (ConfigControler.getInstance().getGlobalDistrub() != change_b) {
						if (isChecked) {
							ConfigControler.getInstance().saveGlobalDistrub(change_b);
						} else {
							ConfigControler.getInstance().saveGlobalDistrub(change_b);
						}
					}
				} else {
					if (isChecked) {
						Toast.makeText(ScreenSystemSettings.this, getResources().getString(R.string.getting_information_please_later),
								Toast.LENGTH_SHORT).show();
						undisturb_switch.setChecked(false);
					}
				}
			}
		});
		
	}

	private void setWXReceive() {
		if (progressDialog == null || progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.set_up_submitting), true,
					false);

			MyApp.getIelggControler().asyncSetWXFLag(1, new RequestListener() {
				@Override
				public void onError(BaseException e) {
					handleSetWXReceiveResult(0);
				}

				@Override
				public void onComplete(String response) {
					try {
						boolean res = MyApp.getIldapResultHandle().analysisSetWXFlag(response);
						if (res) {
							handleSetWXReceiveResult(1);
						} else {
							handleSetWXReceiveResult(0);
						}
					} catch (BaseException e) {
						e.printStackTrace();
						handleSetWXReceiveResult(e.getStatusCode());
					}
				}
			});
		}
	}
	
	
	/**
	 * Handles the result: 1 means success, 0 means failure, and any other value is a status code
	 * from the exception. On success, the in-memory flag is set first. The toast and the dialog
	 * dismissal wait until the database write has finished.
	 */
	private void handleSetWXReceiveResult(int what) {
		switch (what) {
		case 1:
			if (user != null && loginUid != null) {
				user.setWxflag(1);
				asyncUpdateDBContactsWXFlag(loginUid, loginUid, 1, new CallBack() {
					@Override
					public void onFinish() {
						Toast.makeText(ScreenSystemSettings.this, getResources().getString(R.string.set_up_success), Toast.LENGTH_SHORT).show();
						closeProgressDialog();
					}
				});
			}
			break;
		// This status code reverts the switch and offers a dialog that opens bindWeixinUrl.
		case 20506:
			if (weixinSwitch != null) {
				weixinSwitch.setChecked(false);
			}
			closeProgressDialog();
			startPromptDialog();
			break;
		// Unchecking here sends no cancel request, because the flag in memory is still 0.
		default:
			if (weixinSwitch != null) {
				weixinSwitch.setChecked(false);
			}
			Toast.makeText(this, getResources().getString(R.string.set_up_failed), Toast.LENGTH_SHORT).show();
			closeProgressDialog();
			break;
		}
	}
	
	
	
	private void cancelWXReceive() {
		if (progressDialog == null || progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.set_up_canceling), true,
					false);

			MyApp.getIelggControler().asyncSetWXFLag(0, new RequestListener() {
				@Override
				public void onError(BaseException e) {
					handleCancelWXReceiveResult(0);
				}

				@Override
				public void onComplete(String response) {
					try {
						boolean res = MyApp.getIldapResultHandle().analysisSetWXFlag(response);
						if (res) {
							handleCancelWXReceiveResult(1);
						} else {
							handleCancelWXReceiveResult(0);
						}
					} catch (BaseException e) {
						e.printStackTrace();
						handleCancelWXReceiveResult(e.getStatusCode());
					}
				}
			});
		}
	}
	
	
	
	/**
	 * This mirrors handleSetWXReceiveResult. Every result except 1 re-checks the switch, and since
	 * the flag is still 1 no new set request is sent.
	 */
	private void handleCancelWXReceiveResult(int what) {
		switch (what) {
		case 1:
			if (user != null && loginUid != null) {
				user.setWxflag(0);
				asyncUpdateDBContactsWXFlag(loginUid, loginUid, 0, new CallBack() {
					@Override
					public void onFinish() {
						Toast.makeText(ScreenSystemSettings.this, getResources().getString(R.string.cancel_success), Toast.LENGTH_SHORT).show();
						closeProgressDialog();
					}
				});
			}
			break;
		default:
			if (weixinSwitch != null) {
				weixinSwitch.setChecked(true);
			}
			Toast.makeText(this, getResources().getString(R.string.cancel_failed), Toast.LENGTH_SHORT).show();
			closeProgressDialog();
			break;
		}
	}
	
	/**
	 * Writes the flag on MyApp.GLOABLE_ASYNC_TASK_EXECUTOR. onPostExecute runs on the UI thread,
	 * so the callback can touch views. Callers pass loginUid for both ids.
	 */
	private void asyncUpdateDBContactsWXFlag(final String uid, final String loginUid, final int wxflag, final CallBack callback) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected List<GroupMember> doInBackground(Object... objects) {
				DatabaseControler.getInstance().updateContactsWxflag(uid, loginUid, wxflag);
				return null;
			}

			@Override
			protected void onPostExecute(Object object) {
				if (callback != null) {
					callback.onFinish();
				}
			}
		}.executeOnExecutor(MyApp.GLOABLE_ASYNC_TASK_EXECUTOR);
	}
	
	private void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			// Clearing the field lets the next set or cancel pass the null check and show a new
			// dialog.
			progressDialog = null;
		}
	}
	
	
	
	
	private void startPromptDialog() {
		CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this);
		dialogBuilder.setMessage(getResources().getString(R.string.bindweixin_prompt));
		dialogBuilder.setTitle(getResources().getString(R.string.info_prompt));
		dialogBuilder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Intent newIntent = new Intent(ScreenSystemSettings.this, ScreenWebBrowser.class);
				newIntent.putExtra("url", MyApp.bindWeixinUrl);
				newIntent.putExtra("title", ScreenSystemSettings.this.getResources().getString(R.string.bindweixin));
				ScreenSystemSettings.this.startActivity(newIntent);
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton(getResources().getString(R.string.operation_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		CustomDialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	
	
	/*****************************************************************************
	 * 回调接口
	 */
	public interface CallBack {
		void onFinish();
	}
	
	private void back() {
		onBackPressed();
	}
	
	private static class DialogOnKeyListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK //
					&& event.getRepeatCount() == 0) {
				dialog.dismiss();
			}
			return false;
		}
	}
}

/*
 * Android screen where the signed-in user changes their nickname. onCreate inflates the layout,
 * init fills the field with the current name (from the loaded organization tree if there is one,
 * else the database), and listener wires the buttons. Submit checks the text, and resetNickname
 * sends it through FcController.asyncEditName. The request callbacks post 0 or 1 to mhandler. On
 * success, mhandler writes the name into both the tree and the database, broadcasts
 * ACTION_UPDATE_NICKNAME and clears forced mode. While isForced is true, every way back is
 * ignored.
 */
package com.gartevo.fcc.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.galrazo.fccinterface.FcController;
import com.galrazo.fccinterface.FcException;
import com.galrazo.fccinterface.FcResultHandler;
import com.galrazo.fccinterface.net.RequestListener;
import com.galrazo.library.model.Contacts;

/**
 * The isForced and isUploading flags decide whether the user may leave the screen and whether a
 * new submit is allowed.
 */
public class ScreenContactsDetailModify extends Activity {
    private TextView blank1;
    private TextView blank2;
    private ImageButton backs;
    private TextView submit;
    private EditText nickname;
    private EditText new_password;
    private EditText new_password2;
    private String sig_str;
    private String count_str;
    int count_int;
    private TextView newpasswordNumberPrompt;
    private TextView newpassword2NumberPrompt;
    private static final int MAX_PASSWORD_COUNT = 16;
    private static final int MIX_PASSWORD_COUNT = 6;
    /**
     * Read from the "isForced" intent extra, and set back to false only after a successful rename.
     */
    private boolean isForced = false;
    private String sign = null;
    /**
     * Set on submit and cleared in both request callbacks; it is volatile so a write made in a
     * callback is seen by a later tap, whichever thread runs it.
     */
    private volatile boolean isUploading = false;
    /**
     * Set to null after dismissal, so each callback dismisses it at most once.
     */
    private ProgressDialog progressDialog;
    
    private Handler mhandler;
    private Contacts contacts;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_contact_detail_modify);
        // init must run before listener, because listener attaches to views that init looks up.
        init();
        listener();
    }
    private void init(){
        submit = (TextView)findViewById(R.id.sig_submit);
        nickname = (EditText)findViewById(R.id.password);
        backs=(ImageButton)findViewById(R.id.backs);
        blank1 = (TextView)findViewById(R.id.blank1);
        blank2 = (TextView)findViewById(R.id.blank2);
        // Must come before the isForced check below, since initdata is what reads the extra.
        initdata();
        // In forced mode the back button and blank2 are hidden, and back (the key or blank1) is
        // ignored until the new name is saved.
        if (isForced) {
            blank2.setVisibility(View.GONE);
            backs.setVisibility(View.GONE);
        }
    }
    private void initdata()
    {
        // A missing extra defaults to false, which gives a normal screen where back works.
        isForced = getIntent().getBooleanExtra("isForced", false);        
        // Without a signed-in uid and name, the field keeps whatever text the layout gives it.
        if(MyApp.userInfo != null && MyApp.userInfo.getUid() != null && MyApp.userInfo.getName() != null){
            Contacts contacts = null;
            if(MyApp.root_org!=null){           
                contacts = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, MyApp.userInfo.getUid());
            }else{
                contacts = DatabaseControler.getInstance().getContactsInfo(MyApp.userInfo.getUid(), MyApp.userInfo.getUid());
            }        
            // The nickname field starts with the current name.
            nickname.setText(contacts.getName());
        }
        // Built during onCreate on the UI thread, so handleMessage runs there: what 0 shows the
        // failure toast, and what 1 applies the new name locally.
        mhandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch(msg.what){
                case 0:
                    Toast.makeText(ScreenContactsDetailModify.this, "修改失败或者网络异常", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    if(MyApp.userInfo!=null&&MyApp.userInfo.getUid()!=null){
                        // As in initdata: the loaded tree first, else the database.
                        Contacts contacts=MyApp.root_org!=null?GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, MyApp.userInfo.getUid())
                                :DatabaseControler.getInstance().getContactsInfo(MyApp.userInfo.getUid(), MyApp.userInfo.getUid());
                        contacts.setName(nickname.getText().toString());                         
                        GlobalOrganizationManager.updateContactsInfo(MyApp.root_org, contacts);                       
                        // Writing both stores means later lookups, whether from the tree or from
                        // the database, return the new name.
                        DatabaseControler.getInstance().updateContactsInfo(contacts,MyApp.userInfo.getUid());
                    }
                    // Sent on every success, even when user info was missing and nothing was
                    // stored locally.
                    sendBroadcast(new Intent(MyApp.ACTION_UPDATE_NICKNAME));
                    isForced = false;// the forced rename is done, so the screen may be left
                    Toast.makeText(ScreenContactsDetailModify.this, "昵称修改成功", Toast.LENGTH_SHORT).show();                                
                      break;                
                }
            }
        };
    }
    @Override
    public void onBackPressed() {
        // The back key, backs, blank1 and blank2 all end here, so one flag blocks them all.
        if (!isForced) {
            super.onBackPressed();
        }
    }
    private void listener(){
        backs.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ScreenContactsDetailModify.this.onBackPressed();
            }            
        });      
        blank1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ScreenContactsDetailModify.this.onBackPressed();
            }
            
        }); 
        blank2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ScreenContactsDetailModify.this.onBackPressed();
            }
            
        }); 
        submit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {   
                // The name is rejected if it is empty or contains a plain space; for example, "a
                // b" fails and focus returns to the field. Only U+0020 is checked, so a tab
                // passes.
                String strNickname = nickname.getText().toString();
                if(TextUtils.isEmpty(strNickname) ){
                   Toast.makeText(ScreenContactsDetailModify.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
                   nickname.getText();
                   nickname.requestFocus();
                   return;
                }
                if(strNickname.contains(" ")){
                    Toast.makeText(ScreenContactsDetailModify.this, "昵称中不允许有空格", Toast.LENGTH_SHORT).show();
                    nickname.getText();
                    nickname.requestFocus();
                    return;
                }
                resetNickname(strNickname);
            }
            
        });
    }
	/**
	 * Submits the text as the user's new nickname. isUploading drops repeat
	 * taps while a request is pending, so only one request is in flight at a time.
	 */
	private void resetNickname(String strNickname) {
        if (!isUploading) {
            isUploading = true;
            // Indeterminate and not cancelable, so the user cannot dismiss the dialog; it waits
            // for a callback.
            progressDialog = ProgressDialog.show(
                    this,
                    "",
                    getResources()
                            .getString(R.string.processing),
                    true, false);
            progressDialog
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog,
                                int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                event.getKeyCode();
                            }

                            return false;
                        }
                    });
            // Sends the uid, the auth token and the new name; the outcome arrives only through the
            // listener below.
            FcController.asyncEditName(MyApp.userInfo.getUid(),
                    MyApp.userInfo.getAuthToken(), strNickname,
                    new RequestListener() {
						@Override
						public void onError(FcException e) {
							// The flag and dialog are cleared before posting, so the user can
							// retry right after a failure.
							isUploading = false;
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							mhandler.sendEmptyMessage(0);
						}

						@Override
						public void onComplete(String response) {
							try {
								isUploading = false;
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}
								// Throws FcException when the response reports failure; control
								// then goes to the catch, which posts 0 instead of 1. The flag and
								// dialog have already been cleared above either way.
								FcResultHandler.analysisEditNameResult(response);
								mhandler.sendEmptyMessage(1);
							} catch (FcException e) {
								mhandler.sendEmptyMessage(0);
							}
						}
					});
        }
	}
}

/*
 * Shows one contact's detail fragment and gives it the contact and its call history through the
 * FragmentContactDetail.Callback getters. onCreate loads the history before super.onCreate,
 * choosing the source by the contact's type: app database records for organization contacts,
 * database plus phone call log for local ContactBean contacts, or the static strangerWrapper when
 * no contact was passed. It also handles the logged-in user's avatar change. A camera, crop or
 * gallery result goes through the static cropPhoto, the bitmap is saved to a temporary file, and
 * the file is uploaded on a background executor. On success it broadcasts ACTION_UPDATE_USERICON,
 * which this activity's own receiver picks up to refresh the fragment. The static fields are
 * cleared in onDestroy so they do not carry over to the next launch.
 */
package com.gartevo.fcc.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.gallery.GalleryPickerActivity;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.ldap.ContactsUpdateManager;
import com.gartevo.fcc.model.CallLogWrapper;
import com.gartevo.fcc.mqtt.NotifyMessageManager;
import com.gartevo.fcc.utils.ContactBean;
import com.gartevo.fcc.utils.view.SingleFragmentActivity;
import com.lanfea.circleicon.CircleIcon;
import com.galrazo.library.BaseException;
import com.galrazo.library.model.CallLog;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.MediaEntity;
import com.galrazo.library.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneCallLog;

//联系人详情界面
public class ScreenContactDetail extends SingleFragmentActivity implements FragmentContactDetail.Callback {
    private static final String TAG = ScreenContactDetail.class.getCanonicalName();
    /**
     * Set by the launching code for a caller who is not a known contact; it is read only when the
     * intent carries no contact and is reset to null in onDestroy.
     */
    public static CallLogWrapper strangerWrapper = null;
    List<CallLog> historyCallLogs;
    private Contacts contact;
    private boolean isLocalContacts = false;
    private boolean isEnterFromCallRecordList = false;
    private File file;
    /**
     * The name is fixed, so every saved avatar overwrites the same file in the temporary folder.
     */
    private String temporaryPhotoName = "temporary.jpg";
    private String signmodify = null;
    private ProgressDialog progressDialog;
    /**
     * Blocks a second upload while one is in flight; it is set when the upload starts and cleared
     * in onPostExecute, both on the main thread.
     */
    private volatile boolean isUploading = false;

    FragmentContactDetail fragmentContactDetail;
    /**
     * Static and read in onActivityResult; when it is null, camera and gallery results do not
     * produce a new image file.
     */
    public static CropPhoto cropPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");
        historyCallLogs = new ArrayList<CallLog>();
        Intent intent = getIntent();
        contact = (Contacts) intent.getSerializableExtra(FragmentContactDetail.CONTACT);
        isEnterFromCallRecordList = intent.getBooleanExtra("isEnterFromCallRecordList",false);
        if(contact != null){
            // The ContactBean test must come first, because any non-null contact also passes the
            // Contacts test below.
            if(contact instanceof ContactBean) {
                ContactBean localContact = (ContactBean) contact;
                getLocalContactCallLogs(localContact);
                isLocalContacts = true;
            }else if(contact instanceof Contacts) {
                getOrgContactCallLogs(contact);
                isLocalContacts = false;
                ContactsUpdateManager.getInstance().updateVisibleContacts(contact);
            }
        }else {            
            // Without a contact or a wrapper, the history stays the empty list created above.
            if(strangerWrapper != null){
                historyCallLogs = strangerWrapper.getAllHistoryEvents();
            }
        }
        // The receiver is registered before super.onCreate; its handler uses
        // fragmentContactDetail, which createFragment assigns.
        onRegist();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
    	Log.d(TAG,"onDestroy");
        // Clearing these statics keeps a later launch of this screen from reusing a stale stranger
        // history or crop helper.
        strangerWrapper = null;
        cropPhoto = null;
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onDestroy();
    }

    private void uploadUserInfo(final String uid, final String sign, final File file) {
        // A call made while an upload is running is dropped without any message.
        if (!isUploading) {
            isUploading = true;
            // The dialog is indeterminate and not cancelable (the last argument is false); it
            // stays until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing), true, false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        event.getKeyCode();
                    }
                    return false;
                }
            });
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    // Runs on MyApp.GLOABLE_ASYNC_TASK_EXECUTOR, not the main thread; its result
                    // is treated below as a String response or null.
                    return MyApp.getIelggControler().updateUserInfo(uid, sign, file);
                }

                @Override
                protected void onPostExecute(Object obj) {
                    String res = (String) obj;
                    isUploading = false;
                    //关闭上传等待框
                    if(progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog=null;
                    }
                    // A null response dismisses the dialog but shows no toast; only a response
                    // that could be parsed yields the success or failure message.
                    if (res != null) {
                        boolean result = false;
                        try {
                            // A parse exception leaves result false, so the failure toast is
                            // shown.
                            result = MyApp.getIldapResultHandle().analysisUpdateUserInfo(res);
                        } catch (BaseException e) {
                            e.printStackTrace();
                        }
                        if (result) {
                            // Dropping the cached icon for this uid makes the next display load
                            // the new avatar rather than the old one.
                            NotifyMessageManager.deleteIconCache(uid);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.reset_icon_success), Toast.LENGTH_SHORT).show();
                            //更新自己的信息
                            sendBroadcast(new Intent(MyApp.ACTION_UPDATE_USERICON));
                            Intent intent = new Intent();
                            intent.putExtra("isEdited", true);
                            // The caller sees isEdited=true.
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.reset_icon_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }.executeOnExecutor(MyApp.GLOABLE_ASYNC_TASK_EXECUTOR);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Read once before any branch; this assumes MyApp.userInfo is non-null whenever a result
        // arrives.
        final Contacts currentUser = MyApp.userInfo.getUser();
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == CropPhoto.REQUEST_CAMERA || requestCode == CropPhoto.REQUEST_PICK){
                if(cropPhoto != null) {
                    // The crop helper decodes the result and passes the bitmap to handleResult,
                    // which saves a compressed copy and stores it in the file field.
                    cropPhoto.onActivityResult(requestCode,resultCode,data,new CropPhoto.ResultCallback() {
                        
                        @Override
                        public void handleResult(Bitmap bitmap) {
                            if(bitmap != null && MyApp.userInfo.getUser() != null){
                                if (bitmap.isRecycled()) {
                                    return;
                                }
                                String appPath = FileUtils.getTemporaryFolderPath();
                                String strPath = appPath + temporaryPhotoName;
                                file = FileUtils.saveCompressBitmapToSD(bitmap, strPath);
                            }
                        }
                    });
                }
                // Uses the file field as it stands once cropPhoto.onActivityResult returns;
                // nothing is uploaded when neither a signature nor a file is present.
                if (currentUser != null && (signmodify != null || file != null)) {
                    uploadUserInfo(currentUser.getUid(), signmodify, file);
                }
            }
            // This result comes from the in-app picker that getPicture starts; the chosen items
            // arrive as a parcelable list under "dataList".
            if(requestCode == CropPhoto.REQUEST_GALLERY){
                if(data != null){
                    Bundle extras = data.getExtras();
                    ArrayList<MediaEntity> mediaEntityList = extras.getParcelableArrayList("dataList");
                    if (mediaEntityList != null) {
                        // Each entry sets the static selectPicUrl, runs the crop and may start an
                        // upload; with several entries, later ones overwrite the same temporary
                        // file, and uploads started while one is running are dropped.
                        for(final MediaEntity mediaEntity : mediaEntityList){
                            if(mediaEntity != null){
                                Log.e("mediaEntity.originalPath", "path:||" + mediaEntity.originalPath);
                                if(mediaEntity.originalPath!=null) {
                                if(cropPhoto != null) {
                                    CropPhoto.selectPicUrl = mediaEntity.originalPath;// 拿到图片路径
                                    cropPhoto.onActivityResult(requestCode,resultCode,data,new CropPhoto.ResultCallback() {
                                        
                                        @Override
                                        public void handleResult(Bitmap bitmap) {
                                            if(bitmap != null && MyApp.userInfo.getUser() != null){
                                                if (bitmap.isRecycled()) {
                                                    return;
                                                }
                                                String appPath = FileUtils.getTemporaryFolderPath();
                                                String strPath = appPath + temporaryPhotoName;
                                                file = FileUtils.saveCompressBitmapToSD(bitmap, strPath);
                                            }
                                        }
                                    });
                                }
                                if (currentUser != null && (signmodify != null || file != null)) {
                                    uploadUserInfo(currentUser.getUid(), signmodify, file);
                                }
                                }else {
                                	// An entry whose original path is null gets the image-too-big
                                	// message instead of a crop.
                                	Toast.makeText(this, getResources().getString(R.string.image_too_big), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            }
            if(fragmentContactDetail!=null) {
                CircleIcon iv_user_icon = fragmentContactDetail.iv_user_icon;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // 系统相册无法选择图片时，改用自建相册
            if (requestCode == CropPhoto.REQUEST_PICK) {
                // A canceled system picker falls back to the in-app gallery, whose result returns
                // as REQUEST_GALLERY.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_support_gallery), Toast.LENGTH_SHORT).show();
                getPicture();
            }

        }

    }

    /**
     * Starts the in-app gallery with showType 0; the result is handled in the REQUEST_GALLERY
     * branch of onActivityResult.
     */
    private void getPicture() {
        Intent intent = new Intent(ScreenContactDetail.this, GalleryPickerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("showType", 0);
        intent.putExtras(bundle);
        startActivityForResult(intent, CropPhoto.REQUEST_GALLERY);
    }
    
    @Override
    protected Fragment createFragment() {      
        // isLocalContacts is already set because onCreate fills it before calling super.onCreate.
        fragmentContactDetail = FragmentContactDetail.newInstance(isLocalContacts);
        fragmentContactDetail.setEnterFromCallRecordList(isEnterFromCallRecordList);
    	return fragmentContactDetail;
    }

    @Override
    public Contacts getContact() {
        return contact;
    }

    @Override
    public List<CallLog> getHisCallLogs() {
        return historyCallLogs;
    }

    private void getOrgContactCallLogs(Contacts contact) {
        if (contact != null) {
            // Looks up records by the logged-in user's uid and the contact's uid, replacing the
            // empty list created in onCreate.
            historyCallLogs = DatabaseControler.getInstance().getHistoryCallLogs(MyApp.userInfo.getUid(),contact.getUid());
        }
    }

    private void getLocalContactCallLogs(ContactBean contact) {

        if (contact != null) {
            
            Uri callUri = Calls.CONTENT_URI;
            // Database records for a local contact are keyed by its numeric contact id as a
            // string; records from the phone's call log are appended after them.
            historyCallLogs = DatabaseControler.getInstance().getHistoryCallLogs(MyApp.userInfo.getUid(),contact.getContactId()+"");
            
            final String[] columns = new String[]{
                    Calls._ID,
                    Calls.CACHED_NAME,
                    Calls.NUMBER,
                    Calls.TYPE,
                    Calls.DATE,
                    Calls.DURATION
            };

            // Matches the number string exactly, so the same number stored with different
            // formatting is not found.
            final String where = Calls.NUMBER + "=?";
            final String[] selectionArgs = {contact.getPhoneNum()
            };
            Cursor c = null;
            try {
                c = getContentResolver().query(callUri, columns, where,
                        selectionArgs, Calls.DEFAULT_SORT_ORDER);
                // If the query returns null, moveToNext throws; the catch keeps the database
                // records and any rows already added.
                while (c.moveToNext()) {
                    long time = c.getLong(c
                            .getColumnIndex(Calls.DATE));
                    int duration = c
                            .getInt(c
                                    .getColumnIndex(Calls.DURATION));
                    String number = c.getString(c
                            .getColumnIndex(Calls.NUMBER));
                    int type = c.getInt(c.getColumnIndex(Calls.TYPE));
                    CallLog callLog = new CallLog();
                    callLog.setRemoteType(CallLog.LOCAL_MOBILE_NUM);
                    callLog.setRemoteDisplayName(number);
                    callLog.setCallTimestamp(time);
                    callLog.setCallDuration(duration);

                    // 方向：0 为呼入，1 为呼出
                    switch (type) {
                        case Calls.INCOMING_TYPE:
                            callLog.setCallDirection(0);
                            callLog.setCallStatus(LinphoneCallLog.CallStatus.Success.toInt());
                            break;

                        case Calls.OUTGOING_TYPE:
                            callLog.setCallDirection(1);
                            callLog.setCallStatus(LinphoneCallLog.CallStatus.Success.toInt());
                            break;

                        case Calls.MISSED_TYPE:
                            callLog.setCallDirection(0);
                            callLog.setCallStatus(LinphoneCallLog.CallStatus.Missed.toInt());
                            break;

                    }
                    // Rows are appended in the provider's default sort order, after all the
                    // database records.
                    historyCallLogs.add(callLog);
                }
            } catch (Exception e) {
                // 读取系统通话记录失败时保留已获取的记录
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

    }
    
    private BroadcastReceiver broadcastReceiver;
    //注册广播
    public void onRegist() {
        // Only the icon action changes anything: it sets the fragment's contact to the logged-in
        // user and redraws. The nickname action is received but does nothing.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (MyApp.ACTION_UPDATE_USERICON.equals(action)) {
                	//头像修改
                    fragmentContactDetail.setCurrentContact(MyApp.userInfo.getUser());
                    fragmentContactDetail.setContactsInfo();
                } else if (MyApp.ACTION_UPDATE_NICKNAME.equals(action)) {
                	//名字修改
                } 
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyApp.ACTION_UPDATE_USERICON);
        filter.addAction(MyApp.ACTION_UPDATE_NICKNAME);
        // Android 14 refuses a receiver of the app's own actions registered without an export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered as not exported, so only broadcasts from this app reach the receiver.
            ScreenContactDetail.this.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ScreenContactDetail.this.registerReceiver(broadcastReceiver, filter);
        }

    }

    /** The contact as the organization tree (or, with none loaded, the database) now holds it; the given one if neither has it. */
    public static Contacts resetCurrentContact(Contacts currentContact) {
        // A null contact, or one with an empty uid, is returned unchanged without any lookup.
        if (currentContact != null && !TextUtils.isEmpty(currentContact.getUid())) {
            Contacts found;
            if (MyApp.root_org != null) {
                found = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, currentContact.getUid()); 
            } else {
                // The database lookup receives the contact's own uid as both arguments.
                found = DatabaseControler.getInstance().getContactsInfo(currentContact.getUid(), currentContact.getUid());
            }
            // If neither source finds the uid, the caller's contact object is returned as it was.
            if (found != null) {
                currentContact = found;
            }
        }
        return currentContact;
    }


}

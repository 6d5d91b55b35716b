/*
 * Bridges a WebView page to native features. The page calls sendToNative with a JSON request,
 * which is decoded into a WebCallJSModel and dispatched by its name. Handlers record and play
 * audio, take or pick photos, shoot video, upload and download files, send IM messages, control
 * phone calls, report device data and keep per-app cache rows. Replies go back through JScallBack,
 * which loads a javascript: URL that calls API.JsCallback with a JSON string built from the
 * original request message. Requests that finish in another activity keep their raw message in
 * wcjsMap, and onActivityResult (which the host activity must forward) reads it back to answer the
 * right request. The host must call init before any page request and onDestroy at the end, since
 * init creates the shared state and onDestroy stops recording and playback, unregisters the
 * receiver and destroys the WebView.
 */
package com.gartevo.fcc.app.webbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.gartevo.fcc.FileManager.FileExplorerTabActivity;
import com.gartevo.fcc.JS.DecodeJSON;
import com.gartevo.fcc.JS.GenerateCallBackString;
import com.gartevo.fcc.R;
import com.gartevo.fcc.app.ChoosePhotoPopWindow;
import com.gartevo.fcc.app.GlobalOrganizationManager;
import com.gartevo.fcc.app.RecAudioPopWindow;
import com.gartevo.fcc.app.ScreenGroupEnterpriseMemberPicker;
import com.gartevo.fcc.app.ScreenIMChat;
import com.gartevo.fcc.app.ScreenLogin;
import com.gartevo.fcc.app.ScreenMain;
import com.gartevo.fcc.app.gallery.GalleryPickerActivity;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.model.SearchResultModel;
import com.gartevo.fcc.model.WebCallJSModel;
import com.gartevo.fcc.mqtt.MQTTClientManager;
import com.gartevo.fcc.utils.CommonUtils;
import com.gartevo.fcc.utils.DeviceUtils;
import com.gartevo.fcc.utils.ImageFactory;
import com.gartevo.fcc.utils.ImageUtils;
import com.gartevo.fcc.utils.LocationUtil;
import com.gartevo.fcc.utils.SearchContacts;
import com.gartevo.fcc.utils.UmengSocialShareUtils;
import com.gartevo.fcc.utils.phone.PhoneUtils;
import com.galrazo.library.BaseException;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.IMContent;
import com.galrazo.library.model.LightAppCache;
import com.galrazo.library.model.MediaEntity;
import com.galrazo.library.model.TransferModel;
import com.galrazo.library.utils.DateTimeUtils;
import com.galrazo.library.utils.FileUtils;
import com.galrazo.library.utils.LogUtils;
import com.galrazo.library.utils.net.HttpTransfer;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * Also serves as the location listener for the single high-accuracy fix started in initLocation;
 * the result is stored in MyApp, where GetLocationInfo later reads it.
 */
public class JavaScriptInterfaceImpl implements AMapLocationListener {

	/**
	 * Created and started in initLocation; onDestroy destroys it and nulls both this field and
	 * locationOption.
	 */
	private AMapLocationClient locationClient = null; //定位
	private AMapLocationClientOption locationOption = null;

	/**
	 * Set together with limitWidth and limitHeight by each ChoosePhoto request that has params,
	 * and 0 when the page omits the value. A positive value makes onActivityResult pass the scaled
	 * bitmap through ImageFactory.compressBitmap, and the value stays in place for later results
	 * until the next ChoosePhoto request with params.
	 */
	private double compressionQuality;
	
	/**
	 * The hosting activity. It starts activities for results, anchors popups at R.id.web_layout,
	 * registers the broadcast receiver and is finished by close, closeWebView and Logout.
	 */
	private Activity context;
	private WebView webView;
	private PowerManager powerManager;
	/**
	 * Only the three-argument constructor sets this; SocialShare hands it to
	 * UmengSocialShareUtils, so it is null there when the two-argument constructor was used.
	 */
	private ProgressDialog dialog;
	/**
	 * Photo source popup. Each of its buttons nulls it after dismissing, so the next ChoosePhoto
	 * request builds a fresh popup whose listener captures that request's editType and message.
	 */
	private ChoosePhotoPopWindow cppw;
	/**
	 * Last upload created by uploadFile. upload() checks whether its transfer thread is still
	 * alive before offering a new file choice, and onDestroy cancels it.
	 */
	private TransferModel uploadModel;
	/**
	 * Output file that takePhoto hands to the camera, read back in the PHOTOHRAPH result branch.
	 * The PHOTOHRAPH and PHOTORESULT branches overwrite it with the saved copy of the processed
	 * bitmap.
	 */
	private File imageFile;
	/**
	 * Recording popup. initRecordAudio drops it whenever a new listener is made, so the popup is
	 * always built with the listener of the current request.
	 */
	private RecAudioPopWindow rapw;
	private RecordingAudioListener ral;
	/**
	 * Ordered AMR segments of the current recording. StopRecord appends all later segments to the
	 * first one and leaves a list holding only that joined file.
	 */
	private ArrayList<File> fileList;
	/**
	 * Drives the 100 ms recording tick. A new Handler is created on each start, and StopRecord,
	 * back and onDestroy clear it with removeCallbacksAndMessages(null).
	 */
	private Handler handler;
	/**
	 * Recording length in 100 ms ticks, so recLen * 100 is milliseconds. For example, 35 ticks are
	 * reported as 3500 ms. A ResumeRecording keeps the count, and any other start resets it to 0.
	 */
	private int recLen;
	private MediaRecorder mRecorder;
	/**
	 * Player for StartAudioPlaying. Every stop path releases it and sets it to null, so pause and
	 * resume treat null as "nothing is playing".
	 */
	private MediaPlayer urlPlayer;
	/**
	 * First segment of the recording, which becomes the joined recording once StopRecord has
	 * appended the later segments to it.
	 */
	private File soundFile;
	/**
	 * Fires every 100 ms to report the playback percentage. Completion and StopAudioPlaying cancel
	 * it and set it to null.
	 */
	private Timer playTimer;


	/**
	 * Request code for the system video capture started by ShootVideo; the matching result branch
	 * answers the stored ShootVideo message.
	 */
	public static final int SHOOT_VIDEO = 9999;
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Fixed name for the photo that takePhotoCrop asks the camera to write into the temporary
	 * folder. The PHOTOHRAPH_CROP branch looks for this same name before cropping.
	 */
	private static final String IMAGE_FILE_NAME = "temporarywb.jpg";
	/**
	 * Request codes that onActivityResult matches one by one. They must stay distinct from each
	 * other and from SHOOT_VIDEO, FILE_SELECT, SELECT_CONTACTS and the literal 1 used for the
	 * audio result, or two result branches would fire for one result.
	 */
	public static final int PHOTOHRAPH = 9001;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTOHRAPH_CROP = 9003;// 拍照with crop
	public static final int PHOTORESULT = 9005;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final int CHOOSE_PIC = 9002; //图库原尺寸
	public static final int CHOOSE_PIC_CROP = 9004; //图库crop
	/**
	 * Crop and pick output size passed to the crop intents; both default to 160 pixels. The fields
	 * are public static and mutable, so any change applies to every instance.
	 */
	public static int outputX = 160;
	public static int outputY = 160;
	// 多文件选择关键变量
	public static final int VIDEO_SELECT = 4;
	public static final int PIC_SELECT = 5;
	public static final int AT_SELECT = 6;
	/**
	 * Request code for the file explorer started by selectFile. Its result, like PIC_SELECT, goes
	 * through the size check and into uploadFile.
	 */
	private static final int FILE_SELECT = 10;


	/**
	 * Request code for the member picker started by SelectContacts. It is also sent to the picker
	 * as the startFor extra.
	 */
	public static final int SELECT_CONTACTS = 10001; // 选择联系人


	// 录音状态
	public static String RecStatus = "Cancel";

	// 当前电话状态
	public static String callID = System.currentTimeMillis()+"";
	/**
	 * Call state shared statically by every instance. callType becomes Out on an IP call from
	 * mallCall and In on AnswerCall. callID is overwritten by each call-control request, even with
	 * a null id. muteMode and speakerMode mirror the last MuteCall and OpenSpeaker requests, and
	 * DropCall resets both to false.
	 */
	public static String callType = "unknow";
	public static boolean muteMode = false;
	public static boolean speakerMode = false;


	// 轻享云应用ID
	private String lightAppID = "1";
	/**
	 * Spinner shown by showDialog while SendServerFileTo works; dismissDialog dismisses it and
	 * clears the reference.
	 */
	private ProgressDialog myPD = null;

	// 屏幕不暗下去
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Loaded on the first download from FileTransferManager, or failing that from the user's
	 * database records, or else created empty. It is then shared back to FileTransferManager so
	 * both hold the same list.
	 */
	private ArrayList<TransferModel> downloadList;
	/**
	 * Bitmap taken from a PHOTORESULT intent, either from its data extra or decoded from its uri,
	 * before it is saved as a jpg.
	 */
	private Bitmap photo = null;
	/**
	 * Subfolder of external storage that receives the AMR recordings; StartRecord creates it when
	 * missing.
	 */
	private String path = "Audio"; // 录音保存位置
	/**
	 * Assigned only on the first StartRecord of this instance and not cleared anywhere here. Only
	 * that first segment gets the AUD_ prefix; every later segment and recording gets a TEMP_
	 * name.
	 */
	private String fileName;// 音频文件名称
	/**
	 * Request message saved by selectFile and passed on to uploadFile, which stores it on the
	 * TransferModel so handleJSCallBack can answer the same request later.
	 */
	private String uploadRequestMsg; // 上传文件请求字符串
	private String temporaryPhotoName = "temporary.jpg";
	/**
	 * Segment currently being written. StopRecord does nothing but release the wake lock when this
	 * is null or its file does not exist.
	 */
	private File startFile; // 起始录音
	/**
	 * Keys in use are Upload, ShootVideo, ChoosePhoto and the request name used by SelectContacts.
	 * There is one entry per key, so a newer request replaces the message of an older pending one.
	 */
	private Map<String, String> wcjsMap; // 存储调用JS的原始数据, uploadFile用 选择联系人（Select）用
	/**
	 * Static, so one page setting it affects the back handling of every instance.
	 */
	public static boolean allowBack = true; // 是否允许返回键
	private boolean bl = true;
	/**
	 * Length in milliseconds of the audio being played. It stays 0 until onPrepared runs, and the
	 * progress timer skips reporting while it is 0, which avoids a division by zero.
	 */
	private int duration = 0;
	/**
	 * Leaves dialog null. The instance does nothing useful until init has run.
	 */
	public JavaScriptInterfaceImpl(Activity context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}

	public JavaScriptInterfaceImpl(Activity context, WebView webView,
			ProgressDialog dialog) {
		this.context = context;
		this.webView = webView;
		this.dialog = dialog;
	}


	/**
	 * Must run before the page sends any request. It creates fileList, which the recording code
	 * reads, and powerManager, which acquireWakeLock needs. It also registers the transfer
	 * receiver, starts the location fix and exposes the bridge object to the page. A wcjsMap that
	 * already exists is kept, but fileList is always replaced.
	 */
	public void init() {
		if (wcjsMap == null) {
			wcjsMap = new HashMap<String, String>();
		}
		fileList = new ArrayList<File>();

		powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		onRegist(); // 注册广播
		initLocation();

		if (webView != null) {
			// The page reaches the bridge under this name, so JavaScript calls
			// JavaScriptInterface.sendToNative(json). Only methods annotated with
			// @JavascriptInterface are callable from the page.
			webView.addJavascriptInterface(new JavaScriptInterface(context), "JavaScriptInterface");
			CrashReport.setJavascriptMonitor(webView, true, true);
		}
	}

	/**
	 * The id is sent as sendFileToID when upload detail screens are opened; it defaults to "1".
	 */
	public void setLightAppID(String lightAppID) {
		this.lightAppID = lightAppID;
	}

	/**
	 * Asks for one high-accuracy fix that includes an address, with active Wi-Fi scanning and mock
	 * locations disabled. The result arrives in onLocationChanged; a fix that fails is only
	 * logged.
	 */
	private void initLocation() {
		locationClient = new AMapLocationClient(context.getApplicationContext());
		locationOption = new AMapLocationClientOption();
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		locationClient.setLocationListener(this);
		locationOption.setNeedAddress(true);
		locationOption.setOnceLocation(true);
		locationOption.setWifiActiveScan(true);
		locationOption.setMockEnable(false);
		locationOption.setInterval(5000);
		locationClient.setLocationOption(locationOption);
		locationClient.startLocation();
	}

	/**
	 * 注册JS回调广播
	 *
	 */
	public void onRegist() {
		// Forwards each transfer result broadcast (the model, status and url) to handleJSCallBack,
		// which answers the page's pending Upload request. onDestroy unregisters this receiver.
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (MyApp.ACTION_TRANSFER_RESULT_STATUS.equals(action)) {
					Log.w("broadcastReceiver", action);
					TransferModel transferModel = intent
							.getParcelableExtra("transferModel");
					String url = intent.getStringExtra("url");
					String status = intent.getStringExtra("status");
					handleJSCallBack(transferModel, status, url);
				}
			}
		};
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyApp.ACTION_TRANSFER_RESULT_STATUS);
		// Android 14 refuses a receiver of the app's own actions registered without an export flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(broadcastReceiver, filter);
		}
	}

	/*********************************************** audio start ********************************************************/

	private void initRecordAudio(WebCallJSModel wcjs, String msg){
		// Making a new listener also drops the popup, because the popup is built around a
		// listener. Without this, the next request's buttons would report with the previous
		// request's ids.
		if(ral == null || ral.wcjs != wcjs){ // 每次请求用自己的监听（回调带本次的参数）
			ral = new RecordingAudioListener(wcjs,msg);
			if(rapw != null){
				rapw = null;
			}
		}
		if(rapw == null) {
			rapw = new RecAudioPopWindow(context, ral);
			rapw.setOutsideTouchable(false); //禁止popwindow背后点击
		}
		// Reset runs before every show, so a reused popup does not display a previous session's
		// state.
		rapw.reset();
		rapw.showAtLocation((View) context.findViewById(R.id.web_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Receives playback progress in percent, 0 to 100, from the 100 ms timer in StartAudioPlaying.
	 */
	public interface PlayProgressCallback{
		void onProgress(int progress);
	}

	/**
	 * Called on every recording tick with the percentage of the request's time limit used and the
	 * peak microphone amplitude.
	 */
	public interface RecordProgressCallback{
		void onProgress(int currentState);
		void voiceMaxAmplitude(int maxAmplitude);
	}

	/**
	 * Ties one RecordAudio request's model and message to the popup buttons. The record and play
	 * buttons toggle between start and stop through the static RecStatus string.
	 */
	public class RecordingAudioListener implements View.OnClickListener{

		private WebCallJSModel wcjs;
		private String msg;

		public RecordingAudioListener(WebCallJSModel wcjs, String msg) {
			super();
			this.wcjs = wcjs;
			this.msg = msg;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Cancel only closes the popup. The recorded segments stay in fileList, and no reply
			// is sent to the page.
			case R.id.cancel: //取消
				rapw.dismiss();
				rapw = null;
				break;
			case R.id.confirm: //确定
				rapw.dismiss();
				rapw = null;
				// Confirm replies only when at least one segment exists. The duration is sent as
				// recLen * 100 ms, the file name fills both the id and the name slot, and the size
				// is the joined file's byte length.
				if(wcjs != null && !fileList.isEmpty()){
					if(wcjs.isReturn()){
						JScallBack(GenerateCallBackString.commomAudioRecCallBack(
								msg,
								wcjs.getWebAppTransferID_ForAudioRec(),
								wcjs.getTaskID_ForAudioRec(),
								"Stop",
								recLen * 100 + "",
								fileList.get(0).getName(), 
								fileList.get(0).getName(), 
								fileList.get(0).getAbsolutePath(), 
								(fileList.get(0).length())+""));
					}
				}
				break;
			case R.id.rec_button: //录音/停止录音
				// StopRecord sends no reply from this path, because the request name here is
				// RecordAudio; the confirm button does the reporting. StopRecord does store the
				// joined path on wcjs, which the play button then uses.
				if(RecStatus.equals("OnRecording")){
					rapw.stopRecordAudio();
					StopRecord(wcjs,msg);
					RecStatus = "Stop";
				}else{
					rapw.startRecordAudio();
					StartRecord(wcjs, msg,rapw.getRecordProgressCallback());
					RecStatus = "OnRecording";
				}
				break;
			case R.id.play_button: //播放/停止播放
				// Plays the path that StopRecord stored on this same wcjs, so a play before any
				// stop finds no path and the page gets LoadFailure.
				if(RecStatus.equals("OnPlaying")){
					rapw.stopPlayRecordAudio();
					StopAudioPlaying(wcjs,msg);
					RecStatus = "Stop";
				}else{
					rapw.playRecordAudio();
					StartAudioPlaying(wcjs,msg, rapw.getPlayProgressCallback());
					RecStatus = "OnPlaying";
				}
				break;
			}
		}

	}

	/**
	 * Starts one AMR segment and a 100 ms tick that counts length, reports progress and stops by
	 * itself at the request's limit. It holds a wake lock until StopRecord releases it. Duration
	 * strings here use recLen * 100.0, so 35 ticks read "3500.0", while StopRecord and the confirm
	 * button send "3500".
	 */
	public void StartRecord(final WebCallJSModel wcjs, final String msg, final RecordProgressCallback callback) {
				acquireWakeLock();

				// Any other name starts a new list and a zero count, so the segments of a previous
				// recording stay on disk but leave the list.
				if (!"ResumeRecording".equals(wcjs.getName())) { // 恢复录音时保留已录片段与时长，停止时拼接
					fileList = new ArrayList<File>();
					recLen = 0;
				}

				// Without mounted external storage, only a toast appears: nothing is recorded and
				// the page gets no reply.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(context, "SD卡不存在，请插入SD卡！", Toast.LENGTH_SHORT).show();
				} else {
					// Checks the limit before recording. A limit of 0 makes 0 >= 0 true at once,
					// so a StartRecording with no limit replies Stop with a duration of "0.0" and
					// no file. On a ResumeRecording after the limit was reached, the kept first
					// segment is reported instead.
					if ((recLen * 100.0) >= wcjs.getMaxRecordTime()) {
						if(rapw != null){
							rapw.stopRecordAudio();
						}
						Toast.makeText(context, "录音时长已达上限", Toast.LENGTH_LONG).show();
						if (wcjs.isReturn()) {
							if (fileList == null || fileList.isEmpty()) {
								JScallBack(GenerateCallBackString.commomAudioRecCallBack(msg,wcjs.getWebAppTransferID_ForAudioRec(), wcjs.getTaskID_ForAudioRec(), "Stop", (recLen * 100.0) + "", null, null, null, "0"));
							} else {
								JScallBack(GenerateCallBackString.commomAudioRecCallBack(msg,
										wcjs.getWebAppTransferID_ForAudioRec(),
										wcjs.getTaskID_ForAudioRec(),
										"Stop",
										(recLen * 100.0) + "",
										fileList.get(0).getName(), fileList.get(0).getName(), fileList.get(0).getAbsolutePath(), (fileList.get(0).length()) + ""));
							}
						}
					} else {
						try {
							String name = "";
							// The first segment ever recorded by this instance gets an AUD_ name;
							// after that, fileName is set and every segment gets a TEMP_ name.
							if (fileName == null) {
								fileName = getName(false);
								name = fileName;
							} else {
								name = getName(true);
							}
							String direcPath = (Environment.getExternalStorageDirectory().getCanonicalFile() + "/" + path); // 获取SD卡路径
							File direcFile = new File(direcPath);
							if (!direcFile.exists()) { // 如果文件夹不存在
								direcFile.mkdirs(); // 建立文件夹
							}
							// The new segment is added to the list before recording starts, so
							// StopRecord joins it even if the recording ends at once.
							startFile = new File(direcPath + "/" + name + ".amr");
							fileList.add(startFile);
							// A recorder left over from an earlier start is released first, so
							// only one holds the microphone.
							if (mRecorder != null) {
								mRecorder.release();
								mRecorder = null;
							}
							// MediaRecorder needs this order: source, then format, then encoder,
							// then output file, then prepare, then start. Any failure is caught
							// below and only printed, and in that case no tick is scheduled.
							mRecorder = new MediaRecorder();
							mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
							mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB); // 设置文件录音的格式
							mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // 设置录音的编码格式
							mRecorder.setOutputFile(startFile.getAbsolutePath());
							System.out.println("--1--tempFile.getPath()---" + startFile.getPath());
							mRecorder.prepare();
							mRecorder.start();
							// The handler binds to the Looper of the thread that called
							// StartRecord, so every tick runs on that thread.
							handler = new Handler();
							Runnable runnable = new Runnable() {
								public void run() {
									// The next tick is scheduled before this tick's work. When the
									// limit check calls StopRecord, its
									// removeCallbacksAndMessages(null) cancels the tick just
									// scheduled.
									handler.postDelayed(this, 100);
									recLen += 1;
									// getMaxAmplitude returns the peak since the previous call, so
									// each tick reports the loudest sample of the last 100 ms.
									int maxAmplitude = mRecorder.getMaxAmplitude();
									Log.e("音量：", maxAmplitude + "||" + MediaRecorder.getAudioSourceMax());

									if(callback != null){
										if(wcjs.getMaxRecordTime() > 0){
											// Progress is the percentage of the limit. For
											// example, 35 ticks against a 60000 ms limit give 35 *
											// 100 * 100 / 60000, which is 5. A limit of 0 skips
											// progress but still reports amplitude.
											callback.onProgress((int) (recLen * 100 * 100 / wcjs.getMaxRecordTime()));
										}
										Log.w("mRecorder.getMaxAmplitude()", maxAmplitude+"");
										callback.voiceMaxAmplitude(maxAmplitude);
									}
									if ((recLen % 5) == 0) { //return interval 500ms
										if (wcjs.isReturn()) {
											JScallBack(GenerateCallBackString.commomAudioRecCallBack(msg,
													wcjs.getWebAppTransferID_ForAudioRec(),
													wcjs.getTaskID_ForAudioRec(),
													"OnRecording",
													(recLen * 100.0) + "",
													null, null, null, "0"));
										}
									}
									// Stops automatically once the elapsed time reaches the limit.
									// With a 60000 ms limit, that happens on tick 600.
									if ((recLen * 100.0) >= wcjs.getMaxRecordTime()) {
										StopRecord(wcjs, msg);
									}
								}
							};
							handler.post(runnable);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
	}

	/**
	 * Stops the recorder and the tick, joins all segments into the first one and stores its path
	 * on wcjs for playback. It may reply Stop to the page. The wake lock is released on every
	 * path, including the one where nothing was recording.
	 */
	public void StopRecord(final WebCallJSModel wcjs, final String msg) {
				if (startFile != null && startFile.exists()) {
					if (mRecorder != null) {
						// The recorder stops first, then ticks are removed, then the recorder is
						// released. A tick that ran after release would call getMaxAmplitude on a
						// released recorder.
						mRecorder.stop();
					}
					if (handler != null) {
						handler.removeCallbacksAndMessages(null);
					}
					if (mRecorder != null) {
						mRecorder.release();
						mRecorder = null;
					}

					if (fileList != null && !fileList.isEmpty()) {
						// Later segments are appended to the first. For segments A, B and C, A
						// grows by the bytes of B and C minus their headers, B and C are deleted,
						// and the list ends as just A.
						soundFile = fileList.get(0);
						FileOutputStream fos = null;
						try {
							for (int i = 0; i < fileList.size(); i++) {
								if (i == 0) {
									// Opening the first segment in append mode keeps its header
									// and audio and adds the later segments after it.
									fos = new FileOutputStream(soundFile, true);
								} else {
									FileInputStream fis = new FileInputStream(fileList.get(i));
									// The buffer is sized from available(), so one read normally
									// takes the whole segment.
									byte[] mybyte = new byte[fis.available()];
									if (fis.read(mybyte) != -1) {
										// The first 6 bytes of each later segment are skipped.
										// They are the AMR file header, so the joined file keeps
										// only the header of the first segment.
										fos.write(mybyte, 6, mybyte.length - 6);
										while (fis.read(mybyte) != -1) {
											fos.write(mybyte, 0, mybyte.length);
										}
									} // 开始拼接
									fis.close(); // 关闭文件输入流
								}
							}
							for (int i = 1; i < fileList.size(); i++) {
								File tempFile = fileList.get(i);
								if (tempFile.exists()) {
									tempFile.delete();
								}
							}
							fileList.clear();
							if (soundFile != null) {
								fileList.add(soundFile);
							}
							fos.flush();
							fos.close(); // 关闭输出流
						} catch (Exception e) {
							System.out.println(e);
						}
					}

							if (wcjs != null && msg != null) {
								if (wcjs.getName() == null) {
									wcjs.setName("");
								}
								if (!fileList.isEmpty()) {
									// Storing the path here lets StartAudioPlaying play the joined
									// recording from the same model.
									wcjs.setAudioPlay_filePath(fileList.get(0).getAbsolutePath());
								}
								// Only these request names get a reply from here. A StartRecording
								// that reaches its limit therefore reports Stop with its file,
								// while RecordAudio, ResumeRecording and CancelRecording are
								// answered elsewhere or not at all.
								if (wcjs.getName().equals("PauseRecording") || wcjs.getName().equals("StopRecording") || wcjs.getName().equals("StartRecording")) {
									if (wcjs.isReturn()) {
										if (fileList == null || fileList.isEmpty()) {
											JScallBack(GenerateCallBackString.commomAudioRecCallBack(msg,
													wcjs.getWebAppTransferID_ForAudioRec(),
													wcjs.getTaskID_ForAudioRec(),
													"Stop",
													(recLen * 100) + "",
													null, null, null, "0"));
										} else {
											JScallBack(GenerateCallBackString.commomAudioRecCallBack(msg,
													wcjs.getWebAppTransferID_ForAudioRec(),
													wcjs.getTaskID_ForAudioRec(),
													"Stop",
													(recLen * 100) + "",
													fileList.get(0).getName(), fileList.get(0).getName(), fileList.get(0).getAbsolutePath(), fileList.get(0).length() + ""));

										}
									}
								}
							}
				}
		releaseWakeLock();
	}

	/**
	 * Builds a name from a yyyyMMdd_HHmmss stamp, such as AUD_ followed by the stamp, or TEMP_ for
	 * later segments. Two calls within the same second return the same name.
	 */
	private String getName(boolean isTemp) {
		String name = "";
		Date date = new Date(System.currentTimeMillis());
		if (date != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// The zone is fixed at GMT+08:00, so the name does not change with the device's time
			// zone.
			df.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			name = df.format(date);
		}
		if (isTemp) {
			return "TEMP_" + name;
		} else {
			return "AUD_" + name;
		}
	}

	/*********************************************** audio end ********************************************************/

	private void close() {
		// Finishing the host activity closes the page; close is used when back() finds no history
		// left.
		if (context != null) {
			context.finish();
		}
	}

	/**
	 * Handles the hardware back key for the page. It does nothing while allowBack is false. It
	 * goes back in the WebView history if there is any, and otherwise finishes the activity.
	 */
	public void back() {
		if (allowBack) {
			if (webView.canGoBack()) {
				webView.goBack();
				//audio
				if (mRecorder != null) {
					mRecorder.stop();
				}
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}
				if (mRecorder != null) {
					mRecorder.release();
					mRecorder = null;
				}
				if(urlPlayer != null) {
					if(urlPlayer.isPlaying()){
						urlPlayer.start();
					}
					urlPlayer.reset();
					urlPlayer.release();
					urlPlayer = null;
				}
				//audio end
			} else {
				close();
			}
		}
	}

	/**
	 * 上传文件至选中联系人
	 *
	 * @param jsModel
	 */
	private void upload(WebCallJSModel jsModel) {
		// While the last upload's transfer thread is alive, this opens that upload's detail screen
		// (with a login toast if needed) instead of choosing a new file. Otherwise it starts file
		// selection.
		if (uploadModel != null && checkTransferRunning(uploadModel.getId())) {
			if (!LoginControler.checkIsElggLogin()) {
				Toast.makeText(context.getApplicationContext(), "请登录后操作！",
						Toast.LENGTH_SHORT).show();
			}
			if (MyApp.userInfo != null) {
				openTransferDetail(uploadModel, MyApp.userInfo.getUid(),
						lightAppID, MyApp.userInfo.getUid(), 2, false);
			}
		} else {
			selectFile(jsModel);
		}
	}

	/**
	 * Returns true only when the upload manager holds a transfer for this id and that transfer's
	 * thread for its direction exists; type 0 means an upload, any other type a download.
	 */
	private boolean checkTransferRunning(String id) {
		HttpTransfer httpTransfer = null;
		Thread transferThread = null;
		if (MyApp.fileUploadManager != null) {
			httpTransfer = MyApp.fileUploadManager.getHttpTransfer(id);
		}
		if (httpTransfer != null) {
			if (httpTransfer.getTransferType() == 0) { // 上传
				transferThread = httpTransfer.getUploadThread();
			} else {
				transferThread = httpTransfer.getDownloadThread();
			}
		}
		return httpTransfer != null && transferThread != null;
	}

	/**
	 * 选择文件一览
	 *
	 * @param jsModel
	 */
	private void selectFile(WebCallJSModel jsModel) {
		// Keeps the request message for uploadFile and opens the file explorer. The chosen file
		// comes back through onActivityResult under FILE_SELECT.
		Intent intent = new Intent(context, FileExplorerTabActivity.class);
		if (jsModel != null) {
			uploadRequestMsg = jsModel.getRequestMsg();
		}
		try {
			context.startActivityForResult(intent, FILE_SELECT);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "请安装文件管理器！", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Detail screen for an upload, carrying the sender, receiver and owner ids. isStart tells the
	 * screen whether to begin transferring, and uploadFrom 3 marks where the upload came from.
	 */
	private void openTransferDetail(TransferModel transferModel,
			String sendFileFromID, String sendFileToID, String fileOwner,
			int fileType, boolean isStart) {
		Intent intent = new Intent(context, ScreenTransferDetail.class);
		intent.putExtra("transferModel", transferModel);
		intent.putExtra("isStart", isStart);
		intent.putExtra("sendFileFromID", sendFileFromID + "");
		intent.putExtra("sendFileToID", sendFileToID + "");
		intent.putExtra("fileOwner", fileOwner + "");
		intent.putExtra("fileType", fileType);
		intent.putExtra("uploadFrom", 3);
		context.startActivity(intent);
	}

	/**
	 * Detail screen for a download. isAutoOpen is added only when isAutoPreView is 1.
	 */
	private void openTransferDetail(TransferModel transferModel,
			boolean isStart, int isAutoPreView) {
		Intent intent = new Intent(context, ScreenTransferDetail.class);
		intent.putExtra("transferModel", transferModel);
		intent.putExtra("isStart", isStart);
		if (isAutoPreView == 1) {
			intent.putExtra("isAutoOpen", true);
		}
		context.startActivity(intent);
	}

	/**
	 * 上传文件
	 *
	 * @param filePath
	 */
	private void uploadFile(String filePath, String requestMsg) {
		// Requires a login and user info; without them nothing happens and the page gets no reply.
		// It builds an upload TransferModel (type 0) with a session id derived from the path,
		// hands it to FileTransferManager and opens the detail screen with isStart true.
		if (LoginControler.checkIsElggLogin()) {
			if (MyApp.userInfo != null) {
				WebCallJSModel wcjs = null;
				if (wcjsMap != null) {
					// The stored Upload request supplies only the upload suffix here; progress
					// replies read it again on each update.
					String msg = wcjsMap.get("Upload");
					if (!TextUtils.isEmpty(msg)) {
						wcjs = DecodeJSON.requestSchema(msg.trim());
					}
				} 
				final File file = new File(filePath);
				// A missing or zero-length file only produces a toast; no transfer is created.
				if (file.exists() && file.length()>0) {
					try {
						final String sessionId = HttpTransfer
								.createSessionID(filePath);
						TransferModel.OnProgressUpdateCallBack callBack = new TransferModel.OnProgressUpdateCallBack() {

							@Override
							public void onProgressUpdate(int progress) {
								// The stored message is decoded again on every progress update, so
								// replies use the ids of whichever Upload request is currently
								// stored.
								if (wcjsMap != null) {
									String msg = wcjsMap.get("Upload");
									if (!TextUtils.isEmpty(msg)) {
										WebCallJSModel wcjs = DecodeJSON
												.requestSchema(msg.trim());
										if (wcjs.isReturn()) {
											JScallBack(GenerateCallBackString
													.fileUploadCallBack(
															msg,
															file.getName(),
															file.getName(),
															file.length(),
															wcjs.getUpLoadTaskID(),
															wcjs.getWebAppTransferID(),
															null,
															"Transmission",
															progress, null));
										}
									}
								}
							}

							@Override
							public void onError(int statusCode) {

							}

							@Override
							public void onComplete() {

							}
						};
						final TransferModel transferModel = new TransferModel(
								0, file.getName(), filePath,
								null, file.length());
						transferModel.setLoginUid(MyApp.userInfo.getUid());
						transferModel.setSessionId(sessionId);
						transferModel.setRequestMsg(requestMsg);
						transferModel.setOnProgressUpdateCallBack(callBack);
						if (wcjs != null) {
							transferModel.setUploadSuffix(wcjs
									.getUploadSuffix());
						}
						// Kept so a second Upload request opens this transfer while it runs, and
						// so onDestroy can cancel it.
						uploadModel = transferModel;
						FileTransferManager.getInstance().setUploadTransfer(
								uploadModel);
						openTransferDetail(transferModel,
								MyApp.userInfo.getUid(), lightAppID,
								MyApp.userInfo.getUid(), 2, true);
					} catch (BaseException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(context, "文件内容为空，请重新选择！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Opens or creates a download record keyed by the url. An existing record is reopened without
	 * starting. A new one is created only when logged in, saved to the database and added to the
	 * shared list. Progress replies carry the request's file id and task id.
	 */
	private void downloadFile(final String url, final String fileName,
			final long contentSize, final int isAutoDownload,
			final int isAutoPreView, final WebCallJSModel wcjs, final String msg) {

		// The list is built on the first call: from the manager if it has one, otherwise from the
		// user's database records when logged in, otherwise empty. It is then set back on the
		// manager.
		if (downloadList == null) {
			downloadList = FileTransferManager.getInstance()
					.getTransferList();
			if (downloadList == null && LoginControler.checkIsElggLogin()) {
				downloadList = DatabaseControler
						.getInstance().getTransferRecordList(
								MyApp.userInfo.getUid());
			}
			if (downloadList == null) {
				downloadList = new ArrayList<TransferModel>();
			}
			FileTransferManager.getInstance().setTransferList(downloadList);
		}
		if (downloadList != null) {
			// The id is derived from the url, so requesting the same url again finds the existing
			// record instead of adding a duplicate.
			String id = TransferModel.createId(url);
			TransferModel transferModel = FileTransferManager
					.selectTransferModel(downloadList, id);
			TransferModel.OnProgressUpdateCallBack callBack = new TransferModel.OnProgressUpdateCallBack() {

				@Override
				public void onProgressUpdate(int progress) {

					if (wcjs.isReturn()) {
						JScallBack(GenerateCallBackString.fileDownloadCallBack(
								msg, wcjs.getFileID(), fileName, contentSize,
								wcjs.getDownloadTaskID(), "Transmission",
								progress));
					}
				}

				@Override
				public void onError(int statusCode) {
					
					Log.e("downloadFileFromWeb_error",statusCode+"|");

				}

				@Override
				public void onComplete() {

				}
			};
			// The progress callback is attached only to newly created records, so a reopened
			// record sends no progress to this request.
			if (transferModel != null) {
				openTransferDetail(transferModel, false, isAutoPreView);
			} else {
				if (LoginControler.checkIsElggLogin()) {
					final TransferModel transferModel2 = new TransferModel(
							1, fileName, url, null,
							contentSize);
					transferModel2.setOnProgressUpdateCallBack(callBack);
					transferModel2.setLoginUid(MyApp.userInfo.getUid());
					DatabaseControler.getInstance().saveTransferRecord(
							transferModel2);
					downloadList.add(transferModel2);
					// An isAutoDownload of 0 opens the detail screen without starting; any other
					// value starts at once.
					if (isAutoDownload == 0) {
						openTransferDetail(transferModel2, false, isAutoPreView);
					} else {
						openTransferDetail(transferModel2, true, isAutoPreView);
					}
				}
			}
		}
	}

	/**
	 * The host activity must forward its results here. Each branch matches one request code, and
	 * the branches are checked in sequence rather than as exclusive cases. Most answer the pending
	 * message stored in wcjsMap and then remove it. Every result is also passed to UMShareAPI at
	 * the end.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Uri uri;
		
		Log.e("ScreenBaseWebBrowaer:onActivityResult:", "requestCode:"+requestCode+" resultCode:"+resultCode);
		
		// A recorded video's uri is resolved to a file path and returned to the stored ShootVideo
		// request.
		if ((resultCode == Activity.RESULT_OK)
				&& (requestCode == SHOOT_VIDEO)) { // 录制后获取视频文件
			if (intent != null) {
				Uri myUri = intent.getData();
				if (myUri != null) {
					String picturePath = FileUtils.getPath(context, myUri);
					File videoFile = new File(picturePath);
					if (videoFile != null) {
						if (wcjsMap != null) {
							JScallBack(GenerateCallBackString
									.CommonShootVideoCallBack(
											wcjsMap.get("ShootVideo"),
											videoFile));
							wcjsMap.remove("ShootVideo");
						}
					}
				}
			}
			
		}
		// The picked file is uploaded when it exists and is under the size cap. A null uri or an
		// unresolved path is only logged; a missing file shows a toast.
		if (requestCode == FILE_SELECT || requestCode == PIC_SELECT) {
			if (intent != null && resultCode == Activity.RESULT_OK) {
				uri = intent.getData();
			} else {
				uri = null;
			}
			String path = FileUtils.getPath(context, uri);
			if (path != null) {
				File file = new File(path);
				if (file.exists()) {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(file);
					} catch (FileNotFoundException e2) {
						e2.printStackTrace();
					}
					long blockSize = 0;
					if (fis != null) {
						try {
							// The size comes from the stream's available() count, which is then
							// checked against the cap.
							blockSize = fis.available();
							fis.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						if (blockSize >= 268435456L) { // 文件不能超过256MB
							Toast.makeText(context,
									context.getResources().getString(R.string.file_big),
									Toast.LENGTH_SHORT).show();
						} else {
							uploadFile(path, uploadRequestMsg);
						}
					}
				} else {
					Toast.makeText(context,
							context.getResources().getString(R.string.file_not_exist),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Log.e("ScreenBaseWebBrowaer:onActivityResult:", "FileUtils.getPath(this, result)=null");
			}
		}
		//音频 由录音界面返回此产品调用页
		if ((resultCode == Activity.RESULT_OK) && (requestCode == 1)) { //录制后获取音频文件
			// Request code 1 returns the audio extra as this activity's own result and finishes
			// it, handing the recording back to whoever started this screen.
			Intent newIntent = new Intent();
			newIntent.putExtra("audio", (Parcelable) intent.getParcelableExtra("audio"));
			context.setResult(Activity.RESULT_OK, newIntent);
			context.finish();
		}
		// Each uid returned by the picker is looked up in MyApp.root_org. The found contacts go
		// back to the stored SelectContacts message, and an empty uid list or a missing stored
		// message produces a toast.
		if(requestCode == SELECT_CONTACTS && intent != null && resultCode == Activity.RESULT_OK){//选择联系人
			ArrayList<Contacts> selectedContacts = new ArrayList<Contacts>();
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				ArrayList<String> selectedMembersUidList = (ArrayList<String>) bundle.getSerializable("dataList");
				if(selectedMembersUidList!=null && selectedMembersUidList.size()>0){
					for (String uid: selectedMembersUidList) {
						if(selectedContacts==null){
							selectedContacts = new ArrayList<Contacts>();
						}
						selectedContacts.add(GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid));
					}
					if(selectedContacts!=null && selectedContacts.size()>0){
						if(wcjsMap != null && !wcjsMap.isEmpty()){
							String w = wcjsMap.get("SelectContacts");
							if(w != null){
								JScallBack(GenerateCallBackString.CommonSelectContactsCallBack(w, selectedContacts));
							}else{
								Toast.makeText(context.getApplicationContext(), "数据异常，请重启软件！",Toast.LENGTH_SHORT).show();
							}
						}else{
							Toast.makeText(context.getApplicationContext(), "数据异常，请重启软件！", Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(context.getApplicationContext(), "联系人未找到！",Toast.LENGTH_SHORT).show();
					}

				}else{
					Toast.makeText(context.getApplicationContext(), "请选择联系人！", Toast.LENGTH_SHORT).show();
				}

			}
		}
		// When both limits are positive, the photo is scaled to fit them, optionally compressed
		// and saved as a new jpg in the cache folder. For example, limits of 800 and 600 with a
		// quality above 0 both scale and compress. Otherwise the camera file is returned as it is.
		if (resultCode == Activity.RESULT_OK && requestCode == PHOTOHRAPH && imageFile != null) {
			if (wcjsMap != null) {
				String imageurl = imageFile.getAbsolutePath();
				if(limitWidth > 0 && limitHeight > 0){
					Bitmap imageBitmap = FileUtils.dealBitmap(true, imageurl, limitWidth, limitHeight);
					
					if(compressionQuality > 0){
						imageBitmap = ImageFactory.compressBitmap(imageBitmap, compressionQuality);
					}
					
					String path = FileUtils.getCacheFolderNameByType(1);
					imageFile = FileUtils.saveCompressBitmapToSD(imageBitmap, path + System.currentTimeMillis()+".jpg");
				}
				JScallBack(GenerateCallBackString.CommonChoosePhotoCallBack(
						wcjsMap.get("ChoosePhoto"), imageFile));
				wcjsMap.remove("ChoosePhoto");
			}
		}
		// The camera wrote its photo under the fixed name, which goes on to the crop activity; the
		// cropped image comes back as PHOTORESULT.
		if (resultCode == Activity.RESULT_OK && requestCode == PHOTOHRAPH_CROP) {

			if (FileUtils.checkSDAvailable()) {
				File path = new File(FileUtils.getTemporaryFolderPath());
				File tempFile = new File(path, IMAGE_FILE_NAME);

				if (tempFile != null && tempFile.exists()) {
					doCropPhoto(Uri.fromFile(tempFile));
				} else {
					Toast.makeText(context, "图片处理出错，请返回重试", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "存储不可用，图片处理出错", Toast.LENGTH_SHORT).show();
			}
		}
		// Uses the first entry's originalPath, then applies the same scaling and compression rule
		// as the camera branch before replying.
		if (resultCode == Activity.RESULT_OK && requestCode == CHOOSE_PIC) {
			Bundle bundle = intent.getExtras();
			ArrayList<MediaEntity> selectedDataList = bundle.getParcelableArrayList("dataList");
			if(selectedDataList!=null && selectedDataList.size()>0){
				
				File imageFile = new File(selectedDataList.get(0).originalPath);
				if(imageFile!=null){
					String imageurl = imageFile.getAbsolutePath();
					if(limitWidth > 0 && limitHeight > 0){
						Bitmap imageBitmap = FileUtils.dealBitmap(true, imageurl, limitWidth, limitHeight);
						
						if(compressionQuality > 0){
							imageBitmap = ImageFactory.compressBitmap(imageBitmap, compressionQuality);
						}
						
						String path = FileUtils.getCacheFolderNameByType(1);
						imageFile = FileUtils.saveCompressBitmapToSD(imageBitmap, path + System.currentTimeMillis()+".jpg");
					}
					JScallBack(GenerateCallBackString.CommonChoosePhotoCallBack(
							wcjsMap.get("ChoosePhoto"), imageFile));
					wcjsMap.remove("ChoosePhoto");
				}else{
					JScallBack(GenerateCallBackString.CommonFalseCallBack(
							wcjsMap.get("ChoosePhoto")));
					wcjsMap.remove("ChoosePhoto");
				}
			}
		}
		// The first picked image goes to the crop activity. An empty selection answers the stored
		// request with a false reply.
		if (resultCode == Activity.RESULT_OK && requestCode == CHOOSE_PIC_CROP) {
			Bundle bundle = intent.getExtras();
			ArrayList<MediaEntity> selectedDataList = bundle.getParcelableArrayList("dataList");
			if(selectedDataList!=null && selectedDataList.size()>0){
				File imageFile = new File(selectedDataList.get(0).originalPath);
				if(imageFile!=null){
					doCropPhoto(Uri.fromFile(imageFile));
				}else{
					JScallBack(GenerateCallBackString.CommonFalseCallBack(wcjsMap.get("ChoosePhoto")));
					wcjsMap.remove("ChoosePhoto");
				}
			}else{
				JScallBack(GenerateCallBackString.CommonFalseCallBack(wcjsMap.get("ChoosePhoto")));
				wcjsMap.remove("ChoosePhoto");
			}
		}
		// Prefers the bitmap in the data extra and otherwise decodes the file behind the returned
		// uri. It saves the result as a timestamped jpg in the temporary folder and returns it to
		// the stored ChoosePhoto request.
		if (resultCode == Activity.RESULT_OK && requestCode == PHOTORESULT && intent != null) {
			if(wcjsMap != null){
				photo = (Bitmap) intent.getParcelableExtra("data");
				if(photo==null){
					uri = intent.getData();
					String path = FileUtils.getPath(context, uri);
					if(path != null){
						photo = FileUtils.getBitmapFromFile(path);
					}
				}

				String path = FileUtils.getTemporaryFolderPath();
				String fileName = path+System.currentTimeMillis()+".jpg";
				imageFile = FileUtils.saveCompressBitmapToSD(photo,fileName);

				JScallBack(GenerateCallBackString.CommonChoosePhotoCallBack(wcjsMap.get("ChoosePhoto"), imageFile));
				wcjsMap.remove("ChoosePhoto");
			}
		}
		// When the picker in choosePhotoFromAlbumCrop is cancelled, a toast appears and the app's
		// own gallery picker opens as a fallback, which goes on to cropping.
		if(resultCode == Activity.RESULT_CANCELED && requestCode == PHOTORESULT){
			Toast.makeText(context.getApplicationContext(),context.getResources().getString(R.string.not_support_gallery), Toast.LENGTH_SHORT).show();
			getPicture();
		}
		// Runs for every result, so the share library also receives results started by its own
		// share screens.
		UMShareAPI.get(context.getApplicationContext()).onActivityResult(requestCode, resultCode, intent);
	}

	private LinphoneCoreListenerBase mListener;
	
	/**
	 * Opens the app's gallery picker with CHOOSE_PIC_CROP, so the chosen image goes through
	 * doCropPhoto and then into the PHOTORESULT branch.
	 */
	private void getPicture(){
		Intent intent = new Intent(context, GalleryPickerActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putInt("showType",0);
	    intent.putExtras(bundle);
	    context.startActivityForResult(intent, CHOOSE_PIC_CROP);
	}


	/**
	 * Undoes the work of init and any running jobs in turn: it unregisters the receiver, cancels
	 * the current upload, releases the wake lock, stops recording and playback, destroys the
	 * WebView and stops location. After this, JScallBack finds webView null and sends nothing.
	 */
	public void onDestroy() {
		if (broadcastReceiver != null) {
			context.unregisterReceiver(broadcastReceiver);
		}
		if (uploadModel != null) {
			CommonTransferUtils.cancelTransfer(context, uploadModel);
		}
		releaseWakeLock();
		//audio
		if (mRecorder != null) {
			mRecorder.stop();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if(urlPlayer != null) {
			if(urlPlayer.isPlaying()){
				urlPlayer.start();
			}
			urlPlayer.reset();
			urlPlayer.release();
			urlPlayer = null;
		}
		//audio end
		
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		
		if(locationClient != null){
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}

	}

	/**
	 * Safe to call repeatedly. A non-null lock is released and cleared, so the next acquire
	 * creates a new one.
	 */
	@SuppressWarnings("deprecation")
	public void releaseWakeLock() {
		Log.e("wakeLock", "允许释放屏幕亮度锁！");
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * The lock is created once as not reference-counted, so several acquires are undone by a
	 * single release. FULL_WAKE_LOCK keeps the screen on while recording runs.
	 */
	@SuppressWarnings("deprecation")
	public void acquireWakeLock() {
		if (wakeLock != null) {
			wakeLock.acquire();
		} else {
			wakeLock = powerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, "MyLock");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}
	}

	/**
	 * The optional reply is queued on the WebView before the activity finishes, so the reply is
	 * requested before the page goes away.
	 */
	public void closeWebView(final boolean isReturn, final String msg) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (isReturn) {
					Log.w("closeWebView", "closeWebView");
					JScallBack(GenerateCallBackString.commonCallBack(msg));
				}
				context.finish();
			}
		});

	}

	/**
	 * MQTT发送消息 参数：tid(对方uid)/content
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void sendMqttMsg(final WebCallJSModel wcjs, final String msg) {
		// Looks up the contact with the request's tid in MyApp.root_org and opens the IM chat with
		// the content prefilled. The page is answered first, whether or not the contact is found.
		final Contacts con = GlobalOrganizationManager.searchContactsByUid(
				MyApp.root_org, wcjs.getTid());
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (wcjs.isReturn()) {
					JScallBack(GenerateCallBackString.commonCallBack(msg));
				}
				if (con != null) {
					Intent intent = new Intent(context, ScreenIMChat.class);
					intent.putExtra("imType", 0);
					intent.putExtra("currentFriend", con);
					intent.putExtra("content", wcjs.getContent());
					context.startActivity(intent);
				} else {
					Toast.makeText(context.getApplicationContext(), "联系人未找到",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * MALL发送SIP呼叫 参数：call(IP/AS)/callee(对方sip号)
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void mallCall(final WebCallJSModel wcjs, final String msg) {
		// An IP call is placed through PhoneUtils and recorded as Out, with callID set to the hash
		// code of the current call. Every other call value opens the system dialer with the number
		// filled in and leaves the user to place the call. An empty callee only shows a toast.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (wcjs.isReturn()) {
					JScallBack(GenerateCallBackString.commonCallBack(msg));
				}
				if (wcjs.getCallee() != null && !wcjs.getCallee().equals("")) {
					if (wcjs.getCall().equals("IP")) { //IP模式
						PhoneUtils.createNewOutgoingCall(context, wcjs.getCallee());
						callType = "Out";
						callID = PhoneUtils.getCurrentCall().hashCode()+"";
					} else if (wcjs.getCall().equals("AS")) { //金库模式：打开拨号界面，由用户确认拨出
						Intent i = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + wcjs.getCallee()));
						context.startActivity(i);
					} else { //默认金库模式！
						Intent i = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + wcjs.getCallee()));
						context.startActivity(i);
					}
				} else {
					Toast.makeText(context.getApplicationContext(),"发起呼叫失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 通知登录
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void autoLogin(final WebCallJSModel wcjs, final String msg) {
		// Acts only when the user name and password are both non-empty and the autoLogin mode is
		// not 0; only mode 2 does anything. The reply is sent before any of these checks.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (wcjs.isReturn()) {
					JScallBack(GenerateCallBackString.commonCallBack(msg));
				}
				if (wcjs.getUserName() != null
						&& !wcjs.getUserName().equals("")
						&& wcjs.getPassWD() != null
						&& !wcjs.getPassWD().equals("")
						&& wcjs.getAutoLogin() != 0) {
					switch (wcjs.getAutoLogin()) {
					case 2:
						Log.e("AUTO_LOGIN_WAY_2", "发送广播消息");
						Intent intent = new Intent("com.galrazo.ict.AutoLogin");
						intent.putExtra("username", wcjs.getUserName());
						intent.putExtra("passwd", wcjs.getPassWD());
						// 发送广播（账号密码只发给持有同签名权限的应用）
						context.sendBroadcast(intent, "com.gartevo.fcc.permission.AUTO_LOGIN");
						break;

					default:
						break;
					}
				}
			}
		});

	}

	/**
	 * 扫一扫
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void scanQRCode(final WebCallJSModel wcjs, final String msg) {
		// Opens the app's own custom-scheme address as a VIEW intent, with CLEAR_TOP so an
		// existing instance of the target activity comes to the front.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (wcjs.isReturn()) {
					JScallBack(GenerateCallBackString.commonCallBack(msg));
				}
				Intent i = new Intent("android.intent.action.VIEW",
						Uri.parse("fcc://fcc.app/openwith"));
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
			}
		});

	}

	/**
	 * 下载文件，参数：filePath(文件地址)
	 * filename (需要下载至本地的文件名) filesize(文件大小，用于显示进度)
	 * 
	 * @param wcjs
	 * @param msg
	 */
	public void downloadFileFromWeb(final WebCallJSModel wcjs, final String msg) {
		// Passes the request's path, name, size, auto-download flag and auto-preview flag to
		// downloadFile; the size is cast from the model's value to long.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Log.e("downloadFileFromWeb_getFilePath",wcjs.getFilePath()+"|");
				Log.e("downloadFileFromWeb_getFileName",wcjs.getFileName()+"|");
				Log.e("downloadFileFromWeb_getFileSize",wcjs.getFileSize()+"|");
				Log.e("downloadFileFromWeb_getIsFileAutoDownload",wcjs.getIsFileAutoDownload()+"|");
				downloadFile(wcjs.getFilePath(), wcjs.getFileName(),
						(long) wcjs.getFileSize(), wcjs.getIsFileAutoDownload(),
						wcjs.getIsAutoPreView(), wcjs, msg);
			}
		});

	}

	/**
	 * 上传文件至选中联系人
	 *
	 * @param wcjs
	 * @param msg
	 */
	public void uploadFileToServer(final WebCallJSModel wcjs, final String msg) {
		// The message is stored only when the page wants a reply. Without it, uploadFile and
		// handleJSCallBack have nothing to answer.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (wcjs.isReturn()) {
					if (wcjsMap == null) {
						wcjsMap = new HashMap<String, String>();
					}
					wcjsMap.put("Upload", msg);
				}
				upload(wcjs); // 上传文件至选中联系人
			}
		});

	}

	/*********************************************** audio start ********************************************************/
	/**
	 * 录音开始
	 *
	 * @param wcjs
	 * @param msg
	 */
	public void startAudioRecord(final WebCallJSModel wcjs, final String msg) {
		// Reached by both StartRecording and ResumeRecording, because StartRecord tells them apart
		// by the request name.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				wcjs.isReturn();
				StartRecord(wcjs,msg,null);
			}
		});

	}

	/**
	 * 录音结束
	 *
	 * @param wcjs
	 * @param msg
	 */
	public void stopAudioRecord(final WebCallJSModel wcjs, final String msg) {
		// Reached by both PauseRecording and StopRecording; either one joins the segments and
		// replies Stop.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				wcjs.isReturn();
				StopRecord(wcjs,msg);
			}
		});

	}

	/**
	 * 已录音频文件暂停
	 *
	 * @param wcjs
	 * @param msg
	 */
	public void pauseAudioRecord(final WebCallJSModel wcjs, final String msg) {
		// Same steps as stopAudioRecord.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				wcjs.isReturn();
				StopRecord(wcjs,msg);
			}
		});

	}

	/**
	 * 已录音频文件恢复
	 *
	 * @param wcjs
	 * @param msg
	 */
	public void resumeAudioRecord(final WebCallJSModel wcjs, final String msg) {
		// Same steps as startAudioRecord.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				wcjs.isReturn();
				StartRecord(wcjs,msg,null);
			}
		});

	}

	/**
	 * 取消本次录音
	 *
	 * @param wcjs
	 * @param msg
	 */
	public void cancelAudoRecord(final WebCallJSModel wcjs, final String msg) {
		// Stops recording first, which sends no Stop reply for this request name, then empties the
		// list and replies Cancel. The segment files stay on disk.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				StopRecord(wcjs,msg);
				fileList = new ArrayList<File>();
				if (wcjs.isReturn()) {
					JScallBack(GenerateCallBackString.cancelAudioRecCallBack(
							msg, wcjs.getWebAppTransferID_ForAudioRec(),
							wcjs.getTaskID_ForAudioRec(), "Cancel"));
				}
			}
		});

	}
	
	/**
	 * 播放已录音频 （参数：音频路径）
	 *
	 * @param wcjs
	 * @param msg
	 */
	public void StartAudioPlaying(final WebCallJSModel wcjs, final String msg, final PlayProgressCallback callback) {
		// Releases any previous player and plays the path on the request. It replies Load, then
		// OnPlaying once prepared, then Stop at completion. A 100 ms timer reports the percentage,
		// for example a position of 1500 ms in 6000 ms gives 25. An empty path replies
		// LoadFailure.
		duration = 0;
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if(urlPlayer != null) {
					if(urlPlayer.isPlaying()){
						urlPlayer.stop();
					}
					urlPlayer.reset();
					urlPlayer.release();
					urlPlayer = null;
				}
				urlPlayer = new MediaPlayer();
				if (wcjs.getAudioPlay_filePath() != null
						&& (wcjs.getAudioPlay_filePath() != null && !wcjs
								.getAudioPlay_filePath().equals(""))) {
					if (wcjs.isReturn()) {
						JScallBack(GenerateCallBackString
								.CommonAudioPlayCallBack(msg,
										wcjs.getAudioPlay_fileName(),
										wcjs.getAudioPlay_fileID(),
										wcjs.getAudioPlay_taskID(),
										wcjs.getAudioPlay_fileSize(), 0,
										"Load"));
					}
					try {
						urlPlayer.setDataSource(wcjs.getAudioPlay_filePath());
						urlPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						urlPlayer.setWakeMode(context.getApplicationContext(),
								PowerManager.PARTIAL_WAKE_LOCK);
						urlPlayer.prepareAsync();
						urlPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							
							@Override
							public void onPrepared(MediaPlayer mp) {
								duration = mp.getDuration();
								mp.start();
								if (wcjs.isReturn()) {
									JScallBack(GenerateCallBackString
											.CommonAudioPlayCallBack(msg,
													wcjs.getAudioPlay_fileName(),
													wcjs.getAudioPlay_fileID(),
													wcjs.getAudioPlay_taskID(),
													wcjs.getAudioPlay_fileSize(), 0,
													"OnPlaying"));
								}
							}
						});
						urlPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (mp != null) {
									mp.release();
								}
								if (urlPlayer != null) {
									urlPlayer.release();
									urlPlayer = null;
								}
								if (playTimer != null) {
									playTimer.cancel();
									playTimer = null;
								}
								if (wcjs.isReturn()) {
									JScallBack(GenerateCallBackString
											.CommonAudioPlayCallBack(
													msg,
													wcjs.getAudioPlay_fileName(),
													wcjs.getAudioPlay_fileID(),
													wcjs.getAudioPlay_taskID(),
													wcjs.getAudioPlay_fileSize(),
													wcjs.getAudioPlay_fileSize(),
													"Stop"));
								}
								if(rapw != null){
									rapw.stopPlayRecordAudio();
									RecStatus = "Stop";
								}

							}
						});
						if (playTimer == null) {
							playTimer = new Timer();
						}
						TimerTask mTimerTask = new TimerTask() {

							@Override
							public void run() {
								if(callback != null && urlPlayer != null && duration > 0){
									callback.onProgress(100 * urlPlayer.getCurrentPosition()/duration);
								}
							}
						};

						playTimer.schedule(mTimerTask, 0, 100);
						
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						Toast.makeText(context.getApplicationContext(),
								"文件播放错误，请检查网络链接！", Toast.LENGTH_SHORT).show();
					} catch (SecurityException e) {
						e.printStackTrace();
						Toast.makeText(context.getApplicationContext(),
								"文件播放错误，请检查网络链接！", Toast.LENGTH_SHORT).show();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						Toast.makeText(context.getApplicationContext(),
								"文件播放错误，请检查网络链接！", Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(context.getApplicationContext(),
								"文件播放错误，请检查网络链接！", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context.getApplicationContext(),
							"数据参数错误，请重试！", Toast.LENGTH_SHORT).show();
					if (wcjs.isReturn()) {
						JScallBack(GenerateCallBackString
								.CommonAudioPlayCallBack(msg,
										wcjs.getAudioPlay_fileName(),
										wcjs.getAudioPlay_fileID(),
										wcjs.getAudioPlay_taskID(),
										wcjs.getAudioPlay_fileSize(), 0,
										"LoadFailure"));
					}
				}
			}
		});

	}

	/**
	 * 停止已录音频播放
	 *
	 * @param wcjs
	 * @param msg
	 */
	public void StopAudioPlaying(final WebCallJSModel wcjs, final String msg) {
		// Releases the player and stops the timer, then replies Stop with progress 0 even when
		// nothing was playing.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (urlPlayer != null) {
					urlPlayer.stop();
					urlPlayer.reset();
					urlPlayer.release();
					urlPlayer = null;
				}
				if (playTimer != null) {
					playTimer.cancel();
					playTimer = null;
				}
				if (wcjs.isReturn()) {
					JScallBack(GenerateCallBackString
							.CommonAudioPlayCallBack(msg,
									wcjs.getAudioPlay_fileName(),
									wcjs.getAudioPlay_fileID(),
									wcjs.getAudioPlay_taskID(),
									wcjs.getAudioPlay_fileSize(), 0, "Stop"));
				}
			}
		});
	}

	/**
	 * 暂停已录音频播放
	 *
	 * @param wcjs
	 * @param msg
	 */
	public void PauseAudioPlaying(final WebCallJSModel wcjs, final String msg) {
		// A null player means playback already ended or was stopped, so the page gets Stop instead
		// of Pause.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (urlPlayer != null) {
					urlPlayer.pause();
					if (wcjs.isReturn()) {
						if (wcjs.isReturn()) {
							JScallBack(GenerateCallBackString
									.CommonAudioPlayCallBack(msg,
											wcjs.getAudioPlay_fileName(),
											wcjs.getAudioPlay_fileID(),
											wcjs.getAudioPlay_taskID(),
											wcjs.getAudioPlay_fileSize(), 0,
											"Pause"));
						}
					}
				} else {
					if (wcjs.isReturn()) {
						if (wcjs.isReturn()) {
							JScallBack(GenerateCallBackString
									.CommonAudioPlayCallBack(msg,
											wcjs.getAudioPlay_fileName(),
											wcjs.getAudioPlay_fileID(),
											wcjs.getAudioPlay_taskID(),
											wcjs.getAudioPlay_fileSize(), 0,
											"Stop"));
						}
					}
				}
			}
		});
	}

	/**
	 * 暂停后恢复已录音频播放
	 *
	 * @param wcjs
	 * @param msg
	 */
	public void ResumeAudioPlaying(final WebCallJSModel wcjs, final String msg) {
		// Restarts the paused player and replies OnPlaying; when no player exists, the page gets
		// Stop.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (urlPlayer != null) {
					urlPlayer.start();
					if (wcjs.isReturn()) {
						JScallBack(GenerateCallBackString
								.CommonAudioPlayCallBack(msg,
										wcjs.getAudioPlay_fileName(),
										wcjs.getAudioPlay_fileID(),
										wcjs.getAudioPlay_taskID(),
										wcjs.getAudioPlay_fileSize(), 0,
										"OnPlaying"));
					}
				} else {
					if (wcjs.isReturn()) {
						JScallBack(GenerateCallBackString
								.CommonAudioPlayCallBack(msg,
										wcjs.getAudioPlay_fileName(),
										wcjs.getAudioPlay_fileID(),
										wcjs.getAudioPlay_taskID(),
										wcjs.getAudioPlay_fileSize(), 0, "Stop"));
					}
				}
			}
		});
	}

	/*********************************************** audio end ********************************************************/

	/**
	 * 上传指定文件 参数：nativePath(本地文件路径) uploadUrl(上传地址)
	 *
	 * @param wcjs
	 * @param msg
	 */
	public void uploadGivenFile(final WebCallJSModel wcjs, final String msg) {
		// Uploads a local file to the request's url through HttpTransfer. Progress goes to the
		// page, and the final result goes through AudioUploadHandler. The file type is 1 for
		// images and 5 otherwise. A missing path or url replies Failure whether or not a reply was
		// asked for.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				final AudioUploadHandler uploadHandler = new AudioUploadHandler(wcjs,msg);
				if(wcjs.getNativePath_forGiven() != null && !wcjs.getNativePath_forGiven().equals("") && wcjs.getUploadUrl_forGiven()!=null && !wcjs.getUploadUrl_forGiven().equals("")){
					int fileType = 5; // 普通文件
					File file;
					try {
						file = new File(wcjs.getNativePath_forGiven());
						// Both paths are compared after canonicalising, so a path containing ..
						// that resolves outside the storage root is caught. Such a path counts as
						// a missing file.
						if (!file.getCanonicalPath().startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator)) {
							file = null; // 只上传存储卡上的文件（录音、拍照、所选文件），不上传应用私有文件
						}
					} catch (Exception e) {
						Toast.makeText(context.getApplicationContext(), "文件不存在，请重试！", Toast.LENGTH_SHORT).show();
						return;
					}
					if(file == null){
						Toast.makeText(context.getApplicationContext(), "文件不存在，请重试！", Toast.LENGTH_SHORT).show();
					}else{
						if(ImageUtils.isImage(wcjs.getNativePath_forGiven())){
							fileType = 1; // 图片
						}
						final double size = file.length();
						String sendFileToID = "";
						String sendFileFromID = "";
						String fileOwner = "";
						if (MyApp.userInfo != null) {
							sendFileFromID = MyApp.userInfo.getUid();
							fileOwner = MyApp.userInfo.getUid();
						}
						HttpTransfer.OnProgressUpdateCallBack callBack = new HttpTransfer.OnProgressUpdateCallBack() {

							@Override
							public void onProgressUpdate(int progress) {
								if (wcjs.isReturn()) {
									JScallBack(GenerateCallBackString
											.fileUploadCallBack(
													msg,
													wcjs.getFileID_forGiven(),
                                                    wcjs.getFileID_forGiven(),
													size,
													wcjs.getTaskID_forGiven(),
                                                    wcjs.getTaskID_forGiven(),
													null,
													"Transmission", progress, null));
								}
							}

							@Override
							public void onError(int statusCode) {
							}

							@Override
							public void onComplete() {

							}
						};
						HttpTransfer upload = new HttpTransfer(fileType, 0, wcjs.getNativePath_forGiven() ,sendFileFromID, sendFileToID, fileOwner, fileType , uploadHandler);
						upload.setOnProgressUpdateCallBack(callBack);
						upload.setUploadSuffix(wcjs.getUploadSuffix(), 3);
						upload.startUpload();
						Toast.makeText(context, "正在上传，请稍候...", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "数据参数错误，请重试！", Toast.LENGTH_SHORT).show();
					JScallBack(GenerateCallBackString
							.fileUploadCallBack(
									msg,
									wcjs.getFileID_forGiven(),
                                    wcjs.getFileID_forGiven(),
									0.0,
									wcjs.getTaskID_forGiven(),
                                    wcjs.getTaskID_forGiven(),
									null,
									"Failure", 0, null));
				}
			}
		});
	}

	/**
	 * Receives the upload result, with the status code in msg.what. Status 200 replies Success
	 * with the file url, the local file size and a thumbnail. Any other status replies Failure
	 * whether or not a reply was asked for.
	 */
	@SuppressLint("HandlerLeak")
	public class AudioUploadHandler extends Handler{

		private String fileUrl = null;
		private WebCallJSModel wcjs = null;
		private String msg1 = null;
		private String thumb = null;

		public AudioUploadHandler(WebCallJSModel wcjs, String msg) {
			super();
			this.wcjs = wcjs;
			this.msg1 = msg;
		}
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int statusCode = msg.what;
			if(bundle != null){
				if(statusCode == 200){
					fileUrl = bundle.getString("fileUrl");
					String[] urls = bundle.getStringArray("ImgUrls");
					// With at least three urls, slot 1 is the file, and the thumbnail is slot 0,
					// else slot 2, else the file url. For example, an empty slot 0 and a non-empty
					// slot 2 give slot 2. The thumbnail field keeps a value from an earlier
					// message of this handler when fewer urls arrive.
					if (urls != null && urls.length >= 3) {
						fileUrl = urls[1];
						String small_url = urls[0];
						String medium_url = urls[2];
						if(TextUtils.isEmpty(small_url)){
							if(TextUtils.isEmpty(medium_url)){
								thumb = fileUrl;
							}else{
								thumb = medium_url;
							}
						}else{
							thumb = small_url;
						}
					}
				}
			}
			switch (statusCode) {
				case 200:
					if (wcjs.isReturn()) {
						// The size reported is that of the local file as it is now, or 0.0 when
						// the file has gone.
						File given = new File(wcjs.getNativePath_forGiven()); // 上传的文件本身的大小
						if(given.exists()){
							JScallBack(GenerateCallBackString
									.fileUploadCallBack(
											msg1,
											wcjs.getFileID_forGiven(),
                                            wcjs.getFileID_forGiven(),
                                            given.length()*1.0,
											wcjs.getTaskID_forGiven(),
                                            wcjs.getTaskID_forGiven(),
											fileUrl,
											"Success", given.length()*1.0, thumb));
						}else{
							JScallBack(GenerateCallBackString
									.fileUploadCallBack(
											msg1,
											wcjs.getFileID_forGiven(),
                                            wcjs.getFileID_forGiven(),
                                            0.0,
											wcjs.getTaskID_forGiven(),
                                            wcjs.getTaskID_forGiven(),
											fileUrl,
											"Success", 0.0, thumb));
						}
					}
					Toast.makeText(context, "上传成功！", Toast.LENGTH_LONG).show();
					break;
				default:
					JScallBack(GenerateCallBackString
							.fileUploadCallBack(
									msg1,
									wcjs.getFileID_forGiven(),
                                    wcjs.getFileID_forGiven(),
									0.0,
									wcjs.getTaskID_forGiven(),
                                    wcjs.getTaskID_forGiven(),
									fileUrl,
									"Failure", 0.0, null));
					break;
			}
		}

	}

	/**
	 * 选择联系人
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void SelectContacts(final WebCallJSModel wcjs, final String msg) {
		// Stores the message under the request name so the SELECT_CONTACTS result branch can find
		// it, then opens the member picker with the request's maximum count.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (wcjs.isReturn()) {
					if (wcjsMap == null) {
						wcjsMap = new HashMap<String, String>();
					}
					wcjsMap.put(wcjs.getName(), msg);
				}
				Intent intent0 = new Intent(context, ScreenGroupEnterpriseMemberPicker.class);
				intent0.putExtra("isCreateDisGroup", false);
				Bundle bundle = new Bundle();
				bundle.putInt("startFor", SELECT_CONTACTS);
				bundle.putInt("MAX_GROUPMEMBERS_NUM",wcjs.getSelectContacts_maxCount());
				intent0.putExtras(bundle);
				context.startActivityForResult(intent0,
						SELECT_CONTACTS);
			}
		});

	}

	/**
	 * 获取当前应用程序版本号
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void GetMyAppVersion(final WebCallJSModel wcjs, final String msg) {
		// Replies with the package's versionName and versionCode. It replies nothing when
		// versionName is null or the lookup fails.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				PackageManager myPM = context.getPackageManager();
				if (myPM != null) {
					try {
						PackageInfo myInfo = myPM.getPackageInfo(
								context.getPackageName(), 0);
						if (myInfo.versionName != null) {
							if (wcjs.isReturn()) {
								JScallBack(GenerateCallBackString
										.CommonGetAppVersionCallBack(msg,
												myInfo.versionName,
												myInfo.versionCode + ""));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 注销当前用户
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void Logout(final WebCallJSModel wcjs, final String msg) {
		// Nothing happens until the user confirms. The order is: end the conference, log out,
		// reply to the page, broadcast the logout, open the login screen with CLEAR_TOP, then
		// finish this activity.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("您确定注销登录么？注销登录将退出当前账号并关闭该页面")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										ScreenMain.conferFinish();
										LoginControler.getInstance()
												.logOut();
										if (wcjs.isReturn()) {
											JScallBack(GenerateCallBackString
													.commonCallBack(msg));
										}
										context.sendBroadcast(new Intent(
												MyApp.ACTION_USERLOGOUTSUCCESS));
										Intent intent = new Intent(context, ScreenLogin.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										context.startActivity(intent);
										context.finish();
									}
								})
						.setNegativeButton("放弃",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {

									}
								});
				builder.create().show();
			}
		});
	}

	/**
	 * 获取当前网络状态
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void GetNetStatus(final WebCallJSModel wcjs, final String msg) {
		// Reports Wifi for Wi-Fi and WWAN for any other network type, Reachable only when the
		// state is CONNECTED, and the network's extra info with its quotes stripped (unkonw when
		// absent). With no active network, no reply is sent at all.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				ConnectivityManager CM = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo NI = CM.getActiveNetworkInfo();
				String netWorkType = ""; // Wifi, WWAN,
				String Reachability = ""; // PEnabled, PDisArea, Reachable,
				// NotReachable
				String WWANType = "";
				if (NI != null) {
					if (NI.getType() == ConnectivityManager.TYPE_WIFI) {
						netWorkType = "Wifi";
					} else {
						netWorkType = "WWAN";
					}
					if (NI.getState() != null) {
						if (NI.getState().toString().equals("CONNECTED")) {
							Reachability = "Reachable";
						} else {
							Reachability = "NotReachable";
						}
					} else {
						Reachability = "NotReachable";
					}
					if (NI.getExtraInfo() != null) {
						WWANType = NI.getExtraInfo().replaceAll("\"", "");
					} else {
						WWANType = "unkonw";
					}
					if (wcjs.isReturn()) {
						JScallBack(GenerateCallBackString
								.CommonGetNetStatus(msg, netWorkType,
										Reachability, WWANType));
					}

					Log.e("GetNetStatus:", NI.toString());
				}
			}
		});

	}

	/**
	 * 获取当前设备信息
	 * 
	 * @param wcjs
	 * @param msg
	 */
	private void GetDeviceInfo(final WebCallJSModel wcjs, final String msg) {
		// The full text is only logged. The reply carries name, model, Android version, device id
		// and the screen width and height in pixels.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				String info1 = "Android版本号：" + DeviceUtils.GetAndroidVersion()
						+ "\n设备型号：" + DeviceUtils.GetDeviceModel() + "\n设备制造商："
						+ DeviceUtils.GetDeviceManufacturer() + "\n设备ID："
						+ GetDeviceID() + "\n设备名：" + DeviceUtils.GetDeviceName()
						+ "\n屏幕尺寸：" + GetDeviceScaleWidth() + "*"
						+ GetDeviceScaleHight();
				Log.e("GetDeviceInfo", info1);
				if (wcjs.isReturn()) {
					JScallBack(GenerateCallBackString.CommonGetDeviceInfo(msg,
							DeviceUtils.GetDeviceName(),
							DeviceUtils.GetDeviceModel(),
							DeviceUtils.GetAndroidVersion(), GetDeviceID(),
							GetDeviceScaleWidth() + "",
							GetDeviceScaleHight() + ""));
				}
			}
		});

	}

	/**
	 * 获取设备语言
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void GetLocalLanguage(final WebCallJSModel wcjs, final String msg) {
		// Replies with the language code of the current configuration locale.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				String language = context.getResources().getConfiguration().locale
						.getLanguage();
				if (wcjs.isReturn()) {
					JScallBack(GenerateCallBackString
							.CommonGetLocalLanguage(msg, language));
				}
			}
		});

	}

	/**
	 * 发送文件至指定联系人 传参：receiverID=[a,b]...filePath/fileName/fileSize/imType
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void SendServerFileTo(final WebCallJSModel wcjs, final String msg) {
		// Shows a spinner and runs SendServerFile on the app's shared executor. It then broadcasts
		// an IM update, dismisses the spinner and replies true or false with a toast; a null
		// result counts as failure.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				showDialog("正在发送，请稍候...");
				new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... object) {

						return SendServerFile(wcjs);
					}

					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);


						context.sendBroadcast(new Intent(
								MyApp.ACTION_UPDATE_IM_TAG));
						dismissDialog();
						if (result != null) {
							if ((boolean) result) {
								if (wcjs.isReturn()) {
									JScallBack(GenerateCallBackString
											.commonCallBack(msg));
								}
								Toast.makeText(
										context.getApplicationContext(),
										"发送成功", Toast.LENGTH_SHORT).show();
							} else {
								if (wcjs.isReturn()) {
									JScallBack(GenerateCallBackString
											.CommonFalseCallBack(msg));
								}
								Toast.makeText(
										context.getApplicationContext(),
										"发送失败", Toast.LENGTH_SHORT).show();
							}
						} else {
							if (wcjs.isReturn()) {
								JScallBack(GenerateCallBackString
										.CommonFalseCallBack(msg));
							}
							Toast.makeText(context.getApplicationContext(), "发送失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}.executeOnExecutor(MyApp.GLOABLE_ASYNC_TASK_EXECUTOR);

			}
		});

	}

	/**
	 * Saves one file message per receiver in the database and hands it to the MQTT client. When
	 * the client is missing or not connected, the saved message is deleted and that receiver
	 * counts as failed. The result is the outcome for the last receiver. For example, receivers a
	 * and b with the client disconnected only for b give false. True only means the message was
	 * handed off; the send callback later updates or deletes the database row.
	 */
	private boolean SendServerFile(final WebCallJSModel wcjs) {
		boolean res = false;
		// No receivers, no user info or no login all make the result false.
		List<String> sendList = CommonUtils.SplitStringUseSemicolon(wcjs.getSendServerFile_receiverID());

		if (sendList != null && MyApp.userInfo != null && LoginControler.checkIsElggLogin()) {
			if(sendList.size() == 0){
				res = false;
			}else{
				final String currentUser = MyApp.userInfo.getUid();
				if (currentUser != null) {
					for (String receiverID : sendList) {
						final int imType = wcjs.getSendServerFile_imType();
						long tsc = DateTimeUtils.getCurrentTimeU();
						int messageDetailType = IM.getMessageDetialType(imType);
						long tss = 0;
						final String messageId = IM.createMessageId(tsc, tss);
						final String seid = IM.createSessionId(messageDetailType, currentUser, receiverID);
						final IM im = new IM(currentUser, receiverID, 0L, true, 2, false, messageDetailType, messageId, seid, tss, tsc);
						List<IMContent> imcontents = new ArrayList<IMContent>();
						// 5: 文件类消息
						final IMContent content = new IMContent(wcjs.getSendServerFile_fileName(), 5, "", wcjs.getSendServerFile_fileSize());
						content.setLink(wcjs.getSendServerFile_filePath());
						content.setCheckSum("null");
						imcontents.add(content);
						im.setContent(imcontents);
						long id = DatabaseControler.getInstance().saveIMToDB(im, currentUser);
						im.setId(id);
						final IM theSendIm = im;
						final Context context = MyApp.getContext();
						res = true;
						if (MyApp.mClient == null || !MyApp.mClient.checkIsConnect()) {
							DatabaseControler.getInstance().deleteIM(theSendIm.getId());
							res = false;
							continue;
						}
						MyApp.mClient.sendMessage(imType, theSendIm, new MQTTClientManager.SendCallback() {
							@Override
							public void load(boolean res) {
								// A confirmed send updates the message row, its content and the
								// latest chat, then broadcasts an IM update; a failed send deletes
								// the saved message.
								if (res) {
									IMContent imContent = theSendIm.getContent().get(0);
									DatabaseControler.getInstance().updateTheSendMessage(context, theSendIm.getCreattime(), imContent.getContentType(), imContent.getLink(), 0);
									DatabaseControler.getInstance().updateIMContentById((int) theSendIm.getId(), 0, null, null);
									DatabaseControler.getInstance().updateLatestChat(imType, theSendIm.getReceiver(), theSendIm.getSender(), theSendIm);
									context.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
								} else {
									DatabaseControler.getInstance().deleteIM(theSendIm.getId());
								}
							}
						});
					}
				}else{
	             res = false;
				}
			}
		} else {
			res = false;
		}

		return res;
	}

	/*********************************************** audio start ********************************************************/

	/**
	 * 录制并返回本地录音文件地址
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void RecordingAudio(final WebCallJSModel wcjs, final String msg) {
		// Opens the recording popup, whose confirm button sends the reply.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				initRecordAudio(wcjs,msg);
			}
		});
	}

	/*********************************************** audio end ********************************************************/

	/**
	 * 获取地理位置
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void GetLocationInfo(final WebCallJSModel wcjs, final String msg) {
		// Reads the last fix stored by onLocationChanged. Before any fix exists, a toast appears
		// and the reply carries null location data.
		if (MyApp.getMyLocationInfo() == null) {
			Toast.makeText(context, "正在获取位置信息，请稍后重试", Toast.LENGTH_LONG)
					.show();
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (wcjs.isReturn()) {
						JScallBack(GenerateCallBackString
								.CommonGetLocationInfo(msg, null));
					}

				}
			});

		} else {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (wcjs.isReturn()) {
						JScallBack(GenerateCallBackString
								.CommonGetLocationInfo(msg,
										MyApp.getMyLocationInfo()));
					}

				}
			});

		}
	}

	/**
	 * 录制视频
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void ShootVideo(final WebCallJSModel wcjs, final String msg) {
		// Stores the message and starts the system video capture. Quality high, medium, 1920*1080
		// and 1280*720 map to 1, low and 640*480 map to 0, and anything else or a missing value
		// maps to 1. Size and duration limits are added only when non-zero. A request without
		// params does nothing and gets no reply.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (wcjs.getCommonParams() != null) {
					Bundle params = wcjs.getCommonParams();
					if (wcjsMap == null) {
						wcjsMap = new HashMap<String, String>();
					}
					wcjsMap.put("ShootVideo", msg);
					String quality = params.getString("videoQuality", null);
					long limitSize = params.getLong("limitSize", 0);
					long limitLength = params.getLong("limitLength", 0);

					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					if (quality != null) {
						if (quality.toLowerCase().equals("high") || quality.toLowerCase().equals("medium") || quality.toLowerCase().equals("1920*1080") || quality.toLowerCase().equals("1280*720")) {
							intent.putExtra(
									MediaStore.EXTRA_VIDEO_QUALITY,
									1);
						} else if (quality.toLowerCase().equals("low") || quality.toLowerCase().equals("640*480")) {
							intent.putExtra(
									MediaStore.EXTRA_VIDEO_QUALITY,
									0);
						} else {
							intent.putExtra(
									MediaStore.EXTRA_VIDEO_QUALITY,
									1);
						}
					} else {
						intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,
								1);
					}

					if (limitSize != 0) {
						intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,
								limitSize);
					}
					if (limitLength != 0) {
						intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,
								limitLength);
					}
					context.startActivityForResult(intent,
							SHOOT_VIDEO);
				}
			}
		});

	}

	/**
	 * Maximum photo width and height set by ChoosePhoto; the scaling in the result branches
	 * applies only when both are above 0.
	 */
	private int limitWidth = 0;
	private int limitHeight = 0;

	/**
	 * 选择照片
	 * 
	 * @param wcjs
	 * @param msg
	 */
	private void ChoosePhoto(final WebCallJSModel wcjs, final String msg) {

		// chooseType TakePhoto goes to the camera, ChooseFromPhotos goes to the album, and
		// ChooseFromActionSheet or an empty type shows the popup. editType 0 takes the photo as it
		// is and 1 crops it; a missing editType reads as 0, and other values store the message
		// without opening anything. Without params, the popup opens with no cropping, and the size
		// limits from the last request stay in force.
		if(wcjs != null){
			Bundle params = wcjs.getCommonParams();
			if(params != null){
				String chooseType = params.getString("chooseType", null);					
				// Bundle.getInt gives 0 when the key is absent, so a request without editType
				// takes the no-crop path.
				final int editnum = params.getInt("editType");
				limitWidth = params.getInt("limitWidth",0);
				limitHeight = params.getInt("limitHeight",0);
				compressionQuality = params.getDouble("compressionQuality",0);

				if (!TextUtils.isEmpty(chooseType)) {

					if (chooseType.equals("TakePhoto")) {
						if (wcjsMap == null) {
							wcjsMap = new HashMap<String, String>();
						}
						wcjsMap.put("ChoosePhoto", msg);
						if (editnum == 0) {
							takePhoto();
						} else if (editnum == 1) {
							takePhotoCrop();
						}
					} else if (chooseType.equals("ChooseFromPhotos")) {
						if (wcjsMap == null) {
							wcjsMap = new HashMap<String, String>();
						}
						wcjsMap.put("ChoosePhoto", msg);
						if (editnum == 0) {
							choosePhotoFromAlbum();
						} else if (editnum == 1) {
							choosePhotoFromAlbumCrop();
						}
					} else if (chooseType.equals("ChooseFromActionSheet")) {
						if (wcjsMap == null) {
							wcjsMap = new HashMap<String, String>();
						}
						wcjsMap.put("ChoosePhoto", msg);
						if (cppw == null) {
							cppw = new ChoosePhotoPopWindow(context, new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									switch (v.getId()) {
									case R.id.take_photos:
										if (editnum == 0) {
											takePhoto();
										} else if (editnum == 1) {
											takePhotoCrop();
										}
										cppw.dismiss();
										cppw = null;
										break;
									case R.id.album:
										if (editnum == 0) {
											choosePhotoFromAlbum();
										} else if (editnum == 1) {
											choosePhotoFromAlbumCrop();
										}
										cppw.dismiss();
										cppw = null;
										break;
									case R.id.cancel:
										if (wcjsMap != null) {
											wcjsMap.remove("ChoosePhoto");
										}
										JScallBack(GenerateCallBackString
												.CommonFalseCallBack(msg));
										cppw.dismiss();
										cppw = null;
										break;
									default:
										break;
									}
								}
							});
						}
						cppw.showAtLocation((View) context.findViewById(R.id.web_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				} else { //不传入chooseType 弹出选择菜单
					if (wcjsMap == null) {
						wcjsMap = new HashMap<String, String>();
					}
					wcjsMap.put("ChoosePhoto", msg);
					if (cppw == null) {
						cppw = new ChoosePhotoPopWindow(context, new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								switch (v.getId()) {
								case R.id.take_photos:
									if (editnum == 0) {
										takePhoto();
									} else if (editnum == 1) {
										takePhotoCrop();
									}
									cppw.dismiss();
									cppw = null;
									break;
								case R.id.album:
									if (editnum == 0) {
										choosePhotoFromAlbum();
									} else if (editnum == 1) {
										choosePhotoFromAlbumCrop();
									}
									cppw.dismiss();
									cppw = null;
									break;
								case R.id.cancel:
									if (wcjsMap != null) {
										wcjsMap.remove("ChoosePhoto");
									}
									JScallBack(GenerateCallBackString
											.CommonFalseCallBack(msg));
									cppw.dismiss();
									cppw = null;
									break;
								default:
									break;
								}
							}
						});
					}
					cppw.showAtLocation((View) context.findViewById(R.id.web_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			} else { // 弹出选择菜单
				if (wcjsMap == null) {
					wcjsMap = new HashMap<String, String>();
				}

				wcjsMap.put("ChoosePhoto", msg);

				if (cppw == null) {

					cppw = new ChoosePhotoPopWindow(context,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									switch (v.getId()) {
										case R.id.take_photos:
											takePhoto();
											cppw.dismiss();
											cppw = null;
											break;
										case R.id.album:
											choosePhotoFromAlbum();
											cppw.dismiss();
											cppw = null;
											break;
										case R.id.cancel:
											if (wcjsMap != null) {
												wcjsMap.remove("ChoosePhoto");
											}
											JScallBack(GenerateCallBackString
													.CommonFalseCallBack(msg));
											cppw.dismiss();
											cppw = null;
											break;
										default:
											break;
									}
								}
							});

				}
				cppw.showAtLocation((View) context.findViewById(R.id.web_layout),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

			}
		}
	}

	/************************************** ChoosePhoto Start *******************************************/

	private void takePhoto() {
		// The file name comes from the current time, so each capture gets its own output file. The
		// result branch reads it back through imageFile.
		File path = new File(FileUtils.getTemporaryFolderPath());
		imageFile = new File(path, System.currentTimeMillis()+".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		context.startActivityForResult(intent, PHOTOHRAPH);
	}
	
	/**
	 * When storage is unavailable, the capture starts without an output file, and the result
	 * branch then shows its storage error.
	 */
	private void takePhotoCrop() {
		Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if (FileUtils.checkSDAvailable()) {
			File path = new File(FileUtils.getTemporaryFolderPath());
			intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path, IMAGE_FILE_NAME)));
			intent1.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		}

		context.startActivityForResult(intent1, PHOTOHRAPH_CROP);
	}

	/**
	 * The app's gallery picker is limited to one image; the result comes back under CHOOSE_PIC.
	 */
	private void choosePhotoFromAlbum(){
		Intent intent = new Intent(context, GalleryPickerActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putInt("showType",0);		   
	    bundle.putInt("max_num", 1);
	    intent.putExtras(bundle);	    
	    context.startActivityForResult(intent,CHOOSE_PIC);
	}
	
	/**
	 * Both versions pick an image with the system picker and ask for a 1:1 result of outputX by
	 * outputY with return-data. Only the crop flag differs, false from KitKat on and true below
	 * it. The result arrives as PHOTORESULT as either a bitmap extra or a uri.
	 */
	private void choosePhotoFromAlbumCrop() {

		boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

		if (isKitKat) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(IMAGE_UNSPECIFIED);
			intent.putExtra("crop", "false");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputY);
			intent.putExtra("return-data", true);
			context.startActivityForResult(intent, PHOTORESULT);
	    } else {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(IMAGE_UNSPECIFIED);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputY);
			intent.putExtra("return-data", true);
			context.startActivityForResult(intent, PHOTORESULT);
	    }
	}

	/**
	 * Sends the uri to the system crop activity; the cropped bitmap comes back as PHOTORESULT.
	 */
	protected void doCropPhoto(Uri uri) {
		Intent intent = getCropImageIntent(uri);
		context.startActivityForResult(intent, PHOTORESULT);
	}

	/**
	 * Builds a crop intent with a 1:1 aspect and the outputX by outputY size (160 by 160 by
	 * default). return-data puts the bitmap in the data extra that the PHOTORESULT branch checks
	 * first.
	 */
	@SuppressWarnings("deprecation")
	public Intent getCropImageIntent(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		
		intent.putExtra("crop", "true");
		// aspectX , aspectY 宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("return-data", true);
		return intent;
	}
	/************************************** ChoosePhoto End *******************************************/

	/**
	 * 搜索联系人
	 */
	private void searchContacts(final WebCallJSModel wcjs, final String msg){

		// Turns matchType into search flags and runs SearchContacts with the search string.
		// Replies go out from new threads: the results limited by maxCount (default 99), an empty
		// list when nothing matches, or a false reply on error or when params are missing.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				
				Bundle params = wcjs.getCommonParams();

				if (params != null) {
					final int maxCount = params.getInt("maxCount", 99);
					final String searchString = params.getString("searchString","");
					final String matchType = params.getString("matchType","ALL");
					final String tag = "";

					// JS param to java param
					boolean chi = false;
					boolean pyall = false;
					boolean pyinit = false;
					boolean num = false;

					// Any matchType containing ALL turns on all four flags. Otherwise the parts
					// add up: for example, MobileNum with InitialPin sets num and pyinit, and also
					// pyall, because InitialPin contains Pin.
					if (matchType.equals("ALL") || matchType.contains("ALL")) {
						pyall = true;
						pyinit = true;
						num = true;
						chi = true;
					} else {
						if (matchType.contains("Cornet") || matchType.contains("MobileNum")) {
							num = true;
						}
						if (matchType.contains("InitialPin")) {
							pyinit = true;
						}
						if (matchType.contains("InitialNum")) {
							pyinit = true;
							num = true;
						}
						if (matchType.contains("Name")) {
							chi = true;
						}
						if (matchType.contains("Pin")) {
							pyall = true;
						}
					}

					final SearchContacts searchInstance = SearchContacts.getInstance();

					SearchContacts.CallBack callBack = new SearchContacts.CallBack() {

						@Override
						public void onError() {

							new Thread(new Runnable() {

								@Override
								public void run() {
									JScallBack(GenerateCallBackString
											.CommonFalseCallBack(msg));
								}
							}).start();
						}

						@Override
						public void onComplete(final ArrayList<SearchResultModel> result) {

							if (result != null && !result.isEmpty()) {

								new Thread(new Runnable() {

									@Override
									public void run() {
										JScallBack(GenerateCallBackString
												.CommonSearchContactsCallBack(msg,
														result,matchType,maxCount));
									}
								}).start();

							} else {

								new Thread(new Runnable() {

									@Override
									public void run() {
										JScallBack(GenerateCallBackString
												.CommonSearchContactsCallBack(msg,
														new ArrayList<SearchResultModel>(),matchType,maxCount));

									}
								}).start();
							}
						}
					};

					searchInstance.setParams(
							true,
							false,
							false,
							false,
							false,
							null,
							chi,
							true,
							pyall,
							pyinit,
							num,
							callBack);

					searchInstance.search(searchString,tag);

				} else {

					new Thread(new Runnable() {

						@Override
						public void run() {
							JScallBack(GenerateCallBackString
									.CommonFalseCallBack(msg));
						}
					}).start();
				}
			}
		});

	}

	/**
	 * Answers only uploads (type 0) that carry a request message. It decodes that message for the
	 * task and transfer ids and replies with the broadcast's status and url, using the session id
	 * as the file id.
	 */
	private void handleJSCallBack(TransferModel transferModel, String status, String url) {
		if (transferModel != null && transferModel.getRequestMsg() != null
				&& transferModel.getType() == 0) { // 上传
			WebCallJSModel wcjs = DecodeJSON
					.requestSchema(transferModel.getRequestMsg().trim());
			if (wcjs != null) {
				String callbackJson = GenerateCallBackString
						.fileUploadCallBack(transferModel.getRequestMsg(),
								transferModel.getSessionId(),
								transferModel.getFileName(),
								transferModel.getContentSize(),
								wcjs.getUpLoadTaskID(),
								wcjs.getWebAppTransferID(), 
								url, status, 0, null);
				JScallBack(callbackJson);
			}
		}
	}

	/**
	 * 刷新WebView传参：null
	 *
	 * @param wcjs
	 * @param msg
	 */
	private void refreshWebView(final WebCallJSModel wcjs,final String msg){
		// The reply is queued before the reload.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (wcjs.isReturn()) {
					JScallBack(GenerateCallBackString.commonCallBack(msg));
				}
				if (webView != null) {
					webView.reload();
				}
			}
		});
	}

	/**
	 * 向指定联系人发送短信
	 * @param wcjs
	 * @param msg
	 */
	private void sendSMS(final WebCallJSModel wcjs, final String msg){
		// Opens the SMS composer addressed to the mobile param with an empty body. The page gets
		// the same success reply even when no number was given.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Bundle params = wcjs.getCommonParams();

				if (params != null) {
					String phoneNum = params.getString("mobile",null);

					if (!TextUtils.isEmpty(phoneNum)) {
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phoneNum));
						intent.putExtra("sms_body", "");
						context.startActivity(intent);
						if (wcjs.isReturn()) {
							JScallBack(GenerateCallBackString.commonCallBack(msg));
						}
					} else {
						if(wcjs.isReturn()){
							JScallBack(GenerateCallBackString
									.commonCallBack(msg));
						}
					}
				} else {
					if(wcjs.isReturn()){
						JScallBack(GenerateCallBackString
								.commonCallBack(msg));
					}
				}
			}
		});
	}

	/**
	 * 轻享云Cache 存储
	 * @param wcjs
	 * @param msg
	 */
	private void lightAppCacheStore(final WebCallJSModel wcjs,final String msg) {
		// Needs appID, type, key and data plus a logged-in user; anything missing replies "params
		// error" when a reply is wanted. Rows are stored per login uid, and the success reply
		// carries the row id returned by the database, whether or not a reply was asked for.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				Bundle params = wcjs.getCommonParams();

				if (params != null) {

					final String appID = params.getString("appID", null);
					final String type = params.getString("type", null);
					final String key = params.getString("key", null);
					final String data = params.getString("data", null);

					if (appID == null || type == null || key == null || data == null
							|| MyApp.userInfo == null) {

						if (wcjs.isReturn()) {
							JScallBack(GenerateCallBackString
									.lightAppCachefailureCallBack(msg,"AppCacheStore","params error"));
						}
						return;
					}

					final String loginUid = MyApp.userInfo.getUid();

					final LightAppCache lac = new LightAppCache(loginUid,
							appID, type, key, data);

					new Thread(new Runnable() {

						@Override
						public void run() {

							Long res = DatabaseControler.getInstance()
							.saveLightAppCacheToDB(loginUid,
									lac);
							
							JScallBack(GenerateCallBackString
									.lightAppCacheSucceccCallBack(msg,"AppCacheStore",res+""));

						}
					}).run();

				} else {

					if (wcjs.isReturn()) {
						JScallBack(GenerateCallBackString
								.lightAppCachefailureCallBack(msg,"AppCacheStore","params error"));
					}

				}
			}
		});

	}
	
	/**
	 * 轻享云Cache 获取
	 * @param wcjs
	 * @param msg
	 */
	public void lightAppCacheFetch(final WebCallJSModel wcjs,final String msg) {
		// Needs appID, type and key plus a logged-in user; when any is missing it returns without
		// replying. A missing row is reported as empty data rather than as a failure.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				Bundle params = wcjs.getCommonParams();

				if (params != null) {

					final String appID = params.getString("appID", null);
					final String type = params.getString("type", null);
					final String key = params.getString("key", null);

					if (appID == null || type == null || key == null
							|| MyApp.userInfo == null) {
						return;
					}

					final String loginUid = MyApp.userInfo.getUid();

					new Thread(new Runnable() {

						@Override
						public void run() {
							LightAppCache lac = DatabaseControler
									.getInstance().getLightAppCache(loginUid, appID,
											type, key);
							if (lac != null) {
								if (wcjs.isReturn()) {
									JScallBack(GenerateCallBackString
											.lightAppFetchCallBack(msg,lac.getData()));
								}

							}
							else{
								if (wcjs.isReturn()) {
									JScallBack(GenerateCallBackString
											.lightAppFetchCallBack(msg,""));
								}
							}
							
						}
					}).run();

				} else {

					if (wcjs.isReturn()) {
						JScallBack(GenerateCallBackString
								.lightAppCachefailureCallBack(msg,"AppCacheFetch","params error"));
					}

				}

			}
		});

	}
	
	/**
	 * 轻享云Cache 清空
	 * @param wcjs
	 * @param msg
	 */
	public void lightAppCacheClear(final WebCallJSModel wcjs,final String msg) {
		// Needs appID and a logged-in user. An empty type clears every row of the app for this
		// user; otherwise only that type is cleared. The reply carries the number the database
		// call returns.
		new Handler().post(new Runnable() {
			@Override
			public void run() {

				Bundle params = wcjs.getCommonParams();

				if (params != null) {

					final String appID = params.getString("appID", null);
					final String type = params.getString("type", null);

					if (appID == null || MyApp.userInfo == null) {

						if (wcjs.isReturn()) {
							JScallBack(GenerateCallBackString
								.lightAppCachefailureCallBack(msg,"AppCacheClear","params error"));
						}
						return;
					}

					final String loginUid = MyApp.userInfo.getUid();

					new Thread(new Runnable() {

						@Override
						public void run() {
							
							int res;
							if (TextUtils.isEmpty(type)) {
								res = DatabaseControler
										.getInstance()
										.clearLightAppCache(loginUid, appID);
							} else {
								res = DatabaseControler
										.getInstance()
										.clearLightAppCache(loginUid, appID, type);
							}
							JScallBack(GenerateCallBackString
									.lightAppCacheSucceccCallBack(msg,"AppCacheClear",res+""));
							
						}
					}).run();

				} else {

					if (wcjs.isReturn()) {
						JScallBack(GenerateCallBackString
								.lightAppCachefailureCallBack(msg,"AppCacheClear","params error"));
					}

				}

			}
		});
	}
	
	/**
	 * 轻享云Cache 删除
	 * @param wcjs
	 * @param msg
	 */
	public void lightAppCacheDelete(final WebCallJSModel wcjs,final String msg) {
		// Needs appID, type and key plus a logged-in user. The reply carries the number the
		// database delete returns, whether or not a reply was asked for.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				Bundle params = wcjs.getCommonParams();

				if (params != null) {

					final String appID = params.getString("appID", null);
					final String type = params.getString("type", null);
					final String key = params.getString("key", null);

					if (appID == null || type == null || key == null || MyApp.userInfo == null) {

						if (wcjs.isReturn()) {
							JScallBack(GenerateCallBackString
									.lightAppCachefailureCallBack(msg,"AppCacheDelete","params error"));
						}

						return;
					}

					final String loginUid = MyApp.userInfo.getUid();

					new Thread(new Runnable() {

						@Override
						public void run() {

							int res =  DatabaseControler.getInstance()
									.deleteLightAppCache(loginUid,
											appID, type, key);
							JScallBack(GenerateCallBackString
									.lightAppCacheSucceccCallBack(msg,"AppCacheDelete",res+""));
						}
					}).run();

				} else {

					if (wcjs.isReturn()) {
						JScallBack(GenerateCallBackString
								.lightAppCachefailureCallBack(msg,"AppCacheDelete","params error"));
					}
				}
			}
		});
	}

	/**
	 * 接听来电
	 * @param wcjs
	 * @param msg
	 */
	public void AnswerCall(final WebCallJSModel wcjs,final String msg) {
		// Marks the call as incoming, stores the page's callID and answers the current call
		// through PhoneUtils. The reply is true or false according to whether the answer
		// succeeded. An empty id replies false, and missing params get no reply.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				Bundle params = wcjs.getCommonParams();

				if (params != null) {

					final String call_ID = params.getString("callID", null);

					if (!TextUtils.isEmpty(call_ID)) {
						callType = "In";
						callID = call_ID;

						boolean res = PhoneUtils.answer(context, PhoneUtils.getCurrentCall());
						if (res) {
							if(wcjs.isReturn()){
								JScallBack(GenerateCallBackString.commonCallBack(msg));
							}

						} else {
							if(wcjs.isReturn()){
								JScallBack(GenerateCallBackString.CommonFalseCallBack(msg));
							}
						}

					} else {
						if(wcjs.isReturn()){
							JScallBack(GenerateCallBackString
									.CommonFalseCallBack(msg));
						}
					}

				}

			}
		});
		
	}



	/**
	 * 挂断来电
	 * @param wcjs
	 * @param msg
	 */
	public void DropCall(final WebCallJSModel wcjs,final String msg) {

		// The page's callID is stored even when it is empty. A non-empty id hangs up the current
		// call and resets the shared mute and speaker flags to false before replying.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				Bundle params = wcjs.getCommonParams();

				if (params != null) {

					final String call_ID = params.getString("callID", null);
					callID = call_ID;

					if (!TextUtils.isEmpty(call_ID)) {

						PhoneUtils.hangUp(PhoneUtils.getCurrentCall());
						speakerMode = false;
						muteMode = false;
						if(wcjs.isReturn()){
							JScallBack(GenerateCallBackString.commonCallBack(msg));
						}

					} else {
						if(wcjs.isReturn()){
							JScallBack(GenerateCallBackString.CommonFalseCallBack(msg));
						}
					}

				}

			}
		});
		
	}

	/**
	 * 静音或关闭静音
	 * @param wcjs
	 * @param msg
	 */
	public void MuteCall(final WebCallJSModel wcjs,final String msg) {
		// A muteMode of 1 mutes the microphone and any other value unmutes it; the shared muteMode
		// flag records the choice.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				Bundle params = wcjs.getCommonParams();

				if (params != null) {

					final String call_ID = params.getString("callID", null);
					callID = call_ID;

					if (!TextUtils.isEmpty(call_ID)) {

						boolean muteModel = false;

						if(params.getInt("muteMode",0)==1){
							muteModel = true;
							muteMode = true;
						}else{
							muteModel = false;
							muteMode = false;

						}

						LinphoneManager.getLc().muteMic(muteModel);
						if(wcjs.isReturn()){
							JScallBack(GenerateCallBackString.commonCallBack(msg));
						}

					} else {
						if(wcjs.isReturn()){
							JScallBack(GenerateCallBackString.CommonFalseCallBack(msg));
						}
					}

				}

			}
		});
		
	}

	/**
	 * 免提接听或关闭免提
	 * @param wcjs
	 * @param msg
	 */
	public void OpenSpeaker(final WebCallJSModel wcjs,final String msg) {

		// A speakerMode of 1 routes audio to the speaker and any other value to the receiver; the
		// shared speakerMode flag records the choice.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				Bundle params = wcjs.getCommonParams();

				if (params != null) {

					final String call_ID = params.getString("callID", null);
					callID = call_ID;

					if (!TextUtils.isEmpty(call_ID)) {


						boolean speakerModel = false;

						if(params.getInt("speakerMode",0)==1){
							speakerModel = true;
							speakerMode = true;
						}else{
							speakerModel = false;
							speakerMode = false;
						}

						if (speakerModel) {
							LinphoneManager.getInstance().routeAudioToSpeaker();
						} else {
							LinphoneManager.getInstance().routeAudioToReceiver();
						}
						if(wcjs.isReturn()){
							JScallBack(GenerateCallBackString.commonCallBack(msg));
						}

					} else {
						if(wcjs.isReturn()){
							JScallBack(GenerateCallBackString.CommonFalseCallBack(msg));
						}
					}

				}
			}
		});
	}
	
	/**
	 * 保持呼叫
	 * @param wcjs
	 * @param msg
	 */
	public void HoldCall(final WebCallJSModel wcjs,final String msg){

		// Stores the page's callID; only an empty or missing id produces a reply, which is false.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				Bundle params = wcjs.getCommonParams();

				if (params != null) {

					final String call_ID = params.getString("callID", null);
					callID = call_ID;
					if (TextUtils.isEmpty(call_ID)) {
						if(wcjs.isReturn()){
							JScallBack(GenerateCallBackString
									.CommonFalseCallBack(msg));
						}
					}
				}
			}
		});

	}
	
	/**
	 * 恢复呼叫
	 * @param wcjs
	 * @param msg
	 */
	public void ResumeCall(final WebCallJSModel wcjs,final String msg){
		// Stores the page's callID; only an empty or missing id produces a reply, which is false.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				Bundle params = wcjs.getCommonParams();

				if (params != null) {

					final String call_ID = params.getString("callID", null);
					callID = call_ID;
					if (TextUtils.isEmpty(call_ID)) {
						if(wcjs.isReturn()){
							JScallBack(GenerateCallBackString
									.CommonFalseCallBack(msg));
						}
					}
				}
			}
		});
		
	}

	/**
	 * 发送DTMF
	 * @param wcjs
	 * @param msg
	 */
	public void SendDTMF(final WebCallJSModel wcjs,final String msg){

		// Only the first character of the dtmf param is sent. For example, "123" sends '1'. An
		// empty id or an empty dtmf replies false.
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				Bundle params = wcjs.getCommonParams();

				if (params != null) {

					final String call_ID = params.getString("callID", null);
					callID = call_ID;

					if (!TextUtils.isEmpty(call_ID)) {

						String dtmf = params.getString("dtmf", null);

						if(!TextUtils.isEmpty(dtmf)){
							PhoneUtils.sendAndPlayDTMF(dtmf.charAt(0));
							if(wcjs.isReturn()){
								JScallBack(GenerateCallBackString.commonCallBack(msg));
							}
						}else{
							if(wcjs.isReturn()){
								JScallBack(GenerateCallBackString.CommonFalseCallBack(msg));
							}
						}

					} else {
						if(wcjs.isReturn()){
							JScallBack(GenerateCallBackString.CommonFalseCallBack(msg));
						}
					}
				}
			}
		});

	}
	
	/**
	 * The page's index starts at 1, so index 1 selects tab 0. Values of 0 or below, or a host that
	 * is not ScreenMain, are ignored, and no reply is sent in any case.
	 */
	public void switchTabBarItem(final WebCallJSModel wcjs,final String msg){
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				Bundle params = wcjs.getCommonParams();
				if (params != null) {
					int index = params.getInt("index", 0);
					if(context!=null && index > 0 && context instanceof ScreenMain){
						ScreenMain screenMain = (ScreenMain)context;
						screenMain.onTabSelect(index - 1);
					}
				}
			}
		});
	}
	
	/**
	 * Broadcasts ACTION_UPDATE_PARENTS for other screens to refresh; the page gets no reply.
	 */
	public void refreshParent(final WebCallJSModel wcjs,final String msg){
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
					Intent intent = new Intent(MyApp.ACTION_UPDATE_PARENTS);
					context.sendBroadcast(intent);
			}
		});
	}

	/**
	 * Runs at once on the calling thread instead of being posted, and passes the share title,
	 * description, thumbnail and link to UmengSocialShareUtils.
	 */
	private void SocialShare(final WebCallJSModel wcjs, final String msg) {
		String s_title =  wcjs.getShareTitle();
		String s_text = 	wcjs.getShareDescription();
		String s_image =	wcjs.getShareThumbImage();
		String s_url	=	wcjs.getShareData();
		
		Log.e("SocialShare",s_title+"|"+s_text+"|"+s_image+"|"+s_url);
		
		UmengSocialShareUtils umShare = new UmengSocialShareUtils(context, dialog, s_title, s_text, s_image, s_url);

		umShare.startShare();

	}

	/**
	 * Puts the JSON inside single quotes in a javascript: URL and runs it on the WebView's thread.
	 * webView is checked again inside the Runnable because onDestroy may set it to null between
	 * the post and the run.
	 */
	private void JScallBack(final String json) {
		if(webView != null){
			webView.post(new Runnable() {
				@Override
				public void run() {
						if (webView != null) {
							webView.loadUrl("javascript:API.JsCallback('" + json + "')");
						}
				}
			});
		}

	}

	/**
	 * Calls any API function by name, passing the JSON in single quotes the same way JScallBack
	 * does.
	 */
	public void callJSMethod(final String functonName, final String json){
		if(webView != null){
			webView.post(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl("javascript:API."+functonName+"('" + json + "')");
				}
			});
		}
	}
	
	/**
	 * Sends the JSON to API.SendToJs on the WebView's thread.
	 */
	public void callJSMethod(final String json){
		if(webView != null){
			webView.post(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl("javascript:API.SendToJs('" + json + "')");
					
				}
			});
		}
	}

	/**
	 * Each call creates a new dialog and replaces the stored one. The back key can cancel it, but
	 * touching outside cannot.
	 */
	private void showDialog(String text) {
		myPD = new ProgressDialog(context);
		myPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myPD.setCanceledOnTouchOutside(false);
		myPD.setCancelable(true);
		myPD.setMessage(text + "");
		myPD.show();
	}

	private void dismissDialog() {
		if (myPD != null) {
			myPD.dismiss();
			myPD = null;
		}
	}

	/**
	 * 获取设备屏幕尺寸高度
	 * 
	 * @return int
	 */
	public int GetDeviceScaleHight() {
		// Height of the default display in pixels, as reported by DisplayMetrics.
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * 获取设备屏幕尺寸宽度
	 * 
	 * @return int
	 */
	public int GetDeviceScaleWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * 获取设备ID
	 * 
	 * @return String
	 */
	public String GetDeviceID() {
		// Returns the telephony device id, or unkonw when it is null.
		TelephonyManager tm = (TelephonyManager) context.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String res = tm.getDeviceId();
		if (res == null) {
			res = "unkonw";
		}
		return res;
	}

	/**
	 * 定位结果回调
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		// Stores a successful fix (error code 0) in MyApp in the app's own location format; an
		// error is logged and recorded, and the last stored fix stays.
		if (location != null) {
			if (location.getErrorCode() == 0) {
				MyApp.setMyLocationInfo(LocationUtil.changeToICTLocationInfo(location));
				LogUtils.e("LocationInfo:" + MyApp.getMyLocationInfo().toString());
			} else {
				Log.e("Get Location Error", "ErrorCode:" + location.getErrorCode() + "ErrorInfo:" + location.getErrorInfo());
				LogUtils.iRecord("Get Location Error",
						"ErrorCode:" + location.getErrorCode() + "ErrorInfo:" + location.getErrorInfo());
			}
		}
	}
	
	/**
	 * The object exposed to the page under the name JavaScriptInterface. Its context field is
	 * separate from the outer activity field, but both hold the same activity passed in by init.
	 */
	class JavaScriptInterface {

		private Context context;

		/**
		 * Instantiate the interface and set the context
		 */
		public JavaScriptInterface(Context c) {
			context = c;
		}

		/**
		 * 接收网页发来的调用请求
		 */
		@JavascriptInterface
		public void sendToNative(String msg) {

			// Entry point for every page request. The trimmed JSON is decoded, and a null model or
			// an unknown name is ignored without any reply. PauseRecording goes to stopAudioRecord
			// and ResumeRecording to startAudioRecord, because StartRecord and StopRecord tell the
			// names apart themselves.
			Log.e("SendToNative", msg);
			WebCallJSModel wcjs = DecodeJSON.requestSchema(msg.trim());
			if (wcjs != null) {
				if (wcjs.getName().equals("CloseWebView")) {
					JavaScriptInterfaceImpl.this.closeWebView(wcjs.isReturn(), msg);
				} else if (wcjs.getName().equals("SendMqttMsg")) {
					JavaScriptInterfaceImpl.this.sendMqttMsg(wcjs, msg);
				} else if (wcjs.getName().equals("MallCall")) {
					JavaScriptInterfaceImpl.this.mallCall(wcjs, msg);
				} else if (wcjs.getName().equals("AutoLogin")) {
					JavaScriptInterfaceImpl.this.autoLogin(wcjs, msg);
				} else if (wcjs.getName().equals("ScanQRCode")) {
					JavaScriptInterfaceImpl.this.scanQRCode(wcjs, msg);
				} else if (wcjs.getName().equals("Download")) {
					JavaScriptInterfaceImpl.this.downloadFileFromWeb(wcjs, msg);
				} else if (wcjs.getName().equals("Upload")) {
					JavaScriptInterfaceImpl.this.uploadFileToServer(wcjs, msg);
				} else if (wcjs.getName().equals("StartRecording")) { //Audio
					JavaScriptInterfaceImpl.this.startAudioRecord(wcjs, msg);
				} else if (wcjs.getName().equals("PauseRecording")) {
					JavaScriptInterfaceImpl.this.stopAudioRecord(wcjs, msg);
				} else if (wcjs.getName().equals("ResumeRecording")) {
					JavaScriptInterfaceImpl.this.startAudioRecord(wcjs, msg);
				} else if (wcjs.getName().equals("StopRecording")) {
					JavaScriptInterfaceImpl.this.stopAudioRecord(wcjs, msg);
				} else if (wcjs.getName().equals("CancelRecording")) {
					JavaScriptInterfaceImpl.this.cancelAudoRecord(wcjs, msg);
				} else if (wcjs.getName().equals("UploadGivenFile")) {
					JavaScriptInterfaceImpl.this.uploadGivenFile(wcjs, msg);
				} else if (wcjs.getName().equals("StartAudioPlaying")) {
					JavaScriptInterfaceImpl.this.StartAudioPlaying(wcjs, msg,null);
				} else if (wcjs.getName().equals("PauseAudioPlaying")) {
					JavaScriptInterfaceImpl.this.PauseAudioPlaying(wcjs, msg);
				} else if (wcjs.getName().equals("ResumeAudioPlaying")) {
					JavaScriptInterfaceImpl.this.ResumeAudioPlaying(wcjs, msg);
				} else if (wcjs.getName().equals("StopAudioPlaying")) {
					JavaScriptInterfaceImpl.this.StopAudioPlaying(wcjs, msg);
				//audio end
				} else if (wcjs.getName().equals("SelectContacts")) {
					JavaScriptInterfaceImpl.this.SelectContacts(wcjs, msg);
				} else if (wcjs.getName().equals("GetAppVersion")) {
					JavaScriptInterfaceImpl.this.GetMyAppVersion(wcjs, msg);
				} else if (wcjs.getName().equals("Logout")) {
					JavaScriptInterfaceImpl.this.Logout(wcjs, msg);
				} else if (wcjs.getName().equals("GetNetStatus")) {
					JavaScriptInterfaceImpl.this.GetNetStatus(wcjs, msg);
				} else if (wcjs.getName().equals("GetDeviceInfo")) {
					JavaScriptInterfaceImpl.this.GetDeviceInfo(wcjs, msg);
				} else if (wcjs.getName().equals("GetLocalLanguage")) {
					JavaScriptInterfaceImpl.this.GetLocalLanguage(wcjs, msg);
				} else if (wcjs.getName().equals("SendServerFileTo")) {
					JavaScriptInterfaceImpl.this.SendServerFileTo(wcjs, msg);
				} else if (wcjs.getName().equals("ChoosePhoto")) {
					JavaScriptInterfaceImpl.this.ChoosePhoto(wcjs, msg);
				} else if (wcjs.getName().equals("ShootVideo")) {
					JavaScriptInterfaceImpl.this.ShootVideo(wcjs, msg);
				} else if (wcjs.getName().equals("RecordAudio")) {
					JavaScriptInterfaceImpl.this.RecordingAudio(wcjs, msg); 
				} else if (wcjs.getName().equals("GetLocationInfo")) {
					JavaScriptInterfaceImpl.this.GetLocationInfo(wcjs, msg);
				} else if (wcjs.getName().equals("SearchContacts")) { 
					JavaScriptInterfaceImpl.this.searchContacts(wcjs, msg);
				}else if (wcjs.getName().equals("Refresh")) {
					JavaScriptInterfaceImpl.this.refreshWebView(wcjs, msg);
				}
				else if (wcjs.getName().equals("SMS")) {
					JavaScriptInterfaceImpl.this.sendSMS(wcjs, msg);
				}
				else if (wcjs.getName().equals("AppCacheStore")) {
					JavaScriptInterfaceImpl.this.lightAppCacheStore(wcjs, msg);
				}
				else if (wcjs.getName().equals("AppCacheFetch")) {
					JavaScriptInterfaceImpl.this.lightAppCacheFetch(wcjs, msg);
				}
				else if (wcjs.getName().equals("AppCacheClear")) {
					JavaScriptInterfaceImpl.this.lightAppCacheClear(wcjs, msg);
				}
				else if (wcjs.getName().equals("AppCacheDelete")) {
					JavaScriptInterfaceImpl.this.lightAppCacheDelete(wcjs, msg);
				}
				else if(wcjs.getName().equals("AnswerCall")){
					JavaScriptInterfaceImpl.this.AnswerCall(wcjs, msg);
				}
				else if(wcjs.getName().equals("DropCall")){
					JavaScriptInterfaceImpl.this.DropCall(wcjs, msg);
				}else if(wcjs.getName().equals("MuteCall")){
					JavaScriptInterfaceImpl.this.MuteCall(wcjs, msg);
				}else if(wcjs.getName().equals("OpenSpeaker")){
					JavaScriptInterfaceImpl.this.OpenSpeaker(wcjs, msg);
				}else if(wcjs.getName().equals("SendDTMF")){
					JavaScriptInterfaceImpl.this.SendDTMF(wcjs, msg);
				}else if(wcjs.getName().equals("HoldCall")){
					JavaScriptInterfaceImpl.this.HoldCall(wcjs, msg);
				}else if(wcjs.getName().equals("ResumeCall")){
					JavaScriptInterfaceImpl.this.ResumeCall(wcjs, msg);
				}else if(wcjs.getName().equals("SwitchTabBarItem")){
					JavaScriptInterfaceImpl.this.switchTabBarItem(wcjs, msg);
				}else if(wcjs.getName().equals("RefreshParent")){
					JavaScriptInterfaceImpl.this.refreshParent(wcjs, msg);
				}else if (wcjs.getName().equals("Share")) {
					JavaScriptInterfaceImpl.this.SocialShare(wcjs, msg);
				}
			}
		}

		/**
		 * Only logs what the page sends; no other action is taken.
		 */
		@JavascriptInterface
		public void NativeCallback(String msg) {
			Log.e("NativeCallback", msg);
		}
	}
}

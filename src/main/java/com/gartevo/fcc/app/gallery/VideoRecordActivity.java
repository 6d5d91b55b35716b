/*
 * Records a short MP4 clip from the device camera and returns its path to the caller as the
 * activity result. onCreate wires the buttons, and the surface callbacks open the camera at
 * camIdx, size its preview and release it. The record button alternates startRecord and
 * stopRecord, guarded by a 1.5 s click lock. startRecord unlocks the camera and gives it to a
 * MediaRecorder capped at 20 s and 10 MB. stopRecord, reached by a click, a limit event or an
 * error, frees recorder and camera, registers the file with the media store and sets finish, after
 * which next returns the file and cancel offers to delete it.
 */
package com.gartevo.fcc.app.gallery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.utils.IActivityLifiCycle;
import com.gartevo.fcc.utils.SensorControler;
import com.gartevo.fcc.utils.SensorControler.CameraFocusListener;
import com.galrazo.library.model.MediaEntity;
import com.galrazo.library.utils.CommonFunction;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * 视频录制类
 */
public class VideoRecordActivity extends Activity implements SurfaceHolder.Callback, MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener {

    /**
     * Log tag, used for recorder info codes that onInfo does not handle.
     */
    private static final String TAG = VideoRecordActivity.class.getCanonicalName();

    private ImageButton next, record, flip, cancel;

    private Camera camera;

    private MediaRecorder recorder;

    private SurfaceView sview;

    private SurfaceHolder holder;

    /**
     * Screen aspect ratio formatted to one decimal by surfaceChanged and passed to the CamParaUtil
     * size pickers; e.g. 1920/1080 gives "1.8".
     */
    private String previewRate = "";

    /**
     * Parameters of the camera currently open, refreshed whenever surfaceCreated or flip opens a
     * camera.
     */
    Camera.Parameters parameters;

    /**
     * Preview sizes of the current camera; startRecord picks the recording size from this list, so
     * it is refreshed on every camera open.
     */
    private List<Size> supportedPreviewSizes;

    private Chronometer chronometer = null;

    /**
     * Folder the .mp4 files are written to, chosen by FileCache before any recording can start.
     */
    private File cacheDir;
    /**
     * Recording limit in milliseconds (20 s); reaching it raises
     * MEDIA_RECORDER_INFO_MAX_DURATION_REACHED in onInfo.
     */
    private int duration = 20000;
    /**
     * Index passed to Camera.open, toggled between 0 and 1 by flip; 1 also makes startRecord use a
     * 270 degree orientation hint and hide flip.
     */
    private int camIdx = 0;
    /**
     * Degrees used for the preview display orientation and as the recorder's orientation hint for
     * camera 0.
     */
    private int rotated_angle = 90;
    /**
     * Size cap in bytes, 10 * 1024 * 1024; reaching it raises
     * MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED.
     */
    private long maxbytes = 10485760;// 10M
    /**
     * Camera count read once in onCreate; fewer than two hides flip.
     */
    private int numOfCam;
    private File recordFile; // 输出视频文件

    /**
     * Read by flip to refuse a swap and by surfaceDestroyed to end the clip through stopRecord.
     */
    private volatile boolean isRecord = false; //当前是否处于录制状态

    /**
     * Set by stopRecord; it gates next, the cancel dialog and disabling the record button.
     */
    private boolean finish = false; // 录制是否已经完成

    /**
     * Main-thread handler that clears the record button's click lock after a delay.
     */
    private Handler handler = new Handler();
    private IActivityLifiCycle mIActivityLifiCycle ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_video_record);
        // Keeps the display on during preview and recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        next = (ImageButton) findViewById(R.id.next);
        cancel = (ImageButton) findViewById(R.id.cancel);
        record = (ImageButton) findViewById(R.id.record);
        flip = (ImageButton) findViewById(R.id.flip);

        numOfCam = Camera.getNumberOfCameras();

        // next starts with its disabled image; stopRecord switches it once a clip exists.
        next.setBackgroundResource(R.drawable.next_unable_transparent);
        record.setBackgroundResource(R.drawable.start);

        chronometer = (Chronometer) findViewById(R.id.chronometer);
        // "%s" shows the elapsed time alone, which counts from the base the record button sets to
        // now.
        chronometer.setFormat("%s");

        // Creates cacheDir before any recording can start.
        FileCache();

        sview = (SurfaceView) findViewById(R.id.surfaceView);
        holder = sview.getHolder();
        // Opening the camera and starting the preview happen in this holder's callbacks, not here.
        holder.addCallback(this);
        // Push buffers are needed for camera preview on older platforms; newer ones set the type
        // automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Flip is hidden when the platform predates Camera.open(int) or when there is one camera;
        // version() returns 0 on an unparsable SDK string, which also hides it.
        if (version() < Build.VERSION_CODES.GINGERBREAD) {
            flip.setVisibility(View.GONE);
        } else if (numOfCam < 2) {
            flip.setVisibility(View.GONE);
        }

        // onStart and onStop forward their calls to this SensorControler instance.
        setIActivityLifiCycle(SensorControler.getInstance());

        flip.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            @Override
            public void onClick(View v) {
                // Toggles between camera 0 and 1. The open camera is stopped and released before
                // the other is opened, and a swap is refused with no camera or while recording.
                // The new camera gets the same display orientation and a fresh size list for
                // startRecord.
                if (camIdx == 0) {
                    if (camera == null || isRecord)
                        return;
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    camIdx = 1;
                    camera = Camera.open(camIdx);
                    camera.setDisplayOrientation(rotated_angle);
                    parameters = camera.getParameters();
                    supportedPreviewSizes = parameters.getSupportedPreviewSizes();

                    try {
                        // An IOException here is only logged, leaving the preview off.
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (camIdx == 1) {
                    if (camera == null || isRecord)
                        return;
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    camIdx = 0;
                    camera = Camera.open(camIdx);
                    camera.setDisplayOrientation(rotated_angle);
                    parameters = camera.getParameters();
                    supportedPreviewSizes = parameters.getSupportedPreviewSizes();

                    try {
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        });
        record.setOnClickListener(new View.OnClickListener() {
            private boolean isClickRuning = false; // 防止处理过快
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the lock is held; the handler releases it 1500 ms
                // later, whichever branch ran.
                if (!isClickRuning) {
                    isClickRuning = true;
                    if (!isRecord) {
                        // The timer and the stop image are set before startRecord, so both are
                        // undone if starting fails.
                        chronometer.setBase(SystemClock.elapsedRealtime());
                        chronometer.start();
                        record.setBackgroundResource(R.drawable.stop);
                        if (!startRecord()) {
                            chronometer.stop();
                            record.setBackgroundResource(R.drawable.start);
                        }
                    } else {
                        // After a stop the button shows its disabled image and becomes unclickable
                        // once finish is set.
                        chronometer.stop();
                        stopRecord();
                        record.setBackgroundResource(R.drawable.start_unable);
                        if (finish) {
                            record.setClickable(false);
                        }
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isClickRuning = false;
                        }
                    }, 1500);
                }

            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a clip is finished; then the caller receives, under the extra
                // "video", a MediaEntity with only originalPath set.
                if (finish) {
                    MediaEntity video = constrcutVideoEntity(recordFile.getAbsolutePath());
                    Intent intent = new Intent();
                    intent.putExtra("video", video);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a finished clip, confirming the dialog deletes the file before closing;
                // before that, cancel closes at once. startRecord makes cancel unclickable while
                // recording.
                if (finish) {
                    AlertDialog dialog = new Builder(VideoRecordActivity.this).setTitle("放弃视频")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    recordFile.delete();
                                    finish();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                    dialog.show();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forwards the start of visibility to the lifecycle object set in onCreate; a null object
        // is skipped.
        if(mIActivityLifiCycle != null){
            mIActivityLifiCycle.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Forwards the end of visibility the same way.
        if(mIActivityLifiCycle != null){
            mIActivityLifiCycle.onStop();
        }
    }


    @Override
    protected void onDestroy() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * 获取系统版本
     *
     * @return int 版本的SDK
     */
    public static int version() {
        // Parses the string form of the SDK level; 0 is returned if it is not a number.
        int sdkVersion = 0;
        try {
            sdkVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e)
        {

        }
        return sdkVersion;
    }

    /**
     * 外部存储 、缓存设置
     * @return void
     */
    private void FileCache() {
        // 如果SD卡存在
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // When external storage is mounted, files go to a VRP folder at its root; otherwise
            // they go to the app's internal cache directory.
            cacheDir = new File(Environment.getExternalStorageDirectory(), "VRP");
        } else {
            cacheDir = getCacheDir();
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // A cards subfolder is also created, but recordings are written to cacheDir itself.
        File card_folder = new File(cacheDir, "cards");
        if (!card_folder.exists()) {
            card_folder.mkdirs();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The camera chosen with flip (camIdx) is opened again when the surface comes back. A
            // camera that cannot be opened is handled below by closing the screen.
            camera = Camera.open(camIdx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (camera == null) {
            Toast.makeText(this, "摄像头打开失败！", Toast.LENGTH_SHORT).show();
            finish();
        }else{
            // Parameters and the size list come from the newly opened camera, so startRecord sees
            // the sizes of camIdx.
            parameters = camera.getParameters();
            supportedPreviewSizes = parameters.getSupportedPreviewSizes();

            // When SensorControler reports a focus event, autofocus runs on the current camera and
            // its result is ignored.
            SensorControler.getInstance().setCameraFocusListener(new CameraFocusListener() {

                @Override
                public void onFocus() {
                    focus(new AutoFocusCallback() {

                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                        }
                    });
                }
            });
        }


    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int surfaceFormat, int surfaceWidth, int surfaceHeight) {
        try {
            // Setup runs only with an open camera; surfaceCreated may have closed the screen
            // instead.
            if (camera != null) {
                Camera.Parameters mParams = camera.getParameters();
                mParams.setPictureFormat(PixelFormat.JPEG);
                CamParaUtil.getInstance().printSupportPictureSize(mParams);
                CamParaUtil.getInstance().printSupportPreviewSize(mParams);
                // width drives the picture-size choice and defaults to 800. With dimensions from
                // getPhone it becomes element 1 of that array; without them the surface size is
                // used for the ratio and width stays 800.
                int width = 800;
                int minWidth = 800;
                int[] finalsize = CommonFunction.getPhone(this);
                if(finalsize!=null){
                    width = finalsize[1];
                }else{
                    finalsize = new int[] { surfaceWidth, surfaceHeight };// the surface stands in for the screen
                }

                // 设置预览照片的大小
                float ratioTmp = (float) finalsize[1] / finalsize[0];
                // The ratio is element 1 over element 0, kept to one decimal as a string; e.g.
                // {1080, 1920} gives 1.777..., formatted as "1.8".
                DecimalFormat df = new DecimalFormat("0.0");
                previewRate = df.format(ratioTmp);
                Size pictureSize = CamParaUtil.getInstance().getPropPictureSize(mParams.getSupportedPictureSizes(),  previewRate, width);
                mParams.setPictureSize(pictureSize.width, pictureSize.height);
                // If element 1 by element 0 is itself a supported preview size it is used
                // directly; otherwise the size CamParaUtil returns for the same ratio string and
                // 800 is used.
                boolean isSupportedPreviewHight = CamParaUtil.getInstance().checkIsPreviewSizeSupport(mParams.getSupportedPreviewSizes(), finalsize[1], finalsize[0]);
                if(isSupportedPreviewHight){
                    mParams.setPreviewSize(finalsize[1],  finalsize[0]);
                }else{
                    Size previewSize = CamParaUtil.getInstance().getPropPreviewSize(mParams.getSupportedPreviewSizes(),  previewRate, minWidth);
                    mParams.setPreviewSize(previewSize.width,  previewSize.height);
                }
                // All settings go to the camera in one call, before the preview starts on this
                // holder.
                camera.setParameters(mParams);
                camera.setDisplayOrientation(rotated_angle);
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                //auto focuse
                camera.autoFocus(new AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {

                    }
                });

            }
        } catch (IOException e) {
            // An IOException from setPreviewDisplay is only logged, so no preview runs.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A recording is ended through stopRecord, which also releases the camera and sets it to
        // null, so the camera block below is skipped; otherwise only the preview is stopped before
        // release.
        if (isRecord) {
            stopRecord();
        } else if (camera != null) {
            camera.stopPreview();
        }
        // Releases any recorder left over and drops the reference.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * 设置文件格式、音视频编码格式
     * @return void
     */
    private void setDefaultProfile(MediaRecorder recorder) {
        // The output format is set before the encoders, as MediaRecorder requires; this is used
        // only when the chosen size has no matching profile.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    }

    /**
     * 根据高度是否支持返回size
     * @return Size
     */
    private Size checkIsSupportSize(List<Size> supportedPreviewSizes, int minHeight){
        // Returns the supported size with the smallest height that is still at least minHeight;
        // e.g. heights 360, 720 and 1080 with 480 give the 720 entry. If none reaches minHeight,
        // the second entry is taken; a null list yields null.
        Size result = null;
        if (supportedPreviewSizes == null) {
            return result;
        }
        for (int i = 0; i < supportedPreviewSizes.size(); i++) {
            if (supportedPreviewSizes.get(i).height >= minHeight) {
                if(result == null || supportedPreviewSizes.get(i).height < result.height){
                    result = supportedPreviewSizes.get(i);
                }
            }
        }
        if(result == null){
            result = supportedPreviewSizes.get(1);
        }
        return result;
    }

    private boolean startRecord() {
        boolean result = true;
        // Camera 1 hides flip while camera 0 only disables it; the failure path below restores
        // both.
        if (camIdx == 1){
            flip.setVisibility(View.GONE);
        }else if(camIdx == 0){
            flip.setClickable(false);
        }
        // Cancel is disabled for the length of the recording; stopRecord enables it again.
        cancel.setClickable(false);
        recorder = new MediaRecorder();
        // The preview is stopped and the camera unlocked so MediaRecorder can take it over;
        // stopRecord and the failure path lock it again.
        camera.stopPreview();
        camera.unlock();
        recorder.setCamera(camera);
        // Sources are set before the profile or output format, as MediaRecorder requires.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // The hint is 90 degrees, then replaced by 270 for camera 1.
        recorder.setOrientationHint(rotated_angle);
        if (camIdx == 1){
            recorder.setOrientationHint(270);
        }
        recorder.setMaxDuration(duration);
        recorder.setMaxFileSize(maxbytes);
        int minHeight = 480;
        // A size exactly 480 high uses the 480p profile, a larger size uses the defaults plus that
        // exact size, and a null list falls back to the CIF profile.
        Size size = checkIsSupportSize(supportedPreviewSizes, minHeight);

        if(size != null){
            if(size.height == minHeight){
                recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
            }else{
                setDefaultProfile(recorder);
                recorder.setVideoSize(size.width, size.height);
            }
        }else{
            recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_CIF));
        }

        // Set after the profile, so 15 fps and 800 kbit/s replace the profile's values in every
        // branch.
        recorder.setVideoFrameRate(15);
        recorder.setVideoEncodingBitRate(800000);

        // Named by System.currentTimeMillis(), so each clip gets a new file in cacheDir.
        recordFile = new File(cacheDir.getAbsolutePath() + "/" + String.valueOf(System.currentTimeMillis()) + ".mp4");

        recorder.setOutputFile(recordFile.getPath());

        // The recorder draws its preview on the same holder the camera was using.
        recorder.setPreviewDisplay(holder.getSurface());
        // Limit events and failures reach onInfo and onError, and both end in stopRecord.
        recorder.setOnInfoListener(this);
        recorder.setOnErrorListener(this);
        try {
            recorder.prepare();
            recorder.start();
            // isRecord turns true only after start succeeds. A failed prepare leaves it false, so
            // the next record click tries startRecord again, with the camera locked and previewing
            // and the buttons as they were.
            isRecord = true;
        } catch (IOException ioe) {
            // Undoes startRecord's setup so the screen returns to a previewing, idle state.
            ioe.printStackTrace();
            recorder.release();
            camera.lock();
            camera.startPreview();
            cancel.setClickable(true);
            flip.setClickable(true);
            if (camIdx == 1){
                flip.setVisibility(View.VISIBLE);
            }

            result = false;
        }
        return result;
    }

    /**
     * 停止视频录制
     * @return void
     */
    @SuppressLint("DefaultLocale")
    private void stopRecord() {
        try {
            // An IllegalStateException from stop is logged so the reset, release and camera
            // teardown below still run.
            recorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        recorder.reset();
        recorder.release();
        cancel.setClickable(true);
        // Cleared here so flip and surfaceDestroyed see the idle state.
        isRecord = false;

        // 释放Camera
        camera.lock();
        // The camera is locked back from the recorder before release; once camera is null, flip
        // does nothing.
        camera.stopPreview();
        camera.release();
        camera = null;

        // 将录制的视频登记到媒体库
        Date taken = new Date();
        // Initial capacity of 10 covers the values put below.
        ContentValues values = new ContentValues(10);
        values.put(MediaStore.Video.Media.TITLE, recordFile.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, recordFile.getName());
        values.put(MediaStore.Video.Media.DATE_TAKEN, taken.getTime());
        values.put(MediaStore.Video.Media.DATE_ADDED, taken.getTime());
        values.put(MediaStore.Video.Media.DATE_MODIFIED, taken.getTime());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        if(recordFile.getParentFile() != null && recordFile.getParentFile().getName() != null){
            // The bucket ID is the hash of the lowercased parent directory path, and the bucket
            // name is its lowercased folder name.
            values.put(MediaStore.Video.Media.BUCKET_ID,  recordFile.getParentFile().toString().toLowerCase().hashCode());
            values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getParentFile().getName().toLowerCase());
        }
        // The size is read after the recorder has stopped writing the file.
        values.put(MediaStore.Video.Media.SIZE, recordFile.length());
        ContentResolver resolver = getApplicationContext().getContentResolver();
        // The returned Uri is only logged.
        Uri uri = resolver.insert(Video.Media.EXTERNAL_CONTENT_URI, values);
        Log.i("ContentResolver---cemara", String.valueOf(uri));

        // Marks the clip ready, so next and the cancel dialog now act.
        finish = true;
        next.setBackgroundResource(R.drawable.next_transparent);
    }

    /**
     * 根据文件路径构建视频实体
     * @param path
     * @return MediaEntity
     */
    private MediaEntity constrcutVideoEntity(String path) {
        // Only the file path is filled in.
        MediaEntity model = new MediaEntity();
        model.originalPath = path;
        return model;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 with RESULT_OK is handled: its "video" extra becomes this screen's
        // result and the screen closes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    Intent intent = new Intent();
                    intent.putExtra("video", (Parcelable) data.getParcelableExtra("video"));
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Unknown info, the 20 s limit and the 10 MB limit each end the clip like a stop click and
        // differ only in the toast; other codes are only logged.
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                chronometer.stop();
                stopRecord();
                record.setBackgroundResource(R.drawable.start_unable);
                if (finish) {
                    record.setClickable(false);
                }
                Toast.makeText(this, "发现未知错误，已停止录制", Toast.LENGTH_SHORT).show();
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                chronometer.stop();
                stopRecord();
                record.setBackgroundResource(R.drawable.start_unable);
                if (finish) {
                    record.setClickable(false);
                }
                Toast.makeText(this, "录制视频时长已达上限，请及时发送！", Toast.LENGTH_SHORT).show();
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                chronometer.stop();
                stopRecord();
                record.setBackgroundResource(R.drawable.start_unable);
                if (finish) {
                    record.setClickable(false);
                }
                Toast.makeText(this, "录制视频大小已达上限，请及时发送！", Toast.LENGTH_SHORT).show();
                break;
            default:
                Log.w(TAG, "code :" + what + " extra :" + extra);
                break;
        }

    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // An error ends the clip the same way a stop click does, with no message.
        chronometer.stop();
        stopRecord();
        record.setBackgroundResource(R.drawable.start_unable);
        if (finish) {
            record.setClickable(false);
        }
    }

    /**
     * 自动聚焦
     */
    private boolean focus(AutoFocusCallback mAutoFocusCallback) {
        // Returns whether autoFocus was issued; any exception, including one from a camera that is
        // null after release, is logged and gives false.
        boolean bool;
        try {
            camera.autoFocus(mAutoFocusCallback);
            bool = true;
        } catch (Exception e) {
            e.printStackTrace();
            bool = false;
        }

        return bool;
    }

    public void setIActivityLifiCycle(IActivityLifiCycle mIActivityLifiCycle)
    {
        // Stored for onStart and onStop, which skip it when null.
        this.mIActivityLifiCycle = mIActivityLifiCycle;
    }
}

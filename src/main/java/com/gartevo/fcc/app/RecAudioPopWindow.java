/*
 * Shows a popup for recording a short audio clip, playing it back, and confirming or cancelling.
 * The caller's click listener receives every button press and then calls the state methods, which
 * set the status text, the button labels and which buttons are enabled. The progress callbacks
 * drive the bar. reset, startRecordAudio and stopRecordAudio form the recording cycle, while
 * playRecordAudio and stopPlayRecordAudio lock the record button during playback.
 */
package com.gartevo.fcc.app;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.webbrowser.JavaScriptInterfaceImpl;

/**
 * describe : 录音pop（录音/停止、播放/停止、取消、确定），按钮事件交给调用者
 */
public class RecAudioPopWindow extends PopupWindow {

	private Activity context;
	private Button recButton, playButton, confirm;
	private TextView status;
	private ProgressBar progressBar;

	public RecAudioPopWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.rec_audio_pop_window, null);
		status = (TextView) view.findViewById(R.id.rec_status);
		progressBar = (ProgressBar) view.findViewById(R.id.rec_progress);
		recButton = (Button) view.findViewById(R.id.rec_button);
		playButton = (Button) view.findViewById(R.id.play_button);
		confirm = (Button) view.findViewById(R.id.confirm);
		// All four buttons share one listener, so the caller tells them apart by view id.
		view.findViewById(R.id.cancel).setOnClickListener(itemsOnClick);
		recButton.setOnClickListener(itemsOnClick);
		playButton.setOnClickListener(itemsOnClick);
		confirm.setOnClickListener(itemsOnClick);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Not focusable, so key events such as Back go to the activity rather than the popup.
		setFocusable(false);
		setBackgroundDrawable(new ColorDrawable(0xB0000000));
	}

	/** 恢复初始状态：可录音，无录音可播放/确定 */
	public void reset() {
		progressBar.setProgress(0);
		status.setText(R.string.rec_audio_ready);
		recButton.setText(R.string.rec_audio_start);
		playButton.setText(R.string.rec_audio_play);
		recButton.setEnabled(true);
		playButton.setEnabled(false);
		confirm.setEnabled(false);
	}

	public void startRecordAudio() {
		progressBar.setProgress(0);
		status.setText(R.string.rec_audio_recording);
		recButton.setText(R.string.rec_audio_stop);
		// Play and confirm stay disabled until stopRecordAudio enables them again.
		playButton.setEnabled(false);
		confirm.setEnabled(false);
	}

	public void stopRecordAudio() {
		status.setText(R.string.rec_audio_done);
		recButton.setText(R.string.rec_audio_start);
		playButton.setEnabled(true);
		confirm.setEnabled(true);
	}

	public void playRecordAudio() {
		progressBar.setProgress(0);
		status.setText(R.string.rec_audio_playing);
		playButton.setText(R.string.rec_audio_stop);
		// Recording is disabled during playback and enabled again by stopPlayRecordAudio.
		recButton.setEnabled(false);
	}

	public void stopPlayRecordAudio() {
		status.setText(R.string.rec_audio_done);
		playButton.setText(R.string.rec_audio_play);
		recButton.setEnabled(true);
	}

	/** 录音进度（百分比）与音量，在主线程回调 */
	public JavaScriptInterfaceImpl.RecordProgressCallback getRecordProgressCallback() {
		return new JavaScriptInterfaceImpl.RecordProgressCallback() {
			@Override
			public void onProgress(int currentState) {
				progressBar.setProgress(currentState);
			}

			@Override
			public void voiceMaxAmplitude(int maxAmplitude) {
			}
		};
	}

	/** 播放进度（百分比），由计时器线程回调，转到主线程更新 */
	public JavaScriptInterfaceImpl.PlayProgressCallback getPlayProgressCallback() {
		return new JavaScriptInterfaceImpl.PlayProgressCallback() {
			@Override
			public void onProgress(final int progress) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setProgress(progress);
						// A progress of 100 or more also ends playback in the UI, restoring the
						// play label and enabling recording.
						if (progress >= 100) {
							stopPlayRecordAudio();
						}
					}
				});
			}
		};
	}
}

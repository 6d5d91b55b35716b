/*
 * Drives a list of BarView meters from recorded voice values on a 100 ms main-thread loop started
 * by startAnimation.
 */
package com.gartevo.fcc.utils.view;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 录音音量动画：setVoiceValue可在任意线程调用，主线程每帧把最新的音量换算成格数显示在各音量柱上，
 * 没有新音量时每帧回落一格。音量按对数换算，1000及以上点亮全部格子。
 */
public class CustomAudioAnimation {
	private static final int FRAME_MS = 100;
	private final List<BarView> barViews;
	private final int levelCount;
	private final AtomicInteger voiceValue = new AtomicInteger();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int shownLevel;
	private boolean running;

	public CustomAudioAnimation(List<BarView> barViews, int levelCount) {
		this.barViews = barViews;
		this.levelCount = levelCount;
	}

	public void setVoiceValue(int value) {
		voiceValue.set(value);
	}

	public void startAnimation() {
		if (!running) {
			running = true;
			handler.postDelayed(frame, FRAME_MS);
		}
	}

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			// getAndSet(0) consumes the value, so a frame without a new value sees 0 and decays.
			int value = voiceValue.getAndSet(0);
			// Three decades span the meter: with 6 levels, 5 gives ceil(1.40) = 2, 100 gives 4,
			// and 1000 or more gives 6 after the cap below.
			int level = value <= 1 ? 0 : (int) Math.ceil(Math.log10(value) * levelCount / 3);
			// The shown level can jump up at once but falls only one cell per frame.
			shownLevel = Math.max(Math.min(level, levelCount), shownLevel - 1);
			for (BarView barView : barViews) {
				barView.setLevel(shownLevel, levelCount);
			}
			handler.postDelayed(this, FRAME_MS);
		}
	};
}

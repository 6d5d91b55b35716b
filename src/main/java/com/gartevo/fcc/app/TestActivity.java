package com.gartevo.fcc.app;

import android.os.Bundle;
import android.view.Window;

import com.gartevo.fcc.R;
import com.gartevo.fcc.utils.view.BarView;
import com.gartevo.fcc.utils.view.CustomAudioAnimation;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends BaseActivity{
    private BarView bar_view;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_test);
        init();
    }

    private void init() {
        bar_view = (BarView) findViewById(R.id.bar_view);
        List<BarView> list = new ArrayList<BarView>();
        list.add(bar_view);
        final CustomAudioAnimation customAudioAnimation = new CustomAudioAnimation(list,10);
        customAudioAnimation.startAnimation();

        // Every 250 ms this feeds a voice value until the screen is destroyed or the thread is
        // interrupted. Even i gives 300, odd multiples of 3 give 100, other multiples of 5 give
        // 30, and every other i leaves the value unchanged. For example, 0 gives 300, 9 gives
        // 100, 5 gives 30 and 7 gives nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                while (!isDestroyed()){
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (i % 2 == 0){
                        customAudioAnimation.setVoiceValue(300);
                    }
                    else if (i % 3 == 0){
                        customAudioAnimation.setVoiceValue(100);
                    }else if (i % 5 ==0){
                        customAudioAnimation.setVoiceValue(30);
                    }

                    i++;
                }
            }
        }).start();

    }
}

/*
 * Builds a full-width popup with take-photo, album and cancel buttons that all report to one
 * caller-supplied click listener, which must tell them apart by view id. While the popup exists it
 * clears the shared static allowBack flag in JavaScriptInterfaceImpl, and dismiss sets it back.
 */
package com.gartevo.fcc.app;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.webbrowser.JavaScriptInterfaceImpl;

/**
 * describe : 选择图片方式pop
 */
public class ChoosePhotoPopWindow extends PopupWindow {
    private Button takePhotos, cancel, chooseFromAlbum;
    private View myChooseView;
    private LayoutInflater inflater;

    public ChoosePhotoPopWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root size is ignored; width and height are
        // set below instead.
        myChooseView = inflater.inflate(R.layout.choose_photo_pop_window_layout, null);
        cancel = (Button) myChooseView
                .findViewById(R.id.cancel);
        takePhotos = (Button) myChooseView
                .findViewById(R.id.take_photos);
        chooseFromAlbum = (Button) myChooseView
                .findViewById(R.id.album);
        // 取消按钮
        cancel.setOnClickListener(itemsOnClick);
        //  手机拍照
        takePhotos.setOnClickListener(itemsOnClick);
        // 相册选取
        chooseFromAlbum.setOnClickListener(itemsOnClick);
        setContentView(myChooseView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable, and outside touches do not close it, so only a button handler calling
        // dismiss ends it.
        setFocusable(false);
        setAnimationStyle(R.style.AnimBottom);
        setOutsideTouchable(false);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        // 设置弹出窗体的背景
        setBackgroundDrawable(dw);
        // 弹窗显示期间禁止返回
        JavaScriptInterfaceImpl.allowBack = false;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the window closes, re-enabling back navigation.
        JavaScriptInterfaceImpl.allowBack = true;
    }
}

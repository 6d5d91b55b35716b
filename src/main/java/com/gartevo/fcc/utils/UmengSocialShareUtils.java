/*
 * Shares a web link through the Umeng share board. The constructor stores the activity, the
 * progress dialog and the share content. startShare substitutes defaults for an empty link, image,
 * title or text. It then builds the web media, opens a centered board with five target platforms,
 * and registers the listener. The listener shows the dialog when sharing starts and closes it on
 * result, error or cancel, with a toast for success or failure.
 */
package com.gartevo.fcc.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.utils.SocializeUtils;

// 分享工具类
public class UmengSocialShareUtils  {

    /**
     * Uses the activity and dialog fields, so they must be set before startShare runs.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            SocializeUtils.safeShowDialog(dialog);
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            SocializeUtils.safeCloseDialog(dialog);
            Log.w("plat","platform"+platform);
            // The toast needs activity from the constructor as its context.
            Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            SocializeUtils.safeCloseDialog(dialog);
            Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
            if(t != null){
                Log.w("throw","throw:"+t.getMessage());
            }

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            SocializeUtils.safeCloseDialog(dialog);
        }
    };

    private Activity activity;
    private ProgressDialog dialog;

    private String title;
    private String text;
    private String image;
    private String link;
    /**
     * 初始化分享工具
     * @param activity 上下文
     * @param dialog 加载框
     * @param title 分享标题
     * @param text 分享内容
     * @param image 分享图片
     * @param link 分享连接
     */
    public UmengSocialShareUtils(Activity activity,ProgressDialog dialog,
                                     String title,String text,String image,String link){
        this.dialog = dialog;
        // dialog must not be null, since setMessage is called on it at once.
        this.dialog.setMessage("请稍等");
        this.activity = activity;
        this.title = title;
        this.text = text;
        this.image = image;
        this.link = link;
    }

    public void startShare(){
        if(TextUtils.isEmpty(link)){
            // Defaults are written back into the fields, so a later startShare on the same object
            // reuses them.
            link = "http://a.app.qq.com/o/simple.jsp?pkgname=com.gartevo.fcc";
        }
        UMWeb webMedia = new UMWeb(link);
        if(!TextUtils.isEmpty(image)){
            // image is passed as a string to UMImage; when it is empty, the bundled
            // logosharedefault drawable becomes the thumbnail.
            webMedia.setThumb(new UMImage(activity,image));
        }else{
            webMedia.setThumb(new UMImage(activity, R.drawable.logosharedefault));
        }

        if(TextUtils.isEmpty(title)){
            title = "来自五色云幼儿园的分享";
        }
        webMedia.setTitle(title);
        if(TextUtils.isEmpty(text)){
            text = "分享自五色云幼儿园App";
        }
        webMedia.setDescription(text);
        ShareBoardConfig config = new ShareBoardConfig();
        // Centers the board, draws circular item backgrounds, shows a cancel button and sets the
        // board title.
        config.setShareboardPostion(ShareBoardConfig.SHAREBOARD_POSITION_CENTER);
        config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_CIRCULAR);
        config.setCancelButtonVisibility(true);
        config.setTitleText("分享到");


        // The platforms appear on the board in the order listed.
        new ShareAction(activity).withMedia(webMedia)
                .setDisplayList(
                        SHARE_MEDIA.WEIXIN_CIRCLE,
                        SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.SINA,
                        SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE)
                .setCallback(umShareListener)
                .open(config);

    }
}

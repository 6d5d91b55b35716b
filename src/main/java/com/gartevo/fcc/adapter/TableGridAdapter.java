/*
 * Fills a grid of app cells, each showing a name, a rounded icon and an unread badge. When the
 * resource type is 0, the icon is a bundled drawable whose resource id is stored as a decimal
 * string in the icon URL field. Otherwise the URL is loaded by Universal Image Loader with rounded
 * display and caching. setDataList only swaps the list, and the grid redraws after
 * notifyDataSetChanged.
 */
package com.gartevo.fcc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.BadgeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.galrazo.library.model.LAppModel;
import com.galrazo.library.utils.FileUtils;

import java.util.List;

/**
 * 轻应用图标的适配器
 */
public class TableGridAdapter extends BaseAdapter {
    String TAG = TableGridAdapter.class.getCanonicalName().toString();
    private List<LAppModel> dataList;
    private Context mContext;

    private ImageLoader imageLoader;

    private int screenWidth;

    public TableGridAdapter(Context context, List<LAppModel> dataList) {
        mContext = context;
        this.dataList = dataList;
        imageLoader = ImageLoader.getInstance();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();// 获取屏幕宽度
        screenWidth = dm.widthPixels;

    }

    public void setDataList(List<LAppModel> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.lapp_grid_item, null);
            viewHolder.appIcon = (ImageView) convertView
                    .findViewById(R.id.icon);
            viewHolder.appName = (TextView) convertView
                    .findViewById(R.id.title);
            viewHolder.count_badge = (BadgeView) convertView.findViewById(R.id.count_badge);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Each bind sets every field, so recycled cells carry nothing over from the app they
        // showed before.
        viewHolder.appName.setText(dataList.get(position).getLAppName());

        if (dataList.get(position).getLApp_Res_Type() == 0) {

            // 设置用本地资源
            Bitmap bitmap = null;
            // Type 0 requires getLAppIconUrl to hold a decimal resource id; Integer.parseInt
            // throws NumberFormatException otherwise.
            Drawable drawable = mContext.getResources().getDrawable(Integer.parseInt(dataList.get(position).getLAppIconUrl()));
            if(drawable != null) {
                Bitmap oriBitmap = FileUtils.drawableToBitmap(drawable);
                if(oriBitmap != null) {
                    // Radius 3 is a fixed value and does not scale with the cell size, unlike the
                    // remote icons.
                    bitmap = FileUtils.getRoundedCornerBitmap(oriBitmap, 3);
                }
            }
            // A null bitmap clears the image, so a recycled cell does not keep the previous app's
            // icon; a remote load still pending for the cell is cancelled, so it cannot replace it.
            imageLoader.cancelDisplayTask(viewHolder.appIcon);
            viewHolder.appIcon.setImageBitmap(bitmap);

        } else {
            imageLoader.displayImage(dataList.get(position).getLAppIconUrl(),
                    viewHolder.appIcon, setPaImageOptions());
        }
        /** 未读消息数不为零则显示气泡 */
        if (!dataList.get(position).getLAppID().equals("-1")) {
            if (dataList.get(position).getUnreadNum() != 0) {
                viewHolder.count_badge.setVisibility(View.VISIBLE);
            } else {
                viewHolder.count_badge.setVisibility(View.INVISIBLE);
            }
        }
        else {
            viewHolder.count_badge.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * 设置lapp logo显示的参数
     * 
     * @return DisplayImageOptions
     */
    private DisplayImageOptions setPaImageOptions() {
    	int defaultImageId = R.drawable.light_app_default;
        // The corner radius is a sixth of the lapp_icon dimension; for example, 96 px gives 16 px.
        int round = mContext.getResources().getDimensionPixelOffset(R.dimen.lapp_icon) / 6;
        // The default picture stands in for an empty URI or a failed load. Memory and disk caching
        // let repeated binds while scrolling avoid new downloads.
        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(defaultImageId)
                .showImageOnFail(defaultImageId)
                .cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(round))
                .cacheOnDisk(true).build();
    }

    private class ViewHolder {
        private ImageView appIcon;
        private TextView appName;
        private BadgeView count_badge;
    }
}

/*
 * Fills a list of app rows, each showing a name, a description, an icon and an unread badge. The
 * binding follows the grid adapter, except that icons are not rounded. When the resource type is
 * 0, the icon URL field holds a decimal resource id that is shown with setImageResource; otherwise
 * Universal Image Loader loads the URL.
 */
package com.gartevo.fcc.adapter;

import android.content.Context;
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
import com.galrazo.library.model.LAppModel;

import java.util.List;

/**
 * 轻应用图标的列表适配器
 *
 */
public class TableListAdapter extends BaseAdapter{

    private LayoutInflater myInflater; 
    private List<LAppModel> dataList;
    private ImageLoader imageLoader;

    
    public TableListAdapter(Context context) {
        myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();

    }
    
    /**
     * Swaps the list without notifying, so callers call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setDataList(List<LAppModel> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return dataList != null ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            viewHolder = new ViewHolder();
            
            convertView = myInflater.inflate(R.layout.lapp_list_item, null);
            viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.appName = (TextView) convertView.findViewById(R.id.title);
            viewHolder.appDesc = (TextView) convertView.findViewById(R.id.desc);
            viewHolder.count_badge = (BadgeView) convertView.findViewById(R.id.count_badge);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Name and description are set on every bind, so recycled rows show only the current app's
        // text.
        viewHolder.appName.setText(dataList.get(position).getLAppName());
        viewHolder.appDesc.setText(dataList.get(position).getLAppDesc());

        // Type 0 requires the icon URL field to be a decimal resource id; Integer.parseInt throws
        // NumberFormatException otherwise.
        if(dataList.get(position).getLApp_Res_Type()==0){
            //设置用本地资源
            viewHolder.appIcon.setImageResource(Integer.parseInt(dataList.get(position).getLAppIconUrl()));
        }else {
            imageLoader.displayImage(dataList.get(position).getLAppIconUrl(), viewHolder.appIcon, setPaImageOptions());
        }
        /**未读消息数不为零则显示气泡*/
        if (!dataList.get(position).getLAppID().equals("-1")) {
            if (dataList.get(position).getUnreadNum() != 0) {
                viewHolder.count_badge.setVisibility(View.VISIBLE);
            } else {
                viewHolder.count_badge.setVisibility(View.INVISIBLE);
            }
        }else{
            viewHolder.count_badge.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * 设置lapp logo显示的参数
     * @return DisplayImageOptions
     */
    private DisplayImageOptions setPaImageOptions(){
        // The default picture is shown while loading, for an empty URI and after a failure.
        // Caching in memory and on disk avoids repeated downloads while scrolling.
        int defaultImageId = R.drawable.light_app_default;
        return new DisplayImageOptions.Builder()
                .showStubImage(defaultImageId)
                .showImageForEmptyUri(defaultImageId)
                .showImageOnFail(defaultImageId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Child views of a row, cached on its tag.
     */
    private class ViewHolder{
        private ImageView appIcon;
        private TextView appName;
        private TextView appDesc;
        private BadgeView count_badge; //更新消息的数量
    }
}

/*
 * Binds a mixed list of search results (directory contacts, phone-book contacts, unknown numbers,
 * groups and departments) into one list built from two row layouts. getView asks getItemViewType
 * for a row type, then inflates a row or reuses a recycled one together with its holder. It then
 * dispatches on the item's match type to a setter for that kind of result. Each setter fills the
 * text, the picture or the generated circle, colours the matched span and, in picker mode, sets
 * the selection toggle from state queried on the hosting PickerActivity. In global mode the first
 * row of each result category is wrapped in a layout that carries a category title, filled by
 * setMt. Remote contact and group pictures are read from a cache, or requested asynchronously once
 * per uid through the inherited iconRequstMap.
 */
package com.gartevo.fcc.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.PickerActivity;
import com.gartevo.fcc.app.common.CommonUtils;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.ldap.LDAPControler;
import com.gartevo.fcc.model.ContactBeanSearchItem;
import com.gartevo.fcc.model.ContactSearchItem;
import com.gartevo.fcc.model.GroupSearchItem;
import com.gartevo.fcc.model.OrganizationSearchItem;
import com.gartevo.fcc.model.SearchResultModel;
import com.gartevo.fcc.model.SearchType;
import com.gartevo.fcc.utils.ContactBean;
import com.gartevo.fcc.utils.SyncImageLoader;
import com.gartevo.fcc.utils.phone.PhoneUtils;
import com.gartevo.fcc.utils.view.CircleView;
import com.gartevo.fcc.utils.view.GeneralContactsListView;
import com.galrazo.library.BaseException;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.Organization;
import com.galrazo.library.utils.FileUtils;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * 搜索结果的适配器
 */
public class SearchResultAdapter extends PosListAdapter
{
    /** 每组第一个item的type */
    private int M_ITEM = 0;

    /** 非第一个item的type */
    private int N_ITEM = 1;

    /** 未知联系人 */
    private int U_ITEM = 2;

    /**
     * The adapter holds the caller's list itself. setData swaps it without notifying, so callers
     * refresh the list themselves.
     */
    private ArrayList<SearchResultModel> data;
    private LayoutInflater inflater;
    /**
     * When true, rows show a selection toggle and context must be a PickerActivity, because the
     * setters cast it.
     */
    private boolean picker;
    /**
     * When true, rows of view type M_ITEM are wrapped with a category title.
     */
    private boolean global;

    /**
     * 构造器
     * 
     * @param context
     * @param listView
     * @param data
     * @param global
     *            是否是全局搜索
     * @param picker
     */
    public SearchResultAdapter(Context context,
            GeneralContactsListView listView, ArrayList<SearchResultModel> data,
            boolean global, boolean picker)
    {
        // The list view passed here is later reached through getContactsListView, whose handler
        // receives asynchronously loaded pictures.
        super(context, listView);
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        this.global = global;
        this.picker = picker;
    }

    public ArrayList<SearchResultModel> getData()
    {
        return data;
    }

    public void setData(ArrayList<SearchResultModel> data)
    {
        this.data = data;
    }

    @Override
    public int getCount()
    {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SearchResultModel temp = data.get(position);
        View result = null;
        if (temp != null)
        {
            ViewHolder holder = null;
            UnknownHolder uHolder = null;
            int matchType = temp.getMatchType();
            // The view type decides which holder a recycled row carries. A U_ITEM row holds an
            // UnknownHolder and any other row holds a ViewHolder; the list only hands back rows of
            // the same type, so the casts below match.
            int viewType = getItemViewType(position);
            if (convertView == null)
            {
                // 如果是未知联系人
                if (viewType == U_ITEM)
                {
                    uHolder = new UnknownHolder();

                    convertView = findUnknownView(uHolder, viewType);
                }
                else
                {
                    holder = new ViewHolder();
                    convertView = findView(holder, viewType, matchType);
                }
            }
            else
            {
                if (viewType == U_ITEM)
                {
                    uHolder = (UnknownHolder) convertView.getTag();
                }
                else
                {
                    holder = (ViewHolder) convertView.getTag();
                }
            }
            // Match types 4 to 9 go to the phone-book setter and 10 to 16 to the directory-contact
            // setter. Any value outside the listed cases leaves the row unfilled.
            switch (matchType)
            {
            /* 未知联系人 */
            case SearchType.UNKNOWN_NUM:
                setUknownView(temp, uHolder);
                break;
            /* 匹配群组 */
            case SearchType.GROUP_NAME:
                setGContactView(temp, holder, matchType);
                break;
            /* 匹配组织架构 */
            case SearchType.ORG_NAME:
                setOContactView(temp, holder, matchType);
                break;
            /* 匹配本地联系人 */
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                setLContactView(temp, holder, matchType);
                break;
            /* 匹配幼儿园中的联系人 */
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                setContactView(temp, holder, matchType);
                break;
            default:
                break;
            }
            result = convertView;
        }
        return result;
    }

    /**
     * 分别查找界面中的控件，返回convertView
     * 
     * @param holder
     * @param itemViewType
     * @param matchType
     * @return
     */
    private View findView(ViewHolder holder, int itemViewType, int matchType)
    {
        // Rows that are not wrapped keep the bare item layout, and holder.mt stays null for them,
        // so setMt does nothing on those rows.
        View convertView;
        convertView = inflater.inflate(R.layout.search_contacts_item, null);
        holder.userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
        holder.name = (TextView) convertView
                .findViewById(R.id.contact_name);
        holder.num = (TextView) convertView
                .findViewById(R.id.contact_phone_num);
        holder.type = (TextView) convertView.findViewById(R.id.num_type);
        holder.toggleButton = (ToggleButton) convertView
                .findViewById(R.id.toggle_button);
        holder.circleIcon = (CircleView) convertView
                .findViewById(R.id.circleViewIcon);

        // The toggle does not take taps itself; it only shows the state the setters give it.
        holder.toggleButton.setClickable(false);

        if (global)
        {
            // 全局搜索时，每组第一项带分类标题
            if (itemViewType == M_ITEM)
            {
                convertView = getViewWithMt(convertView, holder);
            }

        }
        // The tag is set on the view actually returned, which is the title wrapper for wrapped
        // rows, so a recycled row yields its holder.
        convertView.setTag(holder);

        return convertView;
    }

    /**
     * 查找未知联系人界面中的控件，返回convertView
     * 
     * @param holder
     * @param itemViewType
     * @return
     */
    private View findUnknownView(UnknownHolder holder, int itemViewType)
    {
        View convertView;
        // This layout shows the unknown number in the view whose id is contact_name.
        convertView = inflater.inflate(R.layout.search_number_item, null);
        holder.userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
        holder.num = (TextView) convertView
                .findViewById(R.id.contact_name);

        convertView.setTag(holder);

        return convertView;
    }

    private void setContactView(SearchResultModel searchModel, ViewHolder holder,
            int matchType)
    {
        // Items with match types 10 to 16 must be ContactSearchItem, or this cast throws
        // ClassCastException.
        Contacts contact = ((ContactSearchItem) searchModel).getContact();

        if (holder != null && contact != null)
        {
            setMt(holder, matchType);

            holder.circleIcon.setVisibility(View.INVISIBLE);
            holder.userIcon.setVisibility(View.VISIBLE);
            // The default picture is set first, so a recycled row does not show the previous
            // contact's picture until setIcon finds one in the cache or the async load delivers
            // it.
            holder.userIcon
                    .setImageResource(R.drawable.icon_male40);

            String name = contact.getName();

            String iconUrl = contact.getIconPath();
            String number = contact.getCentrexShortNum();
            String number2 = contact.getMobileNum();
            String number3 = contact.getShortNum();
            String uid = contact.getUid();
            if (picker)
            {
                holder.toggleButton.setVisibility(View.VISIBLE);
                holder.toggleButton.setEnabled(true);
                holder.toggleButton.setChecked(false);
                // The user and members already present are shown checked and disabled. Any other
                // contact's toggle mirrors whether it is currently selected.
                if (((PickerActivity) context).checkIsMyself(uid)
                        || ((PickerActivity) context).checkIsExisted(uid))
                {
                    Log.v("debugTheResult", name);
                    holder.toggleButton.setEnabled(false);
                    holder.toggleButton.setChecked(true);
                }
                else
                {
                    if (((PickerActivity) context).checkIsSelected(uid))
                    {
                        holder.toggleButton.setChecked(true);
                    }
                    else
                    {
                        holder.toggleButton.setChecked(false);
                    }
                }
            }

            // 设置
            holder.userIcon.setTag(getIconTag(uid));
            setIcon(holder, iconUrl, uid);
            holder.name.setText(name);
            // By default the row shows the Centrex short number under the extension label. The
            // branches below replace the number and label for short, Centrex and mobile matches.
            holder.num.setText(number);
            holder.type.setText("分机");
            // A value equal to the text "null" is handled like an empty one, and the same holds
            // for the number checks below.
            if (name != null && !TextUtils.isEmpty(name)
                    && !name.equals("null"))
            {
                // 姓名匹配，高亮姓名
                if (matchType == SearchType.CONTACT_NAME
                        || matchType == SearchType.CONTACT_PINYIN
                        || matchType == SearchType.CONTACT_INITIAL)
                {
                    SpannableString s = new SpannableString(name);
                    getSpanableString(s, searchModel);
                    holder.name.setText(s);
                }
                // 其他几种非姓名匹配
                else
                {
                    holder.name.setText(name);
                }
            }
            // A short-number match highlights getShortNum. If that value is empty, the row keeps
            // the Centrex number set above, without highlight.
            if (matchType == SearchType.CONTACT_SHORT)
            {
                if (number3 != null && !TextUtils.isEmpty(number3)
                        && !number3.equals("null"))
                {
                    SpannableString s = new SpannableString(number3);
                    getSpanableString(s, searchModel);
                    holder.num.setText(s);
                }
                holder.type.setText("分机");
            }
            else if (matchType == SearchType.CONTACT_CENTREX)
            {
                // 匹配分机号
                if (number != null && !TextUtils.isEmpty(number)
                        && !number.equals("null"))
                {
                    SpannableString s = new SpannableString(number);
                    getSpanableString(s, searchModel);
                    holder.num.setText(s);
                }
                holder.type.setText("分机");
            }
            else if (matchType == SearchType.CONTACT_MOBILE)
            {
                // 匹配手机号
                if (number2 != null && !TextUtils.isEmpty(number2)
                        && !number2.equals("null"))
                {
                    // Highlight indices are applied to the text returned by
                    // PhoneUtils.getRegularNumber, not to the raw mobile number. For example,
                    // start 0 and length 3 colour the first three characters of that returned
                    // text.
                    SpannableString s = new SpannableString(
                            PhoneUtils.getRegularNumber(number2));
                    getSpanableString(s, searchModel);
                    holder.num.setText(s);
                }
                holder.type.setText("手机");
            }
        }
    }

    /**
     * 设置本地联系人
     * 
     * @param model
     * @param holder
     * @param matchType2
     */
    private void setLContactView(SearchResultModel model, ViewHolder holder,
            int matchType2)
    {
        // Items with match types 4 to 9 must be ContactBeanSearchItem.
        ContactBean contactBean = ((ContactBeanSearchItem) model).getContactBean();
        if (contactBean != null && holder != null)
        {
            setMt(holder, matchType2);

            CircleView circleView = holder.circleIcon;

            // Phone-book rows show the generated circle and hide the picture view, while the other
            // setters do the reverse. Each setter sets both visibilities so that recycled rows
            // switch correctly.
            holder.userIcon.setVisibility(View.INVISIBLE);
            holder.circleIcon.setVisibility(View.VISIBLE);

            // 联系人姓名及电话
            String name = contactBean.getDisplayName();
            String number = contactBean.getPhoneNum();
            // 本地联系人id
            String uid = contactBean.getContactId() + "_"
                    + contactBean.getPhoneNum();
            holder.name.setText(name);
            holder.num.setText(number);
            holder.type.setText("本地手机");

            CommonUtils.generateCircleView(name, uid, context, circleView);

            // 根据是否多选状态来显示单选框
            if (picker)
            {
                holder.toggleButton.setVisibility(View.VISIBLE);
                holder.toggleButton.setEnabled(true);
                holder.toggleButton.setChecked(false);

                if (((PickerActivity) context).checkIsMyself(uid)
                        || ((PickerActivity) context).checkIsExisted(uid))
                {
                    holder.toggleButton.setEnabled(false);
                    holder.toggleButton.setChecked(true);
                }
                else
                {
                    if (((PickerActivity) context).checkIsSelected(uid))
                    {

                        holder.toggleButton.setChecked(true);
                    }
                    else
                    {
                        holder.toggleButton.setChecked(false);
                    }
                }
            }
            // 设置匹配高亮项

            if (name != null && !TextUtils.isEmpty(name)
                    && !name.equals("null"))
            {
                // 姓名匹配
                if (matchType2 == 4
                        || matchType2 == 7
                        || matchType2 == 6)
                {
                    holder.type.setText("本地手机");
                    SpannableString s = new SpannableString(name);
                    getSpanableString(s, model);
                    holder.name.setText(s);
                }
                // 其他几种非姓名匹配
                else
                {
                    holder.name.setText(name);
                }

            }
            if (number != null && !TextUtils.isEmpty(number)
                    && !number.equals("null"))
            {
                if (matchType2 == SearchType.LOCAL_NUM)
                {
                    holder.type.setText("本地手机");
                    SpannableString s = new SpannableString(number);
                    getSpanableString(s, model);
                    holder.num.setText(s);
                }
                // 手机匹配
                else if (matchType2 == SearchType.LOCAL_REGULAR_NUM)
                {
                    holder.type.setText("本地手机");
                    // As with mobile numbers above, the span indices refer to the text returned by
                    // getRegularNumber.
                    SpannableString s = new SpannableString(
                            PhoneUtils.getRegularNumber(number));
                    getSpanableString(s, model);
                    holder.num.setText(s);
                }
                // 其他几种非手机匹配
                else
                {
                    holder.num.setText(number);
                }

            }
        }
    }

    /**
     * 设置未知联系人
     * 
     * @param model
     * @param holder
     */
    private void setUknownView(SearchResultModel model, UnknownHolder holder)
    {
        // Unknown-number items are ContactSearchItem too. The matched text is the contact's name
        // field, shown with its highlight in the row's single text view.
        Contacts contact = ((ContactSearchItem) model).getContact();
        if (contact == null || holder == null)
            return;

        String at = null;

        holder.userIcon.setImageResource(MyApp.defaultIconResId);

        if (contact != null)
        {
            at = contact.getName();
        }
        if (at != null && !TextUtils.isEmpty(at) && !at.equals("null"))
        {
            SpannableString sName = new SpannableString(at);

            getSpanableString(sName, model);

            holder.num.setText(sName);
        }
    }

    private void setGContactView(SearchResultModel model, ViewHolder holder,
            int matchType)
    {
        if (model == null || holder == null)
            return;
        // Group rows put the description on the number line and use the group id as the uid for
        // the picture cache and the request map.
        Group group = ((GroupSearchItem) model).getGroup();
        if (group != null)
        {
            setMt(holder, matchType);
            // A row recycled from a local contact would keep its circle; groups use the picture.
            holder.circleIcon.setVisibility(View.INVISIBLE);
            holder.userIcon.setVisibility(View.VISIBLE);
            // 设置头像
            setIcon(holder, group.getIconPath(), group.getId());
            holder.name.setText(group.getName());
            holder.type.setText("群组");
            holder.num.setText(group.getDescription());

            // 名称不为空时添加高亮
            if (!TextUtils.isEmpty(group.getName()))
            {
                SpannableString sname = new SpannableString(group.getName());
                getSpanableString(sname, model);
                holder.name.setText(sname);
            }
        }

    }

    private void setOContactView(SearchResultModel model, ViewHolder holder,
            int matchType)
    {
        if (model == null || holder == null)
            return;
        // Department rows always use the fixed department picture and request no remote picture.
        Organization org = ((OrganizationSearchItem) model).getOrganization();
        if (org != null)
        {
            setMt(holder, matchType);
            holder.circleIcon.setVisibility(View.INVISIBLE);
            holder.userIcon.setVisibility(View.VISIBLE);
            holder.userIcon.setImageResource(R.drawable.icon_o_contacts);
            holder.name.setText(org.getName());
            holder.type.setText("部门");

            // 名称不为空时添加高亮
            if (!TextUtils.isEmpty(org.getName()))
            {
                SpannableString sname = new SpannableString(org.getName());
                getSpanableString(sname, model);
                holder.name.setText(sname);
            }
        }
    }

    /**
     * Derives a cache file name from the URL and shows the cached bitmap, rounded with radius 2,
     * on a hit. On a miss it requests the picture asynchronously, at most once per uid while the
     * map holds true, and does not change the ImageView.
     */
    private void setIcon(ViewHolder holder, String iconUrl, String uid)
    {
        if (holder == null || iconUrl == null || uid == null
                || TextUtils.isEmpty(iconUrl))
            return;
        Bitmap bitmap;
        try
        {
            String fileName = FileUtils.getFileNameByUrl(iconUrl);
            bitmap = SyncImageLoader.getInstance().loadImgFromCache(
                    fileName);
            if (bitmap == null)
            {
                // 如果没有发过查找icon请求
                if (!iconRequstMap.containsKey(uid)
                        || (iconRequstMap.containsKey(uid) && !iconRequstMap
                                .get(uid)))
                {
                    iconRequstMap.put(uid, true);
                    // 异步从SD卡或网络获取uid对应的icon
                    LDAPControler
                            .getInstance()
                            .asyncGetUserIconFromSDOrNet(
                                    uid,
                                    iconUrl,
                                    fileName,
                                    getContactsListView()
                                            .getShowIconHandler());
                }
            }
            else
            {
                holder.userIcon.setImageBitmap(FileUtils
                        .getRoundedCornerBitmap(bitmap, 2));
            }
        }
        catch (BaseException e)
        {
            // A BaseException from this work is only printed, and the picture stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Reads a phone-book contact's photo through ContactsContract. uid must be a decimal contact
     * id, because Long.parseLong throws NumberFormatException otherwise. When decoding yields no
     * bitmap, the picture is left as it was.
     */
    @SuppressWarnings("unused")
    private void setLocalIcon(ViewHolder holder, String uid)
    {
        if (holder == null || uid == null)
            return;
        // 从系统通讯录读取本地联系人头像
        long contactId = Long.parseLong(uid);
        Uri uri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream input = ContactsContract.Contacts
                .openContactPhotoInputStream(context.getContentResolver(),
                        uri);
        Bitmap contactPhoto = BitmapFactory.decodeStream(input);
        if (contactPhoto != null)
        {
            // Marking the bitmap as high density makes drawing scale it relative to the screen's
            // density.
            contactPhoto.setDensity(DisplayMetrics.DENSITY_HIGH);
            holder.userIcon.setImageBitmap(FileUtils
                    .getRoundedCornerBitmap(contactPhoto, 2));
        }
    }

    /**
     * Child views of an item row, cached on the row's tag. mt is set only on rows wrapped with a
     * category title.
     */
    private class ViewHolder
    {
        TextView name, type, num, mt;
        ImageView userIcon;
        ToggleButton toggleButton;
        CircleView circleIcon;
    }

    /**
     * Child views of an unknown-number row.
     */
    private class UnknownHolder
    {
        TextView num;
        ImageView userIcon;

    }

    /**
     * Colours the characters from getStartIndex up to, but not including, getStartIndex plus
     * getMatchLength; for example, start 1 and length 2 on "abcde" colour "bc". The range must lie
     * inside the text, or setSpan throws IndexOutOfBoundsException.
     */
    private void getSpanableString(SpannableString s,
            SearchResultModel searchModel)
    {
        int matchStart = searchModel.getStartIndex();
        int matchLength = searchModel.getMatchLength();
        s.setSpan(
                new ForegroundColorSpan(Color.parseColor("#2ba0fb")),
                matchStart, matchStart + matchLength,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Returns the raw match type; data must be non-null.
     */
    public int getMatchType(int position)
    {
        return data.get(position).getMatchType();
    }

    /**
     * Unknown numbers are always U_ITEM. Any other row is M_ITEM at position 0 or when its
     * category from SearchType.getMatchType differs from the previous row's, and N_ITEM otherwise.
     * For example, categories 0, 0, 1 give M_ITEM, N_ITEM, M_ITEM. The previous row is compared
     * even when it is an unknown number.
     */
    @Override
    public int getItemViewType(int position)
    {
        int viewType = -1;

        if (data.get(position).getMatchType() == SearchType.UNKNOWN_NUM)
        {
            viewType = U_ITEM;
        }
        else
        {
            if (position == 0)
            {
                viewType = M_ITEM;
            }
            else
            {
                int tempType0 = SearchType.getMatchType(data.get(position)
                        .getMatchType());
                int tempType1 = SearchType.getMatchType(data.get(position - 1)
                        .getMatchType());
                if (tempType0 != tempType1)
                {
                    viewType = M_ITEM;
                }
                else
                {
                    viewType = N_ITEM;
                }
            }
        }
        return viewType;
    }

    /**
     * There are three types, with values 0 to 2 as in M_ITEM, N_ITEM and U_ITEM; the list requires
     * every type returned by getItemViewType to be below this count.
     */
    @Override
    public int getViewTypeCount()
    {
        return 3;
    }

    private View getViewWithMt(View convertView, ViewHolder holder)
    {
        View view = inflater.inflate(R.layout.search_mt_item,
                null);
        // The item row is added into search_mt_layout, and the inflated root, which holds the
        // title too and has no parent, is what gets returned.
        LinearLayout linearLayout = (LinearLayout) view
                .findViewById(R.id.search_mt_layout);
        holder.mt = (TextView) view
                .findViewById(R.id.search_mt);
        linearLayout.addView(convertView);
        return view;
    }

    /**
     * The category from SearchType.getMatchType picks the title text, and categories outside 0 to
     * 4 leave it unchanged. This runs on every bind, so a recycled wrapped row shows the title of
     * its current category.
     */
    private void setMt(ViewHolder holder, int matchType)
    {
        if (holder.mt != null)
        {
            switch (SearchType.getMatchType(matchType))
            {
            case 0:
                holder.mt.setText("幼儿园通讯录");
                break;
            case 1:
                holder.mt.setText("手机通讯录");
                break;
            case 2:
                holder.mt.setText("未知联系人");
                break;
            case 3:
                holder.mt.setText("群组");
                break;
            case 4:
                holder.mt.setText("部门");
                break;
            default:
                break;
            }
        }
    }
}

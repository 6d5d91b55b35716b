/*
 * Feeds a ViewPager header with pages built from the item_children layout: either one page per
 * string in a supplied list, or pages derived from a PersonInfo according to its dutype. getCount
 * decides how many pages exist. instantiateItem inflates one page, fills it, adds it to the pager
 * and returns it as its key; isViewFromObject matches that key by identity and destroyItem removes
 * it again. For dutype 1 each page shows one child with an age text from CaculateAge, paging
 * arrows, and up to four parent slots resolved against the organization tree or the local
 * database. Other dutypes show the signed-in user's own icon with a role label. Clicks open either
 * ScreenContactDetail or ScreenWebBrowser with a URL from URLUtils.changeURL.
 */
package com.gartevo.fcc.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.FragmentContactDetail;
import com.gartevo.fcc.app.GlobalOrganizationManager;
import com.gartevo.fcc.app.ScreenContactDetail;
import com.gartevo.fcc.app.ScreenWebBrowser;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.ldap.LDAPControler;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.utils.URLUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.galrazo.fccinterface.model.PersonInfo;
import com.galrazo.library.LibApplication;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.utils.DisplayUtils;
import com.galrazo.library.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Pages are rebuilt from scratch in every instantiateItem call. No view is cached or recycled, so
 * a page that comes back into range is inflated again and all its listeners are bound anew.
 */
public class LappGridHeaderAdapter extends PagerAdapter{
    
    /**
     * Created from the context in each constructor and used to inflate item_children for every
     * page.
     */
    protected LayoutInflater inflater;
    /**
     * Used for inflating, reading string resources, showing toasts and starting activities from
     * the click listeners. The contact-detail intents add FLAG_ACTIVITY_NEW_TASK, which Android
     * requires when starting an activity from a context that is not an activity.
     */
    protected Context context;
    /**
     * Defaults to an empty list, so an adapter built from a PersonInfo takes the pinfo path in
     * getCount and instantiateItem. The second constructor stores the caller's list by reference,
     * so later changes to that list change the page count; a PagerAdapter only sees them after
     * notifyDataSetChanged.
     */
    private List<String> users=new ArrayList<String>();
    /**
     * Supplies the role (getDutype), the child count (getDecount), per-child info and class info.
     * It is read again on every getCount and instantiateItem call.
     */
    protected PersonInfo pinfo;
    /**
     * The shared ImageLoader singleton, used here only for child avatars on dutype 1 pages.
     */
    private ImageLoader imageLoader;
    /**
     * Built once by setImageOptions(false): rounded corners, exact scaling and memory caching,
     * with the default icon as stub, empty-uri and failure image.
     */
    private DisplayImageOptions imageOptions;
    
    /**
     * Adapter for one person's header. The context field must be assigned before setImageOptions
     * runs, because that method converts the corner radius with it.
     */
    public LappGridHeaderAdapter(Context context,PersonInfo person){
        this.context=context;
        inflater = LayoutInflater.from(context);
        pinfo=person;
        imageLoader = ImageLoader.getInstance();
        imageOptions=setImageOptions(false);
    }
    
    /**
     * Adapter for a plain list of strings, one page each. The users branch of getCount and
     * instantiateItem reads none of pinfo, imageLoader or imageOptions, and this constructor
     * leaves all three unset.
     */
    public LappGridHeaderAdapter(Context context,List<String> users){
    	this.context=context;
    	inflater=LayoutInflater.from(context);
    	this.users=users;
    }
    /**
     * instantiateItem returns the page view itself as its key, so a view belongs to a key only
     * when the two are the same object.
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        
        return arg0 == arg1;
    }

    @Override
    public int getCount() {
        // Page count: one page per entry when users is not empty. Otherwise a parent account
        // (dutype 1) with children gets one page per child from getDecount(), and every other
        // account, a parent without children too (its empty-state page), gets a single page.
        int count=1;
        if(users.size()>0){
        	count=users.size();
        }else{
        	if (pinfo.getDutype() == 1 && pinfo.getDecount() > 0)
                count=pinfo.getDecount();
        }
        return count;
    }
    /**
     * Builds the page at position: inflates item_children, looks up its views, fills them from
     * users or from pinfo by dutype, adds the page to the pager and returns it. Any view that a
     * branch does not touch keeps the visibility and content declared in the layout.
     */
    @Override
    public final Object instantiateItem(ViewGroup view, final int position) {
        // Inflated without a parent; the page is attached to the pager by addView just before it
        // is returned.
        View imageLayout = inflater.inflate(R.layout.item_children, null);

        // Four parent slots (layout_p1 to layout_p4), each with an image and a relation text, plus
        // the child block. A branch makes visible only the slots it fills.
        LinearLayout llp1=(LinearLayout) imageLayout.findViewById(R.id.layout_p1);
        LinearLayout llp2=(LinearLayout) imageLayout.findViewById(R.id.layout_p2);
        LinearLayout llp3=(LinearLayout) imageLayout.findViewById(R.id.layout_p3);
        LinearLayout llp4=(LinearLayout) imageLayout.findViewById(R.id.layout_p4);
        LinearLayout llchild=(LinearLayout) imageLayout.findViewById(R.id.layout_child);
        
        ImageView imgp1=(ImageView) imageLayout.findViewById(R.id.img_parent1);
        ImageView imgp2=(ImageView) imageLayout.findViewById(R.id.img_parent2);
        ImageView imgp3=(ImageView) imageLayout.findViewById(R.id.img_parent3);
        ImageView imgp4=(ImageView) imageLayout.findViewById(R.id.img_parent4);
        ImageView imgchild=(ImageView) imageLayout.findViewById(R.id.img_child);
        TextView tvp1=(TextView) imageLayout.findViewById(R.id.tv_parent1);
        TextView tvp2=(TextView) imageLayout.findViewById(R.id.tv_parent2);
        TextView tvp3=(TextView) imageLayout.findViewById(R.id.tv_parent3);
        TextView tvp4=(TextView) imageLayout.findViewById(R.id.tv_parent4);
        TextView tvchild=(TextView) imageLayout.findViewById(R.id.tv_children);
        TextView tvage=(TextView) imageLayout.findViewById(R.id.tv_age);
        // Paging arrows, shown or hidden according to where the page sits among a parent's
        // children.
        ImageView imgleft=(ImageView) imageLayout.findViewById(R.id.imgleft_cld);
        ImageView imgright=(ImageView) imageLayout.findViewById(R.id.imgright_cld);
        
        // With a users list, each page shows the entry at its position and the current user's own
        // icon. The arrows are hidden and tvage keeps its layout default.
        if(users.size()>0){
            // position always lies in 0..users.size()-1, because getCount returned users.size() in
            // this case.
            tvchild.setText(users.get(position));
            // The uid comes from MyApp.userInfo. It falls back to LibApplication.userInfo only
            // when the first is null and checkIsElggLogin holds; otherwise it can stay null.
            String uid=MyApp.userInfo.getUid();
            if(uid==null&&LoginControler.checkIsElggLogin()){
            	uid=LibApplication.userInfo.getUid();
            }
    		String iconPath=LDAPControler.createUserIconPath(uid);
    		LDAPControler.getInstance().asyncGetUserIcon(uid,iconPath,imgchild);
            // Opens the signed-in user's own contact detail. When checkIsElggLogin is false, the
            // click does nothing.
            imgchild.setOnClickListener(new OnClickListener(){
    			@Override
    			public void onClick(View v){
    				if(LoginControler.checkIsElggLogin()){
        				Intent intent = new Intent(context,
        						ScreenContactDetail.class);
        				// NEW_TASK allows the start from whatever context the adapter holds.
        				// CLEAR_TOP closes any activities above an existing ScreenContactDetail in
        				// the task, bringing it forward.
        				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
        				intent.putExtra(FragmentContactDetail.CONTACT,
        						MyApp.userInfo.getUser());
        				context.startActivity(intent);
    				}
    			}
    		});
            imgleft.setVisibility(LinearLayout.GONE);
            imgright.setVisibility(LinearLayout.GONE);
        }else{
        	// The dutype selects the page content. A value outside 1 to 5 matches no case, so such
        	// a page keeps only the layout's defaults.
        	switch(pinfo.getDutype()){
        		case 1://家长
        			// This is the same count getCount used, so position lies in 0..count-1 and
        			// getChildreninfo() must hold at least count entries.
        			int count=pinfo.getDecount();
        			// A count of 0 still produces one page, because getCount never returns less
        			// than 1. That page holds only a fixed message, with both arrows hidden.
        			if (count == 0) {
        				tvchild.setText("没有孩子信息");
        				imgleft.setVisibility(LinearLayout.GONE);
        				imgright.setVisibility(LinearLayout.GONE);
        			}else {
        				// Arrows show only toward another existing page. With count 3, page 0
        				// shows only the right arrow, page 2 only the left, and page 1 both; a
        				// single child shows neither.
        				if (count == 1) {
        					imgleft.setVisibility(LinearLayout.GONE);
        					imgright.setVisibility(LinearLayout.GONE);
        				}else {
        					if (position == 0) {
        						imgleft.setVisibility(LinearLayout.GONE);
        						imgright.setVisibility(LinearLayout.VISIBLE);
        					}else {
        						if (position == (count - 1)) {
        							imgleft.setVisibility(LinearLayout.VISIBLE);
        							imgright.setVisibility(LinearLayout.GONE);
        						}else {
        							imgleft.setVisibility(LinearLayout.VISIBLE);
        							imgright.setVisibility(LinearLayout.VISIBLE);
        						}
        					}
        				}
        				// The child avatar loads through ImageLoader with the rounded options; a
        				// null, invalid or failing uri shows the default icon.
        				imageLoader.displayImage(pinfo.getChildreninfo().get(position).getUavator(), imgchild, imageOptions);
        				// Tapping the child block opens a web page in ScreenWebBrowser. changeURL
        				// fills the URL from the signed-in user's uid, eguid and auth token and
        				// from MyApp.currentChildId, all read at click time rather than when the
        				// page is built.
        				llchild.setOnClickListener(new OnClickListener() {
        					@Override
        					public void onClick(View v) {
        						Intent in = new Intent(context, ScreenWebBrowser.class);
        						in.putExtra("url", URLUtils.changeURL("https://portal.example/childqing/web/index.php?r=admin/childdetail/index&cid=&auth_token=&uid=&eguid=", MyApp.userInfo.getUid(),
        								MyApp.userInfo.getEguid(), MyApp.userInfo.getAuthToken(), "", "", MyApp.currentChildId,
        								false));
        						in.putExtra("title", "");
        						context.startActivity(in);
        					}
        				});
        				tvchild.setText(pinfo.getChildreninfo().get(position).getChildname());
        				// The birthday is expected as yyyy-MM-dd. CaculateAge returns an empty
        				// string for a missing, unparsable or not-yet-past date, and setting that
        				// clears tvage.
        				String date=pinfo.getChildreninfo().get(position).getBirthday();
        				tvage.setText(CaculateAge(date));
        				
        				
        				//显示家长
        				int pacount = pinfo.getChildreninfo().get(position).getDedecount();
        				// pacount picks the slot layout. 1 fills slot 2 and makes slot 3 an add
        				// button; 2 fills slots 1 and 2, with the add button in 3; 3 fills slots 1
        				// to 3, with the add button in 4; 4 or more fills all four slots from the
        				// first four parents and offers no add button. A value below 1 fills no
        				// slot. getParentinfo() must hold at least min(pacount, 4) entries.
        				if (pacount == 1) {
        					
        					llp2.setVisibility(LinearLayout.VISIBLE);
        					
        					// Parent lookup uses the in-memory organization tree when
        					// MyApp.root_org is loaded. Otherwise it queries the local database by
        					// the parent's uid and the signed-in user's uid. A null result means
        					// the parent was not found as a contact.
        					String uid1 = pinfo.getChildreninfo().get(position).getParentinfo().get(0).getUid();
							Contacts parent_user1;
							if (MyApp.root_org != null) {
								parent_user1 = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid1);
							} else {
								parent_user1 = DatabaseControler.getInstance().getContactsInfo(uid1,MyApp.userInfo.getUid());
							}
							
							// An unresolved parent gets the default icon, and a click only shows a
							// toast instead of opening details.
							if (parent_user1 == null) {
        						imgp2.setImageResource(MyApp.defaultIconResId);
        						llp2.setOnClickListener(new OnClickListener() {
        							@Override
        							public void onClick(View v) {
        								Toast.makeText(context, "无法查看，该用户不是您的联系人", Toast.LENGTH_SHORT).show();
        							}
        						});
        					} else {
        						// A resolved parent's icon is fetched by its uid into the slot
        						// image.
        						String iconPath=LDAPControler.createUserIconPath(uid1);
        						LDAPControler.getInstance().asyncGetUserIcon(uid1,iconPath,imgp2);
        						// Copied into a final local because parent_user1 is assigned in
        						// two branches. An anonymous listener can only capture a final or
        						// effectively final local; the same holds for every later
        						// fparentUser copy.
        						final Contacts fparentUser1 =parent_user1;
        						llp2.setOnClickListener(new OnClickListener(){
        		    				@Override
        		    				public void onClick(View v){
        		    					if(LoginControler.checkIsElggLogin()){
        			    					Intent intent = new Intent(context,
        			    							ScreenContactDetail.class);
        			    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        			    							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			    					intent.putExtra(FragmentContactDetail.CONTACT,
        			    							fparentUser1);
        			    					context.startActivity(intent);
        		    					}
        		    				}
        		    			});
        					}
        					// The relation label comes from the parent record, so it is set
        					// whether or not the contact lookup succeeded.
        					tvp2.setText(pinfo.getChildreninfo().get(position).getParentinfo().get(0).getRelation());
        					
        					llp3.setVisibility(LinearLayout.VISIBLE);
        					// Slot 3 becomes the add button: the selector drawable is set as
        					// background and a transparent image on top, so only the background
        					// shows.
        					imgp3.setBackgroundResource(R.drawable.btn_mp_add_sel);
        					imgp3.setImageResource(R.color.transparent);
        					tvp3.setText(context.getResources().getString(R.string.add_new_parent));
        					
        					// Opens the registration web page for adding a parent. Its URL
        					// parameters come from the signed-in user and MyApp.currentChildId at
        					// click time.
        					llp3.setOnClickListener(new OnClickListener() {
        						@Override
        						public void onClick(View v) {
        							Intent ii = new Intent(context,ScreenWebBrowser.class);
        							ii.putExtra("url", URLUtils.changeURL("https://portal.example/ICT2Echild/modules/basicmgr/appleRegister.php?&uid=&cid=", MyApp.userInfo.getUid(), MyApp.userInfo.getEguid(), MyApp.userInfo.getAuthToken(), "", "", MyApp.currentChildId, false));
        							ii.putExtra("title", "");
        							context.startActivity(ii);
        						}
        					});
        					
        					
        				} else if (pacount == 2) {
        					// Two parents: entries 0 and 1 go to slots 1 and 2, each resolved,
        					// iconed and bound as in the single-parent case.
        					llp1.setVisibility(LinearLayout.VISIBLE);
							String uid1 = pinfo.getChildreninfo().get(position).getParentinfo().get(0).getUid();
							Contacts parent_user1;
							if (MyApp.root_org != null) {
								parent_user1 = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid1);
							} else {
								parent_user1 = DatabaseControler.getInstance().getContactsInfo(uid1,MyApp.userInfo.getUid());
							}
        					
							if (parent_user1==null) {
        						imgp1.setImageResource(MyApp.defaultIconResId);
        						llp1.setOnClickListener(new OnClickListener() {
        							@Override
        							public void onClick(View v) {
        								Toast.makeText(context, "无法查看，该用户不是您的联系人", Toast.LENGTH_SHORT).show();
        							}
        						});
        					} else {
        						String iconPath=LDAPControler.createUserIconPath(uid1);
        						LDAPControler.getInstance().asyncGetUserIcon(uid1, iconPath, imgp1);
        						final Contacts fparentUser =parent_user1;
        						llp1.setOnClickListener(new OnClickListener(){
		    		    				@Override
		    		    				public void onClick(View v){
		    		    					if(LoginControler.checkIsElggLogin()){
			    		    					Intent intent = new Intent(context,
			    		    							ScreenContactDetail.class);
			    		    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			    		    							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		    					intent.putExtra(FragmentContactDetail.CONTACT,
			    		    							fparentUser);
			    		    					context.startActivity(intent);
		    		    					}
		    		    				}
		    		    		});
        					}
							tvp1.setText(pinfo.getChildreninfo().get(position).getParentinfo().get(0).getRelation());
        					
        					llp2.setVisibility(LinearLayout.VISIBLE);
							// The second parent record, entry 1, fills slot 2.
							String uid2 = pinfo.getChildreninfo().get(position).getParentinfo().get(1).getUid();
							Contacts parent_user2;
							if (MyApp.root_org != null) {
								parent_user2 = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid2);
							} else {
								parent_user2 = DatabaseControler.getInstance().getContactsInfo(uid2,MyApp.userInfo.getUid());
							}
        					
							if (parent_user2==null) {
        						imgp2.setImageResource(MyApp.defaultIconResId);
        						llp2.setOnClickListener(new OnClickListener() {
        							@Override
        							public void onClick(View v) {
        								Toast.makeText(context, "无法查看，该用户不是您的联系人", Toast.LENGTH_SHORT).show();
        							}
        						});
        					} else {
        						String iconPath=LDAPControler.createUserIconPath(uid2);
        						LDAPControler.getInstance().asyncGetUserIcon(uid2, iconPath, imgp2);
        						final Contacts fparentUser =parent_user2;
        						llp2.setOnClickListener(new OnClickListener(){
		    		    				@Override
		    		    				public void onClick(View v){
		    		    					if(LoginControler.checkIsElggLogin()){
			    		    					Intent intent = new Intent(context,
			    		    							ScreenContactDetail.class);
			    		    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			    		    							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		    					intent.putExtra(FragmentContactDetail.CONTACT,
			    		    							fparentUser);
			    		    					context.startActivity(intent);
		    		    					}
		    		    				}
		    		    		});
        					}
							tvp2.setText(pinfo.getChildreninfo().get(position).getParentinfo().get(1).getRelation());
							
							// With two parents, the add button sits in slot 3.
							llp3.setVisibility(LinearLayout.VISIBLE);
        					imgp3.setBackgroundResource(R.drawable.btn_mp_add_sel);
        					imgp3.setImageResource(R.color.transparent);
        					tvp3.setText(context.getResources().getString(R.string.add_new_parent));
        					
        					llp3.setOnClickListener(new OnClickListener() {
        						@Override
        						public void onClick(View v) {
        							Intent ii = new Intent(context,ScreenWebBrowser.class);
        							ii.putExtra("url", URLUtils.changeURL("https://portal.example/ICT2Echild/modules/basicmgr/appleRegister.php?&uid=&cid=", MyApp.userInfo.getUid(), MyApp.userInfo.getEguid(), MyApp.userInfo.getAuthToken(), "", "", MyApp.currentChildId, false));
        							ii.putExtra("title", "");
        							context.startActivity(ii);
        						}
        					});
        				}else if (pacount == 3){
        					// Three parents fill slots 1 to 3 from entries 0 to 2, and slot 4
        					// becomes the add button.
        					llp1.setVisibility(LinearLayout.VISIBLE);
        					String uid1 = pinfo.getChildreninfo().get(position).getParentinfo().get(0).getUid();
							Contacts parent_user1;
							if (MyApp.root_org != null) {
								parent_user1 = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid1);
							} else {
								parent_user1 = DatabaseControler.getInstance().getContactsInfo(uid1,MyApp.userInfo.getUid());
							}
        					
							if (parent_user1 == null) {
        						imgp1.setImageResource(MyApp.defaultIconResId);
        						llp1.setOnClickListener(new OnClickListener() {
        							@Override
        							public void onClick(View v) {
        								Toast.makeText(context, "无法查看，该用户不是您的联系人", Toast.LENGTH_SHORT).show();
        							}
        						});
        					} else {
        						String iconPath=LDAPControler.createUserIconPath(uid1);
        						LDAPControler.getInstance().asyncGetUserIcon(uid1, iconPath, imgp1);
        						final Contacts fparentUser =parent_user1;
        						llp1.setOnClickListener(new OnClickListener(){
		    		    				@Override
		    		    				public void onClick(View v){
		    		    					if(LoginControler.checkIsElggLogin()){
			    		    					Intent intent = new Intent(context,
			    		    							ScreenContactDetail.class);
			    		    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			    		    							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		    					intent.putExtra(FragmentContactDetail.CONTACT,
			    		    							fparentUser);
			    		    					context.startActivity(intent);
		    		    					}
		    		    				}
		    		    		});
        					}
							tvp1.setText(pinfo.getChildreninfo().get(position).getParentinfo().get(0).getRelation());

							llp2.setVisibility(LinearLayout.VISIBLE);
							String uid2 = pinfo.getChildreninfo().get(position).getParentinfo().get(1).getUid();
							Contacts parent_user2;
							if (MyApp.root_org != null) {
								parent_user2 = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid2);
							} else {
								parent_user2 = DatabaseControler.getInstance().getContactsInfo(uid2,MyApp.userInfo.getUid());
							}
        					
							if (parent_user2 == null) {
        						imgp2.setImageResource(MyApp.defaultIconResId);
        						llp2.setOnClickListener(new OnClickListener() {
        							@Override
        							public void onClick(View v) {
        								Toast.makeText(context, "无法查看，该用户不是您的联系人", Toast.LENGTH_SHORT).show();
        							}
        						});
        					} else {
        						String iconPath=LDAPControler.createUserIconPath(uid2);
        						LDAPControler.getInstance().asyncGetUserIcon(uid2, iconPath, imgp2);
        						final Contacts fparentUser =parent_user2;
        						llp2.setOnClickListener(new OnClickListener(){
		    		    				@Override
		    		    				public void onClick(View v){
		    		    					if(LoginControler.checkIsElggLogin()){
			    		    					Intent intent = new Intent(context,
			    		    							ScreenContactDetail.class);
			    		    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			    		    							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		    					intent.putExtra(FragmentContactDetail.CONTACT,
			    		    							fparentUser);
			    		    					context.startActivity(intent);
		    		    					}
		    		    				}
		    		    		});
        					}
							tvp2.setText(pinfo.getChildreninfo().get(position).getParentinfo().get(1).getRelation());

							llp3.setVisibility(LinearLayout.VISIBLE);
							// The third parent record, entry 2, fills slot 3.
							String uid3 = pinfo.getChildreninfo().get(position).getParentinfo().get(2).getUid();
							Contacts parent_user3;
							if (MyApp.root_org != null) {
								parent_user3 = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid3);
							} else {
								parent_user3 = DatabaseControler.getInstance().getContactsInfo(uid3,MyApp.userInfo.getUid());
							}
        					
							if (parent_user3 == null) {
        						imgp3.setImageResource(MyApp.defaultIconResId);
        						llp3.setOnClickListener(new OnClickListener() {
        							@Override
        							public void onClick(View v) {
        								Toast.makeText(context, "无法查看，该用户不是您的联系人", Toast.LENGTH_SHORT).show();
        							}
        						});
        					} else {
        						String iconPath=LDAPControler.createUserIconPath(uid3);
        						LDAPControler.getInstance().asyncGetUserIcon(uid3, iconPath, imgp3);
        						final Contacts fparentUser =parent_user3;
        						llp3.setOnClickListener(new OnClickListener(){
		    		    				@Override
		    		    				public void onClick(View v){
		    		    					if(LoginControler.checkIsElggLogin()){
			    		    					Intent intent = new Intent(context,
			    		    							ScreenContactDetail.class);
			    		    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			    		    							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		    					intent.putExtra(FragmentContactDetail.CONTACT,
			    		    							fparentUser);
			    		    					context.startActivity(intent);
		    		    					}
		    		    				}
		    		    		});
        					}
							tvp3.setText(pinfo.getChildreninfo().get(position).getParentinfo().get(2).getRelation());

							// The last slot holds the add button, drawn as its background over a
							// transparent image.
							llp4.setVisibility(LinearLayout.VISIBLE);
        					imgp4.setBackgroundResource(R.drawable.btn_mp_add_sel);
        					imgp4.setImageResource(R.color.transparent);
        					tvp4.setText(context.getResources().getString(R.string.add_new_parent));

        					llp4.setOnClickListener(new OnClickListener() {
        						@Override
        						public void onClick(View v) {
        							Intent ii = new Intent(context,ScreenWebBrowser.class);
        							ii.putExtra("url", URLUtils.changeURL("https://portal.example/ICT2Echild/modules/basicmgr/appleRegister.php?&uid=&cid=", MyApp.userInfo.getUid(), MyApp.userInfo.getEguid(), MyApp.userInfo.getAuthToken(), "", "", MyApp.currentChildId, false));
        							ii.putExtra("title", "");
        							context.startActivity(ii);
        						}
        					});
        				}else if (pacount >= 4){
        					// Four or more parents: only entries 0 to 3 are shown, every slot
        					// holds a parent and no add button is offered. Unresolved parents here
        					// get a different toast text than in the smaller cases.
        					llp1.setVisibility(LinearLayout.VISIBLE);
							String uid1 = pinfo.getChildreninfo().get(position).getParentinfo().get(0).getUid();
							Contacts parent_user1;
							if (MyApp.root_org != null) {
								parent_user1 = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid1);
							} else {
								parent_user1 = DatabaseControler.getInstance().getContactsInfo(uid1,MyApp.userInfo.getUid());
							}
							if (parent_user1==null) {
        						imgp1.setImageResource(MyApp.defaultIconResId);
        						llp1.setOnClickListener(new OnClickListener() {
        							@Override
        							public void onClick(View v) {
        								Toast.makeText(context, "无法获取该用户信息", Toast.LENGTH_SHORT).show();
        							}
        						});
        					} else {
        						String iconPath=LDAPControler.createUserIconPath(uid1);
        						LDAPControler.getInstance().asyncGetUserIcon(uid1, iconPath, imgp1);
        						final Contacts fparentUser =parent_user1;
        						llp1.setOnClickListener(new OnClickListener(){
		    		    				@Override
		    		    				public void onClick(View v){
		    		    					if(LoginControler.checkIsElggLogin()){
			    		    					Intent intent = new Intent(context,
			    		    							ScreenContactDetail.class);
			    		    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			    		    							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		    					intent.putExtra(FragmentContactDetail.CONTACT,
			    		    							fparentUser);
			    		    					context.startActivity(intent);
		    		    					}
		    		    				}
		    		    		});
        					}
							tvp1.setText(pinfo.getChildreninfo().get(position).getParentinfo().get(0).getRelation());

							llp2.setVisibility(LinearLayout.VISIBLE);
							String uid2 = pinfo.getChildreninfo().get(position).getParentinfo().get(1).getUid();
							Contacts parent_user2;
							if (MyApp.root_org != null) {
								parent_user2 = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid2);
							} else {
								parent_user2 = DatabaseControler.getInstance().getContactsInfo(uid2,MyApp.userInfo.getUid());
							}
        					
							if (parent_user2==null) {
        						imgp2.setImageResource(MyApp.defaultIconResId);
        						llp2.setOnClickListener(new OnClickListener() {
        							@Override
        							public void onClick(View v) {
        								Toast.makeText(context, "无法获取该用户信息", Toast.LENGTH_SHORT).show();
        							}
        						});
        					} else {
        						String iconPath=LDAPControler.createUserIconPath(uid2);
        						LDAPControler.getInstance().asyncGetUserIcon(uid2, iconPath, imgp2);
        						final Contacts fparentUser =parent_user2;
        						llp2.setOnClickListener(new OnClickListener(){
		    		    				@Override
		    		    				public void onClick(View v){
		    		    					if(LoginControler.checkIsElggLogin()){
			    		    					Intent intent = new Intent(context,
			    		    							ScreenContactDetail.class);
			    		    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			    		    							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		    					intent.putExtra(FragmentContactDetail.CONTACT,
			    		    							fparentUser);
			    		    					context.startActivity(intent);
		    		    					}
		    		    				}
		    		    		});
        					}
							tvp2.setText(pinfo.getChildreninfo().get(position).getParentinfo().get(1).getRelation());

							llp3.setVisibility(LinearLayout.VISIBLE);
							String uid3 = pinfo.getChildreninfo().get(position).getParentinfo().get(2).getUid();
							Contacts parent_user3;
							if (MyApp.root_org != null) {
								parent_user3 = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid3);
							} else {
								parent_user3 = DatabaseControler.getInstance().getContactsInfo(uid3,MyApp.userInfo.getUid());
							}
        					
							if (parent_user3==null) {
        						imgp3.setImageResource(MyApp.defaultIconResId);
        						llp3.setOnClickListener(new OnClickListener() {
        							@Override
        							public void onClick(View v) {
        								Toast.makeText(context, "无法获取该用户信息", Toast.LENGTH_SHORT).show();
        							}
        						});
        					} else {
        						String iconPath=LDAPControler.createUserIconPath(uid3);
        						LDAPControler.getInstance().asyncGetUserIcon(uid3, iconPath, imgp3);
        						final Contacts fparentUser =parent_user3;
        						llp3.setOnClickListener(new OnClickListener(){
			    		    				@Override
			    		    				public void onClick(View v){
			    		    					if(LoginControler.checkIsElggLogin()){
				    		    					Intent intent = new Intent(context,
				    		    							ScreenContactDetail.class);
				    		    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				    		    							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    		    					intent.putExtra(FragmentContactDetail.CONTACT,
				    		    							fparentUser);
				    		    					context.startActivity(intent);
			    		    					}
			    		    				}
			    		    		});
        					}
							tvp3.setText(pinfo.getChildreninfo().get(position).getParentinfo().get(2).getRelation());

							llp4.setVisibility(LinearLayout.VISIBLE);
							// The fourth parent record, entry 3, fills slot 4; any further entries
							// are never displayed.
							String uid4 = pinfo.getChildreninfo().get(position).getParentinfo().get(3).getUid();
							Contacts parent_user4;
							if (MyApp.root_org != null) {
								parent_user4 = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid4);
							} else {
								parent_user4 = DatabaseControler.getInstance().getContactsInfo(uid4,MyApp.userInfo.getUid());
							}
        					
							if (parent_user4==null) {
        						imgp4.setImageResource(MyApp.defaultIconResId);
        						llp4.setOnClickListener(new OnClickListener() {
			    		    				@Override
			    		    				public void onClick(View v) {
			    		    					Toast.makeText(context, "无法获取该用户信息", Toast.LENGTH_SHORT).show();
			    		    				}
			    		    			});
        					} else {
        						String iconPath=LDAPControler.createUserIconPath(uid4);
        						LDAPControler.getInstance().asyncGetUserIcon(uid4, iconPath, imgp4);
        						final Contacts fparentUser =parent_user4;
        						llp4.setOnClickListener(new OnClickListener(){
		    		    				@Override
		    		    				public void onClick(View v){
		    		    					if(LoginControler.checkIsElggLogin()){
			    		    					Intent intent = new Intent(context,
			    		    							ScreenContactDetail.class);
			    		    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			    		    							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		    					intent.putExtra(FragmentContactDetail.CONTACT,
			    		    							fparentUser);
			    		    					context.startActivity(intent);
		    		    					}
		    		    				}
		    		    		});
        					}
							tvp4.setText(pinfo.getChildreninfo().get(position).getParentinfo().get(3).getRelation());
        				}
        			}
        			break;
        		// Staff role: no arrows, the person's name, a fixed role label, and the signed-in
        		// user's own icon, which opens their contact detail.
        		case 2://教职工
        			imgleft.setVisibility(LinearLayout.GONE);
        			imgright.setVisibility(LinearLayout.GONE);
        			tvchild.setText(pinfo.getName());
        			// Same uid fallback as the users branch: LibApplication.userInfo is used only
        			// when MyApp.userInfo has no uid and checkIsElggLogin holds.
        			String uid2=MyApp.userInfo.getUid();
    	            if(uid2==null&&LoginControler.checkIsElggLogin()){
    	            	uid2=LibApplication.userInfo.getUid();
    	            }
        			tvage.setVisibility(TextView.VISIBLE);
        			tvage.setText("教职工");
        			// The icon path is built from the same uid that is fetched, the fallback's too.
        			String iconPath2=LDAPControler.createUserIconPath(uid2);
        			LDAPControler.getInstance().asyncGetUserIcon(uid2,iconPath2,imgchild);
        			imgchild.setOnClickListener(new OnClickListener(){
        				@Override
        				public void onClick(View v){
        					if(LoginControler.checkIsElggLogin()){
        						Intent intent = new Intent(context,
        								ScreenContactDetail.class);
        						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
        						intent.putExtra(FragmentContactDetail.CONTACT,
        								MyApp.userInfo.getUser());
        						context.startActivity(intent);
        					}
        				}
        			});
        			break;
        		// Dutype 3 shows the name and the user's own icon. The label and the click target
        		// depend on whether pinfo has any class info.
        		case 3:
        			imgleft.setVisibility(LinearLayout.GONE);
        			imgright.setVisibility(LinearLayout.GONE);
        			tvchild.setText(pinfo.getName());
        			String uid3=MyApp.userInfo.getUid();
    	            if(uid3==null&&LoginControler.checkIsElggLogin()){
    	            	uid3=LibApplication.userInfo.getUid();
    	            }
    	            String iconPath3=LDAPControler.createUserIconPath(uid3);
        			LDAPControler.getInstance().asyncGetUserIcon(uid3,iconPath3,imgchild);
        			// With at least one class, only the first class name is shown and the icon
        			// opens a class detail web page. Without any, a fixed label is shown and the
        			// icon opens the user's own contact detail.
        			if (pinfo.getClassinfo().size() > 0) {
        				tvage.setVisibility(TextView.VISIBLE);
        				tvage.setText(pinfo.getClassinfo().get(0).getClassname());
        				imgchild.setOnClickListener(new OnClickListener(){
        					@Override
        					public void onClick(View v){
        						// This web listener has no checkIsElggLogin guard, unlike the
        						// contact-detail listeners.
        						Intent i=new Intent(context,ScreenWebBrowser.class);
        						i.putExtra("url", URLUtils.changeURL("https://portal.example/childqing/web/index.php?r=admin/classdetail/index&uid=&auth_token=&eguid=", MyApp.userInfo.getUid(),
        								MyApp.userInfo.getEguid(), MyApp.userInfo.getAuthToken(), "", "", MyApp.currentChildId,
        								false));
        						i.putExtra("title","");
        						context.startActivity(i);
        					}
        				});
        			} else {
        				tvage.setVisibility(TextView.VISIBLE);
        				tvage.setText("教师");
        				imgchild.setOnClickListener(new OnClickListener(){
        					@Override
        					public void onClick(View v){
        						if(LoginControler.checkIsElggLogin()){
        							Intent intent = new Intent(context,
        									ScreenContactDetail.class);
        							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
        							intent.putExtra(FragmentContactDetail.CONTACT,
        									MyApp.userInfo.getUser());
        							context.startActivity(intent);
        						}
        					}
        				});
        			}
        			break;
        		// Dutype 4 shows a fixed label, and the icon opens the class list web page on
        		// every click, with no login check.
        		case 4:
        			imgleft.setVisibility(LinearLayout.GONE);
        			imgright.setVisibility(LinearLayout.GONE);
        			tvchild.setText(pinfo.getName());
        			String uid4=MyApp.userInfo.getUid();
    	            if(uid4==null&&LoginControler.checkIsElggLogin()){
    	            	uid4=LibApplication.userInfo.getUid();
    	            }
        			String iconPath4=LDAPControler.createUserIconPath(uid4);
        			LDAPControler.getInstance().asyncGetUserIcon(uid4,iconPath4,imgchild);
        			tvage.setVisibility(TextView.VISIBLE);
        			tvage.setText("园长");
        			imgchild.setOnClickListener(new OnClickListener(){
        				@Override
        				public void onClick(View v){
        					Intent i=new Intent(context,ScreenWebBrowser.class);
        					i.putExtra("url", URLUtils.changeURL("https://portal.example/childqing/web/index.php?r=admin/classlist/index&uid=&auth_token=&eguid=", MyApp.userInfo.getUid(),
        							MyApp.userInfo.getEguid(), MyApp.userInfo.getAuthToken(), "", "", MyApp.currentChildId,
        							false));
        					i.putExtra("title","");
        					context.startActivity(i);
        				}
        			});
        			break;
        		// Dutype 5 shows the icon and contact detail as for staff, but tvage ends up
        		// INVISIBLE, which hides it while keeping its space in the layout, unlike GONE.
        		case 5:
        			imgleft.setVisibility(LinearLayout.GONE);
        			imgright.setVisibility(LinearLayout.GONE);
        			tvchild.setText(pinfo.getName());
        			String uid5=MyApp.userInfo.getUid();
    	            if(uid5==null&&LoginControler.checkIsElggLogin()){
    	            	uid5=LibApplication.userInfo.getUid();
    	            }
        			String iconPath5=LDAPControler.createUserIconPath(uid5);
        			LDAPControler.getInstance().asyncGetUserIcon(uid5,iconPath5,imgchild);
        			imgchild.setOnClickListener(new OnClickListener(){
        				@Override
        				public void onClick(View v){
        					if(LoginControler.checkIsElggLogin()){
        						Intent intent = new Intent(context,
        								ScreenContactDetail.class);
        						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
        						intent.putExtra(FragmentContactDetail.CONTACT,
        								MyApp.userInfo.getUser());
        						context.startActivity(intent);
        					}
        				}
        			});
        			tvage.setVisibility(TextView.INVISIBLE);
        			break;
        	}
        }
        ((ViewPager) view).addView(imageLayout);
        // The returned key is the same view just added to the pager; isViewFromObject compares
        // against it by identity, and destroyItem later removes it.
        return imageLayout;
    }

    /**
     * object is the view that instantiateItem returned, so the cast holds and removing it detaches
     * exactly that page.
     */
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    
    /**
     * Builds image options that use the default icon as stub, empty-uri and failure image, with
     * memory caching. true gives only those; false also scales EXACTLY and rounds corners with a
     * radius of 30 passed through DisplayUtils.dip2px. The only call passes false. Because the
     * parameter is a boxed Boolean, a null argument would throw on unboxing.
     */
    private DisplayImageOptions setImageOptions(Boolean isUserIcon){
        DisplayImageOptions mDisplayImageOptions=null;
        // The 0 never reaches the builder: both branches replace it with MyApp.defaultIconResId
        // first.
        int defaultImageId=0;
		if (isUserIcon) {
			defaultImageId = MyApp.defaultIconResId;
			mDisplayImageOptions = new DisplayImageOptions.Builder()
					.showStubImage(defaultImageId) // 加载过程中显示的图片
					.showImageForEmptyUri(defaultImageId) // 如果uri为空或无效显示的图片
					.showImageOnFail(defaultImageId) // 加载失败显示的图片
					.cacheInMemory(true)// 在内存中缓存
					.build();
		} else {
			int cornerRadiusPixels=DisplayUtils.dip2px(context,30);
			defaultImageId = MyApp.defaultIconResId;
			mDisplayImageOptions = new DisplayImageOptions.Builder()
			.showStubImage(defaultImageId) // 加载过程中显示的图片
			.showImageForEmptyUri(defaultImageId) // 如果uri为空或无效显示的图片
			.showImageOnFail(defaultImageId) // 加载失败显示的图片
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheInMemory(true)// 在内存中缓存
			.displayer(new RoundedBitmapDisplayer(cornerRadiusPixels))// 设置成圆角图片 
			.build();
		}

		return mDisplayImageOptions;
    }
    
    /**
     * Returns the time since birthdays as whole years, months and days, joined with fixed unit
     * words. It returns an empty string for null or empty input, a parse failure, or a birth
     * moment that is not before now.
     */
    private String CaculateAge(String birthdays){
        String age="";
        if(StringUtils.isNullOrEmpty(birthdays)) return age;
        try {
            // The date is parsed to midnight in the default time zone, so a birthday of today
            // already lies in the past and yields 0 years, 0 months, 0 days. The default parser is
            // lenient and rolls out-of-range fields over instead of rejecting them.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date bt = df.parse(birthdays);
            Calendar ca = Calendar.getInstance();
            ca.setTime(bt);
            //得到年月日
            int bir_year = ca.get(Calendar.YEAR);
            int bir_month = ca.get(Calendar.MONTH);
            int bir_day = ca.get(Calendar.DATE);
            // The same variable is reused for the current date.
            ca =Calendar.getInstance();
            int cur_year = ca.get(Calendar.YEAR);
            int cur_month = ca.get(Calendar.MONTH);
            int cur_day = ca.get(Calendar.DATE);
            long t1=bt.getTime();
            long t2=(new Date()).getTime();
            // A birth moment at or after now skips the calculation and leaves age empty.
            if((t2-t1)>0){
            	int end_day = 0, end_month=0, end_year=0;
            	// When the birth day of the month is not yet reached, one month is borrowed and
            	// counted as a fixed 30 days.
            	if(cur_day >= bir_day){
            		end_day = cur_day - bir_day;
            		if(cur_month >= bir_month){
            			end_month = cur_month - bir_month;
            			end_year = cur_year - bir_year;
            		}else{
            			// When the birth month is not yet reached, one year is borrowed. Born in
            			// month index 8 and now at index 2, this gives 2 - 8 + 12 = 6 months and
            			// one year fewer.
            			end_month = cur_month - bir_month + 12;
            			end_year = (cur_year-1) - bir_year;
            		}
            	}else{
            		// Example: born on day 20 of month index 4, today is day 10 of month index 2,
            		// three calendar years later. end_day = 10 - 20 + 30 = 20, the current month
            		// drops to 1, and since 1 < 4, end_month = 1 - 4 + 12 = 9 and end_year = 3 - 1
            		// = 2, giving 2 years 9 months 20 days.
            		end_day = cur_day - bir_day + 30;
            		cur_month = cur_month-1;
            		// Borrowing a month from January (index 0) wraps to December (index 11) of the
            		// previous year.
            		if(cur_month < 0){
            			cur_year = cur_year - 1;
            			cur_month = cur_month + 12;
            		}
            		if(cur_month >= bir_month){
            			end_month = cur_month - bir_month;
            			end_year = cur_year - bir_year;
            		}else{
            			end_month = cur_month - bir_month + 12;
            			end_year = (cur_year-1) - bir_year;
            		}
            	}
            	// The three numbers are concatenated with their unit words, without padding.
            	age = end_year + "岁" + end_month + "个月" + end_day +"天";
            }
        } catch (ParseException e) {
        }
        // A ParseException leaves age as the empty string, so callers never see an exception.
        return age;
    }
}

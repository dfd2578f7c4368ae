/*
 * Renders a class contact list that mixes Group header entries and GroupItem person rows in one
 * list of Objects, for a PinnedSectionListView. getItemViewType splits entries into header and
 * item types, and isItemViewTypePinned pins the header type, so the current group header stays at
 * the top while scrolling. Each person row shows an avatar and a name. Depending on role and
 * birthday status, it also shows a job, nothing, a tappable birthday icon, or the "已祝福" label.
 * Tapping the icon reads the GroupItem kept in its tag and either opens the birthday web page or
 * shows a toast.
 */
package com.valvivo.ieepteacher.business_modules.myclass.adaper;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.myclass.entity.Group;
import com.valvivo.ieepteacher.business_modules.myclass.entity.GroupItem;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.util.GlideUtil;
import com.valvivo.ieepteacher.util.WebViewUtil;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.List;

public class ClassContactAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{
	private static final String TAG="ClassContactAdapter";
	Context context;
	/**
	 * Held by reference from the constructor. Entries are expected to be Group or GroupItem,
	 * because getView and getItemViewType branch on exactly those types.
	 */
	List<Object> mDatas;
	private static final int ITEM_VIEW_TYPE_HEADER = 0;
	private static final int ITEM_VIEW_TYPE_ITEM = 1;
	
	public ClassContactAdapter(Context context,List<Object> datas){
		this.context = context;
		this.mDatas = datas;
	}
	
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Object item = mDatas.get(position);
		if(item instanceof Group){//分组
			// Reusing convertView without checking its layout works because the list only recycles
			// a view into a position of the same type, and getItemViewType separates Group from
			// everything else.
			if(convertView == null){
				convertView = View.inflate(context, R.layout.item_class_contacts_group, null);
			}
			TextView tvKindName = (TextView) convertView.findViewById(R.id.tv_kind_name);
			TextView tvKindInfo = (TextView) convertView.findViewById(R.id.tv_kind_info);

			Group g = (Group) item;
			tvKindName.setText(g.getName());
			tvKindInfo.setText(g.getInfo());
		}else if(item instanceof GroupItem){//组内容
			if(convertView == null){
				convertView = View.inflate(context, R.layout.item_class_contacts, null);
			}
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_contact_item_name);
			ImageView avatar = (ImageView) convertView.findViewById(R.id.iv_contact_item_icon);
			final ImageView ivBirthday = (ImageView) convertView.findViewById(R.id.iv_contact_item_birthday);
			TextView tvInfo = (TextView) convertView.findViewById(R.id.tv_contact_item_info);
			// The listener reads the item from the icon's tag instead of capturing g. The tag is
			// reset on every bind, so a recycled row always acts on the item it currently shows.
			ivBirthday.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GroupItem g = (GroupItem) ivBirthday.getTag();
					if("1".equals(g.getBirthdaystatus())){
						go2BirthdayPage(g);
					}else if("2".equals(g.getBirthdaystatus())){
						((BaseActivity)context).showToast("生日已祝福！");
					}

				}
			});

			GroupItem g = (GroupItem) item;
			GlideUtil.loadCircleImage(g.getAvatar(),avatar);
			tvName.setText(g.getRealname());
			// Cleared first because a recycled row may still hold text from an earlier item. Only
			// role "1" (job) and status "2" (blessed label) write it again.
			tvInfo.setText("");
			if("1".equals(g.getRole())){//角色1 显示职务，不显示生日
				ivBirthday.setVisibility(View.GONE);
				tvInfo.setText(g.getJob());
			}else if("0".equals(g.getBirthdaystatus())){
				ivBirthday.setVisibility(View.GONE);
			} else if("1".equals(g.getBirthdaystatus())){
				ivBirthday.setVisibility(View.VISIBLE);
			} else if("2".equals(g.getBirthdaystatus())){
				ivBirthday.setVisibility(View.GONE);
				tvInfo.setText("已祝福");
			}
			// Must run on every bind: the click listener above depends on this tag to find the
			// current item.
			ivBirthday.setTag(g);
		}

		return convertView;
	}


	// Fills the birthday user's {ids}, {names} and {births} into the (possibly stored) template URL
	private void go2BirthdayPage(GroupItem g){
		String url = AppConfig.MAIN_GATEWAY + "Communicate/Birthday_Temp?kid={kid}&client={client}&appver={appver}&uid={uid}&hxuid={hxuid}&role={role}&cid={cid}&ids={ids}&names={names}&births={births}&key={key}";
		// A saved "birthday_url" preference replaces the built-in template. The default is used
		// only when none is stored.
		url = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("birthday_url",url);
		// The name is URL-encoded; ids and births are put in as they are. A null uid, realname or
		// birthday makes it throw.
		url = url.replace("{ids}",g.getUid()).replace("{names}",Uri.encode(g.getRealname())).replace("{births}",g.getBirthday());
		// Placeholders other than the three filled above reach the browser call unchanged.
		WebViewUtil.getInstance().openWebBrowser(context,url,null);
	}



	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Anything that is not a Group, including unexpected types, counts as an item row.
		return (getItem(position) instanceof Group ? ITEM_VIEW_TYPE_HEADER
				: ITEM_VIEW_TYPE_ITEM);
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only headers are pinned. With two view types, type 0 pins and type 1 scrolls normally.
		return viewType == ITEM_VIEW_TYPE_HEADER;
	}


}

/*
 * Shows a contact's details for the uid passed in the "uid" intent extra. onCreate binds the views
 * and init builds the list with an avatar and name header, hides it behind a loading view, and
 * asks ClassViewModel for the contact. The reply goes through AsyncRefreshUIHelper, which fills
 * mDatas and shows the list. The adapter holds the same mDatas list, which the item click listener
 * also reads. Tapping the phone row offers a call or an SMS, each with its own confirmation, and
 * tapping the health record row opens a web page.
 */
package com.valvivo.ieepteacher.business_modules.myclass.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.me.adapter.MeInfoAdapter;
import com.valvivo.ieepteacher.business_modules.me.entity.MeInfoItem;
import com.valvivo.ieepteacher.business_modules.myclass.ClassViewModel;
import com.valvivo.ieepteacher.business_modules.myclass.entity.ContactInfo;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.util.WebViewUtil;

import java.util.ArrayList;

/**
 *  通讯录-详细资料界面
 */
public class ContactInfoActivity extends BaseActivity{

    private ListView lvContactInfo;

    private ImageView ivLeft;
    private TextView tvTitle;

    /**
     * The same list object is handed to MeInfoAdapter, so adding rows and calling
     * notifyDataSetChanged is enough to refresh the list.
     */
    private ArrayList<MeInfoItem> mDatas;// 数据
    private LoadingControlView loadingControlView;

    /**
     * Stays null until a successful reply; the health record row that reads it is only added after
     * that.
     */
    private ContactInfo contactInfo;

    /**
     * Index 0 means call and index 1 means SMS, matching the which value in the choice dialog.
     */
    String[] phonedialog = {"打电话", "发短信"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);

        lvContactInfo = (ListView) findViewById(R.id.lv_contact_info);
        tvTitle = (TextView) findViewById(R.id.navigation_title);
        ivLeft = (ImageView) findViewById(R.id.navigation_left_iv);
        loadingControlView = (LoadingControlView) findViewById(R.id.loadingControlView);
        init();
    }


    /**
     * 初始化设置
     */
    private void init() {
        tvTitle.setText("详细资料");
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        mDatas = new ArrayList<>();
        View header = View.inflate(this, R.layout.block_contact_info_header, null);
        final ImageView ivAvatar = (ImageView) header.findViewById(R.id.iv_contact_info_header);
        final TextView tvName = (TextView) header.findViewById(R.id.tv_contact_info_name);
        // The header takes list position 0, so each row sits one position after its index in
        // mDatas.
        lvContactInfo.addHeaderView(header);
        final MeInfoAdapter adapter = new MeInfoAdapter(this, mDatas);
        lvContactInfo.setAdapter(adapter);
        lvContactInfo.setOnItemClickListener(onItemClickListener);
        // The list stays hidden until data arrives, while the loading view covers the screen.
        lvContactInfo.setVisibility(View.GONE);
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);


        String touid = getIntent().getStringExtra("uid");
        ClassViewModel.getInstance().viewInfo(touid, new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, final Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(ContactInfoActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        // A code of 0 takes the success path; any other code shows the server
                        // message.
                        if (code == 0) {
                            contactInfo = (ContactInfo) obj;
                            String gender = contactInfo.getGender();
                            // Gender code "3" is shown as male and "2" as female; any other value
                            // is shown as it is.
                            if ("3".equals(gender)) {
                                gender = "男";
                            } else if ("2".equals(gender)) {
                                gender = "女";
                            }
                            // Rows are added in a fixed order, and the click listener later finds
                            // them by label text, not by index.
                            mDatas.add(new MeInfoItem("性别", gender, null, false, false, false, true));
                            mDatas.add(new MeInfoItem("账号", contactInfo.getAccount(), null, false, false, false, true));
                            mDatas.add(new MeInfoItem("生日", contactInfo.getBirthday(), null, false, false, false, true));
                            mDatas.add(new MeInfoItem("联系电话", contactInfo.getTelephone(), null, false, true, false, true));
                            // The health record row is added only for role "2".
                            if ("2".equals(contactInfo.getRole())) {
                                mDatas.add(new MeInfoItem("健康档案", "", null, false, true, false, false));
                            }
                            adapter.notifyDataSetChanged();


                            Glide.with(AppContext.getInstance()).load(contactInfo.getAvatar()).into(ivAvatar);
                            tvName.setText(contactInfo.getRealname());
                            lvContactInfo.setVisibility(View.VISIBLE);

                        } else {
                            showToast(message);
                        }
                        // The loading view is removed on both success and failure; on failure the
                        // list stays hidden.
                        loadingControlView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * 点击监听
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            UtilsLog.e("ContactInfoActivity", "position = " + i);

            // Position 0 is the header; e.g. tapping position 4 reads mDatas[3], the phone row.
            if (i == 0) {
                // header
            }else {


            final MeInfoItem item = mDatas.get(i-1);
            String name = item.getName();
            // Matching is by the label string, so these strings must stay identical to the ones
            // used when the rows were built.
            if (name.equals("联系电话")) {
                showDialog("请选择联系方式", phonedialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // The empty-number check runs after the user picks call or SMS, so the
                        // choice dialog appears even with no number.
                        if (item.getInfo() == null || item.getInfo().length() == 0) {

                            showToast("该用户没有填写手机号码，抱歉");

                        } else {


                        if (which == 0) {
                            showDialog("打电话", "确定拨打电话吗？", "拨打", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // ACTION_CALL places the call at once instead of opening the
                                    // dialer, which on Android needs the CALL_PHONE permission.
                                    Uri uri = Uri.parse("tel:" + item.getInfo());
                                    Intent it = new Intent(Intent.ACTION_CALL, uri);
                                    startActivity(it);

                                }
                            });


                        } else {
                            showDialog("发信息", "确定发送信息吗？", "发送", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // An smsto: URI with ACTION_SENDTO opens a messaging app
                                    // addressed to the number.
                                    Uri uri = Uri.parse("smsto:" + item.getInfo());
                                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                                    startActivity(it);
                                }
                            });

                        }
                        }
                        // The choice dialog is dismissed in every branch, including the
                        // empty-number toast.
                        dialog.dismiss();
                    }
                }, -1);
            }else if (name.equals("健康档案")) {

                // The "&touid=" suffix needs the health URL to already carry a query string.
                WebViewUtil.getInstance().openWebBrowser(ContactInfoActivity.this, contactInfo.getChild_health_url() + "&touid="+contactInfo.getUid(), null);
            }
            }
        }
    };
}

/*
 * Shows the user's profile as a list and edits one field per tap. A tap maps the row's name to a
 * dialog or picker, the change is written into the shared Account object, and updateInfo submits
 * the whole account. The account is loaded from SharedPreferencesHelper once in onCreate and is
 * the only source refresh() builds rows from. On success it is saved back; on failure it is
 * reloaded, which discards the unsaved edit. Avatars take a separate path: the image chooser, then
 * a file upload, then a second request that sets the uploaded address as the avatar.
 */
package com.valvivo.ieepteacher.business_modules.me.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.photo.imagechooser.imageloader.ImageFolderActivity;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.me.MeViewModel;
import com.valvivo.ieepteacher.business_modules.me.adapter.MeInfoAdapter;
import com.valvivo.ieepteacher.business_modules.me.entity.MeInfoItem;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.ViewModel;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.entity.Account;


import java.util.ArrayList;

/**
 * 详细资料：头像、姓名、性别、生日、联系电话、个人简介，点一行修改
 */
public class MeInfoActivity extends BaseActivity {

    @ViewInject(R.id.navigation_title)
    private TextView tv_title;

    @ViewInject(R.id.navigation_left_iv)
    private ImageView btn_left;

    @ViewInject(R.id.lv_me_info)
    private ListView listView;

    private MeInfoAdapter adapter;
    /**
     * The same list object is handed to the adapter. refresh() clears and refills it in place, so
     * the adapter sees the new rows after notifyDataSetChanged.
     */
    private ArrayList<MeInfoItem> items = new ArrayList<MeInfoItem>();
    /**
     * Working copy of the account. Field edits are applied here before the server replies, so
     * between a dialog and the reply it can hold values that are not yet saved.
     */
    private Account account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_info);
        ViewUtils.inject(this);

        tv_title.setText("详细资料");
        btn_left.setVisibility(View.VISIBLE);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Must be loaded before the refresh() call at the end of onCreate, which reads it.
        account = SharedPreferencesHelper.getAccount();
        adapter = new MeInfoAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Dispatch goes by the row's displayed name, so renaming a row in refresh() needs
                // the same change in onItemSelect.
                onItemSelect(items.get(i).getName());
            }
        });
        refresh();
    }

    /**
     * 按账号信息重排各行
     */
    private void refresh() {
        // Gender code "3" is displayed as 男 and "2" as 女. Any other value, including null, is
        // displayed unchanged.
        String gender = account.getGender();
        if ("3".equals(gender)) {
            gender = "男";
        } else if ("2".equals(gender)) {
            gender = "女";
        }
        // The account name comes from the app-wide preferences, not from Account, and onItemSelect
        // has no branch for its row, so tapping it does nothing.
        String userName = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("account", "");

        // Clearing and refilling in a fixed order keeps position i matched to items.get(i), which
        // the click listener relies on.
        items.clear();
        items.add(new MeInfoItem("头像", null, account.getAvatar(), false, true, true, false));
        items.add(new MeInfoItem("姓名", account.getRealname(), null, true, true, false, true));
        items.add(new MeInfoItem("账号", userName, null, false, false, false, true));
        items.add(new MeInfoItem("性别", gender, null, false, true, false, true));
        items.add(new MeInfoItem("生日", account.getBirthday(), null, false, true, false, true));
        items.add(new MeInfoItem("联系电话", account.getTelephone(), null, false, true, false, true));
        items.add(new MeInfoItem("个人简介", account.getIeep_info(), null, true, true, false, true));
        adapter.notifyDataSetChanged();
    }

    private void onItemSelect(String name) {
        if (name.equals("头像")) {
            Intent intent = new Intent(this, ImageFolderActivity.class);
            // Request code 1 is the value onActivityResult checks for. choose_type and save_dir
            // are passed to the chooser as extras.
            intent.putExtra("choose_type", 1);
            intent.putExtra("save_dir", AppConfig.DIR_IMAGE);
            startActivityForResult(intent, 1);
        } else if (name.equals("姓名")) {
            showEditDialog("修改名字", account.getRealname(), InputType.TYPE_CLASS_TEXT, new OnEditListener() {
                @Override
                public void onEdit(String text) {
                    // Input was trimmed in showEditDialog, so a name made only of spaces also
                    // arrives empty and is refused here without a request.
                    if (text.length() == 0) {
                        showToast("姓名不能为空");
                        return;
                    }
                    account.setRealname(text);
                    updateInfo();
                }
            });
        } else if (name.equals("性别")) {
            showDialog("性别", new String[]{"男", "女"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    // Picker index 0 (男) stores "3", and index 1 (女) stores "2".
                    account.setGender(which == 0 ? "3" : "2");
                    updateInfo();
                }
            }, "3".equals(account.getGender()) ? 0 : "2".equals(account.getGender()) ? 1 : -1);
        } else if (name.equals("生日")) {
            // The default date 1990-01-01 is used when the birthday is null or does not start with
            // yyyy-MM-dd. The month is 0-based, as DatePickerDialog expects.
            int year = 1990, month = 0, day = 1;
            String birthday = account.getBirthday();
            // The pattern only requires a leading yyyy-MM-dd, so "1988-07-15 00:00:00" also
            // parses, giving year 1988, month index 6 and day 15.
            if (birthday != null && birthday.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                year = Integer.parseInt(birthday.substring(0, 4));
                month = Integer.parseInt(birthday.substring(5, 7)) - 1;
                day = Integer.parseInt(birthday.substring(8, 10));
            }
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // Writing the date back adds 1 to the 0-based month, so month index 6 becomes
                    // "1988-07-15". Any time part the old value had is dropped.
                    account.setBirthday(String.format("%04d-%02d-%02d", year, month + 1, day));
                    updateInfo();
                }
            }, year, month, day).show();
        } else if (name.equals("联系电话")) {
            showEditDialog("联系电话", account.getTelephone(), InputType.TYPE_CLASS_PHONE, new OnEditListener() {
                @Override
                public void onEdit(String text) {
                    // Unlike the name, the phone number and the introduction accept empty text and
                    // are submitted as they are.
                    account.setTelephone(text);
                    updateInfo();
                }
            });
        } else if (name.equals("个人简介")) {
            showEditDialog("个人简介", account.getIeep_info(),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, new OnEditListener() {
                        @Override
                        public void onEdit(String text) {
                            account.setIeep_info(text);
                            updateInfo();
                        }
                    });
        }
    }

    private interface OnEditListener {
        void onEdit(String text);
    }

    /**
     * 文字输入框，确定后回调去掉首尾空白的内容
     */
    private void showEditDialog(String title, String content, int inputType, final OnEditListener listener) {
        final EditText editText = new EditText(this);
        editText.setInputType(inputType);
        editText.setText(content);
        // Places the cursor at the end of the prefilled text.
        editText.setSelection(editText.getText().length());
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Text is trimmed before the callback, so every editor receives it without
                        // leading or trailing whitespace. The cancel button has no listener and
                        // calls nothing.
                        listener.onEdit(editText.getText().toString().trim());
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        alertDialog.show();
    }

    /**
     * 把改过的账号信息提交；成功后保存，失败时恢复为保存的信息
     */
    private void updateInfo() {
        // The whole Account is sent, not just the field that changed.
        showLoadingDialog("正在保存");
        MeViewModel.getInstance().updatePersonalInfoV3(account, new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(MeInfoActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        cancelLoadingDialog();
                        if (code == 0) {
                            // Only a confirmed account is written to preferences, which is what
                            // the failure branch reloads from.
                            SharedPreferencesHelper.saveAccountInfo(account);
                            showToast("修改成功");
                        } else {
                            // Reloading drops the edit made before the request, so the list shows
                            // the last saved values again.
                            account = SharedPreferencesHelper.getAccount();
                            showToast(message);
                        }
                        // Runs in both branches, so the rows always match the account as it stands
                        // after the reply.
                        refresh();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and RESULT_OK must match; a cancelled chooser leads to no upload.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The chooser returns paths joined by commas and only the first is uploaded:
            // "a.jpg,b.jpg" uploads a.jpg.
            String path = data.getStringExtra("choose_images").split(",")[0];
            uploadAvatar(path);
        }
    }

    /**
     * 换头像：取上传凭证，把图片传到文件服务器，再把图片地址设为头像
     */
    private void uploadAvatar(final String path) {
        showLoadingDialog("正在上传头像");
        // The remote name is avatar/<uid>_<current millis>.jpg, so every upload gets a fresh name.
        ViewModel.getInstance().uploadFile(path, "avatar/" + account.getUid() + "_" + System.currentTimeMillis() + ".jpg",
                new OnAppRequestListener() {
                    @Override
                    public void onAppRequest(int code, String message, Object obj) {
                        // On success the loading dialog stays open and setAvatar takes over, since
                        // that second request closes it. Here it is closed only on failure.
                        if (code == 0) {
                            // obj is taken to be the uploaded file's address string.
                            setAvatar((String) obj);
                            return;
                        }
                        cancelLoadingDialog();
                        showToast("头像上传失败");
                    }
                });
    }

    private void setAvatar(final String avatar) {
        MeViewModel.getInstance().uploadAvatar(avatar, new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(MeInfoActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        cancelLoadingDialog();
                        if (code == 0) {
                            // The local account changes only after the server accepts the new
                            // avatar. The other field edits change the account before the request
                            // instead.
                            account.setAvatar(avatar);
                            SharedPreferencesHelper.saveAccountInfo(account);
                            refresh();
                            showToast("头像已更换");
                        } else {
                            showToast(message);
                        }
                    }
                });
            }
        });
    }
}

/*
 * Hosts three child fragments under one title bar: a news list, an intro page shown in a web view,
 * and a contacts list, switched by hide/show in a single container. Only the news fragment is
 * added at start; the other two are added the first time their tab is picked, and currentTabIndex
 * records which one is showing. A delegate on the shared BackUploadManager forwards upload status
 * through mUploadHandler, which animates the upload icon and refreshes the news list when a post
 * completes. The right title button opens a popup that starts PublishNewsActivity with request
 * code 11, and onActivityResult refreshes the news list for matching results.
 */
package com.valvivo.ieepteacher.business_modules.myclass;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.myclass.activity.PublishNewsActivity;
import com.valvivo.ieepteacher.business_modules.myclass.entity.ClassNew;
import com.valvivo.ieepteacher.business_modules.myclass.fragment.ClassContactsFragment;
import com.valvivo.ieepteacher.business_modules.myclass.fragment.ClassIntroFragment;
import com.valvivo.ieepteacher.business_modules.myclass.fragment.ClassNewsFragment;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;
import com.valvivo.ieepteacher.util.TablineUtil;
import com.valvivo.ieepteacher.util.WebViewUtil;
import com.valvivo.kindergaten.upload.BackUploads.Activity.MyBackUploadActivity;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadDelegate;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadManager;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadResult;
import com.valvivo.kindergaten.upload.BackUploads.Model.BackUploadStatus;

public class ClassFragment extends BaseFragment {

    private TextView tvTitle;
    private TextView tvRight;
    private ImageView ivUploadState;
    private View tabline;
    /**
     * mTabs and fragments share indices: 0 news, 1 intro, 2 contacts. The tab listener, the back
     * arrow and the upload handler all cast by these positions.
     */
    private RadioButton[] mTabs;
    private BaseFragment[] fragments;
    /**
     * Starts at 0, which matches the news tab that init selects and adds.
     */
    private int currentTabIndex;
    private TablineUtil tablineUtil;
    private View layoutAddPost;
    private PopupWindow mPopupWindow;

    /**
     * onUploadStatus only posts a message here, so the icon and list changes run on the thread
     * that created this Handler, not on the thread that reports the status.
     */
    private Handler mUploadHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            BackUploadResult result = (BackUploadResult) message.obj;

            // Progress can arrive repeatedly, and the isupload guard in startUploadAnima keeps the
            // animation from restarting each time.
            if (result == BackUploadResult.Progress) {
                startUploadAnima();
            } else if (result == BackUploadResult.Post) {
                stopUploadAnima();
                ((ClassNewsFragment) fragments[0]).notifyNewsDataChanged();
            } else {
                stopUploadAnima();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class, container,
                false);
        tvTitle = (TextView) view.findViewById(R.id.navigation_title);
        tvRight = (TextView) view.findViewById(R.id.navigation_right_tv);
        ivUploadState = (ImageView) view.findViewById(R.id.iv_class_news_upload_state);
        // The back arrow starts hidden because the news tab is shown first. Its click steps the
        // intro page's web view back, which only makes sense while tab 1 is visible.
        iv_web_back = (ImageView) view.findViewById(R.id.iv_web_back);
        iv_web_back.setVisibility(View.INVISIBLE);
        iv_web_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClassIntroFragment f = (ClassIntroFragment) fragments[1];
                f.goBack();

            }
        });
        // init must run after the lookups above, because it uses tvTitle, tvRight and
        // ivUploadState.
        init(view);
        return view;
    }

    private void init(View view) {

        Account account = SharedPreferencesHelper.getAccount();
        tvTitle.setText(account.getCname());
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("发动态");
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdd();
            }
        });
        // The cast requires the host activity to be a BaseActivity, for both this call and
        // getPopupWindow in showAdd.
        ivUploadState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).openActivity(MyBackUploadActivity.class);
            }
        });

        mTabs = new RadioButton[3];
        mTabs[0] = (RadioButton) view.findViewById(R.id.rbtn_class_news);
        mTabs[1] = (RadioButton) view.findViewById(R.id.rbtn_class_intro);
        mTabs[2] = (RadioButton) view.findViewById(R.id.rbtn_class_contacts);
        mTabs[0].setOnClickListener(tabSelectListener);
        mTabs[1].setOnClickListener(tabSelectListener);
        mTabs[2].setOnClickListener(tabSelectListener);

        tabline = view.findViewById(R.id.tabline_class);
        tablineUtil = new TablineUtil();
        // Marks tab 0 to match the fragment added below; currentTabIndex is already 0.
        mTabs[0].setSelected(true);
        fragments = new BaseFragment[3];
        fragments[0] = new ClassNewsFragment();
        // Reads the intro URL from preferences, with an empty default, and passes it through
        // handleUrl. The intro fragment is created now but only attached when its tab is first
        // chosen.
        String url = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("class_situation_url", "");
        fragments[1] = ClassIntroFragment.newInstance(WebViewUtil.getInstance().handleUrl(url, null), null);
        fragments[2] = new ClassContactsFragment();

        FragmentTransaction trx = getChildFragmentManager()
                .beginTransaction();
        // commitAllowingStateLoss avoids the exception a plain commit throws once the state has
        // been saved.
        trx.add(R.id.fragment_container, fragments[0]).show(fragments[0])
                .commitAllowingStateLoss();

        // setDelegate holds one delegate on the singleton, so each new view replaces the previous
        // one. onDestroyView clears it.
        BackUploadManager.getInstance().setDelegate(new BackUploadDelegate() {
            @Override
            public void onUploadStatus(BackUploadStatus status) {
                UtilsLog.e("ClassFragment", "status result: " + status.result);
                Message message = mUploadHandler.obtainMessage();
                message.obj = status.result;
                mUploadHandler.sendMessage(message);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11 is the request code that showAdd uses. The result carries a serialized ClassNew under
        // "classnew", and only ftype "0" triggers a refresh and a switch to the news tab. Other
        // types are ignored.
        if (requestCode == 11) {
            if (resultCode == getActivity().RESULT_OK) {
                ClassNew classNew = (ClassNew) data.getSerializableExtra("classnew");
                String type = classNew.getFtype();
                if ("0".equals(type)) {
                    ((ClassNewsFragment) fragments[0]).notifyNewsDataChanged();
                    // performClick goes through tabSelectListener, so the tab line, the visible
                    // fragment and the back arrow all update together.
                    mTabs[0].performClick();
                }
            }
        }
    }

    View.OnClickListener tabSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view id that matches no case falls back to tab 0.
            int index = 0;
            switch (v.getId()) {
                case R.id.rbtn_class_news:
                    index = 0;
                    break;
                case R.id.rbtn_class_intro:
                    index = 1;
                    break;
                case R.id.rbtn_class_contacts:
                    index = 2;
                    break;
            }
            // Clicking the current tab again skips the transaction, but the selection flags below
            // are still reapplied.
            if (currentTabIndex != index) {
                // The argument is a fraction of the width: index 2 gives 2 * 1f / 3 ≈ 0.667. The
                // 1f forces float division, since 2 / 3 in integers would be 0.
                tablineUtil.setTablineMarginNoAnimate(tabline, index * 1f / 3);
                FragmentTransaction trx = getChildFragmentManager()
                        .beginTransaction();
                // Hides the fragment at the old currentTabIndex, so this must run before the index
                // is updated below.
                trx.hide(fragments[currentTabIndex]);
                // Lazy attach: a fragment is added to the container only on its first selection
                // and is hidden and shown after that.
                if (!fragments[index].isAdded()) {
                    trx.add(R.id.fragment_container, fragments[index]);
                }
                trx.show(fragments[index]).commitAllowingStateLoss();
            }
            mTabs[currentTabIndex].setSelected(false);
            mTabs[index].setSelected(true);
            currentTabIndex = index;
            // The back arrow is visible only while the intro tab, index 1, is shown.
            if (index == 1) {
                iv_web_back.setVisibility(View.VISIBLE);
            } else {
                iv_web_back.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * This flag is true while the animation runs, so repeated Progress messages do not reset the
     * drawable.
     */
    private boolean isupload = false;
    ImageView iv_web_back;

    private void startUploadAnima() {
        if (!isupload) {
            // The cast on the next line only works if animation_upload is an animation-list
            // drawable.
            ivUploadState.setImageResource(R.drawable.animation_upload);
            AnimationDrawable animationDrawable = (AnimationDrawable) ivUploadState.getDrawable();
            animationDrawable.start();
            isupload = true;
        }
    }

    private void stopUploadAnima() {
        // Clearing the flag lets the next Progress message restart the animation.
        ivUploadState.setImageResource(R.drawable.upload_ic10);
        isupload = false;
    }

    public void showAdd() {
        // The popup layout is inflated once and reused, so its click listeners are attached only
        // on the first call.
        if (layoutAddPost == null) {
            layoutAddPost = View.inflate(getActivity(), R.layout
                    .dialog_class_addpost, null);
            View addImage = layoutAddPost.findViewById(R.id.tv_class_addimage);
            View addVideo = layoutAddPost.findViewById(R.id.tv_class_addvideo);
            View outside = layoutAddPost.findViewById(R.id.view_popup_outside);

            addImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PublishNewsActivity.class);
                    // Both buttons open the same activity with request code 11 and differ only in
                    // the "type" extra: "1" here, "3" on the other button.
                    intent.putExtra("type", "1");
                    startActivityForResult(intent, 11);
                    // The listeners read mPopupWindow at click time, so they dismiss whichever
                    // window showAdd fetched most recently.
                    mPopupWindow.dismiss();
                }
            });
            addVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PublishNewsActivity.class);
                    intent.putExtra("type", "3");
                    startActivityForResult(intent, 11);
                    mPopupWindow.dismiss();
                }
            });

            outside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                }
            });
        }
        // The window is requested from the host activity on every call with argument 2, then given
        // this content and anchored under the title.
        mPopupWindow = ((BaseActivity) getActivity()).getPopupWindow(2);
        mPopupWindow.setContentView(layoutAddPost);
        mPopupWindow.showAsDropDown(tvTitle, 0, 0);
        mPopupWindow.update();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the delegate stops the manager from posting to this fragment. Removing queued
        // messages keeps the handler from touching views after they are destroyed.
        BackUploadManager.getInstance().setDelegate(null);
        mUploadHandler.removeCallbacksAndMessages(null);
    }
}

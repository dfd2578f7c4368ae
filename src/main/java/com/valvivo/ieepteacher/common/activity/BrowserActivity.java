/*
 * Hosts a full-screen BrowserFragment. On each create it either unpacks the resource zip that
 * finished downloading last time or asks ResourceManagerHelper to look for a newer one. The back
 * key walks the web history first and leaves the screen only when no page is left to go back to.
 */
package com.valvivo.ieepteacher.common.activity;

import android.os.Bundle;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.ieepteacher.common.fragment.BrowserFragment;
import com.valvivo.ieepteacher.resourcemanager.OnHandleResourceZipListener;
import com.valvivo.ieepteacher.resourcemanager.ResourceManager;
import com.valvivo.ieepteacher.resourcemanager.ResourceManagerHelper;

/**
 * 浏览器
 * <p/>
 * extra url 为已处理过占位符的网址（见 WebViewUtil.openWebBrowser）。返回键先在网页里后退。
 * 打开时解压上次下载完成的资源包，否则检查资源包有没有新版本。
 */
public class BrowserActivity extends BaseActivity {

    private BrowserFragment browserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the framework restores the fragment itself, so a new one is
        // added only on a first create.
        browserFragment = (BrowserFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (browserFragment == null) {
            browserFragment = new BrowserFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", getIntent().getStringExtra("url"));
            // An empty bar, unlike null, keeps the fragment's title bar visible; the bar then
            // shows the page title once loading ends.
            bundle.putString("bar", "");
            browserFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, browserFragment).commit();
        }

        // STATE_LAST_DOWNLOAD marks a zip that finished downloading earlier but has not been
        // unpacked yet.
        if (ResourceManager.getResState() == ResourceManager.STATE_LAST_DOWNLOAD) {
            // The zip is looked up in the resource directory as MQKT followed by the current
            // version and .zip.
            String path = ResourceManager.DIR_RESOURCEZIP + "MQKT" + ResourceManager.getCurrentVersion() + ".zip";
            ResourceManager.getInstance().handleResourceZip(path, new OnHandleResourceZipListener() {
                @Override
                public void onReady(String msg, Object object) {
                    // Marking it done stops later opens from unpacking the same zip. On unzip or
                    // copy failure the state stays, so the next open tries again.
                    ResourceManager.setResState(ResourceManager.STATE_LAST_DONE);
                }

                @Override
                public void onUnZipFailed(String msg, Object object) {
                    UtilsLog.e("BrowserActivity", msg);
                }

                @Override
                public void onCopyFailed(String msg, Object object) {
                    UtilsLog.e("BrowserActivity", msg);
                }
            });
        } else {
            new ResourceManagerHelper(this).updateNewVersion();
        }
    }

    @Override
    public void onBackPressed() {
        // Page history takes priority over closing the screen.
        if (browserFragment.canGoBack()) {
            browserFragment.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

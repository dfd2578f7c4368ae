// Stand-in for ShareSDK's one-key share panel (cn.sharesdk.onekeyshare, not served by any public
// registry): it shares nothing to any platform; show() records the share and toasts that it was shared.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class OnekeyShare {

    private static final List<OnekeyShare> shared = new ArrayList<OnekeyShare>();

    private boolean silent;
    private String title;
    private String titleUrl;
    private String text;
    private String imageUrl;
    private String url;

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Records this share (see {@link #getShared()}) and toasts it.
     */
    public void show(Context context) {
        synchronized (shared) {
            shared.add(this);
        }
        // The toast is shown whether or not setSilent was called, and no share page opens. In
        // ShareSDK, the silent flag decides whether the edit page is skipped.
        Toast.makeText(context, "已分享：" + title, Toast.LENGTH_SHORT).show();
    }

    /** Every share shown so far, oldest first */
    public static List<OnekeyShare> getShared() {
        synchronized (shared) {
            return new ArrayList<OnekeyShare>(shared);
        }
    }

    public boolean isSilent() {
        return silent;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleUrl() {
        return titleUrl;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }
}

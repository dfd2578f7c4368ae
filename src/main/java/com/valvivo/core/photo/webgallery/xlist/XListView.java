package com.valvivo.core.photo.webgallery.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-to-refresh at the top and load-more at the bottom. Dragging down from the
 * first row past a threshold calls onRefresh; dragging up from the last row past it, or tapping
 * the footer, calls onLoadMore. Each is offered only while enabled, and fires once until the
 * matching stopRefresh / stopLoadMore.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int PULL_DISTANCE_DP = 60;

    private IXListViewListener mListener;
    private TextView mHeaderText;
    private TextView mFooterText;
    private boolean mEnablePullRefresh = true;
    private boolean mEnablePullLoad = true;
    private boolean mRefreshing = false;
    private boolean mLoading = false;
    private String mRefreshTime = "";
    private float mDownY = -1;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The header and footer texts sit in wrappers, so hiding the text collapses the row to nothing.
     */
    private void init(Context context) {
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout header = new LinearLayout(context);
        mHeaderText = newText(context, padding);
        mHeaderText.setVisibility(View.GONE);
        header.addView(mHeaderText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        mFooterText = newText(context, padding);
        mFooterText.setText("点击加载更多");
        footer.addView(mFooterText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);
    }

    private TextView newText(Context context, int padding) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setPadding(padding, padding, padding, padding);
        text.setTextColor(0xff999999);
        return text;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        if (!enable) {
            mHeaderText.setVisibility(View.GONE);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        mFooterText.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
    }

    public void stopRefresh() {
        mRefreshing = false;
        mHeaderText.setVisibility(View.GONE);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooterText.setText("点击加载更多");
    }

    private void startRefresh() {
        if (!mEnablePullRefresh || mRefreshing) {
            return;
        }
        mRefreshing = true;
        mHeaderText.setText("正在刷新...");
        mHeaderText.setVisibility(View.VISIBLE);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mLoading) {
            return;
        }
        mLoading = true;
        mFooterText.setText("正在加载...");
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float pull = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownY >= 0 && mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0) {
                    float dy = ev.getRawY() - mDownY;
                    if (dy > 0) {
                        String time = mRefreshTime.length() > 0 ? "\n最后更新: " + mRefreshTime : "";
                        mHeaderText.setText((dy > pull ? "松开刷新" : "下拉刷新") + time);
                        mHeaderText.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                if (mDownY >= 0) {
                    float dy = ev.getRawY() - mDownY;
                    mDownY = -1;
                    if (dy > pull && getFirstVisiblePosition() == 0) {
                        startRefresh();
                    } else if (-dy > pull && getLastVisiblePosition() == getCount() - 1) {
                        startLoadMore();
                    } else if (!mRefreshing) {
                        mHeaderText.setVisibility(View.GONE);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}

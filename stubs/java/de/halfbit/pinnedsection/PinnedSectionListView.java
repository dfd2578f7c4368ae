package de.halfbit.pinnedsection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for the PinnedSectionListView library (not served by any public registry): a ListView
 * whose adapter marks some view types as section headers. While the list scrolls, the header of
 * the section at the top is drawn pinned over the first row, and the next header pushes it up when
 * it arrives. A tap on the pinned header does not click the row under it.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Adapter of a list with pinned sections
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        /**
         * @return true if rows of this view type are section headers to pin
         */
        boolean isItemViewTypePinned(int viewType);
    }

    private static final int SHADOW_DP = 6;

    private boolean shadowVisible = true;
    private final Paint shadowPaint = new Paint();
    private final int shadowHeight;

    /** The header view drawn pinned (built from the adapter, not a child of the list) */
    private View pinnedView;
    private int pinnedPosition = -1;
    /** How far the next header has pushed the pinned one up (0 or negative) */
    private int pinnedTop;
    private boolean pinnedShown;
    private boolean touchOnPinned;

    public PinnedSectionListView(Context context) {
        this(context, null);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadowHeight = (int) (SHADOW_DP * context.getResources().getDisplayMetrics().density);
        shadowPaint.setShader(new LinearGradient(0, 0, 0, shadowHeight, 0x40000000, 0x00000000, Shader.TileMode.CLAMP));
    }

    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    private boolean isHeader(int position) {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedSectionListAdapter) || position < 0 || position >= adapter.getCount()) {
            return false;
        }
        return ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    /**
     * Finds the header of the section at the top and where to draw it
     */
    private void updatePinned() {
        pinnedShown = false;
        int first = getFirstVisiblePosition();
        if (getChildCount() == 0) {
            return;
        }
        int header = first;
        while (header >= 0 && !isHeader(header)) {
            header--;
        }
        // the header itself is fully in view at the top: nothing to pin
        if (header < 0 || (header == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        if (pinnedView == null || header != pinnedPosition) {
            pinnedView = getAdapter().getView(header, pinnedView, this);
            pinnedPosition = header;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        pinnedTop = 0;
        // the next header in view pushes the pinned one up
        for (int i = 1; i < getChildCount(); i++) {
            if (isHeader(first + i)) {
                int nextTop = getChildAt(i).getTop() - getPaddingTop();
                if (nextTop < pinnedView.getHeight()) {
                    pinnedTop = nextTop - pinnedView.getHeight();
                }
                break;
            }
        }
        pinnedShown = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        updatePinned();
        if (!pinnedShown) {
            return;
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedTop);
        pinnedView.draw(canvas);
        if (shadowVisible) {
            canvas.translate(0, pinnedView.getHeight());
            canvas.drawRect(0, 0, pinnedView.getWidth(), shadowHeight, shadowPaint);
        }
        canvas.restore();
    }

    /**
     * A tap that starts on the pinned header ends as a cancel, so the row under it is not clicked;
     * dragging from there still scrolls the list.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchOnPinned = pinnedShown && ev.getY() < getPaddingTop() + pinnedTop + pinnedView.getHeight();
        }
        // A tap on the pinned header is cancelled here, while the library reports it as an item
        // click on the header's position.
        if (touchOnPinned && ev.getAction() == MotionEvent.ACTION_UP) {
            touchOnPinned = false;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            boolean handled = super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return handled;
        }
        return super.dispatchTouchEvent(ev);
    }
}

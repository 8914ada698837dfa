/*
 * Adds a text header and footer to a ListView and turns gestures into XListViewListener callbacks.
 * Releasing a downward drag of more than 150 pixels while the header is on screen calls onRefresh.
 * When pull loading is on, clicking the footer or scrolling it into view calls onLoadMore. Each
 * callback first switches the header or footer to a busy label, and the owner must call
 * stopRefresh or stopLoadMore to restore the idle text.
 */
package bank.scroll.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 带头部和尾部的列表：在顶部下拉松手刷新，点击尾部或滑到底部加载更多。头部占第 0 行，数据从第 1 行开始
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private XListViewListener listener;
    private final TextView header;
    private final TextView footer;
    /**
     * Off by default, with the footer hidden, so no load-more call happens until the owner enables
     * it.
     */
    private boolean pullLoadEnable = false;
    private float downY;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setPadding(0, 20, 0, 20);
        header.setGravity(android.view.Gravity.CENTER);
        header.setText("下拉刷新");
        addHeaderView(header);
        footer = new TextView(context);
        footer.setPadding(0, 30, 0, 30);
        footer.setGravity(android.view.Gravity.CENTER);
        footer.setText("查看更多");
        footer.setVisibility(View.GONE);
        addFooterView(footer);
        setOnScrollListener(this);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footer.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        header.setText("下拉刷新");
    }

    public void stopLoadMore() {
        footer.setText("查看更多");
    }

    private void loadMore() {
        if (pullLoadEnable && listener != null) {
            footer.setText("正在加载...");
            listener.onLoadMore();
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Position 0 is the header; its click is swallowed and never reaches the item-click
        // listener.
        if (position == 0) {
            return false;
        }
        // getCount includes header and footer, so the last position is the footer. Example: with 5
        // data rows getCount is 7 and position 6 is the footer.
        if (position == getCount() - 1) {
            loadMore();
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getRawY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0
                && ev.getRawY() - downY > 150 && listener != null) {
            // Reached on release after a drag measured in raw screen coordinates, so list
            // scrolling under the finger does not change the distance; the event still goes on to
            // ListView.
            header.setText("正在刷新...");
            listener.onRefresh();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when scrolling stops with the footer on screen; loadMore ignores it while pull
        // loading is off.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}

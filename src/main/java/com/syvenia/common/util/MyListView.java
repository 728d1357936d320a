/*
 * Watches touches to detect a pull-down at the top of the list and drives the header's progress
 * bar from it. onTouchEvent records a start point, compares the drop on release and sets
 * isRefreshing; the caller must call onRefreshComplete after its work, because until then every
 * further pull is ignored.
 */
package com.syvenia.common.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.syvenia.talkall.R;

/**
 * A ListView with a pull-down refresh header (layout chat_list_head). When the list shows its
 * top and the user drags down further than PULL_DP and lets go, the header's progress bar shows
 * and the listener's onRefresh runs; onRefreshComplete hides the bar again.
 */
public class MyListView extends ListView {

	/**
	 * In density-independent pixels; it is multiplied by density on release, so at density 2.0 the
	 * finger must drop more than 120 pixels.
	 */
	private static final int PULL_DP = 60;

	private View headView;
	private ProgressBar progressBar;
	private OnRefreshListener refreshListener;

	private float startY;
	private boolean isRecorded;
	private boolean isRefreshing;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.chat_list_head, null);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		progressBar.setVisibility(View.GONE);
		// Added as not selectable, so tapping the header is no item click; it is list position 0,
		// so the top check in onTouchEvent means the header row is in view.
		addHeaderView(headView, null, false);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// The pull is measured from where the finger was when the top came into view.
			if (!isRecorded && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
				isRecorded = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isRecorded && !isRefreshing
					&& ev.getY() - startY > PULL_DP * getResources().getDisplayMetrics().density) {
				isRefreshing = true;
				progressBar.setVisibility(View.VISIBLE);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
			isRecorded = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			isRecorded = false;
			break;
		}
		// Always passed on, so normal scrolling and item clicks still work during a pull.
		return super.onTouchEvent(ev);
	}

	public void onRefreshComplete() {
		isRefreshing = false;
		progressBar.setVisibility(View.GONE);
	}
}

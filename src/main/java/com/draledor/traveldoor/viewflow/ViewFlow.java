package com.draledor.traveldoor.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * A horizontally paging view of an Adapter's views, one page the width of the view. Page p lies at
 * x = p * width, so getScrollX() / getWidth() is the page shown. A drag moves at most to the
 * neighbour pages; on release, a fling or a drag past half a page settles on the next page. Only
 * the current page and its two neighbours are kept as child views. The flow indicator follows the
 * scroll, and the listener is told each page the flow settles on (setSelection or a swipe).
 */
public class ViewFlow extends AdapterView<Adapter> {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private static final int SNAP_VELOCITY = 600;
	private static final int INVALID_SCREEN = -1;

	private Adapter adapter;
	private int currentScreen;
	private int nextScreen = INVALID_SCREEN;
	private int viewflowCount = -1;
	private final SparseArray<View> loadedViews = new SparseArray<View>();
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int maximumVelocity;
	private float lastMotionX;
	private boolean dragging;
	private ViewSwitchListener viewSwitchListener;
	private CircleFlowIndicator indicator;
	private int lastWidth = -1;

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reloadViews();
		}

		@Override
		public void onInvalidated() {
			reloadViews();
		}
	};

	public ViewFlow(Context context) {
		super(context);
		init();
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ViewFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		scroller = new Scroller(getContext());
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	/** Shows the adapter's views starting at page initialPosition. */
	public void setAdapter(Adapter adapter, int initialPosition) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		removeLoadedViews();
		setSelection(initialPosition);
	}

	/**
	 * The number of pages the flow (and its indicator) has before an adapter is set; with an
	 * adapter the adapter's count rules. Safe to call from any thread.
	 */
	public void setViewflowCount(int count) {
		viewflowCount = count;
		postInvalidate();
	}

	int getViewsCount() {
		if (adapter != null) {
			return adapter.getCount();
		}
		return Math.max(viewflowCount, 0);
	}

	public void setFlowIndicator(CircleFlowIndicator flowIndicator) {
		indicator = flowIndicator;
		if (indicator != null) {
			indicator.setViewFlow(this);
		}
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		viewSwitchListener = listener;
	}

	@Override
	public View getSelectedView() {
		return loadedViews.get(currentScreen);
	}

	@Override
	public int getSelectedItemPosition() {
		return currentScreen;
	}

	/** Jumps to the page at position (clamped to the pages there are). */
	@Override
	public void setSelection(int position) {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		nextScreen = INVALID_SCREEN;
		currentScreen = clamp(position);
		fillViews();
		scrollTo(currentScreen * getWidth(), 0);
		notifySwitched();
	}

	private int clamp(int position) {
		int count = getViewsCount();
		return Math.max(0, Math.min(position, count - 1));
	}

	private void notifySwitched() {
		View view = getSelectedView();
		if (indicator != null) {
			indicator.onSwitched(view, currentScreen);
		}
		if (viewSwitchListener != null && adapter != null && adapter.getCount() > 0) {
			viewSwitchListener.onSwitched(view, currentScreen);
		}
	}

	private void reloadViews() {
		removeLoadedViews();
		currentScreen = clamp(currentScreen);
		fillViews();
		scrollTo(currentScreen * getWidth(), 0);
	}

	private void removeLoadedViews() {
		for (int i = 0; i < loadedViews.size(); i++) {
			removeViewInLayout(loadedViews.valueAt(i));
		}
		loadedViews.clear();
		requestLayout();
		invalidate();
	}

	/** Keeps the current page and its neighbours as children and drops the others. */
	private void fillViews() {
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		for (int i = loadedViews.size() - 1; i >= 0; i--) {
			int position = loadedViews.keyAt(i);
			if (position < currentScreen - 1 || position > currentScreen + 1 || position >= count) {
				removeViewInLayout(loadedViews.valueAt(i));
				loadedViews.removeAt(i);
			}
		}
		for (int position = currentScreen - 1; position <= currentScreen + 1; position++) {
			if (position < 0 || position >= count || loadedViews.get(position) != null) {
				continue;
			}
			View child = adapter.getView(position, null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
			loadedViews.put(position, child);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = heightMode == MeasureSpec.EXACTLY
				? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) : heightMeasureSpec;
		int maxChildHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}
		if (heightMode != MeasureSpec.EXACTLY) {
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(maxChildHeight, height) : maxChildHeight;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (int i = 0; i < loadedViews.size(); i++) {
			int position = loadedViews.keyAt(i);
			View child = loadedViews.valueAt(i);
			child.layout(position * width, 0, position * width + width, child.getMeasuredHeight());
		}
		if (width != lastWidth && scroller.isFinished()) {
			lastWidth = width;
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = event.getX();
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - lastMotionX) > touchSlop) {
				startDrag(event.getX());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	private void startDrag(float x) {
		dragging = true;
		lastMotionX = x;
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getViewsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(x - lastMotionX) > touchSlop) {
				startDrag(x);
			}
			if (dragging) {
				int delta = (int) (lastMotionX - x);
				lastMotionX = x;
				int width = getWidth();
				int min = Math.max(0, (currentScreen - 1) * width);
				int max = Math.min((getViewsCount() - 1) * width, (currentScreen + 1) * width);
				int target = Math.max(min, Math.min(max, getScrollX() + delta));
				scrollTo(target, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
			int velocityX = (int) velocityTracker.getXVelocity();
			if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
				snapToScreen(currentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && currentScreen < getViewsCount() - 1) {
				snapToScreen(currentScreen + 1);
			} else {
				snapToDestination();
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			endTouch();
			break;
		}
		return true;
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void snapToDestination() {
		int width = getWidth();
		snapToScreen(width == 0 ? currentScreen : (getScrollX() + width / 2) / width);
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = clamp(whichScreen);
		nextScreen = whichScreen;
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (nextScreen != INVALID_SCREEN) {
			currentScreen = nextScreen;
			nextScreen = INVALID_SCREEN;
			fillViews();
			notifySwitched();
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (indicator != null) {
			indicator.onScrolled(h, getWidth());
		}
	}
}

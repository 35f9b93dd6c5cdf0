package com.draledor.traveldoor.viewflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles under a ViewFlow, one a page; the filled one follows the flow's scroll and
 * settles on the page switched to.
 */
public class CircleFlowIndicator extends View {

	private static final float RADIUS_DP = 4f;

	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;
	private ViewFlow viewFlow;
	private int indicatorCount = -1;
	private int currentScroll;
	private int flowWidth;

	public CircleFlowIndicator(Context context) {
		super(context);
		init();
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		radius = RADIUS_DP * getResources().getDisplayMetrics().density;
		activePaint.setStyle(Paint.Style.FILL);
		activePaint.setColor(Color.WHITE);
		inactivePaint.setStyle(Paint.Style.STROKE);
		inactivePaint.setColor(Color.WHITE);
	}

	/** The number of circles, before or instead of the flow's page count. Safe from any thread. */
	public void setIndicatorCount(int count) {
		indicatorCount = count;
		postInvalidate();
	}

	void setViewFlow(ViewFlow flow) {
		viewFlow = flow;
		flowWidth = flow.getWidth();
		invalidate();
	}

	private int count() {
		if (viewFlow != null && viewFlow.getAdapter() != null) {
			return viewFlow.getViewsCount();
		}
		if (indicatorCount >= 0) {
			return indicatorCount;
		}
		return viewFlow == null ? 0 : viewFlow.getViewsCount();
	}

	/** The flow scrolled to x = h; each page is flowWidth wide. */
	public void onScrolled(int h, int flowWidth) {
		currentScroll = h;
		this.flowWidth = flowWidth;
		invalidate();
	}

	/** The flow settled on page position. */
	public void onSwitched(View view, int position) {
		if (flowWidth == 0 && viewFlow != null) {
			flowWidth = viewFlow.getWidth();
		}
		currentScroll = position * flowWidth;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wanted = (int) (count() * 4 * radius) + getPaddingLeft() + getPaddingRight();
		int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom() + 1;
		setMeasuredDimension(resolveSize(wanted, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = count();
		if (count <= 0) {
			return;
		}
		float spacing = 4 * radius;
		float left = (getWidth() - (count - 1) * spacing) / 2f;
		float y = getPaddingTop() + radius;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, y, radius, inactivePaint);
		}
		float page = flowWidth == 0 ? 0 : (float) currentScroll / flowWidth;
		canvas.drawCircle(left + page * spacing, y, radius, activePaint);
	}
}

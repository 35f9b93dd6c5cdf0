package com.draledor.traveldoor.viewflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewFlowTest {

	private static final int WIDTH = 400;

	private ViewFlow flow;
	private final List<Integer> switched = new ArrayList<Integer>();
	private final List<View> switchedViews = new ArrayList<View>();
	private final List<Integer> indicated = new ArrayList<Integer>();
	private int indicatorScroll = -1;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		flow = new ViewFlow(context);
		CircleFlowIndicator indicator = new CircleFlowIndicator(context) {
			@Override
			public void onSwitched(View view, int position) {
				super.onSwitched(view, position);
				indicated.add(position);
			}

			@Override
			public void onScrolled(int h, int flowWidth) {
				super.onScrolled(h, flowWidth);
				indicatorScroll = h;
			}
		};
		flow.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				Arrays.asList("page 0", "page 1", "page 2", "page 3")), 0);
		flow.setFlowIndicator(indicator);
		flow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int position) {
				switched.add(position);
				switchedViews.add(view);
			}
		});
		flow.measure(MeasureSpec.makeMeasureSpec(WIDTH, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		flow.layout(0, 0, WIDTH, 300);
	}

	private String shownText() {
		return ((TextView) flow.getSelectedView()).getText().toString();
	}

	@Test
	public void setSelectionMovesToThePageAndTellsListenerAndIndicator() {
		flow.setSelection(2);

		assertEquals(2, flow.getSelectedItemPosition());
		assertEquals("page 2", shownText());
		assertEquals(2 * WIDTH, flow.getScrollX());
		assertEquals(Arrays.asList(2), switched);
		assertSame(flow.getSelectedView(), switchedViews.get(0));
		assertEquals(Integer.valueOf(2), indicated.get(indicated.size() - 1));
		assertEquals(2 * WIDTH, indicatorScroll);
		// only the page and its two neighbours are kept as children
		assertEquals(3, flow.getChildCount());

		flow.setSelection(9);
		assertEquals(3, flow.getSelectedItemPosition());
		assertEquals("page 3", shownText());
	}

	@Test
	public void swipeLeftSettlesOnTheNextPage() {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, 300);
		touch(MotionEvent.ACTION_MOVE, t + 100, 250);
		touch(MotionEvent.ACTION_MOVE, t + 200, 150);
		assertTrue("the drag scrolls the flow", flow.getScrollX() > 0);
		assertEquals(flow.getScrollX(), indicatorScroll);
		touch(MotionEvent.ACTION_MOVE, t + 300, 50);
		touch(MotionEvent.ACTION_UP, t + 400, 50);
		settle();

		assertEquals(1, flow.getSelectedItemPosition());
		assertEquals(WIDTH, flow.getScrollX());
		assertEquals("page 1", shownText());
		assertEquals(Arrays.asList(1), switched);
		assertEquals(Integer.valueOf(1), indicated.get(indicated.size() - 1));
		assertEquals(WIDTH, indicatorScroll);
	}

	@Test
	public void shortSlowDragSnapsBack() {
		flow.setSelection(1);
		switched.clear();
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, 200);
		touch(MotionEvent.ACTION_MOVE, t + 500, 230);
		touch(MotionEvent.ACTION_MOVE, t + 1000, 260);
		touch(MotionEvent.ACTION_MOVE, t + 1500, 260);
		touch(MotionEvent.ACTION_UP, t + 2000, 260);
		settle();

		assertEquals(1, flow.getSelectedItemPosition());
		assertEquals(WIDTH, flow.getScrollX());
		assertEquals(Arrays.asList(1), switched);
	}

	private void touch(int action, long time, float x) {
		MotionEvent event = MotionEvent.obtain(time, time, action, x, 100, 0);
		flow.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Lets the snap animation run out, as the drawing of frames would. */
	private void settle() {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		for (int i = 0; i < 3; i++) {
			flow.computeScroll();
		}
	}
}

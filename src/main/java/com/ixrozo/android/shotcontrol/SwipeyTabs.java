/*
 * Tabs come from a SwipeyTabsAdapter and are laid out side by side at equal width. The view is
 * also the pager's page-change listener: it stores the page and scroll offset that onDraw turns
 * into the indicator's position. Scrolling moves the indicator smoothly, while selecting a page
 * also flips the tabs' selected state.
 */
package com.ixrozo.android.shotcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of equal-width tabs, one per page of a ViewPager, over a bottom bar. A thicker indicator
 * under the tabs follows the pager as it scrolls, and the current page's tab is selected.
 */
public class SwipeyTabs extends ViewGroup implements ViewPager.OnPageChangeListener {

	private int bottomBarHeight;
	private int tabIndicatorHeight;
	private final Paint barPaint = new Paint();

	private int currentPage = 0;
	private float pageOffset = 0;

	public SwipeyTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeyTabs);
		barPaint.setColor(a.getColor(R.styleable.SwipeyTabs_bottomBarColor, 0xFF33B5E5));
		// The defaults are in pixels: a 2 px bar and a 4 px indicator, both drawn with the same
		// paint.
		bottomBarHeight = a.getDimensionPixelSize(R.styleable.SwipeyTabs_bottomBarHeight, 2);
		tabIndicatorHeight = a.getDimensionPixelSize(R.styleable.SwipeyTabs_tabIndicatorHeight, 4);
		a.recycle();
		// A ViewGroup skips onDraw by default; without this line neither the bar nor the indicator
		// would be drawn.
		setWillNotDraw(false);
	}

	public void setAdapter(SwipeyTabsAdapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++)
			addView(adapter.getTab(i, this));
		// Reapplies the current selection to the new tabs, which start unselected.
		onPageSelected(currentPage);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View tab = getChildAt(i);
			// Each tab gets width / count, rounded down; for example, 720 px over 2 tabs gives 360
			// px each, and the height is left to the tab.
			tab.measure(MeasureSpec.makeMeasureSpec(width / getChildCount(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = Math.max(height, tab.getMeasuredHeight());
		}
		// The view's height is the tallest tab plus room for the indicator below it.
		setMeasuredDimension(width, height + tabIndicatorHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View tab = getChildAt(i);
			int left = i * tab.getMeasuredWidth();
			tab.layout(left, 0, left + tab.getMeasuredWidth(), tab.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, getHeight() - bottomBarHeight, getWidth(), getHeight(), barPaint);
		if (getChildCount() > 0) {
			float tabWidth = getWidth() / (float) getChildCount();
			// Example: with a width of 720 px and 2 tabs, page 0 scrolled halfway (offset 0.5)
			// gives tabWidth 360 and left 180, so the indicator straddles both tabs.
			float left = (currentPage + pageOffset) * tabWidth;
			canvas.drawRect(left, getHeight() - tabIndicatorHeight, left + tabWidth, getHeight(), barPaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the page at the left edge, and positionOffset (0 to 1) is how far the next
		// page has come in.
		currentPage = position;
		pageOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(i == position);
		currentPage = position;
		pageOffset = 0;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

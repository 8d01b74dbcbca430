/*
 * One adapter serves both the ViewPager, for the pages, and SwipeyTabs, for their titles. The tabs
 * are registered as the pager's page-change listener, so the indicator tracks swipes, while a tab
 * click moves the pager. The adapter also keeps each live page fragment so that purgeViews and
 * onRotate can be passed on to them. The length of TITLES fixes the page count.
 */
package com.ixrozo.android.shotcontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The light box: one page per filter mode (0 all photos, 1 starred), each a grid of thumbnails,
 * under a strip of tabs.
 */
public class SwipeyTabsSampleActivity extends FragmentActivity {

	private static final String[] TITLES = { "All Photos", "Starred" };

	private ViewPager viewPager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swipeytab);

		viewPager = (ViewPager) findViewById(R.id.pager);
		SwipeyTabs tabs = (SwipeyTabs) findViewById(R.id.swipeytabs);

		SwipeyTabsPagerAdapter adapter = new SwipeyTabsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		tabs.setAdapter(adapter);
		viewPager.addOnPageChangeListener(tabs);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from Touch asked to return to the camera.
		if (((ShotControlApplication) getApplication()).inReturnToCamera())
			finish();
	}

	private class SwipeyTabsPagerAdapter extends FragmentPagerAdapter implements SwipeyTabsAdapter {

		/**
		 * Indexed by page position; a slot stays null until that page's fragment has been
		 * instantiated.
		 */
		private final SwipeyTabFragment[] fragments = new SwipeyTabFragment[TITLES.length];

		public SwipeyTabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return SwipeyTabFragment.newInstance((ShotControlApplication) getApplication(), position);
		}

		/**
		 * Keeps the fragment of each page, also one the fragment manager restored instead of
		 * asking getItem.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			fragments[position] = (SwipeyTabFragment) super.instantiateItem(container, position);
			return fragments[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public TextView getTab(final int position, SwipeyTabs root) {
			TextView tab = (TextView) getLayoutInflater().inflate(R.layout.swipey_tab_indicator, root, false);
			tab.setText(TITLES[position]);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			return tab;
		}

		@Override
		public void purgeViews() {
			// Null slots, for pages never instantiated, are skipped here and in onRotate.
			for (SwipeyTabFragment fragment : fragments) {
				if (fragment != null)
					fragment.recycleImages();
			}
		}

		@Override
		public void onRotate() {
			for (SwipeyTabFragment fragment : fragments) {
				if (fragment != null)
					fragment.onRotate();
			}
		}
	}
}

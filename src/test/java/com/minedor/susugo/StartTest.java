/*
 * Checks the first-launch path and the next launch. The welcome screen opens the guide; from its
 * last page a start view opens the main screen on its home tab. A second launch opens the main
 * screen without the guide.
 */
package com.minedor.susugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.minedor.susugo.activity.GuideActivity;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.WelcomeActivity;
import com.minedor.susugo.fragment.HomeFragment;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void firstStartShowsTheGuideThenHomeAndTheNextStartGoesHome() {
		Activity welcome = launch();
		assertTrue(welcome instanceof WelcomeActivity);

		Activity guide = follow(welcome);
		assertTrue(guide instanceof GuideActivity);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPagerGuide);
		// The guide has four pages, so index 3 is the last.
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3, false);
		// The pager keeps neighbouring pages as children too, so it clicks only the start view
		// that has a listener, the one on the last page.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View start = pager.getChildAt(i).findViewById(R.id.img_part3);
			if (start.hasOnClickListeners()) {
				start.performClick();
			}
		}

		MainActivity main = (MainActivity) follow(guide);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentView) instanceof HomeFragment);
		assertTrue(main.findViewById(R.id.imageView1).isSelected());

		// The first pass marks the guide seen, so a second launch goes straight to the main
		// screen.
		assertTrue(follow(launch()) instanceof MainActivity);
	}
}

/*
 * Start of the app for a person: Robolectric is the host (there is no device here). It starts the
 * market server replacement in this process (AppTest does), launches the manifest's launcher
 * activity the way Android does, follows the screens it opens, and prints what each shows.
 * Run through ./start.sh; it is not part of the test suite.
 */
package com.minedor.susugo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class AppHost extends AppTest {

	@Test
	public void run() throws Exception {
		System.out.println("market server: " + System.getProperty("market.ip"));
		Activity screen = launch();
		while (screen != null) {
			System.out.println("== " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView(), "  ");
			Intent next = null;
			for (int i = 0; i < 60 && next == null; i++) {
				org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
				next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
				Thread.sleep(50);
			}
			screen = next == null ? null : start(next);
		}
		long end = System.currentTimeMillis() + 1000 * Long.getLong("app.seconds", 0);
		while (System.currentTimeMillis() < end) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}

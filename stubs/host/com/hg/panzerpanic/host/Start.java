// The start command (not part of the test suite; surefire's default includes skip it): launches
// Main in Robolectric as Android launches an activity, lets the splash run and prints the screen
// it reaches. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package com.hg.panzerpanic.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hg.panzerpanic.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws InterruptedException {
		HostMedia.install();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ViewGroup content = main.findViewById(android.R.id.content);
		View splash = content.getChildAt(0);
		System.out.println("Started " + main.getClass().getName() + ", splash: " + describe(splash));

		long end = System.currentTimeMillis() + 20_000;
		while (content.getChildAt(0) == splash && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		String layout = main.viewID > 0 ? main.getResources().getResourceName(main.viewID) : "" + main.viewID;
		System.out.println("Screen after the splash (Main.viewID " + layout + "):");
		print(content.getChildAt(0), "  ");
	}

	private static void print(View v, String indent) {
		System.out.println(indent + describe(v));
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
		}
	}

	private static String describe(View v) {
		if (v == null) return "(none)";
		StringBuilder s = new StringBuilder(v.getClass().getName());
		if (v.getId() != View.NO_ID) {
			try {
				s.append(" id/").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Resources.NotFoundException e) {
				s.append(" id=").append(v.getId());
			}
		}
		if (v instanceof TextView) s.append(" \"").append(((TextView) v).getText()).append('"');
		if (v.getVisibility() != View.VISIBLE) {
			s.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
		}
		return s.append(' ').append(v.getWidth()).append('x').append(v.getHeight()).toString();
	}
}

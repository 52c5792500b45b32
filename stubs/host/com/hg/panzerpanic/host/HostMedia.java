// Stands in for the device's media decoder: tells Robolectric's ShadowMediaPlayer about every
// sound in res/raw (one second each), so MediaPlayer.create(context, R.raw.x) gives a player.
// Robolectric forgets it after each test: call install() in each test before Main starts.
package com.hg.panzerpanic.host;

import com.hg.panzerpanicfree.R;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

public final class HostMedia {
	public static void install() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Set<DataSource> sounds = new HashSet<>();
		try {
			for (Field f : R.raw.class.getFields()) {
				// the data source ShadowMediaPlayer.create(context, resId) sets
				sounds.add(DataSource.toDataSource("android.resource://" + pkg + "/" + f.getInt(null)));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(s -> sounds.contains(s) ? new MediaInfo(1000, 0) : null);
	}
}

package com.sylera.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sylera.music.ui.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Opens the detail screens from their rows and drives them as a user would. */
class Detail {
	/** The media players the app made, oldest first. */
	static final List<MediaPlayer> players = new ArrayList<>();

	/** Tells Robolectric's MediaPlayer the stand-in's video URLs and their durations. */
	static void media() throws Exception {
		players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		for (String line : Files.readAllLines(Paths.get("stubs/catalogue.txt"))) {
			String[] f = line.split("\\|");
			for (int q = 0; f[0].equals("video") && q < 2; q++) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(f[1], q == 0 ? "vga" : "qvga")),
						new MediaInfo(Integer.parseInt(f[5]) * 1000, 0));
			}
		}
	}

	static String url(String flvid, String quality) {
		return "http://v.videosite.example/mp4/" + flvid + "_" + quality + ".mp4";
	}

	/** Whether the last player made plays that file. */
	static boolean playing(String flvid, String quality) {
		MediaPlayer p = players.get(players.size() - 1);
		return shadowOf(p).getDataSource().equals(DataSource.toDataSource(url(flvid, quality))) && p.isPlaying();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The main screen, on the home tab or the music tab. */
	static MainActivity main(boolean music) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (music) {
			main.findViewById(R.id.navigation_music_ib).performClick();
		}
		return main;
	}

	/** The detail screen a row of the home list or of the music tab opens. */
	static <T extends Activity> T open(boolean music, int row) {
		MainActivity main = main(music);
		tap(list(music ? view(main, "musicRecommend") : main.getWindow().getDecorView(), row), row);
		return Ui.next(main);
	}

	static ListView list(Activity a, int rows) {
		return list(a.getWindow().getDecorView(), rows);
	}

	/** The list of a screen part, once it holds more than `rows` rows. */
	static ListView list(View root, int rows) {
		ListView list = ((PullToRefreshBase<ListView>) root.findViewById(R.id.music_lv)).getRefreshableView();
		Ui.waitFor(() -> list.getAdapter() != null && rows(list) > rows);
		return list;
	}

	/** The rows a list shows, without its headers and footers. */
	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The view of a screen's fragment, once the screen has added it. */
	static View view(FragmentActivity a, String fragment) {
		Ui.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(fragment) != null);
		return a.getSupportFragmentManager().findFragmentByTag(fragment).getView();
	}

	/** Taps row `row`, counted without the headers. */
	static void tap(ListView list, int row) {
		int position = row + list.getHeaderViewsCount();
		list.performItemClick(null, position, position);
	}

	/** Drags the seek bar to a second before the end and plays on for two seconds. */
	static void end(Activity a) {
		SeekBar bar = a.findViewById(R.id.progress_sb);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getMax() - 1000, true);
		idle(2000);
	}

	/** Opens the path menu and picks one of its buttons; waits for the click animation to end. */
	static void menu(Activity a, int button) {
		a.findViewById(R.id.button_control_show_hide).performClick();
		idle(400);
		a.findViewById(button).performClick();
		idle(700);
	}

	/** Types the text into the input row and taps its send button. */
	static void send(Activity a, String text) {
		((EditText) a.findViewById(R.id.comment_et)).setText(text);
		View b = a.findViewById(R.id.add_review_btn);
		int[] at = new int[2];
		b.getLocationInWindow(at);
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + b.getWidth() / 2f,
				at[1] + b.getHeight() / 2f, 0));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

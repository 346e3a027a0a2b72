package com.sylera.music;

import android.graphics.Bitmap;
import android.widget.ListView;

import com.sylera.music.ui.LogoActivity;
import com.sylera.music.ui.MainActivity;
import com.sylera.music.view.PullToRefreshListView;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): LogoActivity under Robolectric against the stand-in server, on to
 * MainActivity; prints what the main screen shows and writes it to target/main-screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		// The native graphics' JNI class cache is filled here, on the main thread: filled first by
		// an image loader's thread it can fail and abort the JVM.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		MainActivity main = Ui.next(logo);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.music_lv)).getRefreshableView();
		Ui.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + 1);
		System.out.println("=== The main screen shows ===");
		System.out.println(Ui.text(main.getWindow().getDecorView()));
		File png = new File("target/main-screen.png");
		Ui.png(main, png);
		System.out.println("=== Screen drawn to " + png.getAbsolutePath() + " ===");
	}
}

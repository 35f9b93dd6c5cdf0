package com.draledor.traveldoor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host does: the stand-in servers, then TravelDoorStartActivity with the
 * permissions granted; follows each screen that opens, saving a picture of it into target/screens/.
 * Not run by the test command (the pom's surefire excludes Launcher*); run it with
 * mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		File dir = new File("target/screens");
		dir.mkdirs();
		Class<? extends Activity> screen = TravelDoorStartActivity.class;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), screen);
		for (int n = 1; screen != null; n++) {
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			AppTestSupport.settle(1000);
			String name = n + "-" + screen.getSimpleName();
			save(activity.getWindow().getDecorView(), new File(dir, name + ".png"));
			System.out.println("screen " + name);
			intent = AppTestSupport.awaitStarted(activity, 15000);
			screen = intent == null ? null : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		}
	}

	private static void save(View view, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

/*
 * The start of the app here. Android creates PlayerService for startForegroundService/bindService
 * and launches MainActivity; Robolectric, the host, creates no service, so this does Android's
 * part: it creates the real service, registers its binder, launches the activity through its
 * lifecycle, prints what the screen shows and writes the window to target/screen.png.
 * Run: mvn -B test -Dtest=AppStart
 */
package com.prilevik.mfplayer;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Title bar: " + text(activity, R.id.tvTitle) + " | " + text(activity, R.id.tvArtist)
                + " | " + text(activity, R.id.tvPosition));
        System.out.println("Songs listed: " + ((RecyclerView) activity.findViewById(R.id.songs_list_view)).getChildCount());

        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}

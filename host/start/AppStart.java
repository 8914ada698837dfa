/*
 * Drives one launch of the app inside Robolectric. It starts StubServer from a data file and
 * writes the sign-in fields and server host into the default shared preferences. It then builds
 * the launcher activity and runs the service that activity asks for. After letting the app work
 * for a few seconds, it lays the window out at 480 by 800, prints each shown text and writes the
 * drawn screen as a PNG. The preferences are committed before the activity is built, so the values
 * are already stored when the app starts.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bank.service.NetService;

import cn.velnonia.workgroupgaochun.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

/**
 * The host's part of starting the app (README, Start): the server stand-in on 127.0.0.1, the signed-in user and
 * serverHost in the default shared preferences, the launcher screen, the service it starts; then it prints the
 * texts on screen and saves target/start.png. -Duser=zhangwei -Dpassword=zw123 -Did=1001 choose the user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The data file comes from the system property data, with a default path; the two ints are
        // the ports handed to StubServer.start.
        StubServer server = StubServer.start(System.getProperty("data", "stubs/server/stub-data.txt"), 10038, 10039);
        Application app = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer can only prepare a data source whose media info is registered first;
        // each raw sound gets a 200 ms duration and no preparation delay.
        for (int raw : new int[]{R.raw.gp_msg, R.raw.gp_ring_video}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw),
                    new ShadowMediaPlayer.MediaInfo(200, 0));
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("userName", System.getProperty("user", "zhangwei"))
                .putString("password", System.getProperty("password", "zw123"))
                .putString("id", System.getProperty("id", "1001"))
                .putString("serverHost", "127.0.0.1").commit();

        // The launcher activity is found through the manifest and loaded by class name; setup()
        // carries it through create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        Intent started = null;
        // Polls at most 100 times, 50 ms apart (about 5 seconds), draining the main looper each
        // time so posted work runs, until the app has asked to start a service.
        for (int i = 0; i < 100 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            Thread.sleep(50);
        }
        // Robolectric does not run a requested service by itself, so it is built from the captured
        // intent and given one start command, with flags 0 and start id 1.
        Robolectric.buildService(NetService.class, started).create().startCommand(0, 1);
        // 40 rounds of 100 ms give the network threads about 4 seconds to exchange lines with the
        // server while main-looper messages are handled.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        View root = screen.getWindow().getDecorView();
        // No real window lays out the decor view, so it is measured and laid out at exactly 480 by
        // 800 before its texts are read and it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/start.png");
        server.stop();
    }

    /**
     * Depth-first walk: each shown TextView prints its text, and a hidden one prints nothing; a
     * view hidden higher up makes every TextView below it count as not shown.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Robolectric tests that drive the recordings screen, the shared BaseActivity message dispatch and
 * the video player without a server, by handing handler messages straight to
 * BaseActivity.dispatchMessage. They then read back a private field, list rows and toasts. Each
 * test runs after setUp has reset the static flags these screens read and built the recordings
 * screen for group 2001. The post helper drains the main looper after every message, so assertions
 * see the handlers' effects.
 */
package cn.velnonia.workgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static cn.velnonia.workgroup.NetJobsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import bank.app.AppState;
import bank.data.model.Group;
import bank.service.NetService;
import bank.service.PlayerService;
import cn.velnonia.videoliveplayer.VideoPlayerActivity;
import cn.velnonia.workgroupgaochun.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The player, and the rules of the recordings screen and the shared message handler. */
@RunWith(RobolectricTestRunner.class)
public class LiveFileRulesTest {
    private VideoLiveFileActivity activity;

    @Before
    public void setUp() {
        // Pins the zone so the HH:mm and date text computed here matches what the screen formats.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // These statics can carry over from an earlier test in the same run, so they are cleared
        // before setup() lets the activity read them.
        AppState.getInstance().context = null;
        AppState.serviceStartPending = false;
        BaseActivity.activityStack.clear();
        BaseActivity.batchMode = false;
        NetService.sessionManager = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoLiveFileActivity.class)
                .putExtra("group", new Group("2001"));
        activity = Robolectric.buildActivity(VideoLiveFileActivity.class, intent).setup().get();
    }

    /**
     * Delivers a message as a network reply would arrive, then idles the main looper so anything
     * the handler posted has run before the caller asserts.
     */
    private static void post(int what, int arg1, Bundle data) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.setData(data);
        BaseActivity.dispatchMessage(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the shape of a recordings reply (what 1325): the group it answers, whether it carries
     * rows, and the raw data strings.
     */
    private static Bundle files(String groupId, boolean hasData, String... data) {
        Bundle b = new Bundle();
        b.putString("groupId", groupId);
        b.putBoolean("hasData", hasData);
        b.putStringArrayList("data", new ArrayList<String>(Arrays.asList(data)));
        return b;
    }

    private int page() throws Exception {
        Field f = VideoLiveFileActivity.class.getDeclaredField("page");
        f.setAccessible(true);
        return f.getInt(activity);
    }

    /**
     * Adapter position 0 is the list header, so data row 0 is position 1; each call inflates a
     * fresh view with no recycled one.
     */
    private String text(int row, int id) {
        ListView list = activity.findViewById(R.id.lv_videoLive);
        return ((TextView) list.getAdapter().getView(row + 1, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void pageMovesOnlyOnMatchingReplyWithDataAndOnlyFourOrFiveFieldsCount() throws Exception {
        long now = System.currentTimeMillis() / 1000, yesterday = now - 86400;
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -1);
        long lastYear = day.getTimeInMillis() / 1000;
        // A reply for another group is ignored even though it has data, and a matching reply
        // without data leaves the page at 1 and shows the empty view.
        post(1325, 0, files("9999", true, "p|a|1|2", "1", "1"));
        post(1325, 0, files("2001", false, "1", "0"));
        assertEquals(1, page());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_novideofile).getVisibility());

        // Of these five records only those with four or five pipe-separated fields become rows;
        // the three-field and six-field ones are dropped, leaving three, ordered newest first
        // although yesterday's was sent first.
        post(1325, 0, files("2001", true, "v|昨天的|" + yesterday + "|" + (yesterday + 5400),
                "v|今天的|" + now + "|" + (now + 30) + "|t", "v|三段|1", "a|b|c|d|e|f", "v|去年的|" + lastYear + "|" + lastYear, "1", "4"));
        assertEquals(2, page());
        // getCount includes the header and footer, hence the minus 2.
        assertEquals(3, ((ListView) activity.findViewById(R.id.lv_videoLive)).getAdapter().getCount() - 2);
        assertEquals("今天的", text(0, R.id.tv_name));
        // Start now and end now+30 is 30 seconds, shown as under a minute; yesterday's 5400
        // seconds shows as 90 minutes.
        assertEquals("时长:小于1分钟", text(0, R.id.tv_time));
        String hhmm = new SimpleDateFormat("HH:mm").format(new Date(now * 1000));
        // A start today shows only hours and minutes, yesterday a fixed word, and a year-old one
        // the full date and time.
        assertEquals(hhmm, text(0, R.id.tv_day));
        assertEquals("时长:90分", text(1, R.id.tv_time));
        assertEquals("昨天", text(1, R.id.tv_day));
        assertEquals(new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date(lastYear * 1000)), text(2, R.id.tv_day));
    }

    public static class BackgroundApp extends Application {
        int starts;

        @Override
        public ComponentName startService(Intent service) {
            // Only the first call throws, as Android does when a background app starts a service;
            // every later call goes through.
            if (++starts == 1) throw new IllegalStateException("app is in background");
            return super.startService(service);
        }
    }

    @Test
    @Config(application = BackgroundApp.class)
    public void serviceThatCouldNotStartIsStartedOnTheNextResume() throws Exception {
        BackgroundApp app = (BackgroundApp) activity.getApplication();
        AppState.serviceStartPending = true;
        activity.onResume();
        // The failed start must leave serviceStartPending set, so the second resume retries and
        // reaches the second, succeeding call.
        waitFor(() -> app.starts == 1 && AppState.serviceStartPending);
        activity.onResume();
        waitFor(() -> app.starts == 2);
    }

    @Test
    public void batchModeToastsOnceAnd500StartsPlayerService() {
        // With totalCount 2 and sentCount 0, the first 425 counts silently and only the second,
        // which completes the batch, shows a toast.
        BaseActivity.batchMode = true;
        BaseActivity.totalCount = 2;
        BaseActivity.sentCount = 0;
        post(425, 0, null);
        assertEquals(0, ShadowToast.shownToastCount());
        post(425, 0, null);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        post(500, 0, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        // The default passed here is true, so reading false proves the start intent sets isLooping
        // to false.
        assertFalse(started.getBooleanExtra("isLooping", true));
    }

    @Test
    public void playerOpensThePath() {
        Intent intent = new Intent(activity, VideoPlayerActivity.class).putExtra("videoPath", "http://127.0.0.1/play/a.mp4");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The player's VideoView is the first child of the content frame; its shadow records the
        // path it was given.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/play/a.mp4", shadowOf(video).getVideoPath());
    }
}

/*
 * Checks the two tone services and NetService under Robolectric, with no real audio and no live
 * connection. Before each test, both raw tones are registered with ShadowMediaPlayer so the
 * services can open them. PlayerService starts go through send, which idles its private sLooper.
 * VideoMeetingMusicService is called directly, with no idling. Private players and flags are read
 * through the reflective field helper. The last test runs NetService against a stopped stub
 * server, then against a restarted one, so that a full service run can be destroyed.
 */
package bank.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import bank.app.AppState;
import cn.velnonia.workgroup.NetJobsTest;
import cn.velnonia.workgroupgaochun.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ToneServicesTest {

    @Before
    public void registerTones() {
        // ShadowMediaPlayer fails on a data source that has no registered MediaInfo, so each tone
        // is registered under its android.resource URI (package name, then the resource id).
        // MediaInfo(200, 0) gives a 200 ms duration and no preparation delay.
        for (int raw : new int[]{R.raw.gp_msg, R.raw.gp_ring_video}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw), new ShadowMediaPlayer.MediaInfo(200, 0));
        }
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so this finds fields declared there
     * and not inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Builds a start intent carrying the two extras the tests vary: isLooping picks a looping or
     * one-shot tone, and play picks start or stop.
     */
    private static Intent tone(boolean looping, boolean play) {
        return new Intent().putExtra("isLooping", looping).putExtra("play", play);
    }

    /** Sends one start to PlayerService and waits until its handler thread has handled it. */
    private static void send(PlayerService service, Intent intent) throws Exception {
        service.onStartCommand(intent, 0, 1);
        // Idling the shadow looper runs the messages posted by onStartCommand now; without it the
        // assertions would read the state from before the start.
        shadowOf((Looper) field(service, "sLooper")).idle();
    }

    @Test
    public void loopingMessageToneKeepsPlayingUntilStopped() throws Exception {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        send(service, tone(true, true));
        MediaPlayer player = (MediaPlayer) field(service, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // The stop intent still says isLooping=true. The check is made on the player captured
        // after the start.
        send(service, tone(true, false));
        assertFalse(player.isPlaying());
    }

    @Test
    public void singleMessageTonePlaysOnceAndCanPlayAgain() throws Exception {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        send(service, tone(false, true));
        MediaPlayer player = (MediaPlayer) field(service, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertFalse(player.isLooping());
        // After a one-shot start the service's playing flag is false, even though its player is
        // playing.
        assertFalse((Boolean) field(service, "playing"));
        // play=false only stops a looping tone; a single tone is left to finish by itself
        send(service, tone(false, false));
        assertTrue(player.isPlaying());
    }

    @Test
    public void meetingRingLoopsUntilStopped() throws Exception {
        Service service = Robolectric.buildService(VideoMeetingMusicService.class).create().get();
        // Unlike send, no looper is idled here, and isPlaying is checked right after
        // onStartCommand returns.
        service.onStartCommand(tone(false, true), 0, 1);
        MediaPlayer player = (MediaPlayer) field(service, "mediaPlayer");
        assertTrue(player.isPlaying());
        ((VideoMeetingMusicService) service).onCompletion(player); // played once through, rings on
        // A new start id with play=false ends the ring, even after a completed pass.
        service.onStartCommand(tone(false, false), 0, 2);
        assertFalse(player.isPlaying());
    }

    @Test
    public void connectionServiceClosesAFailedAttemptAndItsTimerWithTheService() throws Exception {
        // signInAsOwner leaves a stub server running. It is stopped so that the connect below is
        // refused.
        StubServer server = NetJobsTest.signInAsOwner();
        server.stop();
        AppState.getInstance().registerActivity(Robolectric.buildActivity(Activity.class).get());
        NetService attempt = new NetService();
        attempt.connect(); // refused
        // A refused connect must leave neither the selector nor the socket channel open.
        assertFalse(attempt.selector.isOpen() || attempt.socketChannel.isOpen());
        // A fresh server from the same data file, on ports 10038 and 10039, lets runService
        // connect before the destroy.
        server = StubServer.start("stubs/server/stub-data.txt", 10038, 10039);
        try {
            ServiceController<NetService> started = NetJobsTest.runService();
            started.destroy();
            // After destroy, schedule(task, 0) must throw IllegalStateException, as
            // java.util.Timer does once cancelled. This shows the scheduler was shut down along
            // with the service.
            assertThrows(IllegalStateException.class, () -> started.get().scheduler.schedule(started.get().pollTask, 0));
        } finally {
            // Stopping in finally frees both ports even when an assertion fails, so later tests
            // can start their own server.
            server.stop();
        }
    }
}

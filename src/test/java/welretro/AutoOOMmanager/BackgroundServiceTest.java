/*
 * Checks that BackgroundService, started with ACTION_START, lowers through su each running process
 * whose read-back oom_adj is above its saved limit, and that it does so at once, every 60 seconds
 * and on each screen-on broadcast until ACTION_STOP. setUp starts three sleep children, reports
 * them as the device's running apps and clears the su log. Each test then saves limits, starts the
 * service and drives time with suLogAfter, which also clears the log, so each assertion sees only
 * the su lines of that one window. tearDown kills the children.
 */
package welretro.AutoOOMmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest
{
    /**
     * Listed with limit 5 while it sits at 12, so it is the only process the service should lower.
     */
    private Process m_cAbove;
    /**
     * Listed with its own read-back value as limit, so it is at its limit and never above it.
     */
    private Process m_cBelow;
    /**
     * Running but given no saved limit, so it must never be lowered despite its raised oom_adj.
     */
    private Process m_cUnlisted;

    @Before
    public void setUp() throws Exception
    {
        m_cAbove = AppHost.sleeper(12);
        m_cBelow = AppHost.sleeper(3);
        m_cUnlisted = AppHost.sleeper(12);
        // Arguments go in name and process pairs, and each name becomes the process name the
        // service matches against the saved limits.
        AppHost.running("com.example.above", m_cAbove, "com.example.below", m_cBelow, "com.example.unlisted", m_cUnlisted);
        // Without this, lines from an earlier test would appear in this test's first suLogAfter
        // result.
        AppHost.clearSuLog();
    }

    @After
    public void tearDown()
    {
        // Each child runs sleep 600, so it would outlive the test run unless killed here.
        m_cAbove.destroy();
        m_cBelow.destroy();
        m_cUnlisted.destroy();
    }

    private static ServiceController<BackgroundService> start(String strAction)
    {
        Intent cIntent = new Intent(AppHost.context(), BackgroundService.class).setAction(strAction);
        // Start id 1 is used here, and the stop command later sends id 2 to the same service
        // instance.
        return Robolectric.buildService(BackgroundService.class, cIntent).create().startCommand(0, 1);
    }

    /**
     * The su log after the service ran what is due within the given time; the log is then
     * cleared. The process above its limit is raised again first, should a kernel take the write.
     */
    private List<String> suLogAfter(Duration cTime) throws Exception
    {
        // This direct write bypasses su, so it never appears in the log.
        Files.writeString(AppHost.oomFile(m_cAbove), "12");
        // Other loopers are drained after the main one, so work the service hands off within the
        // window also reaches the log.
        AppHost.idleFor(cTime);
        List<String> cArLines = AppHost.suLog();
        AppHost.clearSuLog();
        return cArLines;
    }

    @Test
    public void startLowersTheProcessAboveItsLimitNowEveryMinuteAndOnScreenOnUntilStop() throws Exception
    {
        // Only the above process qualifies: below equals its limit and unlisted has none.
        AppHost.saveLimits("com.example.above", 5, "com.example.below", AppHost.oom(m_cBelow));
        String strFile = "/proc/" + m_cAbove.pid() + "/oom_adj";
        // The exact script expected per run: make the file writable, write the limit, make it
        // read-only again, then end the shell.
        List<String> cArWrite = Arrays.asList("chmod 777 " + strFile, "echo 5 > " + strFile, "chmod 444 " + strFile, "exit");

        ServiceController<BackgroundService> cController = start(BackgroundService.ACTION_START);
        assertEquals(cArWrite, suLogAfter(Duration.ZERO));
        assertEquals(R.string.app_name, shadowOf(cController.get()).getLastForegroundNotificationId());
        assertEquals("AutoOOMmanager service started", ShadowToast.getTextOfLatestToast());
        // At 59 seconds the periodic run is not yet due; one more second makes 60 and triggers
        // exactly one run.
        assertEquals(new ArrayList<String>(), suLogAfter(Duration.ofSeconds(59)));
        assertEquals(cArWrite, suLogAfter(Duration.ofSeconds(1)));

        AppHost.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A screen-on broadcast triggers a run at once, with no wait for the timer.
        assertEquals(cArWrite, suLogAfter(Duration.ZERO));

        cController.withIntent(new Intent(BackgroundService.ACTION_STOP)).startCommand(0, 2);
        AppHost.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Neither the screen-on broadcast nor two full minutes produce a run, so stopping removed
        // both the receiver and the timer.
        assertEquals(new ArrayList<String>(), suLogAfter(Duration.ofMinutes(2)));
        assertTrue(shadowOf(cController.get()).isStoppedBySelf());
    }

    @Test
    public void theMainThreadStaysFreeWhileTheRootShellWaits() throws Exception
    {
        AppHost.saveLimits("com.example.above", 5);
        // A pipe as the su log holds su at its first line, as a root permission prompt would,
        // until the pipe is read: at once when the main thread is free, else after 5 seconds.
        File cLog = new File(System.getenv("SU_LOG"));
        new ProcessBuilder("mkfifo", cLog.getPath()).start().waitFor();
        AtomicBoolean cMainFree = new AtomicBoolean();
        FutureTask<Boolean> cGrant = new FutureTask<Boolean>(() -> {
            // Waits at most 500 × 10 ms = 5 s for the flag. The result records whether the main
            // thread came free before that timeout.
            for (int n = 0; n < 500 && !cMainFree.get(); ++n)
                Thread.sleep(10);
            boolean bFree = cMainFree.get();
            try (RandomAccessFile cPipe = new RandomAccessFile(cLog, "rw"))
            { while ( !"exit".equals(cPipe.readLine()) ); }
            return bFree;
        });
        new Thread(cGrant).start();

        start(BackgroundService.ACTION_START);
        // If the shell ran on the main thread, this idle would block until the grant thread's 5 s
        // timeout, and the flag would then be set too late.
        shadowOf(Looper.getMainLooper()).idle();
        cMainFree.set(true);
        assertTrue(cGrant.get());
        // Removes the pipe, so later tests write the su log to a plain file again.
        AppHost.clearSuLog();
    }

    @Test
    public void noShellWhenNoListedProcessIsAboveItsLimit() throws Exception
    {
        // The absent process is never reported as running, so its -17 limit matches nothing.
        AppHost.saveLimits("com.example.below", AppHost.oom(m_cBelow), "com.example.absent", -17);
        start(BackgroundService.ACTION_START);
        // One minute covers both the run at start and the first periodic run, and neither may open
        // a shell.
        assertEquals(new ArrayList<String>(), suLogAfter(Duration.ofMinutes(1)));
    }
}

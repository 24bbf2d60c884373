/*
 * Drives MainActivity through AppHost. Launching reads the installed apps into the list and sends
 * ACTION_STOP to BackgroundService. A long press opens InputNumberDlg to set or clear a row's
 * limit. Start, Stop and a confirmed Back each finish the screen and save the shown limits to the
 * "common" preferences, and Start also starts the service. setUp installs the non-running app App
 * and clears the su log. Children made through child() are killed in tearDown.
 */
package welretro.AutoOOMmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String APP = "com.example.app";
    /**
     * Holds every child started through child(), so tearDown can kill each one even when an
     * assertion fails.
     */
    private final List<Process> m_cArChildren = new ArrayList<Process>();

    @Before
    public void setUp() throws Exception
    {
        AppHost.install(APP, "App", 0);
        AppHost.clearSuLog();
    }

    @After
    public void tearDown()
    {
        for (Process cProcess : m_cArChildren)
            cProcess.destroy();
    }

    private Process child(int nOOM) throws Exception
    {
        Process cProcess = AppHost.sleeper(nOOM);
        m_cArChildren.add(cProcess);
        return cProcess;
    }

    /** The "common" preferences hold the app's row alone, with the given limit. */
    private static void assertSavedAlone(int nOOM)
    {
        // A Count of 1 with no index-1 keys shows that saving rewrote the entries and dropped
        // stale ones instead of leaving them behind.
        SharedPreferences cPrefs = AppHost.context().getSharedPreferences("common", Context.MODE_PRIVATE);
        assertEquals(1, cPrefs.getInt("Count", 0));
        assertEquals(APP, cPrefs.getString("Process 0", null));
        assertEquals(nOOM, cPrefs.getInt("OOM 0", 0));
        assertFalse(cPrefs.contains("Process 1"));
        assertFalse(cPrefs.contains("OOM 1"));
    }

    private static String row(MainActivity cActivity)
    {
        // The " | " in the prefix keeps the AutoOOMmanager row from matching. Returns null when
        // App is not listed.
        for (String strRow : AppHost.rows(cActivity))
            if ( strRow.startsWith("App | ") )
                return strRow;
        return null;
    }

    private static InputNumberDlg longPress(MainActivity cActivity)
    {
        ListView cList = cActivity.findViewById(R.id.listViewApp);
        int nRow = AppHost.rows(cActivity).indexOf(row(cActivity));
        // The listener is called directly, with the row index as both position and id and no view,
        // and the latest shown dialog is taken to be the one it opened.
        cList.getOnItemLongClickListener().onItemLongClick(cList, null, nRow, nRow);
        return (InputNumberDlg)ShadowDialog.getLatestDialog();
    }

    private static void apply(InputNumberDlg cDlg, String strText)
    {
        ((EditText)cDlg.findViewById(R.id.editTextValue)).setText(strText);
        // Apply runs the dialog's own checks, so bad text leaves it open.
        cDlg.findViewById(R.id.ButtonApply).performClick();
    }

    @Test
    public void listsAppsByCurrentOOMWithSavedLimitsAndStopsTheService() throws Exception
    {
        AppHost.install("com.example.high", "High", 0);
        AppHost.install("com.example.low", "Low", ApplicationInfo.FLAG_SYSTEM);
        // High is a running user app at 12 with limit 5. Low is a running system app at 3 with no
        // limit. App has limit -2 but is not running.
        Process cHigh = child(12);
        Process cLow = child(3);
        AppHost.running("com.example.high", cHigh, "com.example.low", cLow);
        AppHost.saveLimits("com.example.high", 5, APP, -2);

        MainActivity cActivity = AppHost.launch().get();

        // The first dialog shown is the reading dialog, and it must already be closed when launch
        // returns.
        ProgressDialog cReading = (ProgressDialog)ShadowDialog.getShownDialogs().get(0);
        assertEquals("Reading...", shadowOf(cReading).getMessage());
        assertFalse(cReading.isShowing());
        List<String> cArRows = AppHost.rows(cActivity);
        // Running apps come first, Low before High, in the order of their read-back oom_adj
        // values. The type column follows FLAG_SYSTEM, and an app with no saved limit shows "--".
        assertEquals(Arrays.asList(
            "Low | com.example.low | com.example.low | system app | " + AppHost.oom(cLow) + " | --",
            "High | com.example.high | com.example.high | user downloaded app | " + AppHost.oom(cHigh) + " | 5"),
            cArRows.subList(0, 2));
        // Apps that are not running show "--" as their current value. A set is used because their
        // order is not checked.
        assertEquals(new HashSet<String>(Arrays.asList(
            "App | com.example.app | com.example.app | user downloaded app | -- | -2",
            "AutoOOMmanager | welretro.AutoOOMmanager | welretro.AutoOOMmanager | user downloaded app | -- | --")),
            new HashSet<String>(cArRows.subList(2, cArRows.size())));

        ListView cList = cActivity.findViewById(R.id.listViewApp);
        assertNotNull(((ImageView)cList.getAdapter().getView(0, null, cList).findViewById(R.id.image1)).getDrawable());

        // Merely opening the screen asks the service to stop.
        Intent cIntent = AppHost.nextStartedService();
        assertEquals(BackgroundService.class.getName(), cIntent.getComponent().getClassName());
        assertEquals(BackgroundService.ACTION_STOP, cIntent.getAction());
    }

    @Test
    public void longPressSetsAndClearsTheRowsLimit() throws Exception
    {
        AppHost.saveLimits(APP, 12);
        MainActivity cActivity = AppHost.launch().get();

        InputNumberDlg cDlg = longPress(cActivity);
        assertEquals("OOM Value", shadowOf(cDlg).getTitle());
        assertEquals("12", ((EditText)cDlg.findViewById(R.id.editTextValue)).getText().toString());
        // "abc" is not a number, and 16 and -18 are refused while -5 is taken. After each refusal
        // the dialog stays open and the row keeps 12.
        for (String strBad : new String[] { "abc", "16", "-18" })
        {
            apply(cDlg, strBad);
            assertTrue(cDlg.isShowing());
            assertTrue(row(cActivity).endsWith(" | 12"));
        }
        apply(cDlg, "-5");
        assertFalse(cDlg.isShowing());
        assertTrue(row(cActivity).endsWith(" | -5"));

        cDlg = longPress(cActivity);
        // Cancel clears the limit rather than keeping the old -5, so the row falls back to "--".
        cDlg.findViewById(R.id.ButtonCancel).performClick();
        assertFalse(cDlg.isShowing());
        assertTrue(row(cActivity).endsWith(" | --"));
    }

    @Test
    public void startSavesTheLimitsAndStartsTheServiceThatAppliesThem() throws Exception
    {
        ActivityController<MainActivity> cController = AppHost.launch();
        apply(longPress(cController.get()), "3");
        cController.get().findViewById(R.id.ButtonStart).performClick();
        assertTrue(cController.get().isFinishing());
        cController.pause().stop().destroy();

        assertSavedAlone(3);
        // Two starts are queued in order: ACTION_STOP from the launch, then ACTION_START from the
        // Start button.
        assertEquals(BackgroundService.ACTION_STOP, AppHost.nextStartedService().getAction());
        Intent cIntent = AppHost.nextStartedService();
        assertEquals(BackgroundService.ACTION_START, cIntent.getAction());

        Process cApp = child(12);
        AppHost.running(APP, cApp);
        // Feeding the saved start intent to a fresh service shows that the limit Start stored is
        // the one applied to a running process named as the app.
        Robolectric.buildService(BackgroundService.class, cIntent).create().startCommand(0, 1);
        AppHost.idleFor(Duration.ZERO);
        assertTrue(AppHost.suLog().contains("echo 3 > /proc/" + cApp.pid() + "/oom_adj"));
    }

    @Test
    public void stopSavesTheLimitsWithoutStaleEntriesAndStartsNoService() throws Exception
    {
        // com.example.gone has a saved limit but is not installed, so it never gets a row and must
        // be dropped on save.
        AppHost.saveLimits(APP, 7, "com.example.gone", 1);
        ActivityController<MainActivity> cController = AppHost.launch();
        cController.get().findViewById(R.id.ButtonStop).performClick();
        assertTrue(cController.get().isFinishing());
        cController.pause().stop().destroy();

        assertSavedAlone(7);
        assertEquals(BackgroundService.ACTION_STOP, AppHost.nextStartedService().getAction());
        // Only the launch's ACTION_STOP is queued, and Stop adds no start.
        assertNull(AppHost.nextStartedService());
    }

    @Test
    public void aLoadCutShortByRotationOrStartReachesNeitherTheOldScreenNorTheStoredLimits() throws Exception
    {
        AppHost.saveLimits(APP, 7);
        PausedExecutorService cLoads = new PausedExecutorService();
        // AsyncTask work now waits in cLoads, so no load can finish before the rotation below.
        ShadowPausedAsyncTask.overrideExecutor(cLoads);
        ActivityController<MainActivity> cController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity cRotated = cController.get();
        // recreate swaps in a new activity, while cRotated keeps the old, rotated-away instance.
        cController.recreate();

        ShadowDialog.getLatestDialog().cancel();
        cController.get().findViewById(R.id.ButtonStart).performClick();
        cController.pause().stop().destroy();
        // Start is pressed while the load is still held, and the limits stay at 7, so the saved
        // value was not replaced by a half-read list.
        assertSavedAlone(7);

        cLoads.runAll();
        // Releasing the held loads and delivering their results must still leave the old screen's
        // list without an adapter.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ListView)cRotated.findViewById(R.id.listViewApp)).getAdapter());
    }

    @Test
    public void backAsksBeforeExitingAndYesSavesAndFinishes() throws Exception
    {
        AppHost.saveLimits(APP, 7, "com.example.gone", 1);
        ActivityController<MainActivity> cController = AppHost.launch();
        MainActivity cActivity = cController.get();
        KeyEvent cBack = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Returning true means the key was consumed and the prompt shown, rather than the activity
        // closing.
        assertTrue(cActivity.onKeyDown(KeyEvent.KEYCODE_BACK, cBack));
        AlertDialog cPrompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("AutoOOMmanager", shadowOf(cPrompt).getTitle());
        assertEquals("Exit?", shadowOf(cPrompt).getMessage());
        assertEquals("Yes", cPrompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("No", cPrompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        cPrompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog delivers button clicks through a main-thread Handler, so the looper must run
        // before the result shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cActivity.isFinishing());

        cActivity.onKeyDown(KeyEvent.KEYCODE_BACK, cBack);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cActivity.isFinishing());
        cController.pause().stop().destroy();

        // A confirmed exit saves like Stop does: stale entries are dropped, and only the launch's
        // ACTION_STOP is queued.
        assertSavedAlone(7);
        assertEquals(BackgroundService.ACTION_STOP, AppHost.nextStartedService().getAction());
        assertNull(AppHost.nextStartedService());
    }
}

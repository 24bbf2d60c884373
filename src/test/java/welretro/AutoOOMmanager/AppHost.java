package welretro.AutoOOMmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Host helpers for the tests and the start: launch the app, read its list, run child processes. */
class AppHost
{
    /**
     * Every helper runs against the one Robolectric application, so packages, preferences and
     * started services are shared within a test.
     */
    static Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app whose process is named as its package. */
    static void install(String strPackage, String strLabel, int nFlags)
    {
        PackageInfo cPackage = new PackageInfo();
        cPackage.packageName = strPackage;
        cPackage.applicationInfo = new ApplicationInfo();
        // The process name is set equal to the package, so running() and saveLimits() can name the
        // installed app by its package.
        cPackage.applicationInfo.packageName = cPackage.applicationInfo.processName = strPackage;
        cPackage.applicationInfo.nonLocalizedLabel = strLabel;
        cPackage.applicationInfo.flags = nFlags;
        shadowOf(context().getPackageManager()).installPackage(cPackage);
    }

    /** Launches the app as a launcher would and waits until ReadAppsTask has filled the list. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception
    {
        Intent cIntent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The class is taken from the launch intent, so the activity that starts is whatever the
        // manifest declares for the launcher.
        Class<MainActivity> cClass = (Class<MainActivity>)Class.forName(cIntent.getComponent().getClassName());
        ActivityController<MainActivity> cController = Robolectric.buildActivity(cClass, cIntent).setup();
        ListView cList = cController.get().findViewById(R.id.listViewApp);
        // ReadAppsTask works off the main thread: the sleep gives it time and idle() delivers its
        // result to the main looper. If the adapter is never set, this loops forever.
        while ( cList.getAdapter() == null )
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return cController;
    }

    /** Each row the list shows: name | package | process | type | current oom_adj | limit. */
    static List<String> rows(MainActivity cActivity)
    {
        ListView cList = cActivity.findViewById(R.id.listViewApp);
        ListAdapter cAdapter = cList.getAdapter();
        List<String> cRows = new ArrayList<String>();
        int[] nArIds = { R.id.textAppName, R.id.textPackageName, R.id.textProcess, R.id.textType,
                         R.id.textOOMCurrent, R.id.textOOMSetTo };
        for (int n = 0; n < cAdapter.getCount(); ++n)
        {
            // A null convertView makes a fresh row view each time, so the text reflects the
            // adapter's current data.
            View cRow = cAdapter.getView(n, null, cList);
            StringBuilder cBuilder = new StringBuilder();
            for (int nId : nArIds)
                cBuilder.append(cBuilder.length() == 0 ? "" : " | ").append(((TextView)cRow.findViewById(nId)).getText());
            cRows.add(cBuilder.toString());
        }
        return cRows;
    }

    /** Starts a child process and raises its oom_adj (the kernel rounds the value it keeps). */
    static Process sleeper(int nOOM) throws Exception
    {
        Process cProcess = new ProcessBuilder("sleep", "600").start();
        // No root is used, so the value is meant to be at or above the child's inherited value.
        Files.writeString(oomFile(cProcess), String.valueOf(nOOM));
        return cProcess;
    }

    static Path oomFile(Process cProcess)
    {
        return Path.of("/proc/" + cProcess.pid() + "/oom_adj");
    }

    static int oom(Process cProcess) throws Exception
    {
        // The file ends with a newline, which trim() drops before parsing.
        return Integer.parseInt(Files.readString(oomFile(cProcess)).trim());
    }

    /** Reports the given processes, named in turn, as the device's running app processes. */
    static void running(Object... arNameAndProcess)
    {
        List<ActivityManager.RunningAppProcessInfo> cArInfo = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        // Arguments come in name, process pairs. An odd count fails on the last name.
        for (int n = 0; n < arNameAndProcess.length; n += 2)
            cArInfo.add(new ActivityManager.RunningAppProcessInfo((String)arNameAndProcess[n],
                                                                  (int)((Process)arNameAndProcess[n + 1]).pid(), null));
        shadowOf(context().getSystemService(ActivityManager.class)).setProcesses(cArInfo);
    }

    /** Saves limits in the "common" preferences as MainActivity does: process, limit, ... */
    static void saveLimits(Object... arProcessAndOOM)
    {
        android.content.SharedPreferences.Editor cPrefs = context().getSharedPreferences("common", Context.MODE_PRIVATE).edit();
        // Count is the number of pairs. Four arguments give Count 2 and the keys "Process 0", "OOM
        // 0", "Process 1" and "OOM 1".
        cPrefs.putInt("Count", arProcessAndOOM.length / 2);
        for (int n = 0; n < arProcessAndOOM.length; n += 2)
        {
            cPrefs.putString("Process " + n / 2, (String)arProcessAndOOM[n]);
            // Limits must be passed as int literals or Integers; any other type fails the cast.
            cPrefs.putInt("OOM " + n / 2, (Integer)arProcessAndOOM[n + 1]);
        }
        // commit() writes at once, so code started right after this reads the limits.
        cPrefs.commit();
    }

    /** Runs what the main thread has due within the given time, then what the other threads have. */
    static void idleFor(Duration cTime)
    {
        shadowOf(Looper.getMainLooper()).idleFor(cTime);
        // The other loopers, such as a service's worker thread, get one idle pass after the main
        // looper.
        for (Looper cLooper : ShadowLooper.getAllLoopers())
            if ( cLooper != Looper.getMainLooper() )
                shadowOf(cLooper).idle();
    }

    static Intent nextStartedService()
    {
        // Each call removes one recorded start, in start order, and returns null once none is
        // left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** The lines the su stand-in ran since the log was last cleared. */
    static List<String> suLog() throws Exception
    {
        Path cLog = Path.of(System.getenv("SU_LOG"));
        // No file means su has not run since the last clear.
        return Files.exists(cLog) ? Files.readAllLines(cLog) : new ArrayList<String>();
    }

    static void clearSuLog() throws Exception
    {
        // Clearing when nothing is logged is not an error.
        Files.deleteIfExists(Path.of(System.getenv("SU_LOG")));
    }
}

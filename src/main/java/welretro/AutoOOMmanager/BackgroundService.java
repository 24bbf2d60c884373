/*
 * Keeps chosen apps' processes at or below a configured oom_adj value by rewriting
 * /proc/<pid>/oom_adj through a root shell. A start intent loads the process-to-limit list saved
 * in the "common" preferences, puts the service in the foreground, and posts a task on a private
 * handler thread. That task checks running processes once and then every 60 seconds, and a
 * screen-on broadcast triggers an extra run right away. A different action cancels the task,
 * unregisters the receiver and stops the service. Foreground calls go through reflection, so
 * whichever of startForeground or the older setForeground the platform has is used.
 */
package welretro.AutoOOMmanager;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BackgroundService extends Service
{
    // Action constants for intents
    public static String ACTION_START = "welretro.StartAutoOOMService";
    public static String ACTION_STOP = "welretro.StopAutoOOMService";
    
    // Handler running the periodic update task on its own thread, as the task waits for the root
    // shell
    private HandlerThread m_cThread = new HandlerThread("AutoOOMUpdate");
    private Handler m_cHandler;
    
    // Last running task data
    private int m_nLastTaskID = -1;
    private String m_strLastRunningActivity = "";
    /**
     * Parallel lists filled by Initialize: index n of m_strArProcess is a process name and index n
     * of m_nArOOM is its limit.
     */
    private Vector<String> m_strArProcess = new Vector<String>();
    private Vector<Integer> m_nArOOM = new Vector<Integer>();
    /**
     * Registered when a start command arrives and unregistered on stop.
     */
    private CScreenOnOffReceiver m_cScreenReceiver = new CScreenOnOffReceiver();
    
    private ActivityManager m_cAM;
    /**
     * Reflected Service methods found in onCreate, null when the platform lacks them; the argument
     * arrays below are reused on each call rather than allocated.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
    private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
    private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };    

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started with intents, never bound, so no binder is returned.
        return null;
    }

    /**
     * Invokes a reflected Service method on this instance and discards any exception it throws, so
     * a failed foreground call does not stop the service.
     */
    void invokeMethod(Method method, Object[] args) 
    {
        try 
        {
            method.invoke(this, args);
        } 
        catch (Exception e) 
        {
            // ignored
        }
    }

    /**
     * Uses startForeground(id, notification) when onCreate found it, otherwise
     * setForeground(true).
     */
    void startForegroundCompat(int id, Notification notification) 
    {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) 
        {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    void stopForegroundCompat(int id) 
    {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) 
        {
            mStopForegroundArgs[0] = Boolean.TRUE;
            try 
            {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } 
            catch (Exception e) 
            {
                // ignored
            }
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }    
    
    @Override
    public void onCreate() 
    {
        // The thread must be started before getLooper, which waits until the looper exists; the
        // handler then runs every posted task on that thread.
        m_cThread.start();
        m_cHandler = new Handler(m_cThread.getLooper());
        try 
        {
            // getMethod also finds inherited public methods; if either lookup throws, both are
            // cleared and the older API is tried instead.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature); 
            // Both found: setForeground is never looked up, so mSetForeground stays null.
            return;
        } 
        catch (Exception e) 
        {
            mStartForeground = mStopForeground = null;
        }
        
        try 
        {
            // The old API is looked up only when the new one is missing.
            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
        } 
        catch (Exception e) 
        {
            // Neither API exists, so the service cannot be created.
            throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
        }
    }

    @Override
    public void onDestroy()
    {
        // Quitting the looper drops any pending run of the update task.
        m_cThread.quit();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // Reached only on platforms that call onStart directly; where onStartCommand exists, this
        // override does not call onStart, so each start is handled once.
        if ( intent != null ) 
            handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( intent != null ) 
            handleCommand(intent);
        // If the process is killed, the system restarts the service and delivers the last intent
        // again, so a start command reloads the list and updating resumes.
        return START_REDELIVER_INTENT;
    }
    
    // Handles the START command; any other action stops the service
    private void handleCommand(Intent intent)
    {
        if ( intent == null )
        {
            stopSelf();
        }
        else
        {
            String strAction = intent.getAction();
            
            if ( strAction.equals(ACTION_START) )
            {
                // Initialize rereads preferences, so a repeated start picks up limits saved since
                // the first one.
                Initialize();

                // register the broadcast receiver
                IntentFilter cFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                cFilter.addAction(Intent.ACTION_SCREEN_OFF);
                registerReceiver(m_cScreenReceiver, cFilter);
            }
            else
            {
                // cancel the running task
                m_cHandler.removeCallbacks(m_cTaskRunnable);

                // release broadcast receiver
                try
                { unregisterReceiver(m_cScreenReceiver); }
                catch (Exception e)
                {}            
                
                stopSelf();
            }
        }
    }
    
    private void Initialize()
    {
        m_cAM = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        
        // this is not very good way, but it's simple and useful ^^;
        SharedPreferences cPrefs = getSharedPreferences("common", MODE_PRIVATE);
        // A Count of 0 (nothing saved) leaves both lists empty, so every update run matches
        // nothing and writes nothing.
        int nSize = cPrefs.getInt("Count", 0);
        m_strArProcess.clear();
        m_nArOOM.clear();
        for (int n = 0; n < nSize; ++n)
        {
            m_strArProcess.add(cPrefs.getString(String.format("Process %d", n), ""));
            // Defaults apply only to missing keys: an empty name and -17.
            m_nArOOM.add(cPrefs.getInt(String.format("OOM %d", n), -17));
        }
        
        m_nLastTaskID = -1;
        m_strLastRunningActivity = "";
        
        // make the foreground
        startForegroundCompat(R.string.app_name, new Notification());
        
        // start the update timer and run the task right away
        m_cHandler.removeCallbacks(m_cTaskRunnable);
        // Removing first keeps a single pending run when start is repeated; posting runs the first
        // update at once on the handler thread.
        m_cHandler.post(m_cTaskRunnable);
        
        Toast.makeText(this, R.string.ServiceStarted, Toast.LENGTH_SHORT).show();
        
        // lower the thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
    }
    
    /**
     * Reads the first line of /proc/<pid>/oom_adj as an integer. A file holding "6" gives 6; a
     * missing process, unreadable file or non-numeric text gives -9999.
     */
    private int getOOM(int nPID)
    {
        int nOOM = -9999;
        try
        {
            File cFile = new File( String.format("/proc/%d/oom_adj", nPID) );
            RandomAccessFile cStream = new RandomAccessFile( cFile, "r" );
            String strOOM;
            try
            { strOOM = cStream.readLine(); }
            finally
            { cStream.close(); }
            nOOM = Integer.valueOf(strOOM);
        }
        catch (Exception e)
        {}
        return nOOM;
    }
    
    private void UpdateAllOOM()
    {
        int nSize = 0;
        ArrayList<Integer> nArPID = new ArrayList<Integer>();
        ArrayList<Integer> nArOOM = new ArrayList<Integer>();
        List<ActivityManager.RunningAppProcessInfo> cArRunning = m_cAM.getRunningAppProcesses();
        
        // collect the running processes whose oom_adj is above the configured value
        nSize = cArRunning.size();
        for (int n = 0; n < nSize; ++n)
        {
            // Names are matched exactly; a name saved twice uses only its first index.
            int nIndex = m_strArProcess.indexOf(cArRunning.get(n).processName);
            if ( nIndex != -1 )
            {
                int nPID = cArRunning.get(n).pid;
                int nOOM = getOOM(nPID);
                // Values are only lowered, never raised. With a limit of 0, a current 6 is
                // rewritten to 0, while -2 or an unread -9999 is left alone.
                if ( nOOM > m_nArOOM.get(nIndex) )
                {
                    nOOM = m_nArOOM.get(nIndex);
                    nArPID.add(nPID);
                    nArOOM.add(nOOM);
                }
            }
        }
        
        // build the commands that write the new values
        nSize = nArPID.size();
        // No process is over its limit, so no root shell is started.
        if ( nSize == 0 )
            return;
        
        StringBuilder cBuilder = new StringBuilder();
        for (int n = 0; n < nSize; ++n)
        {
            // For pid 1234 and value 0 the three lines are chmod 777 /proc/1234/oom_adj, echo 0 >
            // /proc/1234/oom_adj and chmod 444 /proc/1234/oom_adj: make the file writable, store
            // the value, then make it read-only again.
            cBuilder.append("chmod 777 /proc/");
            cBuilder.append(nArPID.get(n));
            cBuilder.append("/oom_adj\n");
            cBuilder.append("echo ");
            cBuilder.append(nArOOM.get(n));
            cBuilder.append(" > /proc/");
            cBuilder.append(nArPID.get(n));
            cBuilder.append("/oom_adj\n");
            cBuilder.append("chmod 444 /proc/");
            cBuilder.append(nArPID.get(n));
            cBuilder.append("/oom_adj\n");
        }
        // The shell reads commands from its input until told to stop; exit ends it, so waitFor
        // below returns.
        cBuilder.append("exit\n");
        
        // execute the command
        Process cProcess = null;
        try
        {
            // One su process per run executes every command built above.
            cProcess = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(cProcess.getOutputStream());
            os.writeBytes(cBuilder.toString());
            os.flush();
            
            // wait for finish
            cProcess.waitFor();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Destroying in finally releases the process even when writing or waiting threw.
            if ( cProcess != null )
                cProcess.destroy();
        }
    }
    
    /**
     * Runs on the main thread and only schedules work on the handler.
     */
    private class CScreenOnOffReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String strAction = intent.getAction();
            // Screen on cancels the pending delayed run and runs immediately, restarting the
            // 60-second cycle from now. Screen off changes nothing, so the timer keeps running.
            if ( strAction.equalsIgnoreCase(Intent.ACTION_SCREEN_ON) )
            {
                m_cHandler.removeCallbacks(m_cTaskRunnable);
                m_cHandler.post(m_cTaskRunnable);
            }
            else if ( strAction.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF) )
            {
            }
        }
    }
    
    private Runnable m_cTaskRunnable = new Runnable()
    {
        public void run()
        {
            // Clearing first keeps pending runs from piling up when a screen-on or start post
            // arrived before this run.
            m_cHandler.removeCallbacks(m_cTaskRunnable);
            
            UpdateAllOOM();
            
            // The next run is 60*1000 ms = 60 seconds after this one ends, so a slow shell
            // stretches the interval rather than overlapping runs.
            m_cHandler.postDelayed( m_cTaskRunnable, 60*1000 );
        }
    };
}

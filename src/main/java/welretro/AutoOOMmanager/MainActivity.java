/*
 * Lists installed apps with their current oom_adj value and a chosen limit, and saves the chosen
 * limits for BackgroundService. On creation it stops the service and loads the list in the
 * background from saved limits, running processes and each app's value read from /proc, sorted by
 * that value. A long press opens InputNumberDlg for one row, and its result edits that row's map
 * in place. Start and Stop both finish the activity; onDestroy then saves the limits and, only
 * after Start, starts the service again so it reloads them.
 */
package welretro.AutoOOMmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MainActivity extends Activity implements android.widget.AdapterView.OnItemLongClickListener, 
                                                      android.view.View.OnClickListener, InputNumberDlg.OnNumberChangedListener
{
    private ListView m_cListViewApp;
    /**
     * One map per app with keys Image, Package, Name, Type, Process, OOMCurrent and OOMSetTo; the
     * two OOM keys hold a number as text, or "--" for none. The adapter shares this same list, so
     * edits show after notifyDataSetChanged.
     */
    private List<Map<String, ?>> m_cArItems = new Vector<Map<String, ?>>();
    /**
     * Set by the Start and Stop buttons and read in onDestroy.
     */
    private boolean m_bStartService = false;
    /**
     * Row being edited, set on long press and read when the dialog reports back.
     */
    private int m_nCurIndex = -1;
    private ReadAppsTask m_cReadAppsTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log.e("AutoOOM", "onCreate started");
        
        setContentView(R.layout.main);
        m_cListViewApp = (ListView)findViewById(R.id.listViewApp);
        findViewById(R.id.ButtonStart).setOnClickListener(this);
        findViewById(R.id.ButtonStop).setOnClickListener(this);

        Log.e("AutoOOM", "before new ReadAppsTask().execute()");
        // Loading reads every installed app's icon, label and /proc file, so it runs off the UI
        // thread behind a progress dialog.
        m_cReadAppsTask = new ReadAppsTask();
        m_cReadAppsTask.execute();
        
        // stop the service
        StopService();
        
        m_cListViewApp.setOnItemLongClickListener(this);
        
        Log.e("AutoOOM", "onCreate end");
    }
    
    @Override
    public void onDestroy()
    {
        // A load still running would hand its list and dialog to this destroyed activity.
        m_cReadAppsTask.cancel(true);
        // isFinishing is true after finish() but not when the activity is only recreated. The
        // service reads its list only on start, so it is stopped in onCreate and restarted here to
        // pick up what SavePrefs just wrote.
        if ( isFinishing() )
        {
            SavePrefs();
            if ( m_bStartService )
            StartService();
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back opens the exit prompt instead of closing; Yes calls finish, which leads to
        // onDestroy saving. Returning true consumes the key.
        switch (event.getKeyCode())
        {
        case KeyEvent.KEYCODE_BACK:
            {
                ShowExitPrompt();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);        
    }

    private void ShowExitPrompt()
    {
        AlertDialog.Builder cBuilder = new AlertDialog.Builder(this);
        cBuilder.setTitle(R.string.app_name);
        cBuilder.setMessage(R.string.ExitPrompt);
        cBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
        {            
            public void onClick(DialogInterface dialog, int which)
            {
                // finish this activity
                finish();
            }
        });
        cBuilder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which)
            {            
                // nothing to do. just return.
            }
        });
        cBuilder.create().show();
    }
    
    // this is not very good way, but it's simple and too useful ^^;
    private void SavePrefs()
    {
        // Before the list is loaded it holds no apps, and saving it would clear every stored limit.
        if ( m_cArItems.isEmpty() )
            return;
        SharedPreferences.Editor cPrefs = getSharedPreferences("common", MODE_PRIVATE).edit();
        // Clearing first removes entries from a longer earlier list: if 5 were stored and 3 are
        // now set, keys 3 and 4 would otherwise remain.
        cPrefs.clear();
        
        ArrayList<String> strArProcess = new ArrayList<String>();
        ArrayList<Integer> nArOOM = new ArrayList<Integer>();
        
        int nSize = m_cArItems.size();
        for (int n = 0; n < nSize; ++n)
        {
            Map cMap = m_cArItems.get(n);
            String strValue = cMap.get("OOMSetTo").toString();
            // Rows at "--" are skipped so stored indexes stay contiguous: rows "--", "0", "-5"
            // give Count 2, with Process 0/OOM 0 = 0 and Process 1/OOM 1 = -5.
            if ( !strValue.equals("--") )
            {
                strArProcess.add( cMap.get("Process").toString() );
                nArOOM.add(Integer.valueOf(strValue));
            }
        }
        nSize = strArProcess.size();
        cPrefs.putInt("Count", nSize);
        for (int n = 0; n < nSize; ++n)
        {
            cPrefs.putString(String.format("Process %d", n), strArProcess.get(n));
            cPrefs.putInt(String.format("OOM %d", n), nArOOM.get(n));
        }
        
        // commit writes synchronously, so the data is stored before StartService runs right after
        // in onDestroy.
        cPrefs.commit();
    }
    
    private void StartService()
    {
        try
        {
            Intent cIntent = new Intent(MainActivity.this, BackgroundService.class);
            cIntent.setAction(BackgroundService.ACTION_START);
            startService(cIntent);
        }
        catch (Exception e)
        {}
    }
    
    /**
     * The stop action is sent through startService; BackgroundService treats any non-start action
     * as stop. If the service was not running, it is created only to stop again.
     */
    private void StopService()
    {
        try
        {
            Intent cIntent = new Intent(MainActivity.this, BackgroundService.class);
            cIntent.setAction(BackgroundService.ACTION_STOP);
            startService(cIntent);
        }
        catch (Exception e)
        {}
    }
    
    private class ReadAppsTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Uses the activity as context; shown in onPreExecute and dismissed in onPostExecute.
         */
        private final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
        private ActivityManager m_cAM;
        private List<Map<String, ?>> m_cArItemsTask = new Vector<Map<String, ?>>();
        private List<ActivityManager.RunningAppProcessInfo> m_cArProcess = null;
        
        /**
         * Linear search of the process snapshot taken in doInBackground; returns -1 when the name
         * is not running, or when the list is null and the exception is caught.
         */
        private int getPID(String strProcess)
        {
            try
            {
                int nSize = m_cArProcess.size();
                for (int n = 0; n < nSize; ++n)
                {
                    if ( m_cArProcess.get(n).processName.equals(strProcess) )
                        return m_cArProcess.get(n).pid;
                }
            }
            catch (Exception e)
            {}
            return -1;
        }
        
        /**
         * Same /proc read as BackgroundService.getOOM, but by process name; -9999 when the process
         * is not running or its value is unreadable.
         */
        private int getOOM(String strProcess)
        {
            int nOOM = -9999;
            try
            {
                int nPID = getPID(strProcess);
                if ( nPID != -1 )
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
            }
            catch (Exception e)
            {}
            return nOOM;
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is up and the ActivityManager
         * is set before the background work uses it.
         */
        protected void onPreExecute()
        {
            Log.e("AutoOOM", "start onPreExecute()");
            dialog.setMessage( getResources().getString(R.string.Reading) );
            dialog.show();
            
            m_cAM = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            
            Log.e("AutoOOM", "end onPreExecute()");
        }

        protected Void doInBackground(Void... unused)
        {
            Log.e("AutoOOM", "doInBackground()");
            int nSize = 0;
            
            // read the settings
            SharedPreferences cPrefs = getSharedPreferences("common", MODE_PRIVATE);
            ArrayList<String> strArProcess = new ArrayList<String>();
            ArrayList<Integer> nArOOM = new ArrayList<Integer>();
            // Same keys and defaults as BackgroundService.Initialize, so both see the same
            // parallel lists.
            nSize = cPrefs.getInt("Count", 0);
            for (int n = 0; n < nSize; ++n)
            {
                strArProcess.add( cPrefs.getString(String.format("Process %d", n), "") );
                nArOOM.add( cPrefs.getInt(String.format("OOM %d", n), -17) );
            }
            Log.e("AutoOOM", String.format("Readed %d app from settings", nSize));
            
            m_cArItemsTask.clear();
            // One snapshot of running processes serves every getPID call below.
            m_cArProcess = m_cAM.getRunningAppProcesses();
            
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> cArApps = pm.getInstalledApplications(0);
            nSize = cArApps.size();
            
            Log.e("AutoOOM", String.format("Readed %d installed applications from system", nSize));
            
            // sort the apps by OOM value into buckets; the last bucket holds apps without a value
            ArrayList[] cArSortedApps = new ArrayList[42];
            for (int n = 0; n < cArSortedApps.length; ++n)
                cArSortedApps[n] = new ArrayList<HashMap<String, Object>>();
            
            for (int n = 0; n < nSize; ++n)
            {
                ApplicationInfo cAppInfo = cArApps.get(n);
                Map<String, Object> cMap = new HashMap<String, Object>();
                Drawable cDrawable = cAppInfo.loadIcon(pm);
                cMap.put( "Image", cDrawable );
                cMap.put( "Package", cAppInfo.packageName );
                cMap.put( "Name", cAppInfo.loadLabel(pm).toString() );
                if ( (cAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 )
                    cMap.put( "Type", "system app" );
                else
                    cMap.put( "Type", "user downloaded app" );
                cMap.put( "Process", cAppInfo.processName );
                int nOOM = getOOM(cAppInfo.processName);
                int nIndex = strArProcess.indexOf(cAppInfo.processName);
                // -9999 means the process is not running or its value could not be read; such apps
                // show "--" and go last.
                if ( nOOM == -9999 )
                {
                    cArSortedApps[ cArSortedApps.length - 1 ].add(cMap);
                    cMap.put( "OOMCurrent", "--" );
                }
                else
                {
                    cArSortedApps[ nOOM + 20 ].add(cMap);
                    cMap.put( "OOMCurrent", String.valueOf(nOOM) );
                }
                // Apps missing from the saved list show "--"; others show their saved limit even
                // when not running.
                if ( nIndex == -1 )
                    cMap.put( "OOMSetTo", "--" );
                else
                    cMap.put( "OOMSetTo", String.valueOf(nArOOM.get(nIndex)) );
            }
            
            // Concatenating the buckets in order sorts rows by ascending current value and keeps
            // install-list order within one value.
            for (int n = 0; n < cArSortedApps.length; ++n)
            {
                m_cArItemsTask.addAll(cArSortedApps[n]);
            }

            Log.e("AutoOOM", "end doInBackground()");
            return null;
        }
        
        /**
         * SimpleAdapter that also sets each row's icon from the Drawable stored under Image.
         */
        private class MyListAdapter extends SimpleAdapter
        {
            private List<? extends Map<String, ?>> m_cArData = null;
            public MyListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                 String[] from, int[] to)
            {
                super(context, data, resource, from, to);
                m_cArData = data;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View cView = super.getView(position, convertView, parent);
                ImageView cImageView = (ImageView)cView.findViewById(R.id.image1);
                if ( cImageView != null )
                {
                    Drawable cDrawable = (Drawable) m_cArData.get(position).get("Image");
                    cImageView.setImageDrawable(cDrawable);
                }
                return cView;
            }
        }
        
        /**
         * Runs on the UI thread, so the shared row list is replaced only here and never while
         * doInBackground builds its own list.
         */
        protected void onPostExecute(final Void unused)
        {
            if ( dialog.isShowing() )
            dialog.dismiss();
            
            m_cArItems.clear();
            m_cArItems.addAll(m_cArItemsTask);
            
            // Image is not among the from keys, so the base adapter binds only the text fields and
            // MyListAdapter.getView sets the icon.
            SimpleAdapter cAdapter = new MyListAdapter(MainActivity.this, m_cArItems, R.layout.list_item, 
                                                       new String[] { "Package", "Name", "Type", "OOMCurrent", "OOMSetTo", "Process" },
                                                       new int[]    { R.id.textPackageName, R.id.textAppName, R.id.textType, 
                                                                      R.id.textOOMCurrent, R.id.textOOMSetTo, R.id.textProcess } );
            m_cListViewApp.setAdapter(cAdapter);
        }
    }

    /**
     * Stores the row for numberChanged and opens the dialog with that row's limit; "--" becomes
     * -9999, which the dialog leaves blank. Returning true consumes the long press.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        Map cMap = m_cArItems.get(position);
        m_nCurIndex = position;
        String strValue = cMap.get("OOMSetTo").toString();
        int nValue = -9999;
        if ( !strValue.equals("--") )
            nValue = Integer.valueOf( strValue );

        InputNumberDlg cDlg = new InputNumberDlg(this, this, nValue);
        cDlg.show();
        return true;
    }

    /**
     * Both buttons only set the flag and finish. The start happens in onDestroy, and after Stop
     * the service stays stopped because onCreate already stopped it.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.ButtonStart:
            {
                m_bStartService = true;
                finish();
            }
            break;
        case R.id.ButtonStop:
            {
                m_bStartService = false;
                finish();
            }
            break;
        default:
            break;
        };
    }
    
    /**
     * Cancel's -9999 stores "--", which SavePrefs leaves out, so cancelling clears that app's
     * limit rather than keeping it. The map is the one the adapter shows, so notifyDataSetChanged
     * redraws the edited text.
     */
    public void numberChanged(int nNumber)
    {
        Map cMap = m_cArItems.get(m_nCurIndex);
        if ( nNumber == -9999 )
            cMap.put("OOMSetTo", "--");
        else
            cMap.put("OOMSetTo", String.valueOf(nNumber));
        SimpleAdapter cAdapter = (SimpleAdapter)m_cListViewApp.getAdapter();
        cAdapter.notifyDataSetChanged();
    }
}

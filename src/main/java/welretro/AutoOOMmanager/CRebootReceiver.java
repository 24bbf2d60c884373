/*
 * Starts BackgroundService with its start action when the boot-completed broadcast arrives, so
 * saved limits apply again after a restart without opening the app; other actions, and any
 * exception from starting the service, are ignored.
 */
package welretro.AutoOOMmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CRebootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String strAction = intent.getAction();
        if ( strAction.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) )
        {
            try
            {
                Intent cIntent = new Intent(context, BackgroundService.class);
                cIntent.setAction(BackgroundService.ACTION_START);
                context.startService(cIntent);
            }
            catch(Exception e)
            {}
        }
    }
}

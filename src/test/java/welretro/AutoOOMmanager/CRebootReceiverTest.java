/*
 * Checks that a boot-completed broadcast makes CRebootReceiver start BackgroundService with
 * ACTION_START, and that a screen-on intent handed to the receiver starts no service.
 */
package welretro.AutoOOMmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CRebootReceiverTest
{
    @Test
    public void bootStartsTheServiceAndOtherActionsStartNothing()
    {
        AppHost.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent cIntent = AppHost.nextStartedService();
        assertEquals(BackgroundService.class.getName(), cIntent.getComponent().getClassName());
        assertEquals(BackgroundService.ACTION_START, cIntent.getAction());

        new CRebootReceiver().onReceive(AppHost.context(), new Intent(Intent.ACTION_SCREEN_ON));
        // The boot start was already taken from the queue, so null means the screen-on intent
        // queued nothing.
        assertNull(AppHost.nextStartedService());
    }
}

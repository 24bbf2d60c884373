package welretro.AutoOOMmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric: launches it as a device's launcher would and prints
 * the rows its list shows. Run by `mvn -q test -Dtest=Start`; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // One launch; each row prints in the list's order.
        for (String strRow : AppHost.rows(AppHost.launch().get()))
            System.out.println(strRow);
    }
}

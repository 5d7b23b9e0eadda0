/*
 * Runs forever, calling the Nokia DeviceControl.setLights(0, 100) every five seconds so the
 * display light stays at full level; an interrupt only prints its trace and the loop goes on.
 */
import com.nokia.mid.ui.DeviceControl;

final class KeepAliveThread
    extends Thread
{

    KeepAliveThread(MainMidlet mainMidlet)
    {
    	
    }

    public final void run()
    {
        do
            try
            {
                DeviceControl.setLights(0, 100);
                Thread.sleep(5000L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        while(true);
    }
}

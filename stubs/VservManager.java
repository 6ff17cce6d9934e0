// Stand-in for the ad service's end-ad class. The ad service is not rebuilt: this shows no ad
// and sends nothing over a network; it only ends the MIDlet as the end ad's exit would.
import java.util.Hashtable;

public class VservManager
{
	private Midlet midlet;

	public VservManager(Midlet midlet, Hashtable config)
	{
		this.midlet = midlet;
	}

	public void showAtEnd()
	{
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}

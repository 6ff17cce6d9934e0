// Stand-in for the ad service's start-ad class. The ad service is not rebuilt: this shows no ad
// and sends nothing over a network; it only hands control back to the MIDlet.
import java.util.Hashtable;

public class VSERV_BCI_CLASS_000
{
	private Midlet midlet;

	public VSERV_BCI_CLASS_000(Midlet midlet, Hashtable config)
	{
		this.midlet = midlet;
	}

	/**
	 * Where the start ad would close, the MIDlet's startApp runs again and starts the app.
	 */
	public void showAtStart()
	{
		midlet.startApp();
	}
}

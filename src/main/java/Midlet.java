/*
 * Starts a game in two steps: the first startApp call stores settings in a static Hashtable and
 * hands them to VSERV_BCI_CLASS_000, and a later call builds a GameScreen, shows it and starts its
 * thread.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
	private GameScreen screen;
	static Hashtable vservConfigHashTable ;
	/**
	 * Static, so it keeps its value across pause and resume.
	 */
	static boolean isStartInstanceRunning=false;
	
	 protected final void VSERV_BCI_orgApp_Start_001()
	{
		
			
			// Repeated startApp calls after a pause keep the existing screen and do not start a
			// second thread.
			if(this.screen == null)
			{
				this.screen = new GameScreen(this);
				Display.getDisplay(this).setCurrent(this.screen);
				this.screen.startGameThread();
				
				
			}
			
			
		
	}
	
	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
	}
	
	public void VSERV_BCI_orgApp_Start_000(){}
	
	 protected void startApp() 
	{
		// The first call shows the start ad; later calls start the actual app
		 if(isStartInstanceRunning==true)
		 {
			 this.VSERV_BCI_orgApp_Start_001();
			 
		 }
		 else
		 {
			 isStartInstanceRunning = true;
		 
	 	vservConfigHashTable = new Hashtable();
	 	vservConfigHashTable.put("showAt","both");
	 	//  for start 
	 	vservConfigHashTable.put("appId_start","YOUR_APP_ID");
	 	vservConfigHashTable.put("categoryId","18");
	 	vservConfigHashTable.put("viewMandatory_start","true");
	 	// This branch never creates the GameScreen itself.
	 	new VSERV_BCI_CLASS_000(this,vservConfigHashTable).showAtStart();
		 }
		
		
	}
}

/*
 * Entry point. It keeps a static reference so other classes can read app properties and exit, and
 * on first start it builds the KeyCodeSet canvas, which begins the logo sequence.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet{
	private KeyCodeSet kcs;
	public static Midlet ml;
	
	public Midlet(){ml=this;}

	protected void destroyApp(boolean arg0)throws MIDletStateChangeException {}

	protected void pauseApp(){}

	protected void startApp() throws MIDletStateChangeException {
		// startApp can run again after a pause; the null check keeps a single canvas.
		if(kcs==null) kcs=new KeyCodeSet(Display.getDisplay(this));
		System.gc();
	}
	
	public void exit()
	{
		try {destroyApp(true);} catch (Exception e) {}
		notifyDestroyed();
	}
		
}

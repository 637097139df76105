/*
 * Creates the full-screen game canvas that every screen draws on, and turns raw key codes into a
 * small set of direction, fire and soft-key values. The constructor shows the canvas and creates
 * the score record. It then starts the logo sequence, which runs on its own thread, and only after
 * that reads the key layout. keyPressed stores the translated code in userkeyCode, which the
 * screens poll and set back to 0 once they have acted on it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class KeyCodeSet extends GameCanvas {
	public static Display display;
	public Graphics g;
	/**
	 * userkeyCode holds the last translated key. A value of 0 means no key is waiting to be
	 * handled.
	 */
	public int userkeyCode,softkey;
	public static byte KeyStyle=0;
	/**
	 * These negative values are the only nonzero results ReturnKeyCode gives. Layout 0 accepts
	 * them as raw codes for every key. Layouts 2 and 3 accept them only for the directions and
	 * fire.
	 */
	public static final byte UP_KEY = -1,DOWN_KEY = -2,LEFT_KEY = -3,RIGHT_KEY = -4,FIRE_KEY = -5,LEFT_SOFT_KEY = -6,RIGHT_SOFT_KEY = -7;
	public static boolean IsShowAlpha=true;
	
	public scoreRecord scorerd;
	
	public KeyCodeSet(Display d)
	{
		// Passing false keeps key events flowing to keyPressed instead of suppressing game keys.
		super(false);
		display=d;
		d.setCurrent(this);
		this.setFullScreenMode(true);
		// This is the canvas's off-screen buffer. Screens draw into it and make it visible with
		// flushGraphics.
		g=this.getGraphics();
		
		scorerd=new scoreRecord();
		
		LogoShow LS=new LogoShow(this);
		LS.Start();
		LS=null;
		// the handset key layout is taken from the fourth character of the MIDlet version
		KeyStyle = (byte)Integer.parseInt(Midlet.ml.getAppProperty("MIDlet-Version").substring(3,4));
	}
	
	/**
	 * Picks a mapping by KeyStyle. Every layout also treats number keys 2, 4, 5, 6 and 8 as up,
	 * left, fire, right and down. Any unmatched code, or a KeyStyle outside 0 to 3, gives 0. For
	 * example, with KeyStyle 1 a raw -6 becomes DOWN_KEY, not the left soft key.
	 */
	private byte ReturnKeyCode(int i)
	{
		byte reKey=0;
		switch(KeyStyle){
			case 0:
				switch(i)
				{
					case FIRE_KEY: 
					case Canvas.KEY_NUM5:
						 reKey = FIRE_KEY;
						 break;
					case DOWN_KEY: 
					case Canvas.KEY_NUM8: 
						 reKey = DOWN_KEY;
						 break;
					case LEFT_KEY: 
					case Canvas.KEY_NUM4: 
						 reKey = LEFT_KEY;
						 break;
					case UP_KEY: 
					case Canvas.KEY_NUM2: 
						 reKey = UP_KEY;
						 break;
					case RIGHT_KEY: 
					case Canvas.KEY_NUM6: 
						 reKey = RIGHT_KEY;
						 break;
					case LEFT_SOFT_KEY:
						reKey = LEFT_SOFT_KEY;
						break;
					case RIGHT_SOFT_KEY:
						reKey = RIGHT_SOFT_KEY;
						break;
				}
				break;
			case 1:
				switch(i)
				{
					case -20: 
					case Canvas.KEY_NUM5:
						 reKey = FIRE_KEY;
						 break;
					case -6: 
					case Canvas.KEY_NUM8: 
						 reKey = DOWN_KEY;
						 break;
					case -2: 
					case Canvas.KEY_NUM4: 
						 reKey = LEFT_KEY;
						 break;
					case UP_KEY: 
					case Canvas.KEY_NUM2: 
						 reKey = UP_KEY;
						 break;
					case -5: 
					case Canvas.KEY_NUM6: 
						 reKey = RIGHT_KEY;
						 break;
					case -21:
						reKey = LEFT_SOFT_KEY;
						break;
					case -22:
						reKey = RIGHT_SOFT_KEY;
						break;
				}
				break;
			case 2:
				switch(i)
				{
					case FIRE_KEY: 
					case Canvas.KEY_NUM5:
						 reKey = FIRE_KEY;
						 break;
					case DOWN_KEY: 
					case Canvas.KEY_NUM8: 
						 reKey = DOWN_KEY;
						 break;
					case LEFT_KEY: 
					case Canvas.KEY_NUM4: 
						 reKey = LEFT_KEY;
						 break;
					case UP_KEY: 
					case Canvas.KEY_NUM2: 
						 reKey = UP_KEY;
						 break;
					case RIGHT_KEY: 
					case Canvas.KEY_NUM6: 
						 reKey = RIGHT_KEY;
						 break;
					case -21:
						reKey = LEFT_SOFT_KEY;
						break;
					case -22:
						reKey = RIGHT_SOFT_KEY;
						break;
				}
				break;
			case 3:
				switch(i)
				{
					case FIRE_KEY: 
					case Canvas.KEY_NUM5:
						 reKey = FIRE_KEY;
						 break;
					case DOWN_KEY: 
					case Canvas.KEY_NUM8: 
						 reKey = DOWN_KEY;
						 break;
					case LEFT_KEY: 
					case Canvas.KEY_NUM4: 
						 reKey = LEFT_KEY;
						 break;
					case UP_KEY: 
					case Canvas.KEY_NUM2: 
						 reKey = UP_KEY;
						 break;
					case RIGHT_KEY: 
					case Canvas.KEY_NUM6: 
						 reKey = RIGHT_KEY;
						 break;
					// In layout 3 the raw soft-key codes are crossed over: -7 becomes the left
					// soft key and -6 the right one.
					case -7:
						reKey = 	LEFT_SOFT_KEY;
						break;
					case -6:
						reKey = 	RIGHT_SOFT_KEY;
						break;
					
				}
				break;
		}
		return reKey;
	}
	
	/**
	 * Each press overwrites any code the screens have not yet read, so the polling loops only see
	 * the latest press.
	 */
	protected void keyPressed(int keyCode) {
			userkeyCode = ReturnKeyCode(keyCode);
	}
}

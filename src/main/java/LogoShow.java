/*
 * Plays the startup logo animation on the shared canvas from its own thread, then hands control to
 * the Warning screen. Start positions the first group of sprites and starts the thread. On each
 * tick, change advances FrameIndex and draw paints and flushes that frame. Around frame 34 the
 * logo sound starts and a second sprite set replaces the first. After frame 100, special closes
 * black bars from the top and bottom; when they meet it stops the loop, releases the sprites and
 * sound, and starts Warning.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sound_util.soundObj;

public class LogoShow implements Runnable{
	
	public static int screenX, screenY, screenSizeX, screenSizeY;
	/**
	 * This is static so MainMenu can close the logo sound and reuse the same slot for its own
	 * music.
	 */
	public static soundObj Musicplayer;
	public static Display display;
	private Thread th;
	/**
	 * Ends the run loop. Only special sets it.
	 */
	private boolean sleeping;
	private int FrameSpeed,FrameIndex;
	private Sprite Logo1,Logo2,Logo3;
	/**
	 * The bottom edge of the top black bar and the top edge of the bottom bar. Each moves 5 pixels
	 * per frame toward the middle.
	 */
	private int specialDown,specialUp;
	
	
	KeyCodeSet kcs;
	Graphics g;
	
	
	public LogoShow(KeyCodeSet kcs)
	{
			this.kcs=kcs;
			this.g=kcs.g;
	}
	
	public void Start()
	{
			screenX =(kcs.getWidth() - screenSizeX)/2;
			screenY =(kcs.getHeight() - screenSizeY)/2;
			sleeping =false;
			FrameIndex =0;
			// Milliseconds between frames. special lowers it to 20 while the bars close.
			FrameSpeed =40;
			specialDown=0;
			specialUp=kcs.getHeight();
			
			try {
				Logo1=new Sprite(Image.createImage("/logoimg/auerlogo_1.png"));
				Logo2=new Sprite(Image.createImage("/logoimg/auerlogo_2.png"));
				Logo3=new Sprite(Image.createImage("/logoimg/auerlogo_3.png"));
				
				// The group is set 30 pixels left of centre. Logo2 sits 46 pixels right of Logo1,
				// and Logo3 also 14 pixels lower.
				Logo1.setPosition((kcs.getWidth()-Logo1.getWidth())/2-30, (kcs.getHeight()-Logo1.getHeight())/2);
				Logo2.setPosition(Logo1.getX()+46, Logo1.getY());
				Logo3.setPosition(Logo1.getX()+46, Logo1.getY()+14);
			} catch (Exception e) {
			}
			th =new Thread(this);
			th.start();
						
	}

	public void run() {
		while (!sleeping){
			change();
			draw();
			try {
				Thread.sleep(FrameSpeed);
			} catch (InterruptedException ex) {}
		}
	}
	
	private void draw()
	{
		g.setColor(255,255,255);
		g.fillRect(0,0,kcs.getWidth()+50,kcs.getHeight()+100);
		if(Logo1!=null)
		{
			if(FrameIndex<35)
			{
			Logo1.paint(g);
			Logo2.paint(g);
			}
			if(Logo3!=null)
				Logo3.paint(g);
						if(FrameIndex<15){
							// For frames 1 to 14, a white box 130 pixels wide slides right 10
							// pixels per frame, uncovering the logo. At frame 1 its left edge is
							// Logo1.x+10-15, which is 5 pixels left of the logo.
							g.fillRect((Logo1.getX()+FrameIndex*10)-15, Logo1.getY(), 130, 100);
						}else
						if(FrameIndex>=20){
							if(FrameIndex<35)
							{
								// For frames 20 to 33, a 170-pixel white box follows from the left
								// and covers the logo again. At frame 20 it spans Logo1.x-180 to
								// Logo1.x-10; at frame 33 it spans Logo1.x-50 to Logo1.x+120.
								g.fillRect((Logo1.getX()+(FrameIndex-20)*10)-180, Logo1.getY(), 170, 100);
								if(FrameIndex==34)
								{
									// Plays once at volume 60. draw runs after change, so this
									// draw still shows the first logos; the next change swaps in
									// the second set.
									Musicplayer=new soundObj("/sound/logo.mid",soundObj.MIDI);
									Musicplayer.setVolume(60);
									Musicplayer.set_PlayCount(1);
									Musicplayer.playSound();
								}
							}else	
							if(FrameIndex<140)
							{
									// Runs for frames 36 to 139, because change jumps straight
									// from 34 to 36.
									ShowE7PLAY();
									if(FrameIndex>70)
									{
										// After frame 70, Logo2 comes in from the left at 20
										// pixels per frame. If it overshoots centre by more than 2
										// pixels it moves back 3 per frame. Within 2 pixels of
										// centre it snaps to the exact centre.
										if(Logo2.getX()<(kcs.getWidth()-Logo2.getWidth())/2-2)
										{
											Logo2.move(20, 0);
										}else
										if(Logo2.getX()>(kcs.getWidth()-Logo2.getWidth())/2+2)
										{
											Logo2.move(-3, 0);
										}else
											Logo2.setPosition((kcs.getWidth()-Logo2.getWidth())/2,Logo2.getY());
										Logo2.paint(g);
									}
							}
						}
		}
		if(FrameIndex>100)
		special();
		
		kcs.flushGraphics();
	}	
	
	private void change()
	{
		if(Logo1!=null)
		{
			if(FrameIndex==34)
			{
				Logo1=null;
				Logo2=null;
				Logo3=null;
				try {
					Logo1=new Sprite(Image.createImage("/logoimg/e7playlogo_1.png"),17,22);
					Logo2=new Sprite(Image.createImage("/logoimg/e7playlogo_2.png"));
					Logo1.setPosition(10, kcs.getHeight());
					Logo2.setPosition(-94, kcs.getHeight()/2+10);
				} catch (Exception e) {
				}
				// The extra increment skips frame 35, so the second set starts drawing at frame
				// 36.
				FrameIndex++;
			}
			FrameIndex++;
		}
	}
	/**
	 * Paints six frames of the strip sprite in a row, 15 pixels apart, with the fourth frame
	 * shifted 4 pixels further. Each rises 10 pixels per frame and stops at height/2-20. Frame i
	 * starts 25 pixels below frame i-1, so they land one after another. Example: on a
	 * 176-pixel-wide screen at FrameIndex 36, frame 0 is at y=166 and frame 1 at y=191.
	 */
	private void ShowE7PLAY()
	{
		int tempX=(kcs.getWidth()-90)/2;
		
		 for(int i=0;i<6;i++)
		 {
			 int tempY=kcs.getWidth()-(FrameIndex-35)*10+i*25;
			 Logo1.setFrame(i);
			 if(tempY>kcs.getHeight()/2-20)
			 {
				 if(i==3)
					 Logo1.setPosition(tempX+4+i*15, tempY);
				 else
					 Logo1.setPosition(tempX+i*15, tempY);
			 }else{
					 if(i==3)
						 Logo1.setPosition(tempX+4+i*15, kcs.getHeight()/2-20);
					 else
						 Logo1.setPosition(tempX+i*15, kcs.getHeight()/2-20);
			 }
			 Logo1.paint(g);
		 }
	}
	
	/**
	 * The loop flag is checked only at the top of run, so this last black frame is flushed and the
	 * thread sleeps once more before it exits.
	 */
	private void special()
	{
		if(specialDown<(kcs.getHeight()/2+10))
		{
			FrameSpeed=20;
			 g.setColor(0,0,0);
			 g.fillRect(0, 0,kcs.getWidth(), specialDown);
			 g.fillRect(0, specialUp,kcs.getWidth(), kcs.getHeight());
			 specialDown+=5;
			 specialUp-=5;
		}
		else
		{
			g.setColor(0,0,0);
			 g.fillRect(0, 0,kcs.getWidth(),kcs.getHeight());
			sleeping=true;
			if(Musicplayer!=null)
			{
				Musicplayer.close();
				Musicplayer=null;
			}
			Logo1=null;
			Logo2=null;
			Logo3=null;
			th=null;System.gc();
			Warning MM=new Warning(kcs);
			MM.start();
			MM=null;
		}
	}
	
}

/*
 * Runs the title screen and main menu from its own polling thread, with GameFlow as the state.
 * State 0 fades in by removing overlay layers, and state 1 waits for any key while the title music
 * loops. State 3 is the five-entry menu, states 4 and 40 fade out and then scroll the credits, and
 * state 5 is a yes/no prompt. Each tick, draw paints the current state, then change reads
 * kcs.userkeyCode and clears it once handled. Starting or continuing a game hands the canvas to
 * Main, and closeResource then ends this loop.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sound_util.soundObj;

public class MainMenu implements Runnable{
	
	Sprite MainBg,MenuItem,MenuSelect,YesNo,Asking;
	/**
	 * The highlighted answer in state 5; true means the left option.
	 */
	boolean choose;
	private int MenuItemY;
	/**
	 * userchoose is the menu cursor from 0 to 4. Entry 0 starts a new game, 1 continues from saved
	 * data, 2 shows the credits, 3 opens the yes/no prompt and 4 exits.
	 */
	private short userchoose,freamSpeed;
	private Thread th;
	private boolean sleeping;
        /**
         * Credit lines scrolled in state 40, one font height apart. Empty strings give blank
         * lines, and the third line shows the app's version property.
         */
        public String[] PlayerArr={"Hãng sản xuất：Nova Studio",
		"Tên：ghostII",
		"Phiên bản："+Midlet.ml.getAppProperty("MIDlet-Version"),
		"www.studio.example",
		"000-0-0000-0000",
		"",
		"Danh Sách Đội Ngũ Sản Xuất",
		"",
		"Giám Đốc Sản Xuất","Thành Viên A",
		"",
		"Giám Chế Kế Hoạch","Thành Viên B",
		"",
		"Giám Chế Dự Án, Kỹ Thuật","Thành Viên C",
		"",
		"Giám Chế Hình Ảnh","Thành Viên D",
		"",
		"Chủ Kế Hoạch","Thành Viên E",
		"",
		"Chủ Lập Trình","Thành Viên F",
		"",
		"Sản Xuất Hình Ảnh","Thành Viên A","Thành Viên G",
		"",
		"Nhân Viên Kiểm Thử","Thành Viên H","Thành Viên I","Thành Viên J",
		"",
		"Âm Nhạc","Thành Viên K",
		"",
		"Tiếp Thị","Thành Viên L","Thành Viên M","Thành Viên N"};
        /**
         * Credits scroll offset in pixels. It grows by 2 per frame.
         */
        int members_hight;
	private boolean IsHaveRecord;
	KeyCodeSet kcs;
	Graphics g;
	private byte GameFlow;
	private Sprite BlackMark;
	/**
	 * The number of times the BlackMark overlay is painted over each frame. start sets it to 7,
	 * state 0 lowers it by 2 per tick, and state 4 raises it to 8.
	 */
	private byte BlackMarkNum;
	
	public MainMenu(KeyCodeSet kcs)
	{
		this.kcs=kcs;
		g=kcs.g;
	}
	
	public void start()
	{
		GameFlow=0;	
		userchoose=0;
		freamSpeed=30;
		IsHaveRecord=kcs.scorerd.isHaveSaveData();
		// With saved data, the cursor starts on the continue entry.
		if(IsHaveRecord) userchoose=1;
		// Drops any key pressed during the earlier screens so it cannot skip the title.
		kcs.userkeyCode=0;
		try {
			MainBg=new Sprite(Image.createImage("/titleimg/start.png"));
			MainBg.setPosition((kcs.getWidth() - MainBg.getWidth())/2,(kcs.getHeight() - MainBg.getHeight())/2);
			Asking=new Sprite(Image.createImage("/titleimg/more_exit.png"),113,26);
			YesNo=new Sprite(Image.createImage("/titleimg/yesno_2.png"),37,10);
			BlackMark=new Sprite(Image.createImage("/image/alpha_b.png"));
			BlackMark.setPosition((kcs.getWidth()-BlackMark.getWidth())/2, (kcs.getHeight()-BlackMark.getHeight())/2);
			BlackMarkNum=7;
		} catch (IOException e) {}
		System.gc();
		th=new Thread(this);
		th.start();
	}
	
	public void run() {
		while (!sleeping){
			draw();
			change();
			try {
				Thread.sleep(freamSpeed);
			} catch (InterruptedException ex) {}
		}
	}

	private void draw()
	{
		g.setColor(0,0,0);
		g.fillRect(0,0,kcs.getWidth()+50,kcs.getHeight()+100);
		if(MainBg!=null)
		{
			MainBg.paint(g);
		}
		
		if(GameFlow==3)
		{
			g.setColor(0,0,0);
			g.fillRect(0,kcs.getHeight()/2-35-5,kcs.getWidth(),80);
			MenuItemY=kcs.getHeight()/2-40+1;
			// The menu strip holds two frames per entry, even for normal and odd for highlighted,
			// so i steps by 2 across five entries. MenuSelect frame i/2 is the cursor graphic for
			// that entry.
			for(int i=0;i<10;i+=2)
			{
				if(i==userchoose*2)
				{
					MenuItem.setFrame(i+1);
					MenuSelect.setFrame(i/2);
					MenuSelect.setPosition((kcs.getWidth()-MenuItem.getWidth())/2-10,MenuItemY-3);
					MenuSelect.paint(g);
				}else
				{
					MenuItem.setFrame(i);
				}
				MenuItem.setPosition((kcs.getWidth()-MenuItem.getWidth())/2+10,MenuItemY);
				MenuItem.paint(g);
				MenuItemY+=14;
			}
		}
		if(GameFlow==40)
		{
			g.setColor(0,0,0);
			g.fillRect(0,0,kcs.getWidth(),kcs.getHeight());
			g.setColor(255,255,255);
			for(int i=0;i<PlayerArr.length;i++)
				if(kcs.getHeight()+i*g.getFont().getHeight()-members_hight>-5&&kcs.getHeight()+i*g.getFont().getHeight()-members_hight<kcs.getHeight()+5)
					g.drawString(PlayerArr[i],kcs.getWidth()/2,kcs.getHeight()+i*g.getFont().getHeight()-members_hight,17);
			members_hight+=2;
			// Example: on a 208-pixel-high screen the limit is 866, so the credits restart state 0
			// once members_hight passes 846.
			if(members_hight+20>kcs.getHeight()*2+450)
			{
				members_hight=0;kcs.userkeyCode=0;GameFlow=0;
			}
		}
		if(GameFlow==5)
		{
			g.setColor(0,0,0);
			g.fillRect(0,kcs.getHeight()/2-35-5,kcs.getWidth(),80);
			Asking.setPosition((kcs.getWidth()-Asking.getWidth())/2,(kcs.getHeight() - Asking.getHeight())/2-5);
			Asking.paint(g);
			// Odd frames mark the highlighted answer. The left answer uses frames 0 and 1 and the
			// right answer frames 2 and 3, so exactly one of the two is highlighted.
			if(!choose)
				YesNo.setFrame(0);
			else
				YesNo.setFrame(1);
			YesNo.setPosition(Asking.getX()+22,Asking.getY()+22);
			YesNo.paint(g);
			if(choose)
				YesNo.setFrame(2);
			else
				YesNo.setFrame(3);
			YesNo.setPosition(Asking.getX()+56,Asking.getY()+22);
			YesNo.paint(g);
		}
		
		if(BlackMark!=null&&BlackMarkNum>0)
		{
			for(int i=0;i<BlackMarkNum;i++)
			BlackMark.paint(g);
		}

		kcs.flushGraphics();
	}
		
	private void change()
	{
		if(GameFlow==0){
			// Closes the logo sound if it is still set, so the title music can be created in the
			// same static slot.
			if(LogoShow.Musicplayer!=null)
			{
				LogoShow.Musicplayer.close();
				LogoShow.Musicplayer=null;
			}
			// The overlay count drops 7, 5, 3, 1, then -1. draw paints nothing at -1, and the
			// following tick moves to state 1.
			if(BlackMarkNum>0)
			{
				BlackMarkNum-=2;
			}else
			{
				GameFlow=1;
			}
		}
		
		if(GameFlow==1)
		{
			
			if(kcs.userkeyCode!=0){
				GameFlow=3;
				kcs.userkeyCode=0;
			}
			// Created once, since the slot stays set until closeResource. Play count -1 loops the
			// music at volume 80.
			if(LogoShow.Musicplayer==null)
			{
				LogoShow.Musicplayer=new soundObj("/sound/start.mid",soundObj.MIDI);
				LogoShow.Musicplayer.set_PlayCount(-1);
				LogoShow.Musicplayer.setVolume(80);
				LogoShow.Musicplayer.playSound();
			}
		}
		
		// Menu sprites load on first entry to state 3 and are kept after that.
		if(GameFlow==3&&MenuItem==null)
		{
			try {
				MenuItem=new Sprite(Image.createImage("/titleimg/menu_item.png"),73,13);
				MenuSelect=new Sprite(Image.createImage("/titleimg/menu_select.png"),27,24);
			} catch (Exception ex) {}
		}
		if(GameFlow==3)
			if(kcs.userkeyCode!=0)
			{
				switch(kcs.userkeyCode)
				{
					
					case KeyCodeSet.UP_KEY: case Canvas.KEY_NUM2: SetSelect(-1);break;
					case KeyCodeSet.DOWN_KEY: case Canvas.KEY_NUM8: SetSelect(1);break;
					case KeyCodeSet.FIRE_KEY:
					case Canvas.KEY_NUM5:
						if(userchoose==0)
						{
							// Main takes over the canvas; closeResource then stops this loop and
							// the title music.
							Main MainGame=new Main(kcs);
							MainGame.start();
							closeResource();
						}else
						if(userchoose==1)
						{
							try {//startGame
								// If reading the saved data throws, the exception is printed and
								// the menu keeps running.
								Main MainGame=new Main(kcs,kcs.scorerd.getTitleData());
								MainGame.start();
								closeResource();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}else
						if(userchoose==2)
							GameFlow=4;
						else
						if(userchoose==3)
						{
							choose=true;
							GameFlow=5;
						}else
						{
							
							closeResource();
							Midlet.ml.exit();
						}
					break;
				}
				// Every key is cleared here, even unmatched ones, so a stale key never repeats.
				kcs.userkeyCode=0;
			}
                if(GameFlow==4)
		{
			// Fades out by adding one overlay layer per tick up to 8. It then switches to state 40
			// with no overlay, because the credits are drawn on plain black.
			if(BlackMarkNum<8)
				BlackMarkNum++;
			else
			{
				BlackMarkNum=0;
				GameFlow=40;
			}
			
		}
		if(GameFlow==40)
                {
		if(kcs.userkeyCode!=0)
		{
			// Any key stops the credits. With the overlay count at 0, state 0 moves on to state 1
			// straight away.
			members_hight=0;kcs.userkeyCode=0;GameFlow=0;
			
		}}
		
		if(GameFlow==5)
		{
			// Only left, right and fire are cleared here. Any other key stays in userkeyCode until
			// one of these arrives.
			switch(kcs.userkeyCode)
			{
				
				case KeyCodeSet.RIGHT_KEY:	choose=false;kcs.userkeyCode=0;break;
				case KeyCodeSet.LEFT_KEY:choose=true;kcs.userkeyCode=0;break;
				case KeyCodeSet.FIRE_KEY:
						if(choose)
						{
							downloadGame();
						}else
							GameFlow=3;
					kcs.userkeyCode=0;
				break;
			}	
		}
	}
	
	
	/**
	 * The cursor wraps around: up from 0 goes to 4, and down from 4 goes to 0. Example with no
	 * saved data: down from 0 lands on 1, and the recursive call moves on to 2.
	 */
	private void SetSelect(int i)
	{
		if(i==-1&&userchoose==0)
			userchoose=4;
		else	
		if(i==1&&userchoose==4)
			userchoose=0;
		else
			userchoose+=i;
		// skip the continue entry when there is no saved game
		if(!IsHaveRecord)
		{
			if(userchoose==1)
				SetSelect(i);
		}
	}

	/**
	 * Sets the loop flag so run ends after its current iteration, then stops and closes the shared
	 * music player.
	 */
	private void closeResource()
	{
		MainBg=null;
		MenuItem=null;
		MenuSelect=null;
		sleeping=true;
		th=null;
		if(LogoShow.Musicplayer!=null)
		{
			LogoShow.Musicplayer.stop();
			LogoShow.Musicplayer.close();
			LogoShow.Musicplayer=null;
		}
		System.gc();
	}
	
	/**
	 * Asks the platform to open a web page and then exits. If the request throws, the exception is
	 * printed and state 5 stays active.
	 */
	private void downloadGame()
	{
		String url="http://games.example/";
		try {
			Midlet.ml.platformRequest(url);
			closeResource();
			Midlet.ml.exit();
		} catch (Exception e1) {e1.printStackTrace();}
	}
	
}

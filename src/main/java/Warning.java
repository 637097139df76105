/*
 * Runs the opening screens on their own thread: a sound-effect on/off choice, then a music on/off
 * choice, then a two-page warning text, and finally it starts MainMenu. start() loads the sprites,
 * sets the layout and launches run(), which calls change() and then draw() every FrameSpeed
 * milliseconds. change() is a state machine on Flow (0 to 7). Even flows shrink a black band to
 * uncover the screen and wait for keys read from the shared kcs.userkeyCode, which is cleared once
 * handled. Odd flows count FadeMarkIndex up to 8 to layer fade copies before the next layout. The
 * choices are kept in the static IsPlayWav and IsPlayMusic.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Warning implements Runnable {
    
    /// Sprite
    Sprite WarningImg; // 警語
    Sprite IsMusicBG; // 音樂、音效背景
    Sprite YesNO; // 詢問開關選項
    Sprite Info; // 聲音爆音說明
    Sprite FadeMark; // 淡出效果用的黑色砖塊
    
    int Flow; // 控制流程
    int FadeMarkIndex; // 淡出效果計次器
    int CenterX; // 螢幕的中心點X位置
    int CenterY; // 螢幕的中心點Y位置
    /**
     * The band draw() fills across the full width runs from MarkStartY down MarkEndY pixels, so a
     * height of 0 paints nothing.
     */
    int MarkStartY; // 控制黑色磚塊的位置
    int MarkEndY; // 控制黑色磚塊的長度
    
    /**
     * Public and static, so other classes can read them; start() turns both on before each run.
     */
    public static boolean IsPlayMusic;
    public static boolean IsPlayWav;
    

    boolean sleeping = false; // 停止執行緒;
    int FrameSpeed;
    
    KeyCodeSet kcs;
    Graphics g;
    private Thread th; // 執行緒
    
    public Warning(KeyCodeSet kcs) {
        this.kcs = kcs;
        g = kcs.g;
    }
    
    /* 開始 */
    public void start() {
        sleeping = false;
        // Milliseconds run() sleeps between frames; each frame's own work adds to the period.
        FrameSpeed = 30;
        
        IsPlayMusic = true;
        IsPlayWav   = true;
        
        
        
        CenterX = kcs.getWidth() / 2;
        CenterY = kcs.getHeight() / 2;
        // The band starts 64 above the centre and is 130 high, so its bottom edge sits at CenterY
        // + 66.
        MarkStartY = CenterY - 64;
        MarkEndY = 130;
        
        try {
            WarningImg  = new Sprite(Image.createImage("/warning/warning_img.png"), 27, 28);
            IsMusicBG   = new Sprite(Image.createImage("/warning/musicbg.png"), 98, 20);
            YesNO       = new Sprite(Image.createImage("/warning/yesno_1.png"), 20, 10);
            Info        = new Sprite(Image.createImage("/warning/wav_info.png"));
            FadeMark    = new Sprite(Image.createImage("/image/alpha_b.png"));
            
            WarningImg.setPosition(CenterX - 64, CenterY - 64);
            IsMusicBG.setPosition(CenterX - 37, CenterY - 60);
            Info.setPosition(CenterX - 64, CenterY - 25);
            
        } catch (Exception ex) { }
        
        Flow = 0;
        th = new Thread(this);
        th.start();
    }
    
    /** 進入Thread的run方法. */
    public void run() {
        // The loop stops on the pass where change() sets sleeping in flow 7; that pass still draws
        // and sleeps once.
        while (!this.sleeping) {
            this.change();
            this.draw();
            try {
                Thread.sleep(FrameSpeed);
            } catch (InterruptedException ie) { }
        }
    }
    
    /* 繪圖 */
    public void draw() {
        // 初始化畫面（洗乾淨）
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, kcs.getWidth(), kcs.getHeight());
        
        // Flows 0 and 1 show the sound-effect switch and Info, flows 2 and 3 show the music
        // switch, and from flow 4 on only the warning picture and the text sprite are shown.
        if(Flow >= 0) {
            WarningImg.paint(g);
            IsMusicBG.paint(g);
            
            if(Flow < 2) {
               ShowYesNO(IsPlayWav); // 顯示音效開關選項
               Info.paint(g);
            }
            else if(Flow < 4) { 
                ShowYesNO(IsPlayMusic); // 顯示音樂開關選項
            }
        }
        
        g.setColor(0, 0, 0);
        g.fillRect(0, MarkStartY, kcs.getWidth(), MarkEndY);
        
        // FadeMark is never positioned, so every copy lands at the default Layer position (0,0);
        // the count goes up to 8 in flows 1, 3, 5 and 7.
        for(int i = 0; i < FadeMarkIndex; i++) {
            FadeMark.paint(g);
        }
        
        kcs.flushGraphics();
    }
    
    /**
     * The two switch boxes share one sprite, so its frame and position are set before each paint.
     * The left box (x+55) shows frame 1 when on and 0 when off, and the right box (x+77) shows
     * frame 2 when on and 3 when off.
     */
    public void ShowYesNO(boolean IsPlay) {
        if(IsPlay) {
            YesNO.setFrame(1); // 開的框框
        } else {
            YesNO.setFrame(0); // 開的框框
        }
        
        YesNO.setPosition(IsMusicBG.getX() + 55, IsMusicBG.getY() + 22);
        YesNO.paint(g); // 開關位置
        
        
        if(IsPlay) {
            YesNO.setFrame(2); // 關的框框
        } else {
            YesNO.setFrame(3); // 關的框框
        }
        
        YesNO.setPosition(IsMusicBG.getX() + 77, IsMusicBG.getY() + 22);
        YesNO.paint(g); // 開關位置
    }
    
    /* 改變資料 */
    public void change() {
        // The flows are sequential ifs, not else-ifs, so when one block advances Flow, the next
        // flow's block runs in the same call.
        if(Flow == 0) {
            // Moving the top down 2 while cutting the height by 2 keeps the band's bottom fixed
            // and uncovers the screen from the top; from a height of 130 the band is gone after 65
            // frames.
            if(MarkEndY >= 2) 
            { MarkStartY += 2; MarkEndY -= 2; }
            
            // Keys used here are FIRE_KEY to confirm, RIGHT_KEY for off and LEFT_KEY for on. Any
            // other key is ignored but still cleared below.
            if(kcs.userkeyCode != 0) {
                switch(kcs.userkeyCode) {
                    case KeyCodeSet.FIRE_KEY: // 確定鍵(ok) 進入下個流程
                        Flow = 1; // 淡入稍微顯示
                        break;
                    case KeyCodeSet.RIGHT_KEY: // 關閉音效
                        IsPlayWav = false;
                        break;
                    case KeyCodeSet.LEFT_KEY: // 開啟音效
                        IsPlayWav = true;
                        break;
                }
                
                kcs.userkeyCode = 0;
            }
        }
        
        // 淡入音樂開關
        if(Flow == 1) {
            // After eight fade steps the layout switches to the music question. IsMusicBG shows
            // frame 1, both sprites move 40 pixels down, the band resets to 80 high at CenterY -
            // 40, and the fade count is cleared.
            if(FadeMarkIndex >= 8) {
                IsMusicBG.setFrame(1);
                MarkStartY = CenterY - 40;
                MarkEndY = 80;
                
                WarningImg.setPosition(CenterX - 64, CenterY - 24);
                IsMusicBG.setPosition(CenterX - 37, CenterY - 20);
                
                FadeMarkIndex = 0;
                Flow = 2;
            } else {
                FadeMarkIndex++;
            }
        }
        
        if(Flow ==2 ) {
            if(MarkEndY >= 2) 
            { MarkStartY += 2; MarkEndY -= 2; }
            
            if(kcs.userkeyCode != 0) {
                switch(kcs.userkeyCode) {
                    case KeyCodeSet.FIRE_KEY: // 確定鍵(ok) 進入下個流程
                        Flow = 3;
                        MarkStartY = CenterY - 40;
                        // With the band at height 0, flow 3 fades without it.
                        MarkEndY = 0;
                        break;
                    case KeyCodeSet.RIGHT_KEY: // 關閉音樂
                        IsPlayMusic = false;
                        break;
                    case KeyCodeSet.LEFT_KEY: // 開啟音樂
                        IsPlayMusic = true;
                        break;
                }
                
                kcs.userkeyCode = 0;
            }
        }
        
        if(Flow == 3) {
            if(FadeMarkIndex >= 8) {
                WarningImg.setFrame(0);
                WarningImg.setPosition(CenterX - 64, CenterY - 38);
                try {
                    // The text sprite replaces the IsMusicBG object, so from flow 4 on, IsMusicBG
                    // draws the warning text in 105x54 frames, starting at frame 0.
                    IsMusicBG = new Sprite(Image.createImage("/warning/warning_txt.png"), 105, 54);
                    IsMusicBG.setPosition(CenterX - 39, CenterY - 30);
                } catch(Exception ex) { }
                
                Flow = 4;
                FadeMarkIndex = 0;
            } else {
                FadeMarkIndex++;
            }
        }
        
        if(Flow == 4) {
            if(MarkEndY >= 2) 
            { MarkStartY += 2; MarkEndY -= 2; }
            
            // Any key ends this flow, not only FIRE_KEY.
            if(kcs.userkeyCode != 0) {
                Flow = 5;
                MarkStartY = CenterY - 60;
                MarkEndY = 0;
                kcs.userkeyCode = 0;
            }
        }
        
        if(Flow == 5) {
            if(FadeMarkIndex >= 8) {
                IsMusicBG.setFrame(1);
                Flow = 6;
                FadeMarkIndex = 0;
            } else {
                FadeMarkIndex++;
            }
            
            // Growth runs on all 9 calls of this flow (fade indices 0 to 8), so the band reaches
            // 27 before flow 6 shrinks it again.
            if(MarkEndY < 120) {
                MarkEndY += 3;
            }
        }
        
        if(Flow == 6) {
            if(MarkEndY >= 2) 
            { MarkStartY += 2; MarkEndY -= 2; }
            
            if(kcs.userkeyCode != 0) {
                Flow = 7;
                MarkStartY = CenterY - 60;
                MarkEndY = 0;
                kcs.userkeyCode = 0;
            }
        }
        
        if(Flow == 7) {
            if(FadeMarkIndex >= 8) {
                // Ends the run loop, then calls MainMenu.start() from this same thread with the
                // shared kcs.
                sleeping = true;
                th = null;
                System.gc();
                MainMenu MM = new MainMenu(kcs);
                MM.start();
                MM = null;
            } else {
                FadeMarkIndex++;
            }
        }
    }
}

/*
 * Plays a scripted story from a binary resource, one command at a time, on its own thread. Each
 * tick, run() calls ReadAction to handle keys and read or finish script commands. It then calls
 * Schedule to advance timed effects and calls draw when IsDraw is set. ControlFlow holds the
 * state: 0 reads the next command id, small ids read their arguments, and 20, 30, 40, 50, 70, 71
 * and 130 wait for an effect or key before going back to 0. States 98 and 99 skip script sections
 * by branch letter or saved title, 777 and 888 run the closing credits, and 998 and 999 are the
 * pause menu and the exit prompt. Timed effects compare their deadline fields against MainTime,
 * and music goes through the shared LogoShow.Musicplayer.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sound_util.soundObj;

/**
 * Implements Runnable so start() can hand this object to a new Thread, and the fields below are
 * read and written from the loop in run().
 */
public class Main
implements Runnable {
    /**
     * Set by CloseResource; the loop in run() stops at its next check, so the tick that sets it
     * still finishes.
     */
    private boolean sleeping;
    private Thread th;
    /**
     * Supplies the screen size, the pending key in userkeyCode, score storage and the
     * flushGraphics call that shows each frame.
     */
    KeyCodeSet kcs;
    /**
     * Taken from kcs once in the constructor; every draw and every font measurement goes through
     * this Graphics.
     */
    Graphics g;
    Random rand;
    /**
     * Left margin of the text area in pixels, and the x that each text row starts at.
     */
    private int IntervalX;
    /**
     * Top margin of the text area; the page-full tests also add it twice, as space for the bottom.
     */
    private int IntervalY;
    /**
     * Milliseconds slept per tick; state 71 also adds it to NowWaitSec each tick, so timed waits
     * count ticks rather than MainTime.
     */
    int MainSpeed;
    /**
     * Current state of the script player; every block in ReadAction and Schedule tests it.
     */
    int ControlFlow;
    /**
     * State saved when the menu opens, restored on resume or when the exit prompt is answered no.
     */
    int tempControlFlow;
    DataInputStream dis;
    /**
     * Elapsed milliseconds since start(), summed once per tick; every *RunTime deadline is
     * compared against it.
     */
    long MainTime;
    long LastCurrentTime;
    /**
     * Set by any change that needs a redraw and cleared after draw for states below 777.
     */
    boolean IsDraw;
    /**
     * When not empty, state 99 skips sections until a marker whose title equals it, which resumes
     * a saved story.
     */
    String LoadTitleData = "";
    String TitleData;
    /**
     * Fast-forward flag; while true, each text control code forces a 10 ms character speed and
     * cancels pauses.
     */
    private boolean SpeedKey;
    /**
     * Character speed to restore when fast-forward ends; it stays 0 until the speed key is first
     * used.
     */
    int tempTextSpeed;
    int ScreenBgColor;
    private Sprite BgImg;
    /**
     * Resting x of the background image; ImgSetting sets it to the centred position after placing
     * the image at its start.
     */
    private int BgImgX;
    private int BgImgY;
    /**
     * Where the image enters from: 0 already centred, 1 above, 2 below, 3 left, 4 right.
     */
    private int ImgStyle;
    /**
     * Milliseconds between slide steps, from GetSpeed.
     */
    private int BgImgSpeed;
    long BgImgRunTime;
    private String Title1Text = "";
    private int Title1Speed;
    private int Title1Color;
    private int Title1_X;
    /**
     * Number of characters of Title1Text shown so far; draw shows the prefix of this length.
     */
    private int Title1Index;
    private String Title2Text = "";
    private int Title2Speed;
    private int Title2Color;
    private int Title2_X;
    private int Title2Index;
    private boolean IsShowTitle;
    long TitleRunTime;
    /**
     * 0 while the player chooses, 1 to 50 counts blink ticks after confirming, and above 50
     * commits the choice.
     */
    private int SelectControl;
    /**
     * Number of items shown, read from the script; SelectItem has room for four.
     */
    private int SelectCount;
    private int BackColor;
    private int SelectColor;
    private String[] SelectItem = new String[4];
    /**
     * Milliseconds left to choose, counted down in 100 ms steps by Schedule.
     */
    private int SelectSec;
    private int SelectedItem;
    private Sprite SelectArrow;
    private int SelectArrowX;
    private int SelectArrowY;
    /**
     * Letter A to D of the last confirmed choice, compared with branch markers in state 99.
     */
    private String ChooseDivaricate;
    /**
     * Branch letter read at the latest marker; "L" always runs.
     */
    private String GameDivaricate;
    long SelectRunTime;
    /**
     * Blink phase of the confirmed item: 1 draws it in SelectColor, 0 in BackColor.
     */
    int nowShowColor;
    /**
     * Whole text of the current command 5; RTextIndex is the next character to reveal.
     */
    private String ReadedText;
    private int RTextIndex;
    /**
     * Milliseconds per revealed character; text control codes 0 to 4 change it.
     */
    int TextSpeed;
    long TextRunTime;
    /**
     * Revealed text, control codes included, which ShowText() lays out from scratch on each draw.
     */
    private String ShowText = "";
    private int TextColor;
    private Sprite Arrow;
    /**
     * Tick counter that advances the page arrow one frame every third tick.
     */
    private int ArrowIndex;
    /**
     * True while the page is full; SetShowText then waits for a key before clearing the page.
     */
    private boolean IsChangePage;
    /**
     * Pause left before the next character in milliseconds; it is decreased by TextSpeed per step.
     */
    private int TextWaitSec;
    /**
     * Pixel x of the next character, row index, and the highest row reached; draw and SetShowText
     * share these fields.
     */
    private int TextX;
    private int TextY;
    private int nowTextY;
    /**
     * Target and progress of a timed wait (command 7 with a non-zero value).
     */
    private int WaitSec;
    private int NowWaitSec;
    String MusicName;
    String MusicStyle;
    /**
     * Target volume; fades move the player's volume toward it.
     */
    private int MusicVolume;
    private int PlayCount;
    /**
     * Volume step per 300 ms fade tick; 0 means no fade is running.
     */
    private int MusicFadeValue;
    /**
     * Gap in milliseconds between repeats of a track with a positive play count.
     */
    int MusicWaitSec;
    /**
     * MainTime when the player was seen stopped; 0 means not yet waiting to replay.
     */
    long MusicWaitTime;
    boolean IsPlayMusic;
    long MusicRunTime;
    private int FlashColor;
    private boolean IsFlash;
    /**
     * Flash period in milliseconds; FlashCount counts ticks since the flash started and
     * IsFlashShow decides whether the colour fill is drawn.
     */
    int FlashSpeed;
    long FlashRunTime;
    int FlashCount;
    boolean IsFlashShow;
    private Sprite BlockImg;
    /**
     * Number of times BlockImg is painted at the same spot, moving between 0 and 7 as the overlay
     * fades.
     */
    private int BlockCount;
    /**
     * Overlay mode: 1 counts up to 7 and then switches to 2; 2 counts down to 0 and removes the
     * image; 3 counts up to 7 and removes it.
     */
    private int BlockStyle;
    int FadeSpeed;
    long FadeRunTime;
    /**
     * Shake axis (0 vertical, 1 horizontal, otherwise random per step), offset in pixels,
     * remaining time, and phase 0 to 3 of the +p, 0, -p, 0 cycle.
     */
    private int ImgShakeStyle;
    private int ImgShakePixel;
    private int ShakeTime;
    private int ShakeControl;
    private boolean IsShakeMove;
    int ShakeSpeed;
    long ShakeRunTime;
    Sprite Menu_Bg;
    Sprite Menu_Txt;
    /**
     * Highlighted menu item: 0 resume, 1 sound level, 2 about panel, 3 exit prompt.
     */
    int Menu_Choose;
    /**
     * Target y of the menu: height minus 4 leaves a 4 px strip visible, and height minus the menu
     * height shows it fully.
     */
    int Menu_Y;
    Sprite Menu_About;
    Sprite Sound_Bg;
    Sprite Sound_Bar;
    /**
     * Menu sound level from 0 to 2; each level below 2 lowers the volume of music started later by
     * 15.
     */
    int Sound_Level;
    /**
     * Credits scroll offset in pixels, 2 more per frame.
     */
    int members_hight;
    /**
     * Credit lines drawn top to bottom, one per font-height row.
     */
    String[] PlayerArr = new String[]{"C\u00f4ng Ty Ph\u00e1t H\u00e0nh", "Example Media", "C\u00f4ng Ty C\u1ed5 Ph\u1ea7n", " ", "\u0110\u1ea1o Di\u1ec5n", "Member A", " ", "Gi\u00e1m Ch\u1ebf", "Member B", " ", "S\u1ea3n Xu\u1ea5t Phim", "Member C", " ", "Nhi\u1ebfp \u1ea2nh", "Member D", "", "\u00c1nh S\u00e1ng", "Member A", "", "T\u1ea1o H\u00ecnh", "Member E", "", "\u0110\u1ea1o C\u1ee5", "Member F", "", "H\u1eadu K\u1ef3 Hi\u1ec7u \u1ee8ng", "Member D", " ", "Bi\u00ean K\u1ecbch", "Member C", "", "Ph\u1ed1i Nh\u1ea1c", "Member G", " ", "Di\u1ec5n Vi\u00ean", "Member H", "Member A", "Member B", "Member I", "Member K", "Member E", "Member C", "Member L"};
    Sprite LeaveText;
    Sprite YesNo;
    /**
     * Exit prompt choice; FIRE_KEY leaves only when this is true.
     */
    boolean IsLeave;
    Graphics tempG;
    Image tempImg;

    /**
     * Resumes a story: state 99 skips sections until the marker with this title.
     */
    public Main(KeyCodeSet keyCodeSet, String titleData) {
        this.kcs = keyCodeSet;
        this.g = keyCodeSet.g;
        this.LoadTitleData = titleData;
    }

    /**
     * Starts the story from its first command.
     */
    public Main(KeyCodeSet keyCodeSet) {
        this.kcs = keyCodeSet;
        this.g = keyCodeSet.g;
        this.LoadTitleData = "";
    }

    /**
     * Must run once before use: it opens the script, sets defaults, loads the menu sprites, sizes
     * the margins and starts the loop thread. If the resource is missing, dis stays null, and
     * state 0 then prints its error on each tick.
     */
    public void start() {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/d/Data");
            if (inputStream == null) {
                System.out.println("no data");
            } else {
                this.dis = new DataInputStream(inputStream);
            }
        }
        catch (Exception e) {}
        this.ControlFlow = 0;
        this.MainSpeed = 10;
        // Default reveal speed of 60 ms per character until a text code changes it.
        this.TextSpeed = 60;
        this.IsFlash = false;
        // Set once on the shared Graphics, so every later width and height measure uses this small
        // monospace font.
        this.g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        try {
            this.Menu_Bg = new Sprite(Image.createImage("/gamemenu/menu1.png"));
            // Strip of 32x7 frames: frames 0 to 3 are the four labels and 4 to 7 their highlighted
            // forms.
            this.Menu_Txt = new Sprite(Image.createImage("/gamemenu/menu2.png"), 32, 7);
            this.Menu_Choose = 0;
            // The menu starts lowered, with only its top 4 px on screen.
            this.Menu_Y = this.kcs.getHeight() - 4;
            this.Menu_Bg.setPosition(1, this.Menu_Y);
            this.Menu_About = new Sprite(Image.createImage("/gamemenu/menu_about.png"));
            // The about and sound panels sit 42 px right of the menu, placed against its top edge.
            this.Menu_About.setPosition(this.Menu_Bg.getX() + 42, this.Menu_Bg.getY() - this.Menu_Bg.getHeight() + 8);
            this.Sound_Bg = new Sprite(Image.createImage("/gamemenu/menu_sound1.png"));
            this.Sound_Bar = new Sprite(Image.createImage("/gamemenu/menu_sound2.png"));
            this.Sound_Bg.setPosition(this.Menu_Bg.getX() + 42, this.Menu_Bg.getY() - this.Menu_Bg.getHeight() + 17);
            this.Sound_Level = 2;
        }
        catch (Exception e) {
        }
        // For example, a 176 px wide screen gives a margin of 17.
        this.IntervalX = this.kcs.getWidth() / 10;
        // Heights under 240 use a ninth and others a tenth; for example, 208 gives 23 and 320
        // gives 32.
        this.IntervalY = this.kcs.getHeight() < 240 ? this.kcs.getHeight() / 9 : (this.kcs.getHeight() < 150 ? this.kcs.getHeight() / 6 : this.kcs.getHeight() / 10);
        this.rand = new Random();
        // Seeded here so the first tick adds only the time since start() to MainTime.
        this.LastCurrentTime = System.currentTimeMillis();
        this.th = new Thread(this);
        this.th.start();
    }

    /**
     * Each tick handles input and commands first, then timers, then drawing, so a state set by
     * ReadAction is drawn in the same tick.
     */
    public void run() {
        while (!this.sleeping) {
            this.ReadAction();
            this.Schedule();
            if (this.IsDraw) {
                this.draw();
                // credits (777/888) and later states keep redrawing every frame
                if (this.ControlFlow < 777) {
                    // From 777 on, IsDraw stays set, so the credits and later states redraw every
                    // frame.
                    this.IsDraw = false;
                }
            }
            // Measured across the whole tick, sleep included, so timers follow real time even when
            // a tick runs long.
            this.MainTime += System.currentTimeMillis() - this.LastCurrentTime;
            this.LastCurrentTime = System.currentTimeMillis();
            try {
                Thread.sleep(this.MainSpeed);
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * Layers are painted back to front: fill, image, titles, page arrow, flash, text, choice box,
     * overlay, menu, credits, exit prompt. The text comes after the flash fill, so it stays
     * readable over the flash.
     */
    private void draw() {
        this.g.setColor(this.ScreenBgColor);
        this.g.fillRect(0, 0, this.kcs.getWidth(), this.kcs.getHeight());
        if (this.BgImg != null) {
            this.BgImg.paint(this.g);
        }
        if (!this.Title1Text.equals("") && this.IsShowTitle) {
            this.g.setColor(this.Title1Color);
            // Title 1 sits 20 px above the middle and title 2 15 px below it; only the revealed
            // prefix is drawn.
            this.g.drawString(this.Title1Text.substring(0, this.Title1Index), this.Title1_X, this.kcs.getHeight() / 2 - 20, 0);
        }
        if (!this.Title2Text.equals("") && this.IsShowTitle) {
            this.g.setColor(this.Title2Color);
            this.g.drawString(this.Title2Text.substring(0, this.Title2Index), this.Title2_X, this.kcs.getHeight() / 2 + 15, 0);
        }
        if (this.Arrow != null) {
            this.Arrow.paint(this.g);
        }
        if (this.IsFlash && this.IsFlashShow) {
            this.g.setColor(this.FlashColor);
            this.g.fillRect(0, 0, this.kcs.getWidth(), this.kcs.getHeight());
        }
        if (this.ShowText != null && this.ShowText != "") {
            this.ShowText();
        }
        if (this.ControlFlow == 40) {
            this.g.setColor(0, 0, 0);
            // The box is centred with height SelectCount*30+20; for 3 items on a 208 px screen it
            // runs from y 49 to 159.
            this.g.fillRect(0, this.kcs.getHeight() / 2 - 15 * this.SelectCount - 10, this.kcs.getWidth(), this.SelectCount * 30 + 20);
            if (this.SelectControl == 0) {
                for (int i = 0; i < this.SelectCount; ++i) {
                    if (i == this.SelectedItem) {
                        this.g.setColor(this.SelectColor);
                        this.nowShowColor = 1;
                    } else {
                        this.g.setColor(this.BackColor);
                    }
                    // Rows are 25 px apart from the box top plus 5; in the example above, item i
                    // is at y 54+25*i.
                    this.g.drawString(this.SelectItem[i], 25, this.kcs.getHeight() / 2 - 15 * this.SelectCount - 10 + i * 25 + 5, 0);
                }
            } else if (this.SelectControl <= 50) {
                // blink the chosen item after confirming
                if (this.SelectControl % 5 == 0) {
                    // The phase flips every 5 ticks, so the chosen item blinks about ten times
                    // over the 50 ticks.
                    this.nowShowColor = this.nowShowColor == 0 ? 1 : 0;
                }
                if (this.nowShowColor == 0) {
                    this.g.setColor(this.BackColor);
                } else {
                    this.g.setColor(this.SelectColor);
                }
                this.g.drawString(this.SelectItem[this.SelectedItem], 25, this.kcs.getHeight() / 2 - 15 * this.SelectCount - 10 + this.SelectedItem * 25 + 5, 0);
            }
            if (this.SelectArrow != null) {
                // The target is 5 px below the item's text row; the arrow moves 2 px per frame,
                // and the ±1 tolerance stops it from jumping back and forth around an odd target.
                this.SelectArrowY = this.kcs.getHeight() / 2 - 15 * this.SelectCount - 10 + this.SelectedItem * 25 + 10;
                if (this.SelectArrow.getY() < this.SelectArrowY - 1) {
                    this.SelectArrow.move(0, 2);
                } else if (this.SelectArrow.getY() > this.SelectArrowY + 1) {
                    this.SelectArrow.move(0, -2);
                }
                this.SelectArrow.paint(this.g);
            }
            this.g.setColor(255, 0, 0);
            // Whole seconds left, by integer division; anchor 17 is HCENTER|TOP, so the text is
            // centred on x.
            this.g.drawString(this.SelectSec / 1000 + " sec", this.kcs.getWidth() / 2, this.kcs.getHeight() / 2 + 15 * this.SelectCount - 12, 17);
        }
        if (this.BlockImg != null) {
            // Painting the same sprite BlockCount times at one spot stacks it, so the count sets
            // how strongly the overlay shows.
            for (int i = 0; i < this.BlockCount; ++i) {
                this.BlockImg.paint(this.g);
            }
        }
        if (this.Menu_Bg != null) {
            this.Menu_Bg.paint(this.g);
            for (int i = 0; i < 4; ++i) {
                if (i == this.Menu_Choose) {
                    // The highlighted label uses the frame four places later in the strip.
                    this.Menu_Txt.setFrame(i + 4);
                } else {
                    this.Menu_Txt.setFrame(i);
                }
                this.Menu_Txt.setPosition(this.Menu_Bg.getX() + 2, this.Menu_Bg.getY() + 6 + 8 * i);
                this.Menu_Txt.paint(this.g);
            }
            if (this.Menu_Choose == 1) {
                this.Sound_Bg.paint(this.g);
                // Sound_Level+1 bars are drawn, 5 px apart, so level 2 shows three bars.
                for (int i = 0; i <= this.Sound_Level; ++i) {
                    this.Sound_Bar.setPosition(this.Sound_Bg.getX() + 1 + 5 * i, this.Sound_Bg.getY() + 2);
                    this.Sound_Bar.paint(this.g);
                }
            }
            if (this.Menu_Choose == 2) {
                this.Menu_About.paint(this.g);
            }
        }
        if (this.ControlFlow == 777 || this.ControlFlow == 888) {
            // scrolling credits
            this.g.setColor(255, 255, 255);
            for (int i = 0; i < this.PlayerArr.length; ++i) {
                // Row i sits at height + i*fontHeight - members_hight and is drawn only between -5
                // and height+5; for example, with a 12 px font, a 208 px screen and an offset of
                // 300, row 0 is at -92 and skipped, while row 10 is at 28.
                if (this.kcs.getHeight() + i * this.g.getFont().getHeight() - this.members_hight <= -5 || this.kcs.getHeight() + i * this.g.getFont().getHeight() - this.members_hight >= this.kcs.getHeight() + 5) continue;
                this.g.drawString(this.PlayerArr[i], this.kcs.getWidth() / 2, this.kcs.getHeight() + i * this.g.getFont().getHeight() - this.members_hight, 17);
            }
            this.members_hight += 2;
            // With a 208 px screen this ends once the offset passes 846, about 424 frames; the key
            // is cleared so state 888 starts without a pending press.
            if (this.members_hight + 20 > this.kcs.getHeight() * 2 + 450) {
                this.kcs.userkeyCode = 0;
                this.ControlFlow = 888;
            }
        }
        if (this.ControlFlow == 999) {
            this.g.setColor(0, 0, 0);
            this.g.fillRect(0, this.kcs.getHeight() / 2 - 40, this.kcs.getWidth(), 60);
            if (this.LeaveText != null) {
                this.LeaveText.paint(this.g);
                if (!this.IsLeave) {
                    // The left button shows frame 1 and the right frame 2 when IsLeave is set, and
                    // 0 and 3 otherwise.
                    this.YesNo.setFrame(0);
                } else {
                    this.YesNo.setFrame(1);
                }
                this.YesNo.setPosition(this.LeaveText.getX() + 22, this.LeaveText.getY() + 22);
                this.YesNo.paint(this.g);
                if (this.IsLeave) {
                    this.YesNo.setFrame(2);
                } else {
                    this.YesNo.setFrame(3);
                }
                this.YesNo.setPosition(this.LeaveText.getX() + 56, this.LeaveText.getY() + 22);
                this.YesNo.paint(this.g);
            }
        }
        // Nothing reaches the screen until this call, so a draw is all or nothing.
        this.kcs.flushGraphics();
    }

    /**
     * The blocks run in order within one call, so a state set by an earlier block is handled by a
     * later block in the same tick. For example, state 0 reads command 7, and its block reads the
     * wait at once. Each block that acts on a key clears userkeyCode, so one press is used once.
     */
    public void ReadAction() {
        if (this.Menu_Bg.getX() != this.Menu_Y) {
            // Moves the menu 2 px per tick toward Menu_Y and keeps redrawing while it moves.
            if (this.Menu_Bg.getY() > this.Menu_Y + 1) {
                this.Menu_Bg.move(0, -2);
            } else if (this.Menu_Bg.getY() < this.Menu_Y - 1) {
                this.Menu_Bg.move(0, 2);
            }
            this.IsDraw = true;
        }
        if (this.Arrow != null) {
            // The arrow frame changes on every third tick.
            if (this.ArrowIndex == 2) {
                this.Arrow.nextFrame();
                this.ArrowIndex = 0;
            } else {
                ++this.ArrowIndex;
            }
        }
        // This runs before the wait and page states and clears the key. While SpeedKey is false, a
        // RIGHT_SOFT_KEY press is taken here and does not also dismiss a wait or a page. The text
        // speed itself only drops to 10 ms at the next control code handled by DoAction.
        if (this.kcs.userkeyCode == KeyCodeSet.RIGHT_SOFT_KEY && !this.SpeedKey) {
            this.SpeedKey = true;
            this.tempTextSpeed = this.TextSpeed;
            this.kcs.userkeyCode = 0;
        }
        // LEFT_SOFT_KEY opens the menu from any script state below 100, saving that state to return
        // to, and closes the menu again from 998. Other states, such as the credits or the exit
        // prompt, ignore it.
        if (this.kcs.userkeyCode == KeyCodeSet.LEFT_SOFT_KEY) {
            if (this.ControlFlow < 100) {
                this.tempControlFlow = this.ControlFlow;
                // Raises the menu fully, then menu keys are handled in state 998.
                this.Menu_Y = this.kcs.getHeight() - this.Menu_Bg.getHeight();
                this.ControlFlow = 998;
                this.IsDraw = true;
            } else if (this.ControlFlow == 998) {
                this.ControlFlow = this.tempControlFlow;
                this.Menu_Y = this.kcs.getHeight() - 4;
                this.Menu_Choose = 0;
                this.IsDraw = true;
            }
            this.kcs.userkeyCode = 0;
        }
        // State 0 reads the next command id. Clearing the key drops presses made during the
        // previous command, so they are not taken as answers to the next one. At the end of the
        // stream it starts the credits, with the start tune on repeat and the tick slowed to 40
        // ms.
        if (this.ControlFlow == 0) {
            try {
                if (this.dis.available() != 0) {
                    this.ControlFlow = this.dis.readInt();
                    this.kcs.userkeyCode = 0;
                } else {
                    this.ControlFlow = 777;
                    if (LogoShow.Musicplayer != null) {
                        LogoShow.Musicplayer.close();
                        LogoShow.Musicplayer = null;
                    }
                    LogoShow.Musicplayer = new soundObj("/sound/start.mid", soundObj.MIDI);
                    // -1 is the same play count that state 9 sets for a script count of zero or
                    // less.
                    LogoShow.Musicplayer.set_PlayCount(-1);
                    LogoShow.Musicplayer.setVolume(80);
                    LogoShow.Musicplayer.playSound();
                    this.MainSpeed = 40;
                    this.IsDraw = true;
                }
            }
            catch (Exception e) {
                System.out.println("L\u1ed7i D\u1eef Li\u1ec7u Lu\u1ed3ng \u0110i\u1ec1u Khi\u1ec3n");
            }
        }
        // Command 1 takes one int, the RGB fill colour for the whole screen.
        if (this.ControlFlow == 1) {
            try {
                this.ScreenBgColor = this.dis.readInt();
                this.IsDraw = true;
                this.ControlFlow = 0;
            }
            catch (Exception e) {
                System.out.println("D\u1eef Li\u1ec7u Thi\u1ebft L\u1eadp B\u1ed1i C\u1ea3nh Error");
            }
        }
        // Command 2 takes an image name, an entry style and a speed level, then waits in state 20
        // while Schedule slides the image in.
        if (this.ControlFlow == 2) {
            try {
                this.BgImg = null;
                // Dropping the old sprite first leaves it unreferenced while the new image is
                // created.
                this.BgImg = new Sprite(Image.createImage("/image/" + this.dis.readUTF()));
                this.ImgStyle = this.dis.readInt();
                this.BgImgSpeed = this.GetSpeed(this.dis.readInt());
                this.BgImgRunTime = this.MainTime;
                this.ImgSetting();
                System.gc();
                this.ControlFlow = 20;
            }
            catch (Exception e) {
                System.out.println("BgImg Data Error");
            }
        }
        // Command 3 takes two titles, each with text, speed level and colour; each is centred by
        // its pixel width, so a 60 px title on a 176 px screen starts at x 58. It then waits in
        // state 30.
        if (this.ControlFlow == 3) {
            try {
                this.Title1Text = this.dis.readUTF();
                this.Title1Speed = this.dis.readInt();
                this.Title1Color = this.dis.readInt();
                this.Title1_X = (this.kcs.getWidth() - this.g.getFont().stringWidth(this.Title1Text)) / 2;
                this.Title2Text = this.dis.readUTF();
                this.Title2Speed = this.dis.readInt();
                this.Title2Color = this.dis.readInt();
                this.Title2_X = (this.kcs.getWidth() - this.g.getFont().stringWidth(this.Title2Text)) / 2;
                this.IsShowTitle = true;
                this.TitleRunTime = this.MainTime;
                this.ControlFlow = 30;
            }
            catch (Exception e) {
                System.out.println("D\u1eef Li\u1ec7u Thi\u1ebft L\u1eadp Ti\u00eau \u0110\u1ec1 Error");
            }
        }
        // Command 4 always reads four item strings, though only SelectCount are shown.
        if (this.ControlFlow == 4) {
            try {
                this.SelectCount = this.dis.readInt();
                this.BackColor = this.dis.readInt();
                this.SelectColor = this.dis.readInt();
                this.SelectItem[0] = this.dis.readUTF();
                this.SelectItem[1] = this.dis.readUTF();
                this.SelectItem[2] = this.dis.readUTF();
                this.SelectItem[3] = this.dis.readUTF();
                // The 500 ms extra keeps the first count on screen a little longer: 3000 becomes
                // 3500, shown as "3 sec" for six steps, from 3500 down to 3000.
                this.SelectSec = this.dis.readInt() + 500;
                this.SelectRunTime = this.MainTime;
                this.SelectControl = 0;
                this.ControlFlow = 40;
                // Schedule nulls the arrow when a choice is committed, so every new choice starts
                // on item 0.
                if (this.SelectArrow == null) {
                    this.SelectArrow = new Sprite(Image.createImage("/image/selectarrow.png"));
                    this.SelectedItem = 0;
                    this.SelectArrow.setPosition(3, this.kcs.getHeight() / 2 - 15 * this.SelectCount - 10 + this.SelectedItem * 25 + 9);
                }
            }
            catch (Exception e) {
                System.out.println("L\u1ed7i D\u1eef Li\u1ec7u Thi\u1ebft L\u1eadp T\u00f9y Ch\u1ecdn");
            }
        }
        // Command 5 reads one text and resets the colour to white. ShowText is not cleared here,
        // so the new text adds to what is shown until a page turn or command 15.
        if (this.ControlFlow == 5) {
            try {
                this.ReadedText = this.dis.readUTF();
                this.RTextIndex = 0;
                this.g.setColor(255, 255, 255);
                this.TextColor = this.g.getColor();
                this.TextRunTime = this.MainTime;
                this.ControlFlow = 50;
            }
            catch (Exception e) {
                System.out.println("D\u1eef Li\u1ec7u Thi\u1ebft L\u1eadp N\u1ed9i Dung Error");
            }
        }
        // Command 7: a wait of 0 waits for a key (state 70); anything else waits that many
        // milliseconds (state 71).
        if (this.ControlFlow == 7) {
            try {
                this.WaitSec = this.dis.readInt();
                this.ControlFlow = this.WaitSec == 0 ? 70 : 71;
            }
            catch (Exception e) {
                System.out.println("D\u1eef Li\u1ec7u Thi\u1ebft L\u1eadp \u0110i\u1ec3m Ch\u1edd Error");
            }
        }
        if (this.ControlFlow == 70) {
            if (this.Arrow == null) {
                try {
                    this.Arrow = new Sprite(Image.createImage("/image/page.png"), 16, 16);
                    this.Arrow.setPosition(this.kcs.getWidth() - 18, this.kcs.getHeight() - 18);
                }
                catch (Exception e) {
                }
            }
            this.IsDraw = true;
            // Ending the wait also ends fast-forward and restores the saved reveal speed.
            if (this.kcs.userkeyCode == KeyCodeSet.FIRE_KEY || this.kcs.userkeyCode == KeyCodeSet.RIGHT_SOFT_KEY) {
                this.SpeedKey = false;
                if (this.tempTextSpeed > 0) {
                    this.TextSpeed = this.tempTextSpeed;
                }
                this.Arrow = null;
                this.kcs.userkeyCode = 0;
                this.ControlFlow = 0;
            }
        }
        if (this.ControlFlow == 71) {
            // A 1000 ms wait at MainSpeed 10 takes 100 ticks, plus the time each tick spends
            // working.
            if (this.NowWaitSec < this.WaitSec) {
                this.NowWaitSec += this.MainSpeed;
            } else {
                this.ControlFlow = 0;
                this.NowWaitSec = 0;
            }
        }
        if (LogoShow.Musicplayer != null) {
            LogoShow.Musicplayer.IsMusicStop();
        }
        // Command 9 reads a file name, play count, replay gap, fade step and volume. The old
        // player is closed first, so two tracks never play at once.
        if (this.ControlFlow == 9) {
            if (LogoShow.Musicplayer != null) {
                LogoShow.Musicplayer.close();
                LogoShow.Musicplayer = null;
            }
            try {
                this.MusicName = this.dis.readUTF();
                this.MusicStyle = this.GetMusicStyle(this.MusicName);
                System.out.println("PlayMusic");
                // Music plays only when Warning.IsPlayMusic is set, and WAV files also need
                // Warning.IsPlayWav.
                if (Warning.IsPlayMusic && (Warning.IsPlayWav || !this.MusicStyle.equals(soundObj.WAV))) {
                    LogoShow.Musicplayer = new soundObj("/sound/" + this.MusicName, this.MusicStyle);
                    this.PlayCount = this.dis.readInt();
                    // Zero or less plays the track on repeat in the player; a positive count lets
                    // Schedule replay it with MusicWaitSec between plays.
                    if (this.PlayCount <= 0) {
                        LogoShow.Musicplayer.set_PlayCount(-1);
                    } else {
                        LogoShow.Musicplayer.set_PlayCount(this.PlayCount);
                        this.IsPlayMusic = true;
                        this.MusicWaitTime = 0;
                    }
                    this.MusicWaitSec = this.dis.readInt();
                    this.MusicFadeValue = this.dis.readInt();
                    this.MusicVolume = this.dis.readInt();
                    // Level 2 keeps the script volume; level 0 with volume 80 gives 50.
                    this.MusicVolume -= (2 - this.Sound_Level) * 15;
                    // With a fade step the track starts silent, and Schedule raises it to
                    // MusicVolume one step per 300 ms.
                    if (this.MusicFadeValue > 0) {
                        LogoShow.Musicplayer.setVolume(0);
                    } else {
                        LogoShow.Musicplayer.setVolume(this.MusicVolume);
                    }
                    this.MusicRunTime = this.MainTime;
                    LogoShow.Musicplayer.playSound();
                } else {
                    // The four ints are read even when nothing plays, so the next command id lines
                    // up in the stream.
                    this.dis.readInt();
                    this.dis.readInt();
                    this.dis.readInt();
                    this.dis.readInt();
                }
            }
            catch (Exception e) {
                System.out.println("D\u1eef Li\u1ec7u Thi\u1ebft L\u1eadp \u00c2m Nh\u1ea1c Error");
            }
            // Returns to state 0 even when the read fails, so the script keeps going.
            this.ControlFlow = 0;
        }
        // Command 10 reads a fade step: a positive step fades the volume to 0 over time, and 0 or
        // less silences it at once. Without a player the step is cleared, because the fade block
        // in Schedule calls the player directly.
        if (this.ControlFlow == 10) {
            try {
                this.MusicFadeValue = this.dis.readInt();
                if (this.MusicFadeValue > 0) {
                    this.MusicVolume = 0;
                    if (LogoShow.Musicplayer == null) {
                        this.MusicFadeValue = 0;
                    }
                } else {
                    this.MusicVolume = 0;
                    if (LogoShow.Musicplayer != null) {
                        LogoShow.Musicplayer.setVolume(this.MusicVolume);
                    } else {
                        this.MusicFadeValue = 0;
                    }
                }
            }
            catch (Exception e) {
                System.out.println("D\u1eef Li\u1ec7u Thi\u1ebft L\u1eadp T\u1eaft Nh\u1ea1c Error");
            }
            this.ControlFlow = 0;
        }
        // Command 11 reads one int and passes it to display.vibrate.
        if (this.ControlFlow == 11) {
            try {
                KeyCodeSet.display.vibrate(this.dis.readInt());
            }
            catch (Exception e) {
                System.out.println("D\u1eef Li\u1ec7u Thi\u1ebft L\u1eadp Rung \u0110i\u1ec7n Tho\u1ea1i Error");
            }
            this.ControlFlow = 0;
        }
        // Command 12 reads a period and a colour; the flash keeps repeating in Schedule until
        // command 120.
        if (this.ControlFlow == 12) {
            try {
                this.FlashSpeed = this.dis.readInt();
                this.FlashColor = this.dis.readInt();
                this.FlashRunTime = this.MainTime;
                this.FlashCount = 0;
                this.IsFlash = true;
            }
            catch (Exception e) {
                System.out.println("Light Data Error");
            }
            this.ControlFlow = 0;
        }
        if (this.ControlFlow == 120) {
            this.IsFlash = false;
            this.IsDraw = true;
            this.ControlFlow = 0;
        }
        // Command 13 reads an overlay image, a style and a speed level. Style 2 starts full at 7
        // and fades out, while 1 and 3 start at 0. State 130 holds the script until Schedule
        // reports that the overlay step has finished.
        if (this.ControlFlow == 13) {
            try {
                this.BlockImg = new Sprite(Image.createImage("/image/" + this.dis.readUTF()));
                this.BlockStyle = this.dis.readInt();
                this.FadeSpeed = this.GetSpeed(this.dis.readInt());
                this.FadeRunTime = this.MainTime;
                this.BlockCount = this.BlockStyle == 2 ? 7 : 0;
            }
            catch (Exception e) {
                System.out.println("Block Data Error");
            }
            this.ControlFlow = 130;
        }
        // Command 14 reads axis, offset, speed level and duration; the shake runs in Schedule
        // while the script goes on at once.
        if (this.ControlFlow == 14) {
            try {
                this.ImgShakeStyle = this.dis.readInt();
                this.ImgShakePixel = this.dis.readInt();
                this.ShakeSpeed = this.GetSpeed(this.dis.readInt());
                this.ShakeTime = this.dis.readInt();
                this.ShakeRunTime = this.MainTime;
                this.ShakeControl = 0;
                this.IsShakeMove = true;
            }
            catch (Exception e) {
                System.out.println("Shake Error");
            }
            this.ControlFlow = 0;
        }
        // Command 15 reads 1 to clear the text, 2 to hide the image, or 3 for both. A hidden
        // sprite stays in BgImg until command 2 replaces it with a new, visible one.
        if (this.ControlFlow == 15) {
            try {
                switch (this.dis.readInt()) {
                    case 1: {
                        this.ShowText = "";
                        this.IsChangePage = false;
                        break;
                    }
                    case 2: {
                        if (this.BgImg == null) break;
                        this.BgImg.setVisible(false);
                        break;
                    }
                    case 3: {
                        this.ShowText = "";
                        this.IsChangePage = false;
                        if (this.BgImg == null) break;
                        this.BgImg.setVisible(false);
                    }
                }
                this.IsDraw = true;
            }
            catch (Exception e) {
                System.out.println("Clear Error");
            }
            this.IsDraw = true;
            this.ControlFlow = 0;
        }
        // A branch marker gives a letter and a title, and the title is saved before the code
        // decides whether to run the section. With no resume title, the section runs for "L" or
        // the letter of the last choice; for example, choosing item 1 sets "B", so "A" sections
        // are skipped. When resuming, sections are skipped up to the marker with the saved title,
        // and its letter then becomes the choice.
        if (this.ControlFlow == 99) {
            try {
                this.GameDivaricate = this.dis.readUTF();
                this.TitleData = this.dis.readUTF();
                this.kcs.scorerd.saveTitleData(this.TitleData);
                if (this.LoadTitleData.equals("")) {
                    if (this.GameDivaricate.equals("L") || this.GameDivaricate.equals(this.ChooseDivaricate)) {
                        this.ControlFlow = 0;
                    } else {
                        this.ControlFlow = 98;
                    }
                } else if (this.LoadTitleData.equals(this.TitleData)) {
                    this.ChooseDivaricate = this.GameDivaricate;
                    this.LoadTitleData = "";
                    this.ControlFlow = 0;
                } else {
                    this.ControlFlow = 98;
                }
            }
            catch (Exception e) {
            }
        }
        if (this.ControlFlow == 98) {
            // skip commands up to the next branch marker
            try {
                int command;
                // A 99 inside the skipped section ends the skip. Its arguments are then read by
                // state 99 on the next tick. A script that ends first goes back to state 0, which
                // ends the story.
                while ((command = this.dis.readInt()) != 99) {
                    // ReadData must read exactly the arguments that ReadAction reads for each
                    // command; otherwise the next id read here comes from the middle of an
                    // argument.
                    this.ReadData(command);
                }
                this.ControlFlow = 99;
            }
            catch (Exception e) {
                this.ControlFlow = 0;
            }
        }
        // Any key during the credits jumps to the ending.
        if (this.ControlFlow == 777 && this.kcs.userkeyCode != 0) {
            this.ControlFlow = 888;
            this.kcs.userkeyCode = 0;
        }
        if (this.ControlFlow == 888) {
            // Counts BlockCount up one per tick to 8, then closes and hands over to the main menu.
            if (this.BlockCount < 8) {
                ++this.BlockCount;
            } else {
                this.CloseResource();
            }
        }
        // UP_KEY and DOWN_KEY move the highlight with wrap-around. LEFT_KEY and RIGHT_KEY change the
        // sound level only while item 1 is highlighted. FIRE_KEY resumes on item 0 or opens the
        // exit prompt on item 3.
        if (this.ControlFlow == 998 && this.kcs.userkeyCode != 0) {
            if (this.kcs.userkeyCode == KeyCodeSet.UP_KEY) {
                this.SetMenuChoose(-1);
            }
            if (this.kcs.userkeyCode == KeyCodeSet.DOWN_KEY) {
                this.SetMenuChoose(1);
            }
            if (this.kcs.userkeyCode == KeyCodeSet.LEFT_KEY && this.Menu_Choose == 1 && this.Sound_Level > 0) {
                --this.Sound_Level;
                // The volume goes down only while above 15 and up only while below 86, so one step
                // from 85 gives 100 at most.
                if (LogoShow.Musicplayer != null && LogoShow.Musicplayer.getVolume() > 15) {
                    LogoShow.Musicplayer.setVolume(LogoShow.Musicplayer.getVolume() - 15);
                }
            }
            if (this.kcs.userkeyCode == KeyCodeSet.RIGHT_KEY && this.Menu_Choose == 1 && this.Sound_Level < 2) {
                ++this.Sound_Level;
                if (LogoShow.Musicplayer != null && LogoShow.Musicplayer.getVolume() < 86) {
                    LogoShow.Musicplayer.setVolume(LogoShow.Musicplayer.getVolume() + 15);
                }
            }
            // FIRE_KEY on items 1 and 2 does nothing except clear the key.
            if (this.kcs.userkeyCode == KeyCodeSet.FIRE_KEY) {
                if (this.Menu_Choose == 0) {
                    this.ControlFlow = this.tempControlFlow;
                    this.Menu_Y = this.kcs.getHeight() - 4;
                }
                if (this.Menu_Choose == 3) {
                    // The menu lowers, and tempControlFlow still holds the script state, so
                    // answering no returns there.
                    this.ControlFlow = 999;
                    this.Menu_Y = this.kcs.getHeight() - 4;
                }
            }
            this.kcs.userkeyCode = 0;
        }
        if (this.ControlFlow == 999) {
            if (this.LeaveText == null) {
                try {
                    // Sprites are loaded on the first tick in state 999 and kept for later
                    // prompts.
                    this.LeaveText = new Sprite(Image.createImage("/titleimg/more_exit.png"), 113, 26);
                    this.LeaveText.setFrame(1);
                    this.LeaveText.setPosition((this.kcs.getWidth() - this.LeaveText.getWidth()) / 2, (this.kcs.getHeight() - this.LeaveText.getHeight()) / 2 - 20);
                    this.YesNo = new Sprite(Image.createImage("/titleimg/yesno_2.png"), 37, 10);
                }
                catch (Exception e) {
                }
            }
            // LEFT_KEY sets IsLeave and RIGHT_KEY clears it. FIRE_KEY leaves only when IsLeave is
            // set.
            if (this.kcs.userkeyCode != 0) {
                switch (this.kcs.userkeyCode) {
                    case KeyCodeSet.FIRE_KEY: {
                        if (this.IsLeave) {
                            // CloseResource sets sleeping, so the loop ends after this tick.
                            this.CloseResource();
                            break;
                        }
                        this.ControlFlow = this.tempControlFlow;
                        break;
                    }
                    case KeyCodeSet.RIGHT_KEY: {
                        this.IsLeave = false;
                        break;
                    }
                    case KeyCodeSet.LEFT_KEY: {
                        this.IsLeave = true;
                    }
                }
                this.kcs.userkeyCode = 0;
            }
        }
    }

    /**
     * Wraps within 0 to 3: -1 from item 0 goes to 3, and +1 from item 3 goes to 0.
     */
    public void SetMenuChoose(int step) {
        this.Menu_Choose += step;
        if (this.Menu_Choose < 0) {
            this.Menu_Choose = 3;
        }
        if (this.Menu_Choose > 3) {
            this.Menu_Choose = 0;
        }
    }

    /**
     * Each timed block checks its deadline against MainTime and then moves the deadline on by one
     * period. If ticks fall behind, it catches up one step per tick instead of skipping steps.
     */
    public void Schedule() {
        // When a counted track stops, the stop time is noted, and the track is replayed
        // MusicWaitSec later while its play count is non-zero; otherwise the player is closed and
        // released.
        if (this.IsPlayMusic && LogoShow.Musicplayer != null && LogoShow.Musicplayer.IsMusicStop()) {
            if (this.MusicWaitTime == 0) {
                this.MusicWaitTime = this.MainTime;
            }
            if (LogoShow.Musicplayer.get_PlayCount() != 0) {
                if (this.MainTime - this.MusicWaitTime >= this.MusicWaitSec) {
                    LogoShow.Musicplayer.playSound();
                    this.MusicWaitTime = 0;
                }
            } else {
                LogoShow.Musicplayer.close();
                LogoShow.Musicplayer = null;
            }
        }
        // The image moves 10 px per step across and 20 px per step up or down, and snaps to the
        // target once closer. For example, a 176 px image from style 3 starts at -176 and takes 17
        // moves plus a snap, about 720 ms at speed level 1. Style 0 starts at the target, so state
        // 20 ends on the first step.
        if (this.BgImgRunTime <= this.MainTime && this.ControlFlow == 20) {
            this.BgImgRunTime += this.BgImgSpeed;
            if (this.BgImg.getX() > this.BgImgX) {
                if (this.BgImg.getX() - this.BgImgX > 10) {
                    this.BgImg.move(-10, 0);
                } else {
                    this.BgImg.setPosition(this.BgImgX, this.BgImgY);
                }
            } else if (this.BgImg.getX() < this.BgImgX) {
                if (this.BgImgX - this.BgImg.getX() > 10) {
                    this.BgImg.move(10, 0);
                } else {
                    this.BgImg.setPosition(this.BgImgX, this.BgImgY);
                }
            }
            if (this.BgImg.getY() > this.BgImgY) {
                if (this.BgImg.getY() - this.BgImgY > 20) {
                    this.BgImg.move(0, -20);
                } else {
                    this.BgImg.setPosition(this.BgImgX, this.BgImgY);
                }
            } else if (this.BgImg.getY() < this.BgImgY) {
                if (this.BgImgY - this.BgImg.getY() > 20) {
                    this.BgImg.move(0, 20);
                } else {
                    this.BgImg.setPosition(this.BgImgX, this.BgImgY);
                }
            }
            if (this.BgImg.getX() == this.BgImgX && this.BgImg.getY() == this.BgImgY) {
                this.ControlFlow = 0;
            }
            this.IsDraw = true;
        }
        if (this.TitleRunTime <= this.MainTime && this.ControlFlow == 30) {
            // Title 1 is revealed fully before title 2 starts.
            if (this.Title1Index < this.Title1Text.length()) {
                ++this.Title1Index;
                this.TitleRunTime += this.GetSpeed(this.Title1Speed);
                this.IsDraw = true;
            } else if (this.Title2Index < this.Title2Text.length()) {
                ++this.Title2Index;
                this.TitleRunTime += this.GetSpeed(this.Title2Speed);
                // The key is cleared on every title 2 step, so the press that closes the titles
                // must come after the last character.
                this.kcs.userkeyCode = 0;
                this.IsDraw = true;
            } else if (this.kcs.userkeyCode != 0) {
                this.Title1Text = "";
                this.Title2Text = "";
                this.Title1Index = 0;
                this.Title2Index = 0;
                this.IsShowTitle = false;
                this.ControlFlow = 0;
                this.kcs.userkeyCode = 0;
            }
        }
        if (this.ControlFlow == 40) {
            if (this.SelectRunTime <= this.MainTime) {
                // Timing out confirms whichever item is highlighted, the same as pressing FIRE_KEY.
                if (this.SelectSec <= 0 && this.SelectControl == 0) {
                    this.SelectControl = 1;
                    this.kcs.userkeyCode = 0;
                } else if (this.SelectSec > 0 && this.SelectControl == 0) {
                    this.SelectSec -= 100;
                }
                this.SelectRunTime += 100;
                // The arrow bobs along x: 3, 6, 9, 8, 7, 6, 5, 4, 3, moving quickly right and
                // slowly left, one step per 100 ms.
                if (this.SelectArrow.getX() <= 3) {
                    this.SelectArrowX = 7;
                } else if (this.SelectArrow.getX() >= 7) {
                    this.SelectArrowX = 3;
                }
                if (this.SelectArrow.getX() <= this.SelectArrowX) {
                    this.SelectArrow.move(3, 0);
                } else if (this.SelectArrow.getX() >= this.SelectArrowX) {
                    this.SelectArrow.move(-1, 0);
                }
                this.IsDraw = true;
            }
            if (this.SelectControl == 0) {
                if (this.kcs.userkeyCode == KeyCodeSet.UP_KEY) {
                    // Moves wrap within SelectCount; with 3 items, UP from item 0 goes to item 2.
                    this.SelectedItem = this.SelectedItem == 0 ? this.SelectCount - 1 : this.SelectedItem - 1;
                    this.kcs.userkeyCode = 0;
                } else if (this.kcs.userkeyCode == KeyCodeSet.DOWN_KEY) {
                    this.SelectedItem = this.SelectedItem == this.SelectCount - 1 ? 0 : this.SelectedItem + 1;
                    this.kcs.userkeyCode = 0;
                } else if (this.kcs.userkeyCode == KeyCodeSet.FIRE_KEY) {
                    this.SelectControl = 1;
                    this.kcs.userkeyCode = 0;
                }
                this.IsDraw = true;
            } else if (this.SelectControl <= 50) {
                ++this.SelectControl;
                this.IsDraw = true;
            } else {
                // After the 50 blink ticks, item 0 to 3 becomes letter A to D for later branch
                // markers.
                if (this.SelectedItem == 0) {
                    this.ChooseDivaricate = "A";
                } else if (this.SelectedItem == 1) {
                    this.ChooseDivaricate = "B";
                } else if (this.SelectedItem == 2) {
                    this.ChooseDivaricate = "C";
                } else if (this.SelectedItem == 3) {
                    this.ChooseDivaricate = "D";
                }
                this.SelectArrow = null;
                this.ControlFlow = 0;
                this.IsDraw = true;
            }
        }
        if (this.ControlFlow == 50) {
            this.SetShowText();
        }
        // Every 300 ms the volume moves one fade step toward the target and snaps when closer than
        // a step. For example, from 0 toward 50 with step 20 it goes 20, 40, 50, and then the fade
        // is cleared.
        if (this.MusicFadeValue > 0 && this.MusicRunTime <= this.MainTime) {
            if (LogoShow.Musicplayer.getVolume() != this.MusicVolume) {
                if (LogoShow.Musicplayer.getVolume() - this.MusicVolume >= this.MusicFadeValue) {
                    LogoShow.Musicplayer.setVolume(LogoShow.Musicplayer.getVolume() - this.MusicFadeValue);
                } else if (LogoShow.Musicplayer.getVolume() - this.MusicVolume <= -this.MusicFadeValue) {
                    LogoShow.Musicplayer.setVolume(LogoShow.Musicplayer.getVolume() + this.MusicFadeValue);
                } else {
                    LogoShow.Musicplayer.setVolume(this.MusicVolume);
                }
            } else {
                this.MusicFadeValue = 0;
            }
            this.MusicRunTime += 300;
        }
        if (this.IsFlash) {
            // FlashCount goes 0, 1, 2, 3 on successive ticks and then stays at 3. The fill shows
            // for about three ticks of each FlashSpeed period and is hidden after that.
            if (this.FlashCount == 0) {
                this.IsFlashShow = true;
                this.IsDraw = true;
                ++this.FlashCount;
            } else if (this.FlashCount == 3) {
                this.IsFlashShow = false;
                this.IsDraw = true;
            } else {
                ++this.FlashCount;
            }
            // Each new period restarts the count, so the flash repeats until command 120.
            if (this.FlashRunTime <= this.MainTime) {
                this.FlashRunTime += this.FlashSpeed;
                this.FlashCount = 0;
                this.IsFlashShow = true;
                this.IsDraw = true;
            }
        }
        // BlockCount moves one step per FadeSpeed ms; at speed level 1, style 1 takes 7 steps,
        // about 280 ms, to reach full.
        if (this.FadeRunTime <= this.MainTime && this.BlockImg != null) {
            this.FadeRunTime += this.FadeSpeed;
            if (this.BlockStyle == 1) {
                if (this.BlockCount < 7) {
                    ++this.BlockCount;
                } else {
                    this.BlockStyle = 2;
                    // Style 1 releases the script as soon as the overlay is full, and the fade out
                    // under style 2 then runs in the background.
                    if (this.ControlFlow == 130) {
                        this.ControlFlow = 0;
                    }
                }
            } else if (this.BlockStyle == 2) {
                if (this.BlockCount > 0) {
                    --this.BlockCount;
                } else {
                    this.BlockImg = null;
                    this.BlockStyle = 0;
                    if (this.ControlFlow == 130) {
                        this.ControlFlow = 0;
                    }
                }
            } else if (this.BlockStyle == 3) {
                if (this.BlockCount < 7) {
                    ++this.BlockCount;
                } else {
                    this.BlockStyle = 0;
                    this.BlockImg = null;
                    if (this.ControlFlow == 130) {
                        this.ControlFlow = 0;
                    }
                }
            }
            this.IsDraw = true;
        }
        // The shake runs while ShakeTime is at least 0, so 400 ms at 100 ms per step gives five
        // moves (+p, 0, -p, 0, +p) before the image is recentred.
        if (this.ShakeRunTime <= this.MainTime && this.IsShakeMove) {
            if (this.ShakeTime >= 0) {
                if (this.ShakeControl == 0) {
                    this.ShakeMove(this.ImgShakePixel);
                    ++this.ShakeControl;
                } else if (this.ShakeControl == 1) {
                    this.ShakeMove(0);
                    ++this.ShakeControl;
                } else if (this.ShakeControl == 2) {
                    this.ShakeMove(-1 * this.ImgShakePixel);
                    ++this.ShakeControl;
                } else {
                    this.ShakeMove(0);
                    this.ShakeControl = 0;
                }
                this.ShakeRunTime += this.ShakeSpeed;
                this.ShakeTime -= this.ShakeSpeed;
            } else {
                this.ShakeTime = 0;
                this.ShakeMove(0);
                this.IsShakeMove = false;
            }
            this.IsDraw = true;
        }
    }

    /**
     * Offsets are applied to the resting position, not the current one, so each step lands on an
     * exact spot.
     */
    private void ShakeMove(int offset) {
        if (this.ImgShakeStyle == 0) {
            this.BgImg.setPosition(this.BgImgX, this.BgImgY + offset);
        } else if (this.ImgShakeStyle == 1) {
            this.BgImg.setPosition(this.BgImgX + offset, this.BgImgY);
        } else if (Math.abs(this.rand.nextInt() % 2) == 1) {
            this.BgImg.setPosition(this.BgImgX + offset, this.BgImgY);
        } else {
            this.BgImg.setPosition(this.BgImgX, this.BgImgY + offset);
        }
    }

    /**
     * Example: on a 176 px screen, a 120 px wide image with style 3 starts at x -120 and rests at
     * x 28.
     */
    public void ImgSetting() {
        // place the image at its start position, then store the centred target
        switch (this.ImgStyle) {
            case 0: {
                this.BgImgX = (this.kcs.getWidth() - this.BgImg.getWidth()) / 2;
                this.BgImgY = (this.kcs.getHeight() - this.BgImg.getHeight()) / 2;
                break;
            }
            case 1: {
                this.BgImgX = (this.kcs.getWidth() - this.BgImg.getWidth()) / 2;
                this.BgImgY = -this.BgImg.getHeight();
                break;
            }
            case 2: {
                this.BgImgX = (this.kcs.getWidth() - this.BgImg.getWidth()) / 2;
                this.BgImgY = this.kcs.getHeight();
                break;
            }
            case 3: {
                this.BgImgX = -this.BgImg.getWidth();
                this.BgImgY = (this.kcs.getHeight() - this.BgImg.getHeight()) / 2;
                break;
            }
            case 4: {
                this.BgImgX = this.kcs.getWidth();
                this.BgImgY = (this.kcs.getHeight() - this.BgImg.getHeight()) / 2;
            }
        }
        this.BgImg.setPosition(this.BgImgX, this.BgImgY);
        // From here BgImgX and BgImgY hold the centred resting point that Schedule slides toward.
        this.BgImgX = (this.kcs.getWidth() - this.BgImg.getWidth()) / 2;
        this.BgImgY = (this.kcs.getHeight() - this.BgImg.getHeight()) / 2;
    }

    private void Setting(char c) {
        // Called while laying out ShowText for the character after a '/': colour codes set
        // TextColor for the rest of the layout, and the codes replay on every draw.
        switch (c) {
            case 'r': {
                this.g.setColor(255, 0, 0);
                this.TextColor = this.g.getColor();
                break;
            }
            case 'o': {
                this.g.setColor(0, 0, 0);
                this.TextColor = this.g.getColor();
                break;
            }
            case 'g': {
                this.g.setColor(0, 255, 0);
                this.TextColor = this.g.getColor();
                break;
            }
            case 'b': {
                this.g.setColor(0, 0, 255);
                this.TextColor = this.g.getColor();
                break;
            }
            case 'w': {
                this.g.setColor(255, 255, 255);
                this.TextColor = this.g.getColor();
                break;
            }
            case 'p': {
                this.IsChangePage = true;
                this.kcs.userkeyCode = 0;
                break;
            }
            case 'e': {
                // An empty row moves down one row; otherwise the code ends the line and adds one
                // blank row. Either way one empty row is left.
                if (this.TextX == this.IntervalX) {
                    ++this.TextY;
                    break;
                }
                this.TextY += 2;
                this.TextX = this.IntervalX;
            }
        }
    }

    /**
     * While a page is full, this waits for a key; otherwise, once per TextSpeed ms, it handles one
     * step of ReadedText: a pause, a '/' code, a newline or one visible character.
     */
    private void SetShowText() {
        if (this.IsChangePage) {
            if (this.Arrow == null) {
                try {
                    this.Arrow = new Sprite(Image.createImage("/image/page.png"), 16, 16);
                    this.Arrow.setPosition(this.kcs.getWidth() - 18, this.kcs.getHeight() - 18);
                }
                catch (Exception e) {
                }
                // Fast-forward is turned off when each page arrow first appears, so the speed key
                // acts one page at a time.
                this.SpeedKey = false;
            }
            this.IsDraw = true;
            // Turning the page clears the text and the rows, so the next character starts at the
            // top of a new page.
            if (this.kcs.userkeyCode == KeyCodeSet.FIRE_KEY || this.kcs.userkeyCode == KeyCodeSet.RIGHT_SOFT_KEY) {
                this.IsChangePage = false;
                this.Arrow = null;
                this.kcs.userkeyCode = 0;
                this.ShowText = "";
                this.nowTextY = 0;
                this.TextY = 0;
            }
        } else if (this.TextRunTime <= this.MainTime) {
            this.TextRunTime += this.TextSpeed;
            // Uses the TextX and TextY from the latest layout in ShowText(). With a 13 px font,
            // IntervalY 23 and a 208 px screen, the page is full from row 12, once x also nears
            // the right edge.
            if ((this.TextY + 1) * this.g.getFont().getHeight() + this.IntervalY * 2 - 5 > this.kcs.getHeight() && this.TextX > this.kcs.getWidth() - this.IntervalX - 32 + 3) {
                this.IsChangePage = true;
                this.kcs.userkeyCode = 0;
            }
            if (this.TextWaitSec > 0) {
                this.TextWaitSec -= this.TextSpeed;
            } else if (this.RTextIndex < this.ReadedText.length()) {
                // A '/' and the character after it form one code, handled by DoAction.
                if (this.ReadedText.substring(this.RTextIndex, this.RTextIndex + 1).equals("/")) {
                    this.DoAction(this.ReadedText.substring(this.RTextIndex + 1, this.RTextIndex + 2));
                } else if (this.ReadedText.charAt(this.RTextIndex) == '\n') {
                    this.ShowText = this.ShowText + "\n";
                    // A newline moves down only when the row already has text, so blank lines at
                    // the start of a row are dropped.
                    if (this.TextX != this.IntervalX) {
                        ++this.TextY;
                        this.TextX = this.IntervalX;
                    }
                    ++this.RTextIndex;
                } else if (this.TextWaitSec <= 0 && this.RTextIndex < this.ReadedText.length() && !this.IsChangePage) {
                    this.ShowText = this.ShowText + this.ReadedText.substring(this.RTextIndex, this.RTextIndex + 1);
                    this.IsDraw = true;
                    ++this.RTextIndex;
                }
            } else {
                // When the whole text is revealed, the script moves on and the text stays on
                // screen.
                this.ControlFlow = 0;
            }
        }
    }

    // handles a "/x" control code in the script text
    private void DoAction(String code) {
        // Codes 5 to 9 add pauses of 0.5, 1, 1.5, 2 and 3 seconds; codes 0 to 4 set 20, 40, 80,
        // 130 or 200 ms per character.
        if (code.equals("5")) {
            this.TextWaitSec += 500;
        } else if (code.equals("6")) {
            this.TextWaitSec += 1000;
        } else if (code.equals("7")) {
            this.TextWaitSec += 1500;
        } else if (code.equals("8")) {
            this.TextWaitSec += 2000;
        } else if (code.equals("9")) {
            this.TextWaitSec += 3000;
        } else if (code.equals("0")) {
            this.TextSpeed = 20;
        } else if (code.equals("1")) {
            this.TextSpeed = 40;
        } else if (code.equals("2")) {
            this.TextSpeed = 80;
        } else if (code.equals("3")) {
            this.TextSpeed = 130;
        } else if (code.equals("4")) {
            this.TextSpeed = 200;
        } else if (code.equals("p")) {
            this.IsChangePage = true;
            this.kcs.userkeyCode = 0;
        } else if (code.equals("e")) {
            // At the top-left of a page the code is dropped. Otherwise it turns the page when
            // fewer than two rows fit: with a 13 px font, IntervalY 23 and a 208 px screen, that
            // is from row 11.
            if (this.TextY != 0 || this.TextX != this.IntervalX) {
                if ((this.TextY + 2) * this.g.getFont().getHeight() + this.IntervalY * 2 > this.kcs.getHeight()) {
                    this.IsChangePage = true;
                    this.kcs.userkeyCode = 0;
                } else {
                    // The code is kept in ShowText so that Setting applies the line break on every
                    // layout.
                    this.ShowText = this.ShowText + this.ReadedText.substring(this.RTextIndex, this.RTextIndex + 2);
                }
            }
        } else {
            // Any other code, such as a colour letter, is kept in ShowText for Setting to apply
            // during layout.
            this.ShowText = this.ShowText + this.ReadedText.substring(this.RTextIndex, this.RTextIndex + 2);
        }
        // Each code takes two characters, whichever branch handled it.
        this.RTextIndex += 2;
        if (this.SpeedKey) {
            this.TextWaitSec = 0;
            // The real speed is saved unless it is already the forced 10; for example, "/3" under
            // fast-forward saves 130 and runs at 10.
            this.tempTextSpeed = this.TextSpeed == 10 ? this.tempTextSpeed : this.TextSpeed;
            this.TextSpeed = 10;
        }
    }

    /**
     * Lays out the whole of ShowText from the top on every redraw, setting TextX and TextY from
     * scratch. Each character is drawn twice, first in black at +1,+1 and then in TextColor on
     * top. The character after '/' is a code passed to Setting and is never drawn. A newline
     * moves to the start of the next row unless the row is still empty.
     */
    private void ShowText() {
        // Resetting here makes each draw rebuild TextX and TextY, which SetShowText then reads for
        // its page-full test.
        this.TextX = this.IntervalX;
        this.TextY = 0;
        for (int i = 0; i < this.ShowText.length(); ++i) {
            if (this.ShowText.charAt(i) == '\n') {
                if (this.TextX != this.IntervalX) {
                    ++this.TextY;
                    this.TextX = this.IntervalX;
                }
            } else if (this.ShowText.charAt(i) != '/') {
                if (i > 0) {
                    if (this.ShowText.charAt(i - 1) == '/') {
                        // The code character itself is never drawn and takes no width.
                        this.Setting(this.ShowText.charAt(i));
                    } else {
                        this.g.setColor(0, 0, 0);
                        this.g.drawString(String.valueOf(this.ShowText.charAt(i)), this.TextX + 1, this.IntervalY + this.g.getFont().getHeight() * this.TextY + 1, 0);
                        this.g.setColor(this.TextColor);
                        this.g.drawString(String.valueOf(this.ShowText.charAt(i)), this.TextX, this.IntervalY + this.g.getFont().getHeight() * this.TextY, 0);
                        this.TextX += this.g.getFont().charWidth(this.ShowText.charAt(i)) + 1;
                    }
                } else {
                    this.g.setColor(0, 0, 0);
                    this.g.drawString(String.valueOf(this.ShowText.charAt(i)), this.TextX + 1, this.IntervalY + this.g.getFont().getHeight() * this.TextY + 1, 0);
                    this.g.setColor(this.TextColor);
                    this.g.drawString(String.valueOf(this.ShowText.charAt(i)), this.TextX, this.IntervalY + this.g.getFont().getHeight() * this.TextY, 0);
                    this.TextX += this.g.getFont().charWidth(this.ShowText.charAt(i)) + 1;
                }
            }
            if (this.TextY > this.nowTextY) {
                this.nowTextY = this.TextY;
            }
            // Wraps once x passes the width minus the margin minus the width of 'W', plus 3; on a
            // 176 px screen with margin 17 and a 7 px 'W', that is x 155.
            if (this.TextX > this.kcs.getWidth() - this.IntervalX - this.g.getFont().charWidth('W') + 3) {
                ++this.TextY;
                this.TextX = this.IntervalX;
            }
        }
    }

    /**
     * Turns a speed level into milliseconds: 0 gives 15, 1 gives 40, 2 gives 100, 3 gives 160, 4
     * gives 350. Any other level gives 0, so the deadline does not advance and the effect steps on
     * every tick.
     */
    public int GetSpeed(int level) {
        int speed = 0;
        switch (level) {
            case 0: {
                speed = 15;
                break;
            }
            case 1: {
                speed = 40;
                break;
            }
            case 2: {
                speed = 100;
                break;
            }
            case 3: {
                speed = 160;
                break;
            }
            case 4: {
                speed = 350;
            }
        }
        return speed;
    }

    public String GetMusicStyle(String fileName) {
        // Only a name ending in lowercase "mid" counts as MIDI; any other ending, "MID" included,
        // is treated as WAV.
        return fileName.substring(fileName.length() - 3, fileName.length()).equals("mid") ? soundObj.MIDI : soundObj.WAV;
    }

    // reads and discards the arguments of a skipped command
    public void ReadData(int command) {
        try {
            // Commands not listed here, such as 120, take no arguments and read nothing. A read
            // failure is swallowed, and the next readInt in state 98 fails in its place, which
            // ends the skip.
            if (command == 1 || command == 7 || command == 10 || command == 11 || command == 15) {
                this.dis.readInt();
            } else if (command == 2 || command == 13) {
                this.dis.readUTF();
                this.dis.readInt();
                this.dis.readInt();
            } else if (command == 3) {
                this.dis.readUTF();
                this.dis.readInt();
                this.dis.readInt();
                this.dis.readUTF();
                this.dis.readInt();
                this.dis.readInt();
            } else if (command == 4) {
                this.dis.readInt();
                this.dis.readInt();
                this.dis.readInt();
                this.dis.readUTF();
                this.dis.readUTF();
                this.dis.readUTF();
                this.dis.readUTF();
                this.dis.readInt();
            } else if (command == 5) {
                this.dis.readUTF();
            } else if (command == 9) {
                this.dis.readUTF();
                this.dis.readInt();
                this.dis.readInt();
                this.dis.readInt();
                this.dis.readInt();
            } else if (command == 12) {
                this.dis.readInt();
                this.dis.readInt();
            } else if (command == 14) {
                this.dis.readInt();
                this.dis.readInt();
                this.dis.readInt();
                this.dis.readInt();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Releases the image, stream and shared player, sets sleeping so the loop ends after this
     * tick, and then starts MainMenu with the same KeyCodeSet.
     */
    public void CloseResource() {
        this.BgImg = null;
        try {
            this.dis.close();
        }
        catch (Exception e) {}
        if (LogoShow.Musicplayer != null) {
            LogoShow.Musicplayer.close();
            LogoShow.Musicplayer = null;
        }
        this.sleeping = true;
        this.th = null;
        System.gc();
        new MainMenu(this.kcs).start();
    }
}

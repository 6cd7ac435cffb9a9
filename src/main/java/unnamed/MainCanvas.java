/*
 * A single Canvas runs the whole game as a state machine. paint calls paintScreen, which picks a
 * screen method by state; each screen draws, reads at most one buffered key per frame with
 * pollKey, and may move state on. Key events become action bits in a small static ring buffer,
 * which screens flush with clearKeys at transitions. The loading screens spread their work over 13
 * paints, using frame as the step counter, and then enter the game state, where Level updates and
 * renders and the camera methods follow the hero in fixed point with SCALE_BIT fraction bits.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas
  extends Canvas
{
  /**
   * Counts frames spent in the game state; paintScrollText sets it back to zero.
   */
  public static int gameTicks = 0;
  /**
   * True only while paintScreen runs inside paint.
   */
  private boolean painting;
  public GameMIDlet midlet;
  public Level level;
  public int viewWidth;
  public int viewHeight;
  /**
   * Filled by loadTextWithHeader; paintScrollText uses index 1 as the amount textOffset advances
   * per page.
   */
  private int textInfo[];
  /**
   * Index of the highlighted entry in MENU_ITEMS, kept between menuTop and 6.
   */
  private int menuIndex;
  /**
   * First selectable menu entry: 0 when the menu is opened from the game, so the resume entry can
   * be reached; loadGameStep sets it to 1, which hides that entry.
   */
  private int menuTop;
  private String storyText;
  private int textOffset;
  public int KEY_ACTION = 0;
  /**
   * Upper edge of the horizon band; the perspective grid is drawn above this line and below
   * clipBottom, and dialogs sit between the two.
   */
  public int clipTop = 34;
  public int clipBottom = 97;
  /**
   * Distance in pixels of each horizontal grid line from the band edge. The gaps 1, 2, 3, 4, 6,
   * 10, 16, 52 are exactly the amounts drawGrid adds to py1, so row k is drawn breakpoints[k]
   * pixels out.
   */
  private int breakpoints[] = new int[] { 
    0, 1, 3, 6, 10, 16, 26, 42, 94
  };
  /**
   * Fixed-point pixels that each grid row moves per drawGrid call; built by initSteps, index 0
   * unused.
   */
  private int stepSizes[] = new int[breakpoints.length];
  /**
   * Fixed-point offset each grid row has moved so far; resetScroll sets all of them back to zero
   * together.
   */
  private int stepAccum[] = new int[breakpoints.length];
  private int scrollSpeed = 4;
  private boolean stepsDirty = true;
  /**
   * Frame of the loading animation; it starts at -1 so the first increment in paintLoadProgress
   * shows frame 0.
   */
  private int initCount;
  /**
   * paintSettings offers the first four entries as choices and draws entry 4 as the heading.
   */
  private String soundOptions[] = new String[] { "\u5927", "\u4e2d", "\u5c0f", "\u5173\u95ed", "\u58f0\u97f3" };
  private int textY;
  /**
   * Pixels the credits text rises per frame.
   */
  private int textSpeed = 1;
  /**
   * Seconds left on the continue prompt; it goes back to the menu once this drops below zero.
   */
  private int countdown = 9;
  private long lastTickTime;
  /**
   * Camera position in fixed point; clampCamera leaves no fraction bits set.
   */
  public int cameraX;
  public int cameraY;
  /**
   * When true, updateCamera keeps the previous target, but still eases toward it and still applies
   * shake.
   */
  public boolean cameraLocked;
  private int scrollStep;
  public int state;
  public static final int STATE_LOGO = 0;
  public static final int STATE_LOADING = 1;
  public static final int STATE_MAIN_MENU = 2;
  public static final int STATE_STORY = 3;
  public static final int STATE_GAME = 4;
  public static final int STATE_CREDITS = 5;
  public static final int STATE_CONTINUE = 6;
  public static final int STATE_HELP = 9;
  public static final int STATE_ABOUT = 10;
  public static final int STATE_LEVEL_SELECT = 15;
  public static final int STATE_SOUND_OPTIONS = 16;
  public static final int STATE_SPLASH = 17;
  public static final int STATE_SETTINGS = 18;
  public static final int STATE_CONFIRM_SAVE = 19;
  public static final int STATE_NO_SAVE = 20;
  public static String chapterNames[] = { 
    "\u7b2c\u4e00\u7ae0\uff1a\u795e\u79d8\u5165\u4fb5", "\u7b2c\u4e8c\u7ae0\uff1a\u540c\u65cf\u80cc\u53db", "\u7b2c\u4e8c\u7ae0\uff1a\u6e2f\u53e3\u5371\u673a", "\u7b2c\u4e09\u7ae0\uff1a\u6df1\u6c34\u79d8\u5bc6", "\u7b2c\u56db\u7ae0\uff1a\u6025\u901f\u8dd1\u9053", "\u7b2c\u516d\u7ae0\uff1a\u82f1\u96c4\u53f2\u8bd7", "\u7b2c\u4e94\u7ae0\uff1a\u5b88\u62a4\u98de\u8239", "\u7b2c\u4e09\u7ae0\uff1a\u62a2\u6551\u80fd\u6e90"
  };
  /**
   * Selects the entry in chapterNames and the music track; a loaded game restores it from record
   * 0.
   */
  public int chapterIndex;
  /**
   * Counter with a meaning that depends on state: loading step, logo phase, or selected row in
   * settings. setState resets it to zero, but assigning state directly does not.
   */
  public int frame;
  /**
   * The position of each entry is the case number paintMainMenu switches on when it is selected.
   */
  public static final String MENU_ITEMS[] = { 
    "\u8fd4\u56de\u6e38\u620f", "\u65b0\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"
  };
  /**
   * Entries 0 to 3 are released after their logo phase; entry 4 is kept as the splash background.
   */
  public static Image logoImages[] = new Image[5];
  private long startTime;
  private long nowTime;
  // ring buffer of pending key actions
  private static int[] KEY_BUFFER = new int[3];
  /**
   * Static, so the queue is shared by every instance of this class.
   */
  private static int KEY_HEAD = 0;
  private static int KEY_TAIL = 0;
  public static final int KEY_UP = 4;
  public static final int KEY_DOWN = 8;
  public static final int KEY_SELECT = 16;
  /**
   * Besides being queued, this action makes keyPressed call openMenu.
   */
  private static final int KEY_IDX_OK = 524288;
  private static final int KEY_IDX_CANCEL = 262144;

  /**
   * False until the first chapter finishes loading; after that, loadChapterStep frees the old
   * stage before it loads a different one.
   */
  private boolean chapterLoaded;
  public int paintCount;

 
  /**
   * viewWidth 131072 is 128 << 10 and viewHeight 126976 is 124 << 10, the fixed-point form of the
   * 128 by 124 view that clampCamera clamps against. Startup begins with the logo sequence.
   */
  public MainCanvas(GameMIDlet m)
  {
    this.midlet = m;
    painting = false;
    viewWidth = 131072;
    viewHeight = 126976;
    setFullScreenMode(true);
    textInfo = new int[5];
    state = STATE_LOGO; 
  }

  
  /**
   * The list of entries is drawn from menuTop down, at y = 6 + i * 19, so each entry keeps its
   * place whether or not the resume entry is shown. Up and down move the selection and clamp it,
   * and select or OK acts on the chosen entry.
   */
  private void paintMainMenu(Graphics g)
  {
    fillScreen(g, 0);
    // With clipTop 34 and clipBottom 97, the upper grid vanishes at y = 97 - 74 + 34 = 57, and the
    // lower grid vanishes at y = 74.
    drawGrid(g, 64, clipBottom - 74 + clipTop, -1, 18);
    drawGrid(g, 64, 74, 1, 18);
    drawFrameBox(g, 27, 1, 72, 146);
    for (int i = menuTop; i < 7; i++) {
      int itemText;
      int itemBg;
      if (i == menuIndex) {
        itemText = 8891;
        itemBg = 8191743;
      } else {
        itemText = 1442080;
        itemBg = 6248627;
      }
      Display2.drawColoredText(g, MENU_ITEMS[i], 64, 6 + i * 19, itemText, itemBg, Graphics.HCENTER | Graphics.TOP);
    }
    int key = pollKey();
    if (key == KEY_UP) {
      menuIndex--;
      if (menuIndex < menuTop) {
        menuIndex = menuTop;
      }
      Display2.stopSound();
      Display2.playSound(0, 1);
    } else if (key == KEY_DOWN) {
      menuIndex++;
      if (menuIndex >= 7) {
        menuIndex = 6;
      }
      Display2.stopSound();
      Display2.playSound(0, 1);
    } else if (key == KEY_SELECT || key == KEY_IDX_OK) {
      // Flushes any keys typed ahead so the next screen starts with an empty queue.
      clearKeys();
      switch (menuIndex) {
      case 0:
        state = STATE_GAME;
        break;
      case 1:
        Level.setPositionSaved(false);
        // A zero in record 0 is taken as "no saved chapter", so a new game starts at once instead
        // of asking to overwrite.
        if (Display2.getRecordValue(0) == 0) {
          openNewGame();
        } else {
          setState(STATE_CONFIRM_SAVE);
        }
        break;
      case 2:
        Level.setPositionSaved(false);
        if (Display2.getRecordValue(0) == 0) {
          setState(STATE_NO_SAVE);
        } else {
          // Loading a save restores the chapter from record 0, the banked score from record 2 and
          // the lives from record 7, then the chapter loader takes over.
          chapterIndex = Display2.getRecordValue(0);
          state = STATE_STORY;
          GameScene.bankedScore = Display2.getRecordValue(2);
          GameScene.lives = Display2.getRecordValue(7);
        }
        break;
      case 3:
        setState(STATE_SETTINGS);
        break;
      case 4:
        storyText = Display2.loadTextWithHeader("/res/string.bin", 0, textInfo);
        textOffset = 0;
        state = STATE_HELP;
        break;
      case 5:
        storyText = Display2.loadTextWithHeader("/res/string.bin", 1, textInfo);
        textOffset = 0;
        state = STATE_ABOUT;
        break;
      case 6:
        // Writes record 1 back before the MIDlet asks to be destroyed.
        Display2.syncRecord(1);
        midlet.notifyDestroyed();
      }
    }
  }

  
  /**
   * One loading step per paint; the progress bar uses the same frame count that loadGameStep
   * advances.
   */
  private void paintLoading(Graphics g)
  {
    paintLoadProgress(g, frame);
    loadGameStep();
  }

  
  private void paintStoryIntro(Graphics g)
  {
    paintLoadProgress(g, frame);
    loadChapterStep(chapterIndex);
  }

  
  /**
   * Pages through the help or about text. OK moves forward by textInfo[1], or wraps to the start
   * once drawTextFits reports the end, and cancel drops the text and returns to the menu.
   */
  private void paintScrollText(Graphics g)
  {
    fillScreen(g, 0);
    drawGrid(g, 64, clipBottom - 74 + clipTop, -1, 18);
    drawGrid(g, 64, 74, 1, 18);
    drawFrameBox(g, 10, 10, 108, 98);
    Display2.drawNavButtons(g, 128, 148, textInfo[0] > textInfo[1], true);
    g.setColor(135, 112, 83);
    boolean endOfText = Display2.drawTextFits(g, storyText, textOffset, textInfo[1], textInfo[2], textInfo[3], textInfo[4], Graphics.LEFT | Graphics.TOP);
    int key = pollKey();
    if (key == KEY_IDX_OK) {
      if (endOfText) {
        textOffset = 0;
      } else {
        textOffset += textInfo[1];
      }
      clearKeys();
    } else if (key == KEY_IDX_CANCEL) {
      textOffset = 0;
      state = STATE_MAIN_MENU;
      storyText = null;
      clearKeys();
    }
    gameTicks = 0;
  }

  
  /**
   * Calls Level.loadStep with steps 0 to 12 across successive paints, then switches to the splash
   * screen. The menu and chapter fields are reset on every step, so the menu opens with the resume
   * entry hidden.
   */
  private void loadGameStep()
  {
    clearKeys();
    Level.loadStep(frame);
    chapterIndex = 0;
    chapterLoaded = false;
    menuTop = 1;
    menuIndex = 1;
    frame++;
    if (frame == 13) {
      setState(STATE_SPLASH);
    }
  }

  
  /**
   * Loads a chapter over 13 paints. The first load only calls loadStage. Later loads of the same
   * level just reset the stage, while a different level disposes the old one on step 0 and
   * releases unused frame sets and sprites after each step. An exception skips frame++, so the
   * same step runs again on the next paint.
   */
  private void loadChapterStep(int chapter)
  {
    try {
      if (chapterLoaded) {
        if (Level.loadedLevel == chapterIndex) {
          level.resetStage();
        } else {
          if (frame == 0) {
            FrameSet.resetLoadStates();
            Sprite.clearMarks();
            level.dispose();
          }
          Level.loadStage(this, chapterIndex, frame);
          FrameSet.releaseUnused();
          Sprite.sweep();
        }
      } else {
        Level.loadStage(this, chapterIndex, frame);
      }
      frame++;
      // The last step resets the stage and scores, clears the held key, starts the chapter music
      // and enters the game; setState sets frame back to zero.
      if (frame == 13) {
        level.resetStage();
        chapterLoaded = true;
        GameScene.resetScores();
        clearKeyState();
        Display2.stopSound();
        playChapterMusic();
        setState(STATE_GAME);
      } 
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  /**
   * During play, the menu opens only while Level.state is 0 or 7. Clearing the keys drops the OK
   * press that triggered it, so that press does not also select a menu entry.
   */
  public final void openMenu()
  {
    if (state == STATE_GAME) {
      if (Level.state == 0 || Level.state == 7) {
        state = STATE_MAIN_MENU;
        menuIndex = 0;
        menuTop = 0;
        clearKeys();
      } 
    }
  }

  public final void showSoundPrompt()
  {
    setState(STATE_SOUND_OPTIONS);
  }

  /**
   * Also sets initCount to -1, so the loading animation starts from its first frame.
   */
  public final void loadCommonResources()
  {
    Display2.allocRecord(10);
    Display2.loadRecord();
    Display2.loadSounds(8);
    Sprite.load(28, 1);
    FrameSet.loadFrameSet(30, 1);
    initCount = -1;
  }

  /**
   * Clears a 176 by 204 area to white, then draws the current screen, most of which work in 128 by
   * 148. Exceptions are printed and swallowed, so one failing frame does not stop the paint loop.
   */
  public final void paintScreen(Graphics g)
  {
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(16777215);
    g.fillRect(0, 0, 176, 204);
    try {
      switch (state) {
      case STATE_LOGO:
        paintLogo(g);
        break;
      case STATE_LOADING:
        paintLoading(g);
        break;
      case STATE_MAIN_MENU:
        paintMainMenu(g);
        break;
      case STATE_STORY:
        paintStoryIntro(g);
        break;
      case STATE_GAME:
        level.update();
        level.render(g);
        gameTicks++;
        break;
      case STATE_CREDITS:
        paintCredits(g);
        break;
      case STATE_CONTINUE:
        paintContinuePrompt(g);
        break;
      case STATE_HELP:
      case STATE_ABOUT:
        paintScrollText(g);
        break;
      case STATE_LEVEL_SELECT:
        paintLevelSelect(g);
        break;
      case STATE_SOUND_OPTIONS:
        paintSoundOptions(g);
        break;
      case STATE_SPLASH:
        paintSplash(g);
        break;
      case STATE_SETTINGS:
        paintSettings(g);
        break;
      case STATE_CONFIRM_SAVE:
        paintOverwriteConfirm(g);
        break;
      case STATE_NO_SAVE:
        paintNoSaveNotice(g);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  /**
   * Leaving the game for the menu keeps the game state, so the resume entry (menuTop 0) returns to
   * it.
   */
  public final void pause()
  {
    if (state == STATE_GAME) {
      menuIndex = 0;
      menuTop = 0;
      state = STATE_MAIN_MENU;
      clearKeys();
    } 
    Display2.stopSound();
  }

  public final void resume() {
    Display2.resumeSound();
  }

  private int levelNumber = 0;
  /**
   * Up and down change levelNumber with no bounds, and select starts loading that chapter
   * directly, without setState.
   */
  public final void paintLevelSelect(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 128, 148);
    g.setColor(255, 0, 0);
    g.drawString(" " + levelNumber, 64, 74, Graphics.HCENTER | Graphics.BOTTOM);

    int key = pollKey();
    if (key == KEY_UP) {
      levelNumber--;
    } else if (key == KEY_DOWN) {
      levelNumber++;
    } else if (key == KEY_SELECT) {
      this.chapterIndex = levelNumber;
      this.state = STATE_STORY;
    }
  }

  /**
   * Draws four corner brackets inset 5 px, each arm w / 4 - 3 long, plus a centre cross. For
   * example, cx = cy = 64 and w = h = 40 give corners at 49 and 79 and arms of 7 px.
   */
  public final void drawCrosshair(Graphics g, int cx, int cy, int w, int h, int color)
  {
    g.setColor(color);
    g.setClip(0, 17, 128, 124);
    int left = cx - w / 2 + 5;
    int top = cy - h / 2 + 5;
    int right = cx + w / 2 - 5;
    int bottom = cy + h / 2 - 5;
    // corner brackets
    g.drawLine(left, top, left + w / 4 - 3, top);
    g.drawLine(left, top, left, top + h / 4 - 3);
    g.drawLine(left, bottom, left + w / 4 - 3, bottom);
    g.drawLine(left, bottom, left, bottom - h / 4 + 3);
    g.drawLine(right, top, right - w / 4 + 3, top);
    g.drawLine(right, top, right, top + h / 4 - 3);
    g.drawLine(right, bottom, right - w / 4 + 3, bottom);
    g.drawLine(right, bottom, right, bottom - h / 4 + 3);
    // center cross
    g.drawLine(cx - w / 4 + 3, cy, cx + w / 4 - 3, cy);
    g.drawLine(cx, cy - h / 4 + 3, cx, cy + h / 4 - 3);
  }

  /**
   * Draws one half of the perspective floor: side -1 gives the upper half above clipTop, and any
   * other value gives the lower half below clipBottom. It draws rays from the vanishing point
   * every step columns, then nine horizontal rows that creep toward the band edge.
   */
  public final void drawGrid(Graphics g, int vanishX, int vanishY, int side, int step)
  {
    // initSteps only does work the first time. resetScroll runs before stepScroll, so the rows
    // loop back after moving one gap.
    int edgeY, py1, py2; initSteps();
    resetScroll();
    if (side == -1) {
      g.setClip(0, 0, 128, clipTop);
    } else {
      g.setClip(0, clipBottom, 128, 148);
    } 
    edgeY = py1 = py2 = 0;
    if (side == -1) {
      edgeY = clipTop;
    } else {
      edgeY = clipBottom;
    } 
    g.setColor(16702);
    // For the lower grid at k = 0: 0 - 64 * (97 - 148) / (74 - 97) = -3264 / 23, which truncates
    // to -141, so the ray leaves the screen on the left.
    for (int k = 0; k <= 128; k += step) {
      if (side == -1) {
        py2 = 0;
      } else {
        py2 = 148;
      } 
      // Projects a vertical line from the vanishing point (vanishX, vanishY) through column k to
      // the clip edge. vanishY must differ from edgeY, or this divides by zero.
      g.drawLine(vanishX, vanishY, k - (vanishX - k) * (edgeY - py2) / (vanishY - edgeY), py2);
    } 
    py1 = 0;
    // py1 builds up to breakpoints[k]. The upper half subtracts the row distance and adds its
    // scroll offset, and the lower half does the reverse, so in both halves the rows move toward
    // the band.
    for (int k = 0; k <= 8; k++) {
      switch (k) {
      case 1:
        py1++;
        break;
      case 2:
        py1 += 2;
        break;
      case 3:
        py1 += 3;
        break;
      case 4:
        py1 += 4;
        break;
      case 5:
        py1 += 6;
        break;
      case 6:
        py1 += 10;
        break;
      case 7:
        py1 += 16;
        break;
      case 8:
        py1 += 52;
      } 
      if (side == -1) {
        g.drawLine(0, clipTop - py1 + getScrollOffset(k), 128, clipTop - py1 + getScrollOffset(k));
      } else {
        g.drawLine(0, clipBottom + py1 - getScrollOffset(k), 128, clipBottom + py1 - getScrollOffset(k));
      } 
    } 
    // Each drawGrid call advances the rows once, so screens that draw both halves scroll twice per
    // frame.
    stepScroll();
  }
  /**
   * Draws corner frame 2 of sprite 28 at all four corners, each with a different transform value.
   * It then joins the corners with three-pixel bevel strips whose lengths are cut down by the
   * corner width or height.
   */
  public final void drawFrameBox(Graphics g, int x, int y, int width, int height) {
    Sprite s = Sprite.get(28);
    s.draw(g, x, y - 1, 2);
    s.draw(g, x, y + height, 1073741826);
    s.draw(g, x + width + 1, y - 1, -2147483646);
    s.draw(g, x + width + 1, y + height, -1073741822);
    drawBevelLine(g, x + s.getFrameWidth(2) - 1, y, 25056, 16580351, 25056, width - s.getFrameWidth(2) * 2 + 2, 0);
    drawBevelLine(g, x + s.getFrameWidth(2) - 1, y + height - 4, 25056, 16580351, 25056, width - s.getFrameWidth(2) * 2 + 2, 0);
    drawBevelLine(g, x + 1, y + s.getFrameHeight(2) - 2, 25056, 16580351, 25056, height - s.getFrameHeight(2) * 2 + 2, 1);
    drawBevelLine(g, x + 3 + width - s.getFrameWidth(2) / 2, y + s.getFrameHeight(2) - 2, 25056, 16580351, 25056, height - s.getFrameHeight(2) * 2 + 2, 1);
  }
  
  /**
   * Draws three parallel one-pixel lines in color1, color2 and color3; vertical 0 stacks them
   * downward and any other value places them side by side. It resets the clip to the full 128 by
   * 148 view first.
   */
  private void drawBevelLine(Graphics g, int x, int y, int color1, int color2, int color3, int length, int vertical) {
    g.setClip(0, 0, 128, 148);
    if (vertical == 0) {
      g.setColor(color1);
      g.drawLine(x, y, x + length, y);
      g.setColor(color2);
      g.drawLine(x, y + 1, x + length, y + 1);
      g.setColor(color3);
      g.drawLine(x, y + 2, x + length, y + 2);
    } else {
      g.setColor(color1);
      g.drawLine(x, y, x, y + length);
      g.setColor(color2);
      g.drawLine(x + 1, y, x + 1, y + length);
      g.setColor(color3);
      g.drawLine(x + 2, y, x + 2, y + length);
    } 
  }


  public final void paintSoundOptions(Graphics g)
  {
    fillScreen(g, 0);
    drawGrid(g, 64, clipBottom - 74 + clipTop, -1, 18);
    drawGrid(g, 64, 74, 1, 18);
    drawFrameBox(g, 8, clipTop + 2, 112, clipBottom - clipTop - 15);
    Display2.drawColoredText(g, "\u662f\u5426\u5f00\u542f\u97f3\u6548?", 64, clipTop + (clipBottom - clipTop) / 2 + 5, 8891, 8191743, Graphics.HCENTER | Graphics.BOTTOM);
    Display2.drawColoredText(g, "\u5426", 1, 148, 8891, 8191743, Graphics.LEFT | Graphics.BOTTOM);
    Display2.drawColoredText(g, "\u662f", 128, 148, 8891, 8191743, Graphics.RIGHT | Graphics.BOTTOM);
    int key = pollKey();
    // OK stores 1 in record 1 and cancel stores 0; either way, loading starts next.
    if (key == KEY_IDX_OK) {
      Display2.setRecordValue(1, 1);
      setState(STATE_LOADING);
      clearKeys();
    } else if (key == KEY_IDX_CANCEL) {
      Display2.setRecordValue(1, 0);
      setState(STATE_LOADING);
      clearKeys();
    } 
  }

  public final void fillScreen(Graphics g, int color) {
    g.setClip(0, 0, 128, 148);
    g.setColor(color);
    g.fillRect(0, 0, 128, 148);
  }

  
  public final void paintLoadProgress(Graphics g, int progress) {
    fillScreen(g, 0);
    drawGrid(g, 64, clipBottom - 74 + clipTop, -1, 18);
    drawGrid(g, 64, 74, 1, 18);
    int iconY = clipTop + (clipBottom - clipTop) / 2 - 17;
    int barY = iconY + 15;
    // Maps step 0 to 13 onto x 9 to 119, the 110 px width of the bar. Step 6, for example, gives 9
    // + 660 / 13 = 59.
    int barValue = 9 + progress * 110 / 13;
    
    // The icon animation wraps to frame 0 when it reaches its length, and it advances once per
    // paint independently of progress.
    initCount++;
    if (initCount >= FrameSet.get(30).getAnimationLength(1)) {
      initCount = 0;
    }
    FrameSet.get(30).drawFrame(g, 64, iconY, 1, initCount, 0);
    
    g.setClip(0, clipTop, 128, clipBottom - clipTop);
    g.setColor(-14675680);
    g.fillRect(9, barY + 1, 110, 3);
    g.setColor(-16749569);
    g.drawLine(9, barY + 1, barValue, barY + 1);
    g.setColor(-10420481);
    g.drawLine(9, barY + 2, barValue, barY + 2);
    g.setColor(-16749569);
    g.drawLine(9, barY + 3, barValue, barY + 3);
    
    if (state == STATE_LOADING) {
      Display2.drawColoredText(g, "\u8f7d\u5165\u6e38\u620f\u4e2d.....", 64, barY + 10, 2764330, 16747548, Graphics.HCENTER | Graphics.TOP);
    } else {
      // On the chapter loader, the chapter name is shown instead of the generic loading text.
      Display2.drawColoredText(g, chapterNames[chapterIndex], 64, barY + 10, 2764330, 16747548, Graphics.HCENTER | Graphics.TOP);
    } 
  }

  
  /**
   * Sets frame to zero on every change. Credits, continue and splash also start a sound and set up
   * their own counters; other states only change the value.
   */
  public final void setState(int state) {
    this.state = state;
    frame = 0;
    switch (state) {
      case STATE_CREDITS:
        Display2.stopSound();
        Display2.playSound(7, 1);
        // The credits text starts just below the band and rises textSpeed pixels per frame.
        textY = clipBottom + textSpeed;
        storyText = Display2.loadText("/res/string.bin", 2);
        break;
      case STATE_CONTINUE:
        Display2.stopSound();
        Display2.playSound(5, 1);
        countdown = 9;
        lastTickTime = System.currentTimeMillis();
        break;
      case STATE_SPLASH:
        Display2.playSound(1, 1);
        break;
    } 
  }

  
  public final void paintSplash(Graphics g) {
    g.drawImage(logoImages[4], 0, 0, Graphics.LEFT | Graphics.TOP);
    // The prompt is shown for 7 of every 10 frames (remainder 0 to 6), which makes it blink.
    if (GameMIDlet.frameCount % 10 <= 6) {
      g.setClip(0, 0, 128, 148);
      Display2.drawColoredText(g, "\u63095\u952e[demoUser\u5206\u4eab]", 64, 128, 8891, 8191743, Graphics.HCENTER | Graphics.BOTTOM);
    } 
    int key = pollKey();
    if (key == KEY_SELECT) {
      setState(STATE_MAIN_MENU);
    }
  }

  
  /**
   * frame is the selected row (0 to 3). Rows 0 to 2 turn sound on with volume 100, 70 or 40 (100 -
   * frame * 30), and row 3 turns it off.
   */
  public final void paintSettings(Graphics g) {
    fillScreen(g, 0);
    drawGrid(g, 64, clipBottom - 74 + clipTop, -1, 18);
    drawGrid(g, 64, 74, 1, 18);
    drawFrameBox(g, 29, 5, 68, 135);
    Display2.drawColoredText(g, "\u8fd4\u56de", 1, 148, 8891, 8191743, Graphics.LEFT | Graphics.BOTTOM);
    Display2.drawColoredText(g, "\u786e\u8ba4", 128, 148, 8891, 8191743, Graphics.RIGHT | Graphics.BOTTOM);
    Display2.drawColoredText(g, soundOptions[4], 64, 18, 2764330, 16747548, Graphics.HCENTER | Graphics.TOP);
    for (int i = 0; i < soundOptions.length - 1; i++) {
      int itemText;
      int itemBg;
      if (i == frame) {
        itemText = 21972;
        itemBg = 8191743;
      } else {
        itemText = 1442080;
        itemBg = 6248627;
      } 
      Display2.drawColoredText(g, soundOptions[i], 64, 40 + i * 20, itemText, itemBg, Graphics.HCENTER | Graphics.TOP);
    } 
    int key = pollKey();
    if (key == KEY_UP) {
      frame--;
      if (frame < 0) {
        frame = 0;
      }
      Display2.stopSound();
      Display2.playSound(0, 1);
    } else if (key == KEY_DOWN) {
      frame++;
      if (frame > 3) {
        frame = 3;
      }
      Display2.stopSound();
      Display2.playSound(0, 1);
    } else if (key == KEY_IDX_OK) {
      if (frame < 3) {
        Display2.setRecordValue(1, 1);
        Display2.volume = 100 - frame * 30;
      } else if (frame == 3) {
        Display2.setRecordValue(1, 0);
        Display2.volume = 0;
      } 
      setState(STATE_MAIN_MENU);
    } else if (key == KEY_IDX_CANCEL) {
      setState(STATE_MAIN_MENU);
    } 
  }

  
  /**
   * OK starts a new game, which resets the record; cancel returns to the menu and keeps the save.
   */
  public final void paintOverwriteConfirm(Graphics g) {
    fillScreen(g, 0);
    drawGrid(g, 64, clipBottom - 74 + clipTop, -1, 18);
    drawGrid(g, 64, 74, 1, 18);
    drawFrameBox(g, 16, clipTop + 16, 96, clipBottom - clipTop - 32);
    Display2.drawColoredText(g, "\u662f\u5426\u8986\u76d6\u5b58\u6863?", 64, clipTop + (clipBottom - clipTop) / 2 + 5, 8891, 8191743, Graphics.HCENTER | Graphics.BOTTOM);
    Display2.drawColoredText(g, "\u5426", 1, 148, 8891, 8191743, Graphics.LEFT | Graphics.BOTTOM);
    Display2.drawColoredText(g, "\u662f", 128, 148, 8891, 8191743, Graphics.RIGHT | Graphics.BOTTOM);
    int key = pollKey();
    if (key == KEY_IDX_OK) {
      openNewGame();
    } else if (key == KEY_IDX_CANCEL) {
      setState(STATE_MAIN_MENU);
    } 
  }

  
  public final void paintNoSaveNotice(Graphics g) {
    fillScreen(g, 0);
    drawGrid(g, 64, clipBottom - 74 + clipTop, -1, 18);
    drawGrid(g, 64, 74, 1, 18);
    drawFrameBox(g, 16, clipTop + 10, 96, clipBottom - clipTop - 32);
    Display2.drawColoredText(g, "\u6ca1\u6709\u5b58\u6863\uff01", 64, clipTop + (clipBottom - clipTop) / 2 + 5, 8891, 8191743, Graphics.HCENTER | Graphics.BOTTOM);
    Display2.drawColoredText(g, "\u8fd4\u56de", 1, 148, 8891, 8191743, Graphics.LEFT | Graphics.BOTTOM);
    int key = pollKey();
    if (key == KEY_IDX_CANCEL) {
      setState(STATE_MAIN_MENU);
    }
  }

  
  /**
   * The text is drawn twice: first in one colour pair under a clip 3 px larger than the band, then
   * in a second pair under a clip 3 px smaller. The outermost 6 px of the band therefore show only
   * the first pair.
   */
  public final void paintCredits(Graphics g) {
    fillScreen(g, 0);
    g.setClip(0, clipTop - 3, 128, clipBottom - clipTop + 6);
    Display2.drawLines(g, storyText, 64, textY, 0, 3349510, Graphics.HCENTER | Graphics.TOP, 30, null);
    g.setClip(0, clipTop + 3, 128, clipBottom - clipTop - 6);
    int textHeight = Display2.drawLines(g, storyText, 64, textY, 2764330, 16747548, Graphics.HCENTER | Graphics.TOP, 30, null);
    drawGrid(g, 64, clipBottom - 74 + clipTop, -1, 18);
    drawGrid(g, 64, 74, 1, 18);
    Display2.drawColoredText(g, "\u8fd4\u56de", 1, 148, 8891, 8191743, Graphics.LEFT | Graphics.BOTTOM);
    textY -= textSpeed;
    int key = pollKey();
    // Returns to the menu on cancel or once the bottom of the text passes above clipTop.
    if (key == KEY_IDX_CANCEL || textY + textHeight < clipTop) {
      setState(STATE_MAIN_MENU);
    } 
  }

  
  /**
   * Counts down from 9 and shows the number.
   */
  public final void paintContinuePrompt(Graphics g) {
    fillScreen(g, 0);
    drawGrid(g, 64, clipBottom - 74 + clipTop, -1, 18);
    drawGrid(g, 64, 74, 1, 18);
    drawFrameBox(g, 16, clipTop + 9, 96, clipBottom - clipTop - 20);
    Display2.drawColoredText(g, "\u7ee7\u7eed\u6e38\u620f?", 64, clipTop + (clipBottom - clipTop) / 2 + 3, 8891, 8191743, Graphics.HCENTER | Graphics.BOTTOM);
    Display2.drawColoredText(g, "" + countdown, 64, clipTop + (clipBottom - clipTop) / 2 + 20, 2764330, 16747548, Graphics.HCENTER | Graphics.BOTTOM);
    // Only one decrement per paint, whenever more than a second has passed, so slow paints stretch
    // the countdown.
    if (System.currentTimeMillis() - lastTickTime > 1000L) {
      lastTickTime = System.currentTimeMillis();
      countdown--;
    } 
    Display2.drawColoredText(g, "\u8fd4\u56de", 1, 148, 8891, 8191743, Graphics.LEFT | Graphics.BOTTOM);
    Display2.drawColoredText(g, "\u7ee7\u7eed", 128, 148, 8891, 8191743, Graphics.RIGHT | Graphics.BOTTOM);
    int key = pollKey();
    // Continuing restarts the current chapter with baseLives lives and no banked score, and saves
    // that state.
    if (key == KEY_IDX_OK) {
      setState(STATE_STORY);
      GameScene.lives = GameScene.baseLives;
      GameScene.bankedScore = 0;
      Display2.saveProgress();
    } else if (key == KEY_IDX_CANCEL || countdown < 0) {
      setState(STATE_MAIN_MENU);
    } 
  }

  /**
   * While scrolling, updateCamera advances X by step each update and clampCamera stops clamping X.
   */
  public final void startScroll(int step)
  {
    this.scrolling = true;
    this.scrollStep = step;
  }

  public final void stopScroll()
  {
    this.scrolling = false;
  }

  /**
   * Returns 0 whenever scrolling is off, whatever scrollStep holds.
   */
  public final int getScrollStep()
  {
    if (this.scrolling)
      return this.scrollStep;
    return 0;
  }

  public final void paint(Graphics g)
  {
    paintCount += 1;
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    this.painting = true;
    paintScreen(g);
    this.painting = false;
  }
  

  private boolean scrolling;
  private int targetY;
  private int targetX;
  private int cameraVelX;
  private int cameraVelY;

  /**
   * Jumps straight to the hero's anchor with no easing, unlocks the camera and clears its
   * velocity, then clamps.
   */
  public final void resetCamera()
  {
    Sprite2 player = this.level.hero;
    
    this.cameraLocked = false;
    
    this.cameraX = player.getAnchorX(this.viewWidth);
    this.cameraY = player.getAnchorY(this.viewHeight);
    this.cameraVelY = 0;
    this.cameraVelX = 0;

    clampCamera();
  }

  
  /**
   * Picks a target: the hero, a scroll position, or the previous target when locked. Shake is then
   * added to the target. Each axis moves at most CAMERA_STEP (10 px) toward it, and snaps to it
   * when closer than that. For example, a gap of 25 px is covered in 10, 10, then a 5 px snap.
   */
  public final void updateCamera()
  {
    Sprite2 player = this.level.hero;
    if (!this.cameraLocked) {
      if (!this.scrolling) {
        this.targetX = player.getAnchorX(this.viewWidth);
        this.targetY = player.getAnchorY(this.viewHeight);
      } else {
        // While scrolling, X advances by scrollStep every update instead of tracking the player.
        // Y still tracks the player.
        this.cameraX += this.scrollStep;
        this.targetX = this.cameraX;
        this.targetY = player.getAnchorY(this.viewHeight);
      } 
    }

    applyShake();
    this.cameraVelY = 0;
    this.cameraVelX = 0;
    // Velocity is rebuilt from zero every update, so it never carries momentum between frames.
    if (this.cameraX < this.targetX) {
      if (this.targetX - this.cameraX > CAMERA_STEP) {
        this.cameraVelX = CAMERA_STEP;
      } else {
        this.cameraX = this.targetX;
      } 
    } else if (this.cameraX > this.targetX) {
      if (this.cameraX - this.targetX > CAMERA_STEP) {
        this.cameraVelX = -CAMERA_STEP;
      } else {
        this.cameraX = this.targetX;
      } 
    } 
    if (this.cameraY < this.targetY) {
      if (this.targetY - this.cameraY > CAMERA_STEP) {
        this.cameraVelY = CAMERA_STEP;
      } else {
        this.cameraY = this.targetY;
      } 
    } else if (this.cameraY > this.targetY) {
      if (this.cameraY - this.targetY > CAMERA_STEP) {
        this.cameraVelY = -CAMERA_STEP;
      } else {
        this.cameraY = this.targetY;
      } 
    } 
    this.cameraX += this.cameraVelX;
    this.cameraY += this.cameraVelY;

    clampCamera();
  }
  public boolean shaking;
  /**
   * Updates left for the current shake; it ends once this goes below zero, so a duration of n
   * shakes for n + 1 updates.
   */
  private int shakeTime;
  // largest camera move per update, fixed point
  private static final int CAMERA_STEP = 10 << MainCanvas.SCALE_BIT;
  
  /**
   * Adds a fresh random offset on both axes to the target for this update only.
   */
  public final void applyShake() {
    if (this.shaking) {
      int offsetX = Display2.randomInt(10) << SCALE_BIT;
      int offsetY = Display2.randomInt(10) << SCALE_BIT;
      this.targetX += offsetX;
      this.targetY += offsetY;
      this.shakeTime--;
      if (this.shakeTime < 0) {
        this.shaking = false;
      }
    } 
  }
  
  public final void startShake(int duration)
  {
    this.shaking = true;
    this.shakeTime = duration;
  }
  
  /**
   * Drops the fraction bits and clamps to whole pixels. X is clamped to 0 through mapWidth - 129
   * (for a 400 px map, 271) and Y to 0 through mapHeight - 125. When the map is narrower than
   * that, max sets the result to 0.
   */
  private final void clampCamera()
  {
    int x = this.cameraX >> SCALE_BIT;
    int y = this.cameraY >> SCALE_BIT;
    // While scrolling, X is not clamped to the level width, so scripted scrolling can run past the
    // edges. Y is always clamped.
    if (!this.scrolling) {
      int clampedX = 0;
      clampedX = Math.min(x, this.level.getMapWidth() - 128 - 1);
      clampedX = Math.max(clampedX, 0);
      x = clampedX;
    } 
    int clampedY = 0;
    clampedY = Math.min(y, this.level.getMapHeight() - 124 - 1);
    clampedY = Math.max(clampedY, 0);
    y = clampedY;
    this.cameraX = x << SCALE_BIT;
    this.cameraY = y << SCALE_BIT;
  }
  
  /**
   * Phase 0 loads the shared resources and the five logo images. Phases 1 to 3 each show an image
   * for more than 1.7 s and release it, and phase 4 opens the sound prompt.
   */
  public final void paintLogo(Graphics g)
  {
    g.setClip(0, 0, 128, 148);
    if (this.frame == 0) {
      loadCommonResources();
      for (int i = 0; i < logoImages.length; i++) {
        logoImages[i] = Display2.loadImage("/res/logo.bin", i);
      }
      this.frame += 1;
      this.startTime = System.currentTimeMillis();
    }
    else if (this.frame == 1) {
      g.drawImage(logoImages[0], 64, 20, Graphics.HCENTER | Graphics.TOP);
      this.nowTime = System.currentTimeMillis();
      if (this.nowTime - this.startTime > 1700L) {
        this.frame += 1;
        this.startTime = System.currentTimeMillis();
        logoImages[0] = null;
      }
    }
    else if (this.frame == 2) {
      g.setColor(16777215);
      g.fillRect(0, 0, 128, 148);
      g.drawImage(logoImages[1], 0, 5, Graphics.LEFT | Graphics.TOP);
      g.drawImage(logoImages[2], 0, 54, Graphics.LEFT | Graphics.TOP);
      g.setColor(155, 166, 173);
      g.drawString("\u793a\u4f8b\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c", 126, 96, Graphics.RIGHT | Graphics.TOP);
      this.nowTime = System.currentTimeMillis();
      if (this.nowTime - this.startTime > 1700L) {
        this.frame += 1;
        this.startTime = System.currentTimeMillis();
        logoImages[1] = null;
        logoImages[2] = null;
      }
    }
    else if (this.frame == 3) {
      g.setColor(16777215);
      g.fillRect(0, 0, 128, 148);
      // Centres the image in the 128 by 148 view from its own size.
      g.drawImage(logoImages[3], (128 - logoImages[3].getWidth()) / 2, (148 - logoImages[3].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
      g.setColor(0, 0, 0);
      g.drawString("\u793a \u4f8b \u8f6f \u4ef6", 64, 90, Graphics.HCENTER | Graphics.TOP);
      this.nowTime = System.currentTimeMillis();
      if (this.nowTime - this.startTime > 1700L) {
        this.frame += 1;
        logoImages[3] = null;
      }
    }
    else if (this.frame == 4)
      showSoundPrompt();
  }

  /**
   * Maps raw key codes to single-bit actions, and returns 0 for any code not listed.
   */
  private int keyToAction(int keyCode)
  {
    int action = 0;
    switch (keyCode) {
    case -22:
    case -8:
    case -7:
    case 22:
      action = KEY_IDX_OK;
      break;
    case -21:
    case 21:
      action = KEY_IDX_CANCEL;
      break;
    case -20:
    case 20:
    case KEY_NUM5:
      action = KEY_SELECT;
      break;
    case -6:
    case 6:
    case KEY_NUM8:
      action = KEY_DOWN;
      break;
    case -5:
    case 5:
    case KEY_NUM6:
      // Actions 1 and 2 have no named constant in this class.
      action = 2;
      break;
    case -2:
    case 2:
    case KEY_NUM4:
      action = 1;
      break;
    case -1:
    case 1:
    case KEY_NUM2:
      action = KEY_UP;
      break;
    case KEY_POUND:
      action = 2048;
      break;
    case KEY_STAR:
      action = 1024;
      break;
    case KEY_NUM0:
      action = 32;
      break;
    case KEY_NUM1:
      action = 64;
      break;
    case KEY_NUM3:
      action = 128;
      break;
    case KEY_NUM7:
      action = 256;
      break;
    case KEY_NUM9:
      action = 512;
    }

    return action;
  }

  
  /**
   * The action is queued even when it is 0, and pollKey returns that 0 in the same way as an empty
   * queue.
   */
  public final void keyPressed(int keyCode)
  {
    this.KEY_ACTION = keyToAction(keyCode);
    pushKey(this.KEY_ACTION);
    if (this.KEY_ACTION == KEY_IDX_CANCEL) {
      return;
    }

    if (this.KEY_ACTION == KEY_IDX_OK)
      openMenu();
  }

  
  /**
   * Releasing a key only clears KEY_ACTION; anything queued stays in the buffer.
   */
  public final void keyReleased(int keyCode)
  {
    this.KEY_ACTION = 0;
  }

  /**
   * Empties the queue by moving both indices to 0; the stored values are left in place.
   */
  public final void clearKeys()
  {
    KEY_TAIL = 0;
    KEY_HEAD = 0;
  }
  /**
   * Writes at head, then advances head with wrap-around. If head reaches tail the queue is full,
   * and tail moves on, dropping the oldest key. Trace: with A and B queued (head 2, tail 0),
   * pushing C sets head to 0, which equals tail, so tail becomes 1 and A is lost.
   */
  public final void pushKey(int key) {
    KEY_BUFFER[KEY_HEAD] = key;
    KEY_HEAD += 1;
    if (KEY_HEAD >= 3) {
      KEY_HEAD = 0;
    }
    // buffer full: drop the oldest key
    if (KEY_HEAD == KEY_TAIL) {
      KEY_TAIL += 1;
      if (KEY_TAIL >= 3) {
        KEY_TAIL = 0;
      }
    }
  }
  
  /**
   * Returns 0 when empty; otherwise returns the oldest key and advances tail, wrapping at 3.
   */
  public final int pollKey() {
    if (KEY_HEAD == KEY_TAIL) {
      return 0;
    }
    int k = KEY_BUFFER[KEY_TAIL];
    if (++KEY_TAIL == 3) {
      KEY_TAIL = 0;
    }
    return k;
  }

  public final void clearKeyState()
  {
    this.KEY_ACTION = 0;
  }
  
  public final void hideNotify()
  {
    pause();
  }

  
  public final void showNotify()
  {
    resume();
  }

  
  /**
   * stopSound is skipped when the current player is 2, 3 or 4, the same indices this method plays.
   * Chapters 0, 6 and 7 use 2, chapters 1 and 4 use 3, and chapters 2, 3 and 5 use 4.
   */
  public final void playChapterMusic() {
    if ((Display2.getCurrentPlayer() != 2) && (Display2.getCurrentPlayer() != 3) && (Display2.getCurrentPlayer() != 4)) {
      Display2.stopSound();
    }
    switch (chapterIndex) {
    case 0:
      Display2.playSound(2, 1);
      break;
    case 1:
      Display2.playSound(3, 1);
      break;
    case 2:
      Display2.playSound(4, 1);
      break;
    case 3:
      Display2.playSound(4, 1);
      break;
    case 4:
      Display2.playSound(3, 1);
      break;
    case 5:
      Display2.playSound(4, 1);
      break;
    case 6:
      Display2.playSound(2, 1);
      break;
    case 7:
      Display2.playSound(2, 1);
    }
  }

  
  /**
   * Resets the record, then saves chapter 0 with a refilled life count and no banked score. It
   * then sends the chapter loader to the first chapter.
   */
  public final void openNewGame() {
    chapterIndex = 0;
    Display2.resetRecord();
    state = STATE_STORY;
    GameScene.refillLives(0);
    GameScene.bankedScore = 0;
    Display2.saveProgress();
  }
  
  // precomputes the fixed-point speed of each scrolling grid line
  public final void initSteps() {
    // Step for row i = gap_i * 1024 / 52, shifted to fixed point, scaled by scrollSpeed and
    // rounded up by one. Row 1: 1024 / 52 = 19, 19 << 10 = 19456, times 4 is 77824, / 1024 is 76,
    // plus 1 is 77. Row 8: 52 * 1024 / 52 = 1024, which gives 4097, about 4 px per call.
    if (stepsDirty) {
      int last = breakpoints.length - 1;
      int prev = last - 1;
      int range = breakpoints[last] - breakpoints[prev];
      for (int i = 1; i < stepSizes.length; i++) {
        stepSizes[i] = (breakpoints[i] - breakpoints[i - 1]) * 1024 / range << SCALE_BIT;
        stepSizes[i] *= scrollSpeed;
        stepSizes[i] /= 1024;
        stepSizes[i]++;
        stepAccum[i] = 0;
      }
      stepsDirty = false;
    }
  }

  public final void resetScroll() {
    // Row 1 reaches one whole pixel, its gap of 1, after 14 calls of 77 each. By then row 8 has
    // moved about 52 px, so every row has reached its inner neighbour and resetting all rows
    // together gives a seamless loop.
    int first = stepAccum[1] >> SCALE_BIT;
    int gap;
    if ((gap = breakpoints[1] - breakpoints[0]) == first) {
      for (int i = 1; i < stepSizes.length; i++) {
        stepAccum[i] = 0;
      }
    }
  }

  /**
   * Whole pixels row has moved so far; row 0 never advances, so it stays at 0.
   */
  public final int getScrollOffset(int row) {
    return stepAccum[row] >> SCALE_BIT;
  }

  
  public final void stepScroll() {
    for (int i = 1; i < stepSizes.length; i++) {
      stepAccum[i] += stepSizes[i];
    }
  }
  
/**
 * Number of fraction bits in fixed-point positions and speeds: 1 px is 1024 units.
 */
private static final int SCALE_BIT = 10;
}

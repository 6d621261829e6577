import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The GridRacerCanvas class implements the repaint and key handling methods and 
 * manages the state system of the game.
 */
class GridRacerCanvas extends FullCanvas implements Runnable {

    // startup
    private int startupStep;
    private final int startDelay;

    // display
    private final int screenWidth;
    private final int screenHeight;

    // animation
    private final int frameDelayMs;

    // speeds
    private final int slowSpeed;
    private final int mediumSpeed;
    private final int fastSpeed;

    private final byte labelStep;

    // traffic lights
    private final int lightSpeed;
    private final int lightCount;

    // menus
    private int pageId;
    private int menuSelection;
    private String[][] menuItems;
    private String[] soundLevelNames;
    private String[] vibrateNames;
    private final String[] keyNames;
    private int keyDefineStep;

    // scrolling text
    private String[][] scrollLines;
    private int scrollOffset;
    private int[] scrollLineCounts;
    private int scrollPageIndex;
    private String[] helpTexts;
    private int linesPerPage;
    private int lineSpacing;

    // blinking text and best times
    private final int titleBlinkRate;
    private boolean blinkOn;
    private int blinkCounter;
    private int bestTimesPlanet;
    private final int countdownFrames;

    // name entry
    private final String charset;
    private int nameCharIndex;
    private final int statusWidth;
    private String nameInput;
    private final int nameMaxLength;

    // cheat
    private int[] cheatSequence;
    private int cheatIndex;

    // menu icon animation
    private final int ballMaxFrames;
    private final int ballFrames;
    private final int[] animOffsets;
    private int animFrame;

    // stars
    private final byte starCount;
    private final int starColorCount;
    private int[] starColors;
    private int starIndex;
    private byte[] starX;
    private byte[] starY;
    private Random random;

    // win messages
    private int messageIndex;
    private final int[] messageDurations;
    private String[] winMessages;
    private long winStartTime;
    private ParticleBurst burst;

    // planet and ball
    int planetX;
    int planetY;
    int ballX;
    int ballY;
    int ballWidth;
    int ballHeight;

    // jump physics
    private final int frameStep;
    int[] jumpHeights;
    int jumpFrame;
    boolean jumpRequested;
    boolean steeringLocked;
    boolean steeringReversed;
    boolean stopped;

    // traffic lights
    private final byte[][] lightPattern;
    private final byte lightPatternSteps;
    private final byte lightPatternCols;
    private final byte lightSteps;
    private final byte lightPatternRowsPerStep;
    private final byte cellSize;
    private byte lightState;
    private int lightTimer;
    private byte raceState;
    private int lightX;
    private int lightY;

    // sounds
    private Sound sndTitle;
    private Sound sndCheat;
    private Sound sndCrash;
    private Sound sndTrophy;
    private Sound sndFanfare;
    private Sound sndTick;
    private Sound sndTock;

    // graphics
    private boolean ready;
    private Image splashImage;
    private Image logoImage;
    private Image planetImage;
    private Image ballImage;
    private Image timerImage;
    private Image jumpImage;
    private Image lightOnImage;
    private Image lightOffImage;
    private Image lightPanelImage;
    private Image resultImage;
    private Image backgroundImage;
    private Image noEntryImage;
    private Image medalImage;
    private Image menuBackgroundImage;
    private TrackMap levelData;
    private RoadRenderer road;

    // settings and records
    private int leftKey;
    private int rightKey;
    private int jumpKey;
    private int soundLevel;
    private int vibrateOn;
    private int[][] completed;
    private int[][] bestTimes;
    private String[][] playerNames;
    private String lastName;

    // fonts
    Font smallFont;
    Font mediumFont;
    Font largeFont;

    // other state
    private boolean startupDone;
    private int keyInput;
    private boolean inRace;
    private int gameState;
    private boolean raceEnded;
    private boolean fellInGap;
    private int planetIndex;
    private int courseIndex;
    private int roundCount;
    private int countdown;
    private int timeLeft;
    private int jumpsLeft;

    private final GridRacer game;

    /**
     * Constructor for the <code>GridRacerCanvas</code> class.
     * Sets up the menu texts, default settings and records, and the 
     * variables used internally.
     *
     * @param pGridRacer The reference to the midlet is needed to exit the program.
     */
    public GridRacerCanvas(GridRacer pGridRacer)
    {
        // copy the reference
        game = pGridRacer;

        
        // declare constants

            // startup
            startupStep = 0;
            startDelay = 10;

            // display
            screenWidth = 96;
            screenHeight = 65;                

            // animation            
            frameDelayMs = 125;

            // speeds            
            slowSpeed = 2;
            mediumSpeed = 4;
            fastSpeed = 6;

            labelStep = 5;

            // traffic lights            
            lightSpeed = 6;
            lightCount = 3;

            
        // declare menu text arrays

            pageId = 0;
            menuSelection = 1;

            menuItems = new String[][] {
                { "MAIN MENU", "New Race", "Instructions", "Settings", "Best Times", "About", "Exit Game" },
                { "MAIN MENU", "New Race", "Instructions", "Settings", "Best Times", "About", "Exit Game" },
                { "SELECT PLANET", "Earth", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune" },
                { "SELECT COURSE", "Course 1", "Course 2", "Course 3" },
                { "SETTINGS", "", "", "Define Keys", "Default Keys" },
                { "", "KEYS RESET", " ", "Left  =  4", "Right  =  6", "Jump  =  5" } };

            soundLevelNames = new String[] { "off", "low", "med", "high", "max" };
            vibrateNames = new String[] { "off", "on" };

            keyNames = new String[] { "LEFT", "RIGHT", "JUMP" };
            keyDefineStep = 0;

            scrollLines = new String[2][30];  // [ page ][ buffer for wrapped lines ]
            scrollOffset = 0;
            scrollLineCounts = new int[] { 0, 0 };
            scrollPageIndex = 0;
            helpTexts = new String[] {
                "ABOUT",
                "GridRacer 3D v1.2.1\nFor information, queries, or if you would like to leave feedback, please email:\ninfo@studio.example\n(c) 2003 Blue Comet Games\n",
                "INSTRUCTIONS",
                "Make it to the end of each course without running out of time or falling through the grid, using left and right.\nUse your limited jumps to clear gaps.\nBlue squares give free jumps.\nYellow speeds up, red slows down.\nGreen locks controls, purple reverses.\nDefault controls:\n4 - left;\n6 - right;\n5 - jump;\nGood luck!\n" };

            linesPerPage = 7;
            // lineSpacing is 65 / 7 = 9 pixels.
            lineSpacing = screenHeight / linesPerPage;


        // declare blinking text and name entry variables

            titleBlinkRate = 3;
            blinkOn = true;
            blinkCounter = 3;

            bestTimesPlanet = 0;
            countdownFrames = 24;

            // letters, punctuation and digits
            charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ. !*-0123456789";
            nameCharIndex = 0;

            statusWidth = 96;

            nameInput = "";
            nameMaxLength = 7;


        // declare cheat variables

            // key codes to enter on the about page
            cheatSequence = new int[] {54,50,52,54,54,52,50,54};
            cheatIndex = 0;


        // declare menu icon animation variables

            ballMaxFrames = 8;
            ballFrames = 8;

            // frame of the icon strip for each animation step
            animOffsets = new int[] {0,1,2,3,5,6,7,6,5,4,2,1,0,0,0,0,0,0,0};
            animFrame = 0;

            // placement            
            starCount = 20;
            starColorCount = 1024;
            // gradient
            starColors = new int[starColorCount];
            // pregenerated coords
            starX = new byte[starCount];
            starY = new byte[starCount];                        
            random = new Random();

        
        // declare win message variables

            messageIndex = 0;

            // how long each win message is shown, in milliseconds
            messageDurations = new int[] {25000, 29000, 999999};

            winMessages = new String[] {"You won a trophy!", "", "ii Congratulations !!"};

            winStartTime = 0L;

        // declare planet and ball variables
        
            // sprite position            
            planetX = 0;
            planetY = 0;

            // sprite position            
            ballX = 0;
            ballY = 0;
            // sprite size
            ballWidth = 0;
            ballHeight = 0;    

        // declare jump physics variables
        
            frameStep = 4;

            // height of the ball for each frame of a jump
            jumpHeights = new int[] {0,6,11,15,16,15,11,6};
            jumpFrame = 0;
            jumpRequested = false;
            steeringLocked = false;
            steeringReversed = false;        
            stopped = false;

        // declare traffic light variables

            // countdown digits 3, 2 and 1, five rows of three lights each
            lightPattern = new byte[][] {
                { 1,1,1 }, { 0,0,1 }, { 1,1,1 }, { 0,0,1 }, { 1,1,1 },
                { 1,1,1 }, { 0,0,1 }, { 1,1,1 }, { 1,0,0 }, { 1,1,1 },
                { 0,1,0 }, { 0,1,0 }, { 0,1,0 }, { 0,1,0 }, { 0,1,0 },
            };
            
            lightPatternSteps = 5;
            lightPatternCols = 3;
            lightPatternRowsPerStep = 5;

            lightSteps = 4;

            cellSize = 8;
            
            // 0, 1, 2 show a digit, 3 is go
            lightState = 0;
            
            lightTimer = 0;
            
            // ball movement on or off
            raceState = 0;

            // light panel position
            lightX = 0;
            lightY = 0;

        // declare sounds        
    
            sndTitle = null;
            sndCheat = null;
            sndCrash = null;
            sndTrophy = null;
            sndFanfare = null;
            sndTick = null;
            sndTock = null;
        
        // declare graphics
    
            ready = false;
            splashImage = null;
            logoImage = null;
            planetImage = null;
            ballImage = null;
            timerImage = null;
            jumpImage = null;
            lightOnImage = null;
            lightOffImage = null;
            lightPanelImage = null;
            resultImage = null;
            backgroundImage = null;
            noEntryImage = null;
            medalImage = null;
            menuBackgroundImage = null;
            levelData = null;        
            road = null;
                    
        // key bindings and settings
        
            leftKey = KEY_NUM4;
            rightKey = KEY_NUM6;
            jumpKey = KEY_NUM5;

            soundLevel = 1;
            vibrateOn = 1;

            completed = new int[][] {
                { 0,0,0 }, { 0,0,0 }, { 0,0,0 },
                { 0,0,0 }, { 0,0,0 }, { 0,0,0 } };

            bestTimes = null;

            playerNames = new String[][] {
                { "ROCKET", "COMET", "NOVA" }, 
                { "ORBIT", "PULSAR", "QUASAR" },
                { "METEOR", "ZENITH", "ASTRO" },
                { "NEBULA", "VORTEX", "RADAR" },
                { "SONIC", "TURBO", "LASER" },
                { "PIXEL", "STORM", "FLASH" } };

            lastName = ""; // most recent player

        // declare fonts
    
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        // declare other variables
            
            startupDone = false;

            keyInput = 0;

            inRace = false;
            gameState = 0;
            raceEnded = false;
            
            fellInGap = false;

            planetIndex = 0;
            courseIndex = 0;
            
            roundCount = 0; 

            countdown = 0;
            timeLeft = 0;

            jumpsLeft = 0;
            
        // turn the backlight on
        DeviceControl.setLights(0, 100);
    }
    
    /**    
     * Overrides the <code>paint()</code> method in the <code>Canvas</code> class, 
     * which will treat it as though the <code>update()</code> method was called 
     * instead.
     * 
     * @param pGraphics Graphics to paint to.
     */
    public void paint(Graphics pGraphics) { update(pGraphics); }

    /**
     * Processes and paints the current front end page: the menus, settings, 
     * key definition, scrolling texts, title, best times and name entry.
     * 
     * @param pGraphics Graphics to paint to.
     *
     * @see #feSetPage(int page) feSetPage()  
     */    
    public void feProcess(Graphics pGraphics)
    {
                
        // front end processing, menu system
        switch(pageId)
        {
            // main menu
            case 0:
            {
                if (processSelectMenuKeys())
                {
                    switch(menuSelection) 
                    {
                        case 1: 
                        {
                            feSetPage(2); // planet selection
                        
                        } break;
                
                        case 2: 
                        {
                            feSetPage(7); // instructions
                        
                        } break;

                        case 3: 
                        {
                            // update the sound level text before setting page
                            menuItems[4][1] = "Sound: " + soundLevelNames[soundLevel];
                            menuItems[4][2] = "Vibrate: " + vibrateNames[vibrateOn];
                            
                            feSetPage(4); // settings         
                        
                        } break;                        

                        case 4: 
                        {
                            feSetPage(10); // best times
                        
                        } break;                                                                        

                        case 5: 
                        {
                            feSetPage(8); // about
                        
                        } break;
                                                                                                                                                    
                        case 6: 
                        {
                            game.destroyApp(false);
                        
                        } break;               
                    }
                }

                processUpDownMenuKeys();
                
                paintMenu(pGraphics);
                paintSelect(pGraphics);
                
            } break;

            // pause menu
            case 1:
            {
                if (processSelectMenuKeys())
                {
                    switch(menuSelection) 
                    {
                        case 1: 
                        {
                            feSetPage(2); // planet selection
                        
                        } break;
                
                        case 2: 
                        {
                            feSetPage(7); // instructions
                        
                        } break;

                        case 3: 
                        {
                            // update the sound level text before setting page
                            menuItems[4][1] = "Sound: " + soundLevelNames[soundLevel];
                            menuItems[4][2] = "Vibrate: " + vibrateNames[vibrateOn];

                            feSetPage(4); // settings         
                        
                        } break;                        

                        case 4: 
                        {
                            feSetPage(10); // best times
                        
                        } break;                                                                        

                        case 5: 
                        {
                            feSetPage(8); // about
                        
                        } break;
                                                                                                                                                    
                        case 6: 
                        {
                            game.destroyApp(false);
                        
                        } break;               
                    }
                }

                // resume the race without reinitialising it
                if (processBackMenuKeys())
                {
                    // key input needs to be reset to prevent instant selection
                    keyInput = 0;
                    
                    gameState = 4;
                    
                    // If the lights have not reached go, raceState stays 0. paintLightPanel() will
                    // then set it when the countdown completes.
                    if (lightState == 3)
                    {        
                        // the lights already showed go, so keep racing
                        raceState = 1;
                    }
                }
                
                processUpDownMenuKeys();
                
                paintMenu(pGraphics);
                paintSelect(pGraphics);
                paintResume(pGraphics);
                
            } break;            

            // planet selection
            case 2:
            {
                if (processSelectMenuKeys())
                {
                    // pass over the selected planet
                    planetIndex = menuSelection - 1;
                    
                    feSetPage(3); // course selection                  
                }

                // return to the pause menu during a race, otherwise to the main menu
                if (processBackMenuKeys())
                {
                    if (inRace) feSetPage(1);
                    else feSetPage(0);
                }
                
                int oldMenuSelection = menuSelection;
                
                processUpDownMenuKeys();
                
                // locked planets can't be selected unless the cheat is active
                if (oldMenuSelection != menuSelection && !planetUnlocked(menuSelection - 1) && cheatIndex != -1)
                {
                    // move back to a selectable option
                    menuSelection = oldMenuSelection;
                }
                
                paintMenu(pGraphics);
                paintSelect(pGraphics);
                paintBack(pGraphics);
                
            } break;

            // course selection
            case 3:
            {
                if (processSelectMenuKeys())
                {
                    // passes over the selected course
                    courseIndex = menuSelection - 1;

                    // play the course with the given planet and course numbers   
                    setState(1); 
                }

                if (processBackMenuKeys())
                {
                    feSetPage(2); // planet selection                   
                }
                
                processUpDownMenuKeys();
                
                paintMenu(pGraphics);
                paintSelect(pGraphics);
                paintBack(pGraphics);
                
            } break;

            // settings
            case 4:
            {
                if (processSelectMenuKeys())
                {
                    switch(menuSelection) 
                    {
                        // sound level
                        case 1: 
                        {
                            // The sound level cycles 0, 1, 2, 3, 4 and back to 0. The sample sound
                            // plays at the new gain.
                            if (soundLevel == 4)
                                soundLevel = 0;
                            else
                                soundLevel = soundLevel + 1;

                            menuItems[4][1] = "Sound: " + soundLevelNames[soundLevel];

                            // reset the gain            
                            setGain();
                            
                            playSound(sndTitle, 1);
                            
                            writeToStore();

                        } break;

                        // vibrate on or off                        
                        case 2: 
                        {
                            // vibrateOn is used both as an index into vibrateNames and as the
                            // multiplier for vibration time, so it must stay 0 or 1.
                            vibrateOn = (vibrateOn == 1) ? 0 : 1;
                    
                            menuItems[4][2] = "Vibrate: " + vibrateNames[vibrateOn];                        

                            doVibrate();
                            
                            writeToStore();

                        } break;

                        // define keys
                        case 3: 
                        {
                            // allow the key selection for (LEFT, RIGHT, JUMP)
                            keyDefineStep = 0;
                                        
                            feSetPage(6);

                        } break;

                        // default keys
                        case 4: 
                        {
                            leftKey = KEY_NUM4;
                            rightKey = KEY_NUM6;
                            jumpKey = KEY_NUM5;
                            
                            feSetPage(5);

                            writeToStore();

                        } break;                        
                    }
                }

                if (processBackMenuKeys())
                {
                    if (inRace) feSetPage(1);
                    else feSetPage(0);
                }
                                
                processUpDownMenuKeys();
                
                paintMenu(pGraphics);
                paintSelect(pGraphics);
                paintBack(pGraphics);
                
            } break;

            // keys reset
            case 5:
            {
                if (processBackMenuKeys())
                {
                    feSetPage(4); // settings
                }

                paintMenu(pGraphics);
                paintBack(pGraphics);
                
            } break;

            // define keys
            case 6:
            {
                // when all keys are defined, save them and change back to settings
                if (!processDefineKeys())
                {
                    writeToStore();
    
                    feSetPage(4); // settings
                }

                paintDefineKeys(pGraphics);
                
            } break;

            // instructions
            case 7:
            {
                if (processBackMenuKeys())
                {
                    if (inRace) feSetPage(1);
                    else feSetPage(0);
                }

                processScrollKeys();

                paintScrollText(pGraphics, helpTexts[2], smallFont);                

                paintBack(pGraphics);
                // "More" is shown while lines remain below the visible rows, using the same limit
                // as scrolling.
                if (scrollOffset < scrollLineCounts[scrollPageIndex] - linesPerPage + 1)
                {
                    paintMore(pGraphics);
                }

            } break;            

            // about
            case 8:
            {
                // hidden key sequence that unlocks all planets
                if (cheatIndex >= 0 && keyInput != 0)
                {
                    // Any non-zero key that does not match the next code restarts the sequence
                    // from the beginning.
                    if (keyInput == cheatSequence[cheatIndex])
                    {
                        cheatIndex++;
                    
                        if (cheatIndex == cheatSequence.length)
                        {
                            // disallow further cheat codes, disabling progress records
                            cheatIndex = -1;
    
                            // sound confirmation                        
                            playSound(sndCheat, 1);
                        }
                    }
                    else
                    {
                        cheatIndex = 0;
                    }
                }
                
                if (processBackMenuKeys())
                {
                    if (inRace) feSetPage(1);
                    else feSetPage(0);
                }

                processScrollKeys();
                
                paintScrollText(pGraphics, helpTexts[0], smallFont);                

                paintBack(pGraphics);
                if (scrollOffset < scrollLineCounts[scrollPageIndex] - linesPerPage + 1)
                {
                    paintMore(pGraphics);
                }

            } break;
                        
            // title
            case 9:
            {
                if (keyInput != 0)
                {
                    // time to move off the title screen, delete it
                    splashImage = null;

                    // free memory
                    System.gc();
    
                    // activate the page
                    if (inRace) feSetPage(1);
                    else feSetPage(0);
                }
                else
                {
                    // turn the backlight on
                    DeviceControl.setLights(0, 100);

                    paintClearScreen(pGraphics, 0);
                    
                    // centre the splash image
                    pGraphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    
                    // print flashing text onto screen
                    if (blinkOn)
                    {
                        pGraphics.setColor(255,255,0);
                        paintCenteredString(smallFont, pGraphics, "PRESS ANY KEY", 0, 21);
                    }

                    // The title is held for 96 frames, about 12 s, before it moves on to the best
                    // times. The two pages then alternate until a key is pressed.
                    countdown--;
                    
                    if (countdown < 0)
                    {
                        // move on to the best times
                        feSetPage(10);
                    }
                }
                
                // blinking yellow text
                blinkCounter--;
                if (blinkCounter < 0) 
                { 
                    // invert, reset
                    blinkOn = !blinkOn; 
                    blinkCounter = titleBlinkRate;
                }
                
            } break;

            // best times
            case 10:
            {
                if (keyInput != 0)
                {
                    splashImage = null;

                    // free memory
                    System.gc();

                    // activate the page
                    if (inRace)
                    {
                        // restore the planet image of the current race
                        try
                        {
                            // The best times page replaces planetImage while it cycles, so the
                            // current race's planet is reloaded before resuming.
                            planetImage = Image.createImage("/images/planet" + planetIndex + ".png");
                        }
                        catch(IOException e) { }
                        
                        feSetPage(1);
                    }
                    else feSetPage(0);
                }
                else
                {                
                    paintBestTimes(pGraphics);
                    
                    // print flashing text onto screen
                    if (blinkOn)
                    {
                        pGraphics.setColor(255,255,0);
                        paintCenteredString(smallFont, pGraphics, "PRESS ANY KEY", 0, 21);
                    }
                    
                    countdown--;
                    
                    if (countdown < 0)
                    {
                        // show the next planet until the last one
                        if (bestTimesPlanet < 5)
                        {
                            // The six planets are shown in turn, each for countdownFrames frames
                            // (24, about 3 s). After the last one, the page goes to the title
                            // outside a race.
                            bestTimesPlanet++;
                    
                            try 
                            { 
                                planetImage = Image.createImage("/images/planet" + bestTimesPlanet + ".png");
                            }
                            catch(IOException e) { }
                    
                            countdown = countdownFrames;
                        } 
                        else
                        {
                            splashImage = null;

                            // free memory
                            System.gc();

                            // activate the page
                            if (inRace)
                            {
                                // restore the planet image of the current race
                                try
                                {
                                    planetImage = Image.createImage("/images/planet" + planetIndex + ".png");
                                }
                                catch(IOException e) { }
                                
                                feSetPage(1);
                            }
                            else feSetPage(9);
                        }
                    }
                }
                               
                // blinking yellow text
                blinkCounter--;
                if (blinkCounter < 0) 
                { 
                    // invert, reset
                    blinkOn = !blinkOn; 
                    blinkCounter = titleBlinkRate;
                }

            } break;

            // name entry screen
            case 11:
            {
                // The method returns false only after Save has stored the name and time, which are
                // then written to the store.
                if (!processEnterNameKeys())
                {
                    // save the new record
                    writeToStore();

                    // play the title music            
                    playSound(sndTitle, 99);

                    // move off to the main menu
                    feSetPage(0);
                }
    
                paintEnterName(pGraphics);
                
            } break;                                                
        }
    }
    
    /**
     * Changes the front end page and initialises it.
     * 
     * @param pPage The id number of the page to go to.
     * 
     * @see #feProcess(Graphics pGraphics) feProcess()
     */    
    public void feSetPage(int pPage)
    {
        // clear keys
        keyInput = 0;

        pageId = pPage;

        // per page initialisation
        switch(pageId)
        {
            // main menu
            case 0:
            {
                menuSelection = 1;
                
            } break;

            // pause menu
            case 1:
            {
                menuSelection = 1;
                
            } break;
            
            // planet selection
            case 2:
            {
                menuSelection = 1;
                
                // restart the icon animation
                animFrame = 0;
                
            } break;

            // course selection
            case 3:
            {
                menuSelection = 1;
                
                // restart the icon animation
                animFrame = 0;
                
            } break;            

            // settings
            case 4: 
            {
                menuSelection = 1;
                
            } break;

            // keys reset, no item highlighted
            case 5: menuSelection = 0; // no break

            // define keys
            case 6: { 
            
            } break;

            // instructions
            case 7:
            {
                scrollPageIndex = 1;
                scrollOffset = 0;
                
            } break;

            // about
            case 8: 
            {
                scrollPageIndex = 0;
                scrollOffset = 0;
                
            } break;

            // title
            case 9:
            {
                try 
                { 
                    splashImage = Image.createImage("/images/splash.png");
                } 
                catch(IOException e) { }

                // hold the title for a given period unless a key is pressed
                countdown = 96;
                
                // blinking yellow text
                blinkOn = true;
                blinkCounter = titleBlinkRate;
                
            } break;

            // best times
            case 10:
            {
                // start with the first planet
                bestTimesPlanet = 0;
                
                try 
                { 
                    planetImage = Image.createImage("/images/planet" + bestTimesPlanet + ".png");
                } 
                catch(IOException e) { }
                
                countdown = countdownFrames;
                
                // blinking yellow text
                blinkOn = true;
                blinkCounter = titleBlinkRate;
                
            } break;
            
            // name entry screen
            case 11:
            {
                // start with the previous name for shorter name entry
                nameInput = lastName;
                
            } break;                                                
        }
    }
    
    /**
     * Processes the menu by moving the selection up and down when the respective 
     * key inputs are detected, wrapping around at both ends.
     * The menu selection has a minimum item number of 1, so that the title space
     * is not selectable in the menu.
     */    
    public void processUpDownMenuKeys()
    {
        switch(keyInput)
        {
            case -2: // JOY_DOWN:
            case DOWN:
            case KEY_NUM8:
            {
                // The selection stays within 1..length-1 and wraps at both ends. Item 0 is the
                // page title.
                if (menuSelection < menuItems[pageId].length-1)
                {
                    menuSelection++;
                }
                else
                {                        
                    if (menuSelection == menuItems[pageId].length-1)
                        menuSelection = 1;
                }                    

            } break;

            case -1: // JOY_UP:
            case UP:
            case KEY_NUM2:
            {
                if (menuSelection > 1)
                {
                    menuSelection--;
                }
                else
                {
                    if (menuSelection == 1) // lowest
                        menuSelection = menuItems[pageId].length-1;
                }                                    

            } break;
        }
    }
    
    /**
     * Moves up and down the text lines in the scrolling pages of the game.
     * The select key also scrolls down.
     */        
    public void processScrollKeys()
    {
        switch(keyInput)
        {
            case -2: // JOY_DOWN:
            case DOWN:
            case KEY_NUM8:
            {
                // The offset stops at count - 7 + 1, so the last page shows the final lines in the
                // six painted rows.
                if (scrollOffset < scrollLineCounts[scrollPageIndex] - linesPerPage + 1) 
                    scrollOffset++;

            } break;

            case -1: // JOY_UP:
            case UP:
            case KEY_NUM2:
            {
                if (scrollOffset > 0) 
                    scrollOffset--;

            } break;
        }

        if (processSelectMenuKeys())
        {
            if (scrollOffset < scrollLineCounts[scrollPageIndex] - linesPerPage + 1) 
                scrollOffset++;
        }
    }
    
    /**
     * Returns a true or false value indicating whether the selection button has 
     * been pressed.
     * 
     * @return Whether the selection button has been pressed.
     */    
    public boolean processSelectMenuKeys()
    {
        switch(keyInput)
        {
            case -6: // left softkey
            case FIRE:
            case GAME_A:
            case KEY_NUM5:
            {
                return true;
            }
        }
        
        return false;    
    }
    
    /**
     * Returns a true or false value indicating whether the back button has been
     * pressed.
     * 
     * @return Whether the back button has been pressed.
     */        
    public boolean processBackMenuKeys()
    {
        // right softkey
        if (keyInput == -7)
        {
            return true;
        }
        
        return false;    
    }
    
    /**
     * Records the key inputs for <code>keyDefineStep == 0</code>, 1 and 2, 
     * ignoring the softkeys and keys already in use.
     * 
     * @return A boolean value indicating if there are further key inputs required.
     */            
    public boolean processDefineKeys()
    {
        // The softkeys and key code 0 are ignored. A key already assigned keeps the step unchanged
        // until a different key is pressed.
        if (keyInput != -6 && keyInput != -7 && keyInput != 0 && keyDefineStep != keyNames.length)
        {            
            // set the next key required
            switch(keyDefineStep)
            {
                case 0:
                {
                    leftKey = keyInput;
                    keyDefineStep++;

                } break;

                case 1:
                {
                    if (keyInput != leftKey)
                    {
                        rightKey = keyInput;
                        keyDefineStep++;
                    }

                } break;
                
                case 2: 
                {
                    if (keyInput != leftKey && keyInput != rightKey)
                    {
                        jumpKey = keyInput;     
                        keyDefineStep++;
                    }         
                                    
                } break;                    
            }
        }

        // check whether this is the end
        if (keyDefineStep != keyNames.length) return true;

        return false;
    }

    /**
     * Processes the keys of the name entry screen. Saving stores the name and
     * time of the current race as the new best time.
     * 
     * @return A boolean value indicating if there are further key inputs required.
     */            
    public boolean processEnterNameKeys()
    {
        // save
        if (keyInput == -6)
        {
            playerNames[planetIndex][courseIndex] = nameInput;
            // The stored time is the time used in tenths of a second, the course limit minus
            // timeLeft. For example, a limit of 300 with 120 left stores 180, shown as "18.0s".
            bestTimes[planetIndex][courseIndex] = levelData.timeLimits[planetIndex][courseIndex] - timeLeft;

            // remember the name for the next entry
            lastName = nameInput;
                
            return false;    
        }
        // backspace to delete the last character in the name
        else if (keyInput == -7)
        {
            if (nameInput.length() > 0)
            {
                nameInput = nameInput.substring(0, nameInput.length()-1);
            }
        }
        // move back through the character set
        else if (keyInput == leftKey)
        {
            if (nameCharIndex > 0) 
            {
                nameCharIndex--;
            }
            else
            {
                nameCharIndex = charset.length()-1;
            }
        }
        // move forward through the character set
        else if (keyInput == rightKey)
        {
            if (nameCharIndex < charset.length()-1) 
            {
                nameCharIndex++;
            }
            else
            {
                nameCharIndex = 0;
            }
        }
        // add the current character if the name isn't too long
        else if (keyInput == jumpKey)
        {
            if (nameInput.length() < nameMaxLength)
            {
                // A character is added only while the name is shorter than 7, the number of slots
                // drawn.
                nameInput += charset.substring(nameCharIndex, nameCharIndex+1);
            }
        }        
        
        return true;
    }

    /**
     * Renders the menu items of the current page, with no entry icons beside 
     * locked planets and medals beside completed courses.
     *
     * @param pGraphics Graphics to paint the menu to.
     */
    public void paintMenu(Graphics pGraphics)
    {
        if (pageId >= menuItems.length) return;
        
        paintStars(pGraphics);

        // cycle forward through the frames of animation
        if (animFrame < animOffsets.length-1)
            animFrame++;        
        else
            animFrame = 0;

        // paint all of the menu items
        for(int i=0;i<menuItems[pageId].length;i++)
        {
            // set the colour, lighter for currently selected option
            if (menuSelection < 1)
            {
                pGraphics.setColor(127,127,255);
            }
            else if (i == menuSelection)
            {                
                pGraphics.setColor(127,255,127);
            }
            else
            {                
                pGraphics.setColor(63,127,63);
            }
                    
            // item 0 is the page title and is not painted
            if (i != 0)
            {
                // lineSpacing is 65 / 7 = 9. Item rows are shifted by (7 - length) / 2 to centre
                // short menus. With 7 entries the shift is 0 and items sit at y = 0..45. With the
                // 4-entry course menu the shift is 1 and items sit at y = 9, 18, 27.
                paintCenteredString(smallFont, pGraphics, menuItems[pageId][i], 0
                    , (i-1+(linesPerPage-menuItems[pageId].length)/2) * lineSpacing);

                // show the no entry signs for locked planets
                if (pageId == 2)
                {
                    if (!planetUnlocked(i-1))
                    {
                        paintIcon(smallFont, noEntryImage, pGraphics, menuItems[pageId][i], 0
                            , (i-1+(linesPerPage-menuItems[pageId].length)/2) * lineSpacing);                                
                    }
                }
                else if (pageId == 3)
                {
                    if (completed[planetIndex][i-1] == 1)
                    {
                    paintIcon(smallFont, medalImage, pGraphics, menuItems[pageId][i], 0
                        , (i-1+(linesPerPage-menuItems[pageId].length)/2) * lineSpacing);                                
                    }
                }
            }
        }
        
        
    }

    /**
     * Renders the prompt for the key currently being defined.
     * 
     * @param pGraphics Graphics to paint the menu to.
     */    
    public void paintDefineKeys(Graphics pGraphics)
    {
        // nothing to paint once all keys are defined
        if (keyDefineStep == keyNames.length) return;

        paintStars(pGraphics);

        pGraphics.setColor(0xFFFFFF);        
        paintCenteredString(mediumFont, pGraphics, "DEFINE KEYS", 0, 0);
        
        pGraphics.setColor(127,127,255);                        
        paintCenteredString(mediumFont, pGraphics, "Press key for:", 0, lineSpacing*3);
    
        pGraphics.setColor(127,127,255);                        
        paintCenteredString(largeFont, pGraphics, keyNames[keyDefineStep], 0, lineSpacing*6);

    }

    /**
     * Renders the name entry screen: the selected character with the next two
     * characters on either side, and the name entered so far.
     *
     * @param pGraphics Graphics to paint the menu to.
     */
    public void paintEnterName(Graphics pGraphics)
    {
        paintClearScreen(pGraphics, 0);
        
        pGraphics.setColor(0xFFFFFF);        
        paintCenteredString(mediumFont, pGraphics, "ENTER NAME:", 0, 0);
        
        pGraphics.setColor(127,127,255);                        
        paintCenteredString(smallFont, pGraphics, "Use left, right and jump", 0, 12);

        // dim left character (char index - 2)
        pGraphics.setFont(smallFont);
        pGraphics.setColor(96,0,0);

        // This wraps two places to the left. Index 0 shows charset.length() - 2 and index 1 shows
        // charset.length() - 1, which are positions 39 and 40 of the 41-character set.
        int w = (nameCharIndex-2 < 0) 
            ? (nameCharIndex-2 == -1) 
            ? charset.length()-1 : charset.length()-2 
            : nameCharIndex-2;
        pGraphics.drawString(charset.substring(w, w+1), 19, 26, Graphics.TOP | Graphics.HCENTER);

        // dim right character (char index + 2)
        w = (nameCharIndex+2 > charset.length()-1) 
            ? (nameCharIndex-charset.length() == -1) 
            ? 1 : 0
            : nameCharIndex + 2;
        pGraphics.drawString(charset.substring(w, w+1), 77, 26, Graphics.TOP | Graphics.HCENTER);
                        
        // red left character (char index - 1)
        pGraphics.setFont(mediumFont);
        pGraphics.setColor(160,16,16);

        w = (nameCharIndex-1 < 0) ? charset.length()-1 : nameCharIndex-1;
        pGraphics.drawString(charset.substring(w, w+1), 32, 26, Graphics.TOP | Graphics.HCENTER);

        // red right character (char index + 1)
        w = (nameCharIndex+1 > charset.length()-1) ? 0 : nameCharIndex + 1;
        pGraphics.drawString(charset.substring(w, w+1), 64, 26, Graphics.TOP | Graphics.HCENTER);

        // central character (largest)
        pGraphics.setFont(largeFont);
        pGraphics.setColor(255,32,32);

        w = nameCharIndex;
        pGraphics.drawString(charset.substring(w, w+1), 48, 26, Graphics.TOP | Graphics.HCENTER);

        // write the text entered
        pGraphics.setColor(255,255,0);        
        pGraphics.setFont(mediumFont);

        for(int i=0;i<nameMaxLength;i++)
        {
            String c = "_";
            if (i < nameInput.length()) c = nameInput.substring(i, i + 1);

            // Slot x positions are 11, 22 ... 77 for the seven characters. Unused slots show "_".
            pGraphics.drawString(c, 11 * (i + 1), screenHeight - mediumFont.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        
        paintSave(pGraphics);
        paintClear(pGraphics);

    }
    
    /**
     * Paints the visible lines of the wrapped text of the current scroll page.
     *
     * @param pGraphics Graphics to paint the menu to.
     * @param text The text to paint.
     * @param pFont The font to paint it in.
     */
    public void paintScrollText(Graphics pGraphics, String text, Font pFont)
    {    
        paintStars(pGraphics);

        pGraphics.setColor(127,127,255);                        

        // Only linesPerPage - 1 = 6 rows are painted, leaving the bottom row for the softkey
        // labels.
        for(int i=0;i<linesPerPage-1;i++)
        {
            if (scrollLines[scrollPageIndex][scrollOffset+i] != "")
            paintCenteredString(pFont, pGraphics, scrollLines[scrollPageIndex][scrollOffset+i]
                , 0, i*lineSpacing);
        }
        
    }

    /**
     * Back message.
     *
     * @param g Graphics to paint the back message to.
     */
    public void paintBack(Graphics g)
    {
        g.setFont(smallFont);
        
        g.setColor(255,32,32);
        g.drawString("Back", 93, 54, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Resume message.
     *
     * @param g Graphics to paint the resume message to.
     */
    public void paintResume(Graphics g)
    {
        g.setFont(smallFont);
        
        g.setColor(255,32,32);
        g.drawString("Resume", 93, 54, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Clear message.
     *
     * @param g Graphics to paint the clear message to.
     */
    public void paintClear(Graphics g)
    {
        g.setFont(smallFont);
        
        g.setColor(255,32,32);
        g.drawString("Clear", 93, 54, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Select message.
     *
     * @param g Graphics to paint the select message to.
     */
    public void paintSelect(Graphics g)
    {
        g.setFont(smallFont);

        g.setColor(255,32,32);
        g.drawString("Select", 3, 54, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Save message.
     *
     * @param g Graphics to paint the save message to.
     */
    public void paintSave(Graphics g)
    {
        g.setFont(smallFont);

        g.setColor(255,32,32);
        g.drawString("Save", 3, 54, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * More message, indicating that the text continues below.
     *
     * @param g Graphics to paint the more message to.
     */
    public void paintMore(Graphics g)
    {
        g.setFont(smallFont);
        
        g.setColor(255,32,32);
        g.drawString("More", 3, 54, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the best times and player names of the three courses of the 
     * current planet.
     *
     * @param pGraphics Graphics to paint the best times to.
     */    
    public void paintBestTimes(Graphics pGraphics)
    {
        DeviceControl.setLights(0, 100);

        paintStars(pGraphics);
        
        // paint the planet image
        pGraphics.drawImage(planetImage, 2, 2, Graphics.TOP | Graphics.LEFT);

        // paint name of the planet
        pGraphics.setColor(0xFFFFFF);        
        // The planet name is centred and then shifted right by half the planet image width, so it
        // clears the image drawn at the top left.
        paintCenteredString(mediumFont, pGraphics, menuItems[2][bestTimesPlanet+1], planetImage.getWidth()/2, mediumFont.getHeight());
        
        pGraphics.setColor(128,0,255);        
        pGraphics.setFont(smallFont);
        
        int firstLine = 34;
        
        for(int i=0;i<3;i++)
        {
            // course number label
            pGraphics.drawString((i+1)+"", 6, firstLine+i+i*smallFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            
            // best time in tenths of a second
            pGraphics.drawString((bestTimes[bestTimesPlanet][i] / 10) + "." + (bestTimes[bestTimesPlanet][i] % 10) + "s", 20, firstLine+i+i*smallFont.getHeight(), Graphics.LEFT | Graphics.TOP);
        
            // draw player name
            pGraphics.drawString(playerNames[bestTimesPlanet][i], 52, firstLine+i+i*smallFont.getHeight(), Graphics.LEFT | Graphics.TOP);
        }                
    
    }

    /**
     * Updates the screen for the current game state:
     * 0: startup with progress bar,
     * 2: race lost, with retry and menu options,
     * 4: racing,
     * 5: race won,
     * 6: trophy or unlocked planet,
     * 8: front end pages.
     *     
     * @param pGraphics Graphics to paint to.
     */    
    public void update(Graphics pGraphics)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(pGraphics);
        
        switch(gameState)
        {
        
            // startup
            case 0:
            {
                // load the next part and paint a frame of the progress bar
                paintStartup(pGraphics);
                paintStartupProgress(pGraphics);                    
                
                if (startupDone)
                {
                    // delete the logo
                    logoImage = null;
                    
                    // free memory
                    System.gc();
                        
                    // play the title music            
                    playSound(sndTitle, 99);
                        
                    setState(9);
                }
                return;
            }
            
            case 1:
            {
                return;
            }

            // race lost
            case 2:
            {
                paintStars(pGraphics);
                paintPlanet(pGraphics);
                road.paint(directGraphics);              
                paintBall(pGraphics);
                road.paintBottomRow(directGraphics);                
                paintStatus(pGraphics);
                fadeScreen(directGraphics, 96);
                
                String message = "RACE OVER";  
                
                if (timeLeft == 0)
                {
                    message = "TIME UP !!";                    
                }
                
                pGraphics.setColor(0xFF0000);        
                paintCenteredString(mediumFont, pGraphics, message, 0, 23);
                
                pGraphics.setColor(0xFFFFFF);        
                paintCenteredString(mediumFont, pGraphics, message, 1, 22);
                
                paintRetryMenu(pGraphics);
                
                countdown--;

                // The ball drops 2 pixels each frame on the lost screen until it passes the bottom
                // of the screen.
                ballFall();

                if (countdown < 0)
                {
                    // play the title music
                    playSound(sndTitle, 99);
                    
                    setState(3);
                }
                
                // retry
                if (keyInput == -6)
                {
                    setState(4);
                }
                
                // back to the main menu
                if (keyInput == -7)
                {
                    // play the title music
                    playSound(sndTitle, 99);
                    
                    feSetPage(0);
                    setState(3);
                }

            } return;

            case 3:
            {
                // nothing to paint, setState(3) moves straight on to the menu state
            } return;
            
            // racing
            case 4:
            {
                paintStars(pGraphics);
                paintPlanet(pGraphics);
                road.paint(directGraphics);
                paintBall(pGraphics);
                paintLightPanel(pGraphics);
                paintStatus(pGraphics);

                // either softkey pauses the race and opens the pause menu
                if (keyInput == -6 || keyInput == -7)
                {
                    raceState = 0;
                                        
                    feSetPage(1);

                    setState(8);
                }
                
                return;
            }

            // race won
            case 5:
            {
                // leave when the countdown ends or a key is pressed
                countdown--;
                if (countdown < 0 || keyInput != 0)
                {
                    // A first completion marks the course and shows the trophy or unlock screen. A
                    // repeat run can only offer a new best time.
                    if ((completed[planetIndex][courseIndex] == 0) && (cheatIndex != -1))
                    {
                        // first completion of this course
                        completed[planetIndex][courseIndex] = 1;

                        writeToStore();
    
                        setState(6);
                    }
                    else
                    {
                        // Lower is better, because the value compared is the time used in tenths.
                        // Under the cheat, no record is kept.
                        if ((levelData.timeLimits[planetIndex][courseIndex] - timeLeft) < bestTimes[planetIndex][courseIndex] && (cheatIndex != -1))
                        {
                            // move to name entry for best time
                            feSetPage(11);
                            
                            setState(8);

                            return;
                        }
                        
                        // play the title music
                        playSound(sndTitle, 99);
                    
                        feSetPage(0);
                        
                        setState(8);
                    }
                }
                else
                {
                    paintStars(pGraphics);
                    paintPlanet(pGraphics);
                    road.paint(directGraphics);
                    paintBall(pGraphics);
                    paintStatus(pGraphics);
                    fadeScreen(directGraphics, 96);

                    String message = "RACE WON !!";
                    
                    pGraphics.setColor(0x00FF00);        
                    paintCenteredString(mediumFont, pGraphics, message, 0, 23);
                    
                    pGraphics.setColor(0xFFFFFF);        
                    paintCenteredString(mediumFont, pGraphics, message, 1, 22);
                }
                
                return;

            }
            
            // trophy or unlocked planet
            case 6:
            {
                burst.paint(pGraphics);

                pGraphics.setColor(0xFFFFFF);        
                paintCenteredString(smallFont, pGraphics, winMessages[messageIndex], 0, (screenHeight-resultImage.getHeight())/2 + resultImage.getHeight());
                                
                pGraphics.drawImage(resultImage, (screenWidth-resultImage.getWidth())/2, (screenHeight-resultImage.getHeight())/3, Graphics.TOP | Graphics.LEFT);                

                // leave when the display time is over or a key is pressed
                if ((winStartTime + messageDurations[messageIndex] < System.currentTimeMillis() || keyInput != 0))
                {
                    if ((levelData.timeLimits[planetIndex][courseIndex] - timeLeft) < bestTimes[planetIndex][courseIndex] && (cheatIndex != -1))
                    {
                        // move to name entry for best time
                        feSetPage(11);

                        setState(8);

                        return;
                    }
                    
                    // play the title music
                    playSound(sndTitle, 99);
                    
                    feSetPage(0);
                    
                    setState(8);
                }
                
            } return;

            // front end pages
            case 8:
            {            
                feProcess(pGraphics);
            
                // clear any key input once the page has processed it
                keyInput = 0;

            } return;

        }
    }          

    /**
     * Sets the current game state and initialises it.
     *     
     * @param pGameState the new value of the gameState variable.
     *
     * @see #update(Graphics pGraphics) update()
     */          
    public void setState(int pGameState)
    {
        this.gameState = pGameState;

        switch(gameState)
        {
            // startup
            case 0:
            {
            
            } break;

            // start the selected course
            case 1:
            {        
                // The map must be set up for the chosen planet and course before setState(4)
                // resets the road and reads the timers.
                levelData.init(planetIndex, courseIndex, 5, 3);                    

                try 
                { 
                    planetImage = Image.createImage("/images/planet" + planetIndex + ".png");
                } 
                catch(IOException e) { }                                    

                setState(4);

            } break;

            // race lost
            case 2:
            {            
                inRace = false;
                                
                // If no key is pressed, the lost race returns to the main menu after 240 frames,
                // about 30 s.
                countdown = 240;

            } break;

            // back to the main menu
            case 3:
            {                
                feSetPage(0);                

                setState(8);                
            } break;
            
            // racing
            case 4:
            {            
                road.init();

                // This places the planet in the top right corner and depends on planetImage having
                // loaded.
                planetX = screenWidth - planetImage.getWidth();
                planetY = 0;

                ballWidth = ballImage.getWidth();
                ballHeight = ballImage.getHeight();

                // This centres the ball on x = 48, the middle of the 96-pixel screen, then shifts
                // it 2 pixels right.
                ballX = 48 - ballWidth/2 + 2;
                // The ball sits so that its bottom is 10 pixels above the bottom of the screen.
                ballY = screenHeight - ballHeight - 9 - 1;

                stopped = false;
                jumpRequested = false;

                jumpFrame = 0;
                steeringLocked = false;
                steeringReversed = false;
                
                timeLeft = levelData.timeLimits[planetIndex][courseIndex];
                jumpsLeft = levelData.jumps[planetIndex][courseIndex];

                // don't start moving until the lights show go
                raceState = 0;
                
                lightX = screenWidth - lightPanelImage.getWidth();
                lightY = 0;
                lightState = 0;
                // Starting at -1 makes the first paint play a single tick, then count from 0.
                lightTimer = -1;

                inRace = true;
                
                raceEnded = false;
                fellInGap = false;

                // ready is reset to false at each race start.
                ready = false;

                keyInput = 0;
                
            } break;
            
            // end of the course reached
            case 5:
            {            

                    inRace = false;
                    raceState = 0;

                    // show the result for a while only if the course was already
                    // completed and no new best time was set
                    if (completed[planetIndex][courseIndex] != 0 && 
                        bestTimes[planetIndex][courseIndex] <= (levelData.timeLimits[planetIndex][courseIndex] - timeLeft))
                    {
                        countdown = 12;                        
                        blinkOn = true;
                        blinkCounter = titleBlinkRate;
                    }
                    else
                    {
                        countdown = 0;
                    }
            } break;

            // first completion of a course
            case 6:
            {            
                burst.init();
                                
                // Planet index 5 is the last. Completing all three of its courses selects the
                // final message instead of an unlock.
                if (planetIndex == 5 &&
                        completed[planetIndex][0] == 1
                      &&completed[planetIndex][1] == 1
                      &&completed[planetIndex][2] == 1)
                {
                    // all courses of the last planet completed
                    messageIndex = 2;
                }
                else
                {                    
                    // Completing all three courses of the current planet unlocks the next one.
                    // Index + 1 + 1 skips the title entry of the planet menu.
                    if (planetUnlocked(planetIndex + 1))
                    {                    
                        winMessages[1] = "You unlocked " + menuItems[2][(planetIndex + 1) + 1] + "!";                            
                        messageIndex = 1;
                    }
                    else
                    {                
                        // trophy
                        messageIndex = 0;
                    }
                }
                
                // The planet image is released before the result image is loaded. The best times
                // page and the next race reload it.
                planetImage = null;

                // free memory
                System.gc();
                
                if (messageIndex == 0)
                {
                    playSound(sndTrophy, 1);

                    try 
                    { 
                        resultImage = Image.createImage("/images/trophy.png");
                    } 
                    catch(IOException e) { }                        
                }
                else if (messageIndex == 1)
                {
                    playSound(sndFanfare, 1);

                    // the unlocked planet
                    try 
                    { 
                        resultImage = Image.createImage("/images/planet" + (planetIndex + 1) + ".png");
                    } 
                    catch(IOException e) { }                        
                }
                else if (messageIndex == 2)
                {
                    playSound(sndFanfare, 1);

                    try 
                    { 
                        resultImage = Image.createImage("/images/gyroxlogo.png");
                    } 
                    catch(IOException e) { }                        
                }

                // start the timer that ends the display
                winStartTime = System.currentTimeMillis();

                keyInput = 0;

            } break;

            // front end pages, handled by feProcess()
            case 8:
            {
            } break;

            // title
            case 9:
            {
                feSetPage(9);

                setState(8);
            } break;
        }
    }    

    /**
     * Fills the line buffer of the current scroll page with the given text,
     * breaking lines at "\n" and wrapping at the last space when a line 
     * becomes wider than the screen, then counts the lines.
     *
     * @param stringToLineWrap The string to format. 
     * @param displayFont The font to be used with the string.
     * @see #paintScrollText(Graphics pGraphics, String text, Font pFont) paintScrollText() 
     */    
    public void buildLineWrapStrings(String stringToLineWrap, Font displayFont)
    {            
        // clear the buffer
        for(int i=0;i<scrollLines[scrollPageIndex].length;i++)
            scrollLines[scrollPageIndex][i] = "";
            
        int lastSpaceIndex = 0;
        int startCharIndex = 0;    

        // loop through all of the characters in the string            
        for(int i=0,j=0;i<stringToLineWrap.length();i++)
        {
            // line break
            if (stringToLineWrap.charAt(i) == '\n')
            {
                scrollLines[scrollPageIndex][j] = 
                    stringToLineWrap.substring(startCharIndex, i);

                j++;
                    
                // move to the next character
                i++;
                    
                // store the index at the start of the next line
                startCharIndex = i;
                lastSpaceIndex = startCharIndex - 1;
            }
            // line too wide, break at the last space
            else if (displayFont.stringWidth(stringToLineWrap.substring(startCharIndex, i)) 
                > screenWidth)
            {
                scrollLines[scrollPageIndex][j] = 
                    stringToLineWrap.substring(startCharIndex, lastSpaceIndex);

                j++;
                    
                // the space doesn't show up
                startCharIndex = lastSpaceIndex + 1;
                lastSpaceIndex = i;
            }
            else if (stringToLineWrap.charAt(i) == 32)
            {                    
                lastSpaceIndex = i;
            }                
        }

        scrollLineCounts[scrollPageIndex] = 0;
        scrollOffset = 0;
        
        // The line count is the number of filled entries before the first empty one in the 30-line
        // buffer, which paintScrollText() relies on.
        while(scrollLines[scrollPageIndex][scrollLineCounts[scrollPageIndex]] != "")
        {
            scrollLineCounts[scrollPageIndex]++;
        }
    }

    /**
     * Renders a star field of coloured points on black as a background.
     *    
     * @param pGraphics Graphics used to paint the stars.
     */  
    public void paintStars(Graphics pGraphics)
    {
        paintClearScreen(pGraphics, 0x000000);
        
        // cycle the star colours
        for(byte i=0;i<starCount;i++)
        {
            pGraphics.setColor(starColors[starIndex]);
        
            pGraphics.drawLine(starX[i], starY[i], starX[i], starY[i]);

            starIndex++;

            if (starIndex >= starColorCount)
            {
                starIndex = 0;
            }
        }
        
    }

    /**
     * Fills the screen with a colour.
     *    
     * @param pGraphics Graphics to paint to.
     * @param pBackgroundColour The colour to fill with.
     */
    public void paintClearScreen(Graphics pGraphics, int pBackgroundColour)
    {
        pGraphics.setColor(pBackgroundColour); 
        pGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Paints the planet image.
     *    
     * @param pGraphics Graphics to paint to.
     */
    public void paintPlanet(Graphics pGraphics)
    {
        pGraphics.drawImage(planetImage, planetX, planetY, Graphics.TOP | Graphics.LEFT);                        
    }
    
    /**
     * Paints the ball sprite raised by the current jump height and steps the
     * jump on.
     *    
     * @param pGraphics Graphics to paint to.
     */
    public void paintBall(Graphics pGraphics)
    {    
        pGraphics.drawImage(ballImage, ballX, ballY - jumpHeights[jumpFrame], Graphics.TOP | Graphics.LEFT);

        // The jump advances once per paint, so a jump lasts 7 frames, about 0.9 s at 125 ms a
        // frame.
        if (jumpFrame > 0) jumpFrame--;
    }

    /**
     * Renders the time left and the jumps left.
     *    
     * @param pGraphics Graphics to paint to.
     */
    public void paintStatus(Graphics pGraphics)
    {
        pGraphics.drawImage(timerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        pGraphics.drawImage(jumpImage, 0, 10, Graphics.TOP | Graphics.LEFT);
        
        pGraphics.setColor(0x00FF00);
        pGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // timeLeft is in tenths of a second, so a value of 123 shows as "12.3".
        pGraphics.drawString(String.valueOf(timeLeft / 10) + "." + String.valueOf(timeLeft % 10), 8, 0, Graphics.LEFT | Graphics.TOP);

        pGraphics.drawString(String.valueOf(jumpsLeft), 8, 10, Graphics.LEFT | Graphics.TOP);        
    }    
    
    /**
     * Runs the start light countdown and paints the light panel, which slides
     * off the screen once the race starts.
     *    
     * @param pGraphics Graphics to paint to.
     */
    public void paintLightPanel(Graphics pGraphics)
    {    
        // if still visible
        if (lightX < screenWidth)
        {
            // Only the very first frame of a race starts with lightState 0 and a negative timer,
            // so this tick plays once.
            if (lightState == 0 && lightTimer < 0)
                playSound(sndTick, 1);
            
            lightTimer++;
            
            // next step of the countdown
            if (lightState != 3 && lightTimer >= lightPatternSteps - 1)
            {
                lightState++;
                lightTimer = 0;

                playSound(sndTick, 1);
            }

            // go: slide the panel away
            if (lightState == 3)
            {
                // The panel slides right by 2 pixels a frame and is no longer painted once lightX
                // reaches 96.
                lightX += 2;

                // lightTimer is 0 only on the frame the countdown reached go, so the go sound
                // plays once.
                if (lightTimer == 0)
                    playSound(sndTock, 1);
            }

            pGraphics.drawImage(lightPanelImage, lightX, lightY, Graphics.TOP | Graphics.LEFT);

            if (lightState != 3)
            {
                for(byte y=0;y<lightPatternRowsPerStep;y++)
                {
                    for(byte x=0;x<lightPatternCols;x++)
                    {                
                        // Each digit uses 5 consecutive rows, so state 0 reads rows 0..4, state 1
                        // reads rows 5..9 and state 2 reads rows 10..14.
                        if (lightPattern[y + lightState * lightPatternRowsPerStep][x] == 0)
                        {
                            // x << 3 and y << 3 multiply by 8, the cellSize, after a 5-pixel
                            // margin inside the panel.
                            pGraphics.drawImage(lightOffImage, lightX + 5 + (x << 3), lightY + 5 + (y << 3), Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            pGraphics.drawImage(lightOnImage, lightX + 5 + (x << 3), lightY + 5 + (y << 3), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            else
            {
                // start racing
                raceState = 1;
            }
        }
    }

    /**
     * Paints the retry and menu buttons shown when the race is lost.
     *    
     * @param pGraphics Graphics to paint to.
     */
    public void paintRetryMenu(Graphics pGraphics)
    {
        pGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        // retry button background
        pGraphics.setColor(0,0,0);
        pGraphics.fillRect(0, screenHeight - 13, 24, 12);
                
        // retry button border
        pGraphics.setColor(255,255,255);
        pGraphics.drawRect(0, screenHeight - 13, 24, 12);                
                
        // retry button lettering
        pGraphics.setColor(0,255,0);
        pGraphics.drawString("Retry", 2, screenHeight - 11, Graphics.LEFT | Graphics.TOP);

        // menu button background
        pGraphics.setColor(0,0,0);
        pGraphics.fillRect(screenWidth - 24, screenHeight - 13, 23, 12);
                
        // menu button border
        pGraphics.setColor(255,255,255);
        pGraphics.drawRect(screenWidth - 24, screenHeight - 13, 23, 12);                
                
        // menu button lettering
        pGraphics.setColor(0,255,0);
        pGraphics.drawString("Menu", screenWidth - 24 + 2, screenHeight - 11, Graphics.LEFT | Graphics.TOP);
    }    

    /**
     * Darkens the screen with a translucent black polygon.
     *    
     * @param pDirectGraphics Graphics to paint to.
     * @param pAlpha The alpha value of the black overlay.
     */
    public void fadeScreen(DirectGraphics pDirectGraphics, int pAlpha)
    {    
        pDirectGraphics.fillPolygon(
             new int[] {0, screenWidth, screenWidth, 0}, 0
            ,new int[] {0, 0, screenHeight, screenHeight}, 0
            ,4, pAlpha * 0x1000000);
            
        System.gc();
            
    }
    
    /**
     * Paints the logo and the loading progress bar, and moves on to the next 
     * startup step.
     * 
     * @param pGraphics Graphics to paint the progress bar to.
     */
    public void paintStartupProgress(Graphics pGraphics)
    {
        paintClearScreen(pGraphics, 0x000000);

        pGraphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, (screenHeight - logoImage.getHeight()) / 3, Graphics.TOP | Graphics.LEFT);                

        // the loading progress bar
        pGraphics.setColor(128,0,255);                
    
        // Each startup step adds (96 - 80) / 2 = 8 pixels to the bar. After 10 steps it reaches
        // 80, the width of the border drawn below.
        pGraphics.fillRect((screenWidth - 80) / 2, screenHeight - 9, ((screenWidth - 80) / 2)*startupStep, 5);
    
        // border
        pGraphics.setColor(255,255,255);
        pGraphics.drawRect((screenWidth - 80) / 2, screenHeight - 9, 80, 5);
    
        // This increment must come after paintStartup() has run in the same frame, because that
        // method switches on startupStep to choose the next loading step.
        startupStep++;
    }
    
    /**
     * Performs one step of loading per frame at startup.
     * 
     * @param pGraphics Graphics of the current frame.     
     */
    public void paintStartup(Graphics pGraphics)
    {
        switch(startupStep)
        {
        
            case 0:
            {                        
                try 
                { 
                    logoImage = Image.createImage("/images/gyroxlogo.png");
                } 
                catch(IOException e) { }                        
            } break;

            case 1:
            {
            } break;

            case 2:
            {                        
                // wrap the about and instructions texts
                scrollPageIndex = 0;
                // Each call fills the buffer of the current scrollPageIndex, so the index must be
                // set before each call.
                buildLineWrapStrings(helpTexts[1], smallFont);

                scrollPageIndex = 1;
                buildLineWrapStrings(helpTexts[3], smallFont);
            } return;
                    
            case 3:
            {
                // random star positions
                for(byte i=0;i<starCount;i++)
                {
                    // nextInt() % 96 lies in -95..95 and is negated to 0..95 on the next line.
                    // That range fits a byte, whose maximum is 127, and the same holds for the
                    // 0..64 range of the y coordinate.
                    starX[i] = (byte)(random.nextInt() % screenWidth);
                    starX[i] = (starX[i] < 0) 
                        ? (byte)(-starX[i])
                        : starX[i];

                    starY[i] = (byte)(random.nextInt() % screenHeight);
                    starY[i] = (starY[i] < 0) 
                        ? (byte)(-starY[i])
                        : starY[i];
                }
                
                // generate the star colours
                for(long i=0;i<starColorCount;i++)
                {
                    // The product is done in long because 16777215 * 1023 is about 1.7e10, which
                    // overflows an int. Entry 0 is black (0x000000), entry 1023 is white
                    // (0xFFFFFF), and the entries in between step evenly through the packed RGB
                    // value.
                    starColors[(int)(i)] = (int)((16777215 * i) / (starColorCount-1));
                }
                
                starIndex = 0;

            } return;
            
            case 4:
            {            
                // load all of the sound resources
                sndTitle = new Sound(buildByteArray("/tones/i.ott", 126), 1);
                sndCheat = new Sound(buildByteArray("/tones/j.ott", 17), 1);
                sndCrash = new Sound(buildByteArray("/tones/f.ott", 41), 1);
                sndTrophy = new Sound(buildByteArray("/tones/el.ott", 160), 1);
                sndFanfare = new Sound(buildByteArray("/tones/ep.ott", 178), 1);
                sndTick = new Sound(buildByteArray("/tones/ts.ott", 11), 1);
                sndTock = new Sound(buildByteArray("/tones/tl.ott", 12), 1);

            } return;
            
            case 5:
            {
                try
                {                                
                    ballImage = Image.createImage("/images/finalsphere.png");

                    timerImage = Image.createImage("/images/eggtimer.png");
                    jumpImage = Image.createImage("/images/jumpicon.png");

                    lightOnImage = Image.createImage("/images/lightOn.png");
                    lightOffImage = Image.createImage("/images/lightOff.png");
                    
                    lightPanelImage = Image.createImage("/images/lightPanel.png");                

                    noEntryImage = Image.createImage("/images/noentry.png");                

                    medalImage = Image.createImage("/images/medal.png");                
                    menuBackgroundImage = Image.createImage("/images/menubackground.png");                
                }
                catch(IOException e) { }
            
            } return;

            case 6:
            {
                levelData = new TrackMap();
                
            } return;
            
            case 7:
            {
                road = new RoadRenderer(levelData, screenWidth, screenHeight);
                                               
            } return;

            // bestTimes needs levelData, so this step must come after step 6. The course time
            // limits are set first as defaults, and readStore() then overwrites them if a record
            // exists.
            case 8:
            {            
                // the course time limits are the default best times
                bestTimes = new int[levelData.timeLimits.length][levelData.timeLimits[0].length];

                for(int i=0;i<levelData.timeLimits.length;i++)
                {
                    for(int j=0;j<levelData.timeLimits[0].length;j++)
                    {                                               
                        bestTimes[i][j] = levelData.timeLimits[i][j];
                    }
                }                

                // stored settings and records replace the defaults
                readStore();
                
            } return;

            // There is no return here, so the ParticleBurst setup falls through into step 10 and
            // loading ends in the same frame.
            case 9:
            {  
                burst = new ParticleBurst(screenWidth, screenHeight);
                
                burst.init();
            }
            
            // end of loading
            case 10:
            {                     
                // set the gain to the loaded value
                setGain();

                // The state stays 0 so that update() sees startupDone on this frame. It then frees
                // the logo, plays the title music and moves on to the title.
                setState(0);

                startupDone = true;
                
                // free memory
                System.gc();

                return;
            }
        }
    }

    /**
     * Paints a string horizontally centred on the screen using the font 
     * specified.
     * 
     * @param pFont Font to paint with.
     * @param pGraphics Graphics to paint the text to.
     * @param message The string to paint.
     * @param offX The x offset from the centre.
     * @param offY The y position.
     */
    public void paintCenteredString(Font pFont, Graphics pGraphics, String message, int offX, int offY)
    {
        // set the font and print centered
        pGraphics.setFont(pFont);
        pGraphics.drawString(message, (screenWidth-pFont.stringWidth(message))/2+offX, offY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints an animated icon on each side of a centred string. The icon 
     * image is a strip of 8 pixel frames, clipped to show the current one.
     * 
     * @param pFont The font used for the string.
     * @param pImage The image strip of the icon.
     * @param pGraphics Graphics to paint the screen to.
     * @param message The string beside which the icons go.
     * @param offX Not used.
     * @param offY The y position.
     */
    public void paintIcon(Font pFont, Image pImage, Graphics pGraphics, String message, int offX, int offY)
    {
    int startX;
    
        // Division binds tighter than the shift, so this is (stripWidth / 19) << 2. For a strip
        // 152 pixels wide that is 8 << 2 = 32, putting the left icon 32 pixels before the text.
        startX = (screenWidth-pFont.stringWidth(message))/2-(pImage.getWidth() / animOffsets.length << 2);
        // The 8x8 clip, together with shifting the strip left by 8 pixels per frame index, leaves
        // exactly one 8-pixel frame of the strip visible.
        pGraphics.setClip(startX, offY, 8, 8);
        pGraphics.drawImage(pImage, startX - (8 * animOffsets[animFrame]), offY, Graphics.TOP | Graphics.LEFT);

        // The right icon starts stripWidth / 19 pixels after the end of the text, for example 8
        // pixels for a 152-pixel strip.
        startX = (screenWidth-pFont.stringWidth(message))/2+pFont.stringWidth(message)+pImage.getWidth() / animOffsets.length;
        pGraphics.setClip(startX, offY, 8, 8);
        pGraphics.drawImage(pImage, startX - (8 * animOffsets[animFrame]), offY, Graphics.TOP | Graphics.LEFT);

        // The clip must be restored to the full screen, otherwise everything painted afterwards
        // would be cut to the last icon box.
        pGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Main loop: moves the race on while racing and repaints the screen, 
     * aiming at one frame every <code>frameDelayMs</code> milliseconds.
     */
    public void run()
    {
        long frameStart = 0;
        long frameLength = 0;

        for(;;)
        {
            frameStart = System.currentTimeMillis();

            // Steering, track movement, collisions and the timer run only while raceState is 1.
            // Pausing or the start lights therefore freeze the race, but repainting continues.
            if (raceState == 1)
            {
                steerBall();
                
                moveTrack();

                checkCollisions();
                checkTimers();
            }
            
            // serviceRepaints() blocks until paint() has finished, so update() and its state
            // changes never overlap with the next race step.
            this.repaint();

            serviceRepaints();

            frameLength = System.currentTimeMillis() - frameStart;

            // wait for the rest of the frame
            try 
            {
                if (frameLength < frameDelayMs)
                    Thread.sleep(frameDelayMs  - frameLength);
            }
            catch(Exception e)
            {
            }              
        }
    }

    /**
     * Reacts to the left, right and jump keys. Steering is reversed when
     * <code>steeringReversed</code> is set and locked when <code>steeringLocked</code> is set.
     */
    private void steerBall()
    {
        // When steeringReversed is set, left and right are swapped. When steeringLocked is set,
        // only normal steering is blocked, so reversed steering still moves the ball.
        if (keyInput == leftKey && !raceEnded)
        {
            // reversed steering
            if (steeringReversed)
            {
                // stay in the road
                if (ballX + ballWidth < (screenWidth - (screenWidth - road.TRACK_WIDTH)/2) - 4) ballX += 4;
            }
            else
            {
                // stay in the road
                if (ballX > (screenWidth - road.TRACK_WIDTH)/2 + 6 && !steeringLocked) ballX -= 4;
            }
        }
        else
        {
            if (keyInput == rightKey && !raceEnded)
            {
                // reversed steering
                if (steeringReversed)
                {
                    // stay in the road
                    if (ballX > (screenWidth - road.TRACK_WIDTH)/2 + 6) ballX -= 4;
                }
                else
                {                    
                    // stay in the road
                    if (ballX + ballWidth < (screenWidth - (screenWidth - road.TRACK_WIDTH)/2) - 4 && !steeringLocked) ballX += 4;
                }
            }
            else
            {
                if (keyInput == jumpKey)
                {
                    // A new jump is accepted only when the ball is on the ground and at least one
                    // jump is left. The jump is counted when it is requested.
                    if (jumpsLeft > 0 && jumpFrame == 0)
                    {
                        if (!stopped && !raceEnded && !fellInGap)
                        {
                            jumpRequested = true;

                            jumpsLeft--;
                        }
                    }
                }
            }
        }

        // Requests from the jump key and from free-jump cells both start here. The same sound is
        // used for jumps and for the cheat confirmation.
        if (jumpRequested && !fellInGap)
        {
            ballJump();
            
            // sound when jump            
            playSound(sndCheat, 1);
            
            jumpRequested = false;
        }
    }

    /**
     * Moves the road forward. When the end of the course is reached, the race
     * is finished with state 5.
     */  
    public void moveTrack()
    {
        // When move() returns false the end of the course has been reached. The speed is zeroed so
        // that the road stays still behind the race-won screen.
        if (!road.move())
        {   
            raceEnded = true;
            road.setSpeed(0);
            
            setState(5);
        }
    }

    /**
     * Checks the track cell under the ball, unless the ball is in the air, and
     * applies its effect: speed, locked or reversed steering, a free jump, or
     * a gap that ends the race.
     */  
    public void checkCollisions()
    {
        // The cell is sampled 2 pixels left of the ball centre, in map row 13 at the current road
        // position.
        int currentCell = levelData.getMapValue(
            13
            , road.getColumn((ballX + ballWidth / 2) - 2)
            , road.getPosition()
            );

        // While jumpFrame is non-zero the ball is in the air and ignores all cells, including
        // gaps. Speed and steering effects therefore stay as they were at take-off.
        if (jumpFrame == 0 && !raceEnded)
        {

            switch(currentCell)
            {
                case 1: // steering locked
                {
                    road.setSpeed(mediumSpeed);

                    steeringReversed = false;
                    steeringLocked = true;
                
                } break;

                case 2: // speed up
                {
                    road.setSpeed(fastSpeed);

                    steeringReversed = false;
                    steeringLocked = false;
                                    
                } break;

                case 0: // normal track
                {
                    road.setSpeed(slowSpeed);
                    
                    steeringReversed = false;
                    steeringLocked = false;
                                    
                } break;

                case 3: // gap          
                {                                 
                    // already stopped over the gap, the race is lost
                    if (fellInGap)
                    {
                        doVibrate();
                        playSound(sndCrash, 1);

                        raceState = 0;
                        inRace = false;
                        
                        setState(2);
                    }
                    
                    // jumpFrame is always 0 here because of the outer check, so this always runs.
                    // That includes the frame that has just called setState(2).
                    if (jumpFrame == 0)
                    {                                 
                        fellInGap = true;
                        
                        road.setSpeed(0);
                        steeringLocked = true;
                        steeringReversed = false;                                                            
                    }
                
                } break;

                case 4: // free jump
                {
                    // A free-jump cell requests a jump without using up jumpsLeft. steerBall()
                    // starts it on the next race step.
                    jumpRequested = true;

                    steeringLocked = false;
                                                    
                } break;

                case 5: // reversed steering
                {
                    road.setSpeed(mediumSpeed); 

                    steeringReversed = true;
                    steeringLocked = false;
                    
                } break;

                case 6:
                {
                    road.setSpeed(mediumSpeed);

                    steeringReversed = false;
                    steeringLocked = false;
                                    
                } break;

                case 7:
                {
                    road.setSpeed(mediumSpeed);

                    steeringReversed = false;
                    steeringLocked = false;
                                    
                } break;

                case 8:
                {
                    road.setSpeed(mediumSpeed);

                    steeringReversed = false;
                    steeringLocked = false;
                                    
                } break;
            }
        }
    }

    /**
     * Counts the time left down. When it runs out the ball is stopped, and on
     * the following frame the race is lost.
     */    
    public void checkTimers()
    {
        // The timer stops when raceEnded is set, so timeLeft at the finish is what remains for the
        // best time calculation.
        if (!stopped && !raceEnded && timeLeft > 0)                    
            timeLeft--;
        
        // Running out of time reuses the gap sequence: the first frame stops the ball and sets
        // fellInGap, and the next frame loses the race.
        if (timeLeft <= 0)
        {
            if (fellInGap)
            {
                doVibrate();
                playSound(sndCrash, 1);

                raceState = 0;
                inRace = false;

                setState(2);
            }
            
            // stop the ball
            fellInGap = true;
                        
            road.setSpeed(0);
            steeringLocked = true;
            steeringReversed = false;                                                                                    
        }
    }

    /**
     * Starts a jump; <code>paintBall()</code> steps through the jump heights.
     */    
    public void ballJump()
    {   
        // Starting at the last index, 7, paintBall() counts down through heights 6, 11, 15, 16,
        // 15, 11 and 6. The peak is 16 pixels, and the ball lands when the index reaches 0.
        jumpFrame = jumpHeights.length-1; 
    }

    /**
     * Moves the ball down by 2 pixels until it leaves the screen.
     */            
    public void ballFall()
    {
        if (ballY < screenHeight)
            ballY += 2;
    }

    /**
     * Checks whether a planet can be selected: the first planet always, any 
     * other when all three courses of the previous planet are completed.
     * 
     * @param planet the index of the planet in question
     * @return whether the planet is unlocked
     */   
    public boolean planetUnlocked(int planet)
    {
        // first planet always accessible
        boolean unlocked = true;
    
        if (planet > 0)
        {
            // check that all three courses are completed
            for(byte i=0;i<3;i++)
            {                
                if (completed[planet - 1][i] == 0)
                {
                    unlocked = false;
                }
            }
            
            return unlocked;
        }
        return unlocked;
    }

	/**
	 * Records the key that was pressed.
	 *
	 * @param keycode represents the key that was pressed.
	 */
    public void keyPressed(int keycode)
    {
        // keyInput holds only the most recent key. It stays set until release or until a state
        // consumes it, so the race loop reacts every frame while a key is held.
        keyInput = keycode;
    }
    
	/**
	 * Clears the key input when a key is released.
	 *
	 * @param keycode represents the key that was released.
	 */
    public void keyReleased(int keycode)
    {
        keyInput = 0;
    }

    /**
     * Writes the keys, settings and records to the rms store, replacing the
     * previous record store.
     */    
    public void writeToStore()
    {
        try
        {
            // Deleting the store first means the single record added below is always record 1 of a
            // fresh store, which is the record readStore() reads.
            RecordStore.deleteRecordStore("GR");
        }
        catch(Exception e)
        {
        }

        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore("GR", true);
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // customised keys
            dos.writeInt(leftKey);
            dos.writeInt(rightKey);
            dos.writeInt(jumpKey);

            // sound and vibrate settings
            dos.writeInt(soundLevel);
            dos.writeInt(vibrateOn);

            // course records
            for(int i=0;i<6;i++)
            {                
                for(int j=0;j<3;j++)
                {                
                    dos.writeInt(completed[i][j]);
                    dos.writeInt(bestTimes[i][j]);
                    dos.writeUTF(playerNames[i][j]);
                }
            }

            dos.writeUTF(lastName);
        
            byte[] data = baos.toByteArray();
            store.addRecord(data, 0, data.length);
        }                  
        catch(Exception e)
        {
        }
        finally
        {
            // close the rms store, also when writing failed, so the next delete succeeds; a store
            // that failed to open is null and its exception is swallowed
            try
            {
                store.closeRecordStore();
            }
            catch(Exception e) { }
        }

    }
    
    /**
     * Loads the keys, settings and records from the rms store, if there is one.
     */    
    public void readStore()
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore("GR", false);

            byte[] data = store.getRecord(1);

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            
            // If reading fails part way, the fields already read keep their new values and the
            // rest keep their defaults. A missing store throws at once and leaves every default in
            // place.
            leftKey = dis.readInt();
            rightKey = dis.readInt();
            jumpKey = dis.readInt();
            
            soundLevel = dis.readInt();
            vibrateOn = dis.readInt();
    
            // course records
            for(int i=0;i<6;i++)
            {                
                for(int j=0;j<3;j++)
                {                
                    completed[i][j] = dis.readInt();
                    bestTimes[i][j] = dis.readInt();
                    playerNames[i][j] = dis.readUTF();
                }
            }

            lastName = dis.readUTF();
            
            dis.close();
            bais.close();
        }
        catch(Exception e)
        {
        }
        finally
        {
            // close the rms store, also when reading failed, so the next save can delete it; a
            // missing store is null and its exception is swallowed
            try
            {
                store.closeRecordStore();
            }
            catch(Exception e) { }
        }

    }
    
    /**
     * Sets the gain of all sounds to the current sound level.
     */    
    public void setGain()
    {
        // Sound levels 0..4 map to gains 0, 63, 126, 189 and 252.
        sndTitle.setGain(soundLevel * 63);
        sndCheat.setGain(soundLevel * 63);
        sndCrash.setGain(soundLevel * 63);
        sndTrophy.setGain(soundLevel * 63);
        sndFanfare.setGain(soundLevel * 63);
        sndTick.setGain(soundLevel * 63);
        sndTock.setGain(soundLevel * 63);
    }

    /**
     * Plays a sound, ignoring any error.
     *      
     * @param sound The object to play.
     * @param repeat The number of times to play the sound.
     */
    public void playSound(Sound sound, int repeat)
    {
        try
        {
            // Any exception from play(), including one from a null sound, is swallowed, so a sound
            // that failed to load is silently skipped.
            sound.play(repeat);
        }
        catch(Exception e)
        {
        }
        
    }

    /**
     * Vibrates the device if vibration is on.
     */
    public void doVibrate()
    {
        try
        {
            // The duration is 0 ms when vibrateOn is 0 and 400 ms when it is 1.
            DeviceControl.startVibra(50, (vibrateOn * 400));
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Reads a resource into a byte array of the given size.
     *      
     * @param pFileName The path of the resource to load.
     * @param pMaxOutput The size of the array.
     * @return the bytes of the resource
     */
    public byte[] buildByteArray(String pFileName, int pMaxOutput)    
    {
        int nextByteEntry = 0;
        byte[] singleElement = new byte[1];
        byte[] outputBuffer = new byte[pMaxOutput];
        
        try
        {
            InputStream fileInStream = getClass().getResourceAsStream(pFileName);
            
            // The resource is copied one byte at a time into a buffer of fixed size. It must be no
            // larger than pMaxOutput, because a larger resource throws
            // ArrayIndexOutOfBoundsException, which the IOException handler does not catch. A
            // shorter resource leaves trailing zero bytes.
            while(fileInStream.read(singleElement) != -1)
            {
                outputBuffer[nextByteEntry] = singleElement[0];

                nextByteEntry++;
            }
            
            fileInStream.close();
        }
        catch (IOException e)
        {
        }       

        // A resource that cannot be read still returns a zero-filled array of pMaxOutput bytes.
        return outputBuffer;    
    }
}

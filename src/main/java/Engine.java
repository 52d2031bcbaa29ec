/*
 * Runs a MIDP game on a full-screen canvas. One loop thread advances timing, input and an integer
 * state machine on each tick, then repaints, and paint draws whatever the current state selects.
 * Key callbacks set bit masks that the loop turns into per-frame pressed and released sets; digit
 * presses also build four-digit codes that set pendingCodeFlags for applyCheatCodes. State
 * changes are requested with setNextState and take effect in applyNextState at the end of a tick,
 * whose entry actions start loaders that do one step per tick and feed the progress bar. Save
 * helpers write progress and slot records with DataOutputStream and read them back in the same
 * field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Nearly all state is static, and the constructor stores itself in instance, which repaintNow and
 * the loader start rely on, so only one engine is expected to be live at a time.
 */
public final class Engine extends Canvas implements Runnable, PlayerListener {
    /**
     * Leaves every static untouched; only the two-argument constructor sets up resources, input
     * and the loader.
     */
    public Engine() {
    }

    public Engine(tnawrestling aMIDlet, Display display) {
        midlet = aMIDlet;
        // instance must be assigned before startLoader, which passes it to TickLoop.
        instance = this;
        
        Resources.init();
        rand = new Random();

        // Full-screen mode is set before the size is read, so screenWidth and screenHeight cover
        // the whole display and replace the 128x160 field defaults.
        setFullScreenMode(true);

        screenWidth = getWidth();
        screenHeight = getHeight();

        initInput();
        
        startLoader();
        
        // Stamps time and lastTime so the first delta is measured from construction.
        Engine.updateDeltaTime();

        // Enables automatic pausing; pauseGame and the idle check in run both do nothing while
        // FLAG_AUTO_PAUSE is clear.
        stateFlags |= FLAG_AUTO_PAUSE;
    }
    
    /**
     * Returns the milliseconds since the previous stamp and moves both time and lastTime to now.
     * Loaders and save code call it after slow work: run copies time into lastTime at the end of a
     * frame, so the next frame delta then leaves that work out.
     */
    public static long updateDeltaTime() {
        time = System.currentTimeMillis();
        long delta = time - lastTime;
        lastTime = time;
        return delta;
    }
    
    /**
     * An exception from stopGame skips notifyDestroyed, because both calls share one try block and
     * the exception is swallowed.
     */
    public static void exitGame() {
        try {
            stopGame();
            midlet.notifyDestroyed();
        }
        catch (Exception e) {
        }
    }    
    
    /**
     * The leading slash makes resName a path from the JAR root, resolved through the tnawrestling
     * class. A missing resource raises IOException instead of returning null. Class.forName can
     * also throw, which is why the method declares Exception.
     */
    public static DataInputStream openResource(String resName) throws Exception {
        String resPath = "/" + resName;
        InputStream is;
        if ((is = Class.forName("tnawrestling").getResourceAsStream(resPath)) == null) {
            throw new IOException("File not found: " + resPath);
        }
        return new DataInputStream(is);
    }
    
    /**
     * Nothing is drawn while screenPhase is 1. Otherwise the Resources load screen comes first,
     * then the paused frame, and only then the renderer for the current state.
     */
    public final void paint(Graphics g) {
        synchronized (g) {
            if (screenPhase != 1) {
                if (Resources.loadState != 0) {
                    Resources.renderLoadState(g);
                } else if ((Engine.stateFlags & FLAG_PAUSED) == FLAG_PAUSED) {
                    Resources.renderPause(g);
                } else {
                    Engine.renderState(g);
                }
            }
        }
    }

    /**
     * One iteration per frame, until stopGame clears stateFlags.
     */
    public final void run() {
        while ((Engine.stateFlags & FLAG_RUNNING) == FLAG_RUNNING) {
            ++Engine.frameCount;
            try {
                // While paused, the loop only redraws every 100 ms, and timing and game state do
                // not advance. pauseGame and restoreState both call clearKeys, so input
                // collected in between is dropped.
                if ((Engine.stateFlags & FLAG_PAUSED) == FLAG_PAUSED) {
                    Thread.sleep(100L);
                    repaint();
                    serviceRepaints();
                    continue;
                }
            } catch (Exception ex) {}

            // Считаем время
            time = System.currentTimeMillis();
            // A lastTime of 0 marks the first frame and makes its delta 0 instead of the whole
            // epoch time.
            if (lastTime == 0L) {
                lastTime = time;
            }
            long frameDelta = time - lastTime;
            
            // Автоматическая пауза
            if (Engine.idleLimitMs > 0 && (Engine.stateFlags & FLAG_AUTO_PAUSE) == FLAG_AUTO_PAUSE && frameDelta > Engine.idleLimitMs) {
                // Fires when one frame gap is longer than idleLimitMs, as after a long stall of
                // the thread. An idleLimitMs of 0 disables this.
                pauseGame();
            }
            
            // Если включено ограничение fps
            if (frameLimitEnabled && frameDelta < MIN_FRAME_MS) {
                try {
                    // A frame that took 40 ms sleeps the missing 60 ms, so frames are at least
                    // MIN_FRAME_MS apart, about ten per second.
                    Thread.sleep(MIN_FRAME_MS - frameDelta);
                } catch (Exception ex) {}

                long now2 = System.currentTimeMillis();

                // Учитываем сон, только если он длился меньше 2 секунд
                if (now2 - time < 2000L) {
                    time = now2;
                }
                // The delta is measured again so it includes the sleep, about 100 ms in the
                // example. If the sleep appeared to take 2 s or more, time keeps its value from
                // before the sleep and the short delta stands.
                frameDelta = time - lastTime;
            }
            
            // Не более 4 секунд между кадрами; сборка мусора раз в 5 секунд
            if (frameDelta > MAX_FRAME_MS) {
                frameDelta = MAX_FRAME_MS;
            }
            // Deltas are clamped first, so one stalled frame adds at most 4000 ms, and System.gc
            // runs each time 5000 ms of frame time have built up.
            gcTimer += frameDelta;
            if (gcTimer >= GC_INTERVAL_MS) {
                gcTimer = 0L;
                System.gc();
            }
            
            tickInput();
            // Key callbacks write pressed and released on another thread. Copying them here and
            // clearing the originals, under the lock those writers hold, gives game code a
            // snapshot in which each press shows up in exactly one frame. updateLongPress reads
            // pressedNew, so it must run after this copy.
            synchronized (Engine.class) {
                pressedNew = pressed;
                pressed = 0L;
            }
            
            updateLongPress();
            
            synchronized (Engine.class) {
                releasedNew = released;
                released = 0L;
            }
            // While Resources reports a nonzero loadState, its loader runs in place of the state
            // machine and paint shows its load screen.
            if (Resources.loadState != 0) {
                Resources.updateLoad();
            } else if ((Engine.stateFlags & FLAG_PAUSED) != FLAG_PAUSED) {
                Engine.runState(frameDelta);
            }

            // The next delta covers this tick's work plus the wait, unless updateDeltaTime moved
            // time forward during the tick; loaders and saves rely on that.
            lastTime = time;
            // The per-frame sets are cleared only after the state code has read them.
            clearFrameKeys();
            if ((Engine.stateFlags & FLAG_LOW_PRIORITY) == FLAG_LOW_PRIORITY) {
                // While FLAG_LOW_PRIORITY is set, the thread waits here in 1 ms sleeps until
                // FLAG_PAUSED is set.
                while ((Engine.stateFlags & FLAG_PAUSED) != FLAG_PAUSED) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception ex) {}
                }
            }
            // After stopGame has cleared the flags, the tick ends without another repaint.
            if ((Engine.stateFlags & FLAG_RUNNING) == FLAG_RUNNING) {
                repaint();
                serviceRepaints();
            }
        }

    }
    
    public final void hideNotify() {
        // MIDP calls hideNotify when the canvas leaves the screen, and the game is paused there.
        Engine.pauseGame();
    }
    
    public static void pauseGame() {
        // Input is reset even when no pause follows. A pause starts only if auto-pause is enabled,
        // Resources.softKeysShown is true, and the loop is running, not paused and not in
        // low-priority mode. The FLAG_PAUSED check makes Resources.onPause run once per pause.
        clearKeys();
        if ((Engine.stateFlags & FLAG_AUTO_PAUSE) == FLAG_AUTO_PAUSE && Resources.softKeysShown) {
            if ((Engine.stateFlags & FLAG_RUNNING) == FLAG_RUNNING && (Engine.stateFlags & FLAG_PAUSED) != FLAG_PAUSED && (Engine.stateFlags & FLAG_LOW_PRIORITY) != FLAG_LOW_PRIORITY) {
                Engine.stateFlags |= FLAG_PAUSED;
                Resources.onPause();
            }
        }
    }
    
    private static void restoreState() {
        // Resources buffers are released and reloaded with collections in between. stateFlags is
        // then replaced wholesale with RUNNING plus AUTO_PAUSE, which also clears
        // FLAG_LOW_PRIORITY. Timing and input are reset again after the reload, so its duration
        // and any keys pressed during it are dropped.
        if ((Engine.stateFlags & FLAG_PAUSED) == FLAG_PAUSED) {
            clearKeys();
            System.gc();
            Resources.releaseBuffers();
            System.gc();
            Resources.reloadBuffers();
            
            Engine.stateFlags = FLAG_RUNNING;
            Engine.stateFlags |= FLAG_AUTO_PAUSE;
            Engine.updateDeltaTime();
            clearKeys();
        }
    }
    
    public static void stopGame() {
        // The save is flushed while the flags still show the loop running. Clearing every flag
        // ends the loop at its next check. A second call does nothing.
        if ((Engine.stateFlags & FLAG_RUNNING) == FLAG_RUNNING) {
            if (Resources.saveOnExit) {
                Resources.flushSave();
            }
            Engine.stateFlags = 0;
        }
    }
    
    private static void startLoader() {
        new TickLoop(instance);
    }
    
    public static void repaintNow() {
        // serviceRepaints blocks until paint has run, so the caller gets a drawn frame before it
        // returns.
        instance.repaint();
        instance.serviceRepaints();
    }
    
    /**
     * Runs one tick of the current state, then applies any change requested during that tick, so
     * the paint that follows already draws the new state. For example, state 0 initializes and
     * asks for 10, and applyNextState enters 10 and calls initSplash in the same tick.
     */
    private static void runState(long delta) {
        switch (Engine.state) {
        case 0: {
            Engine.initGameState();
            if (Engine.sprites == null) {
                Engine.sprites = new SpriteSheet[13];
            }
            Engine.setNextState(10);
            
            // Для проверки на вендора
            isPublisherVendor = midlet.getAppProperty("MIDlet-Vendor").trim().equals("Example Vendor Ltd.");
            
            break;
        }
        case 10: {
            updateIntro(delta);
            break;
        }
        case 20: {
            // Loader states call their step function on every tick. It returns true only after its
            // last step, so the follow-up call runs once.
            if (runMenuLoad()) {
                BattleMap.finishMenu();
            }
            break;
        }
        case 30: {
            Engine.waitForLoad();
            break;
        }
        case 40: {
            Engine.updateOverlay();
            break;
        }
        case 50: {
            BattleMap.updateMenu();
            break;
        }
        case 51: {
            // States 51, 52, 67 and 68 each unload menu assets and then open a page; they differ
            // only in the page id and flag given to BattleMap.openPage. States 51 and 53 also
            // call releaseMatchImages right away.
            if (runMenuUnload()) {
                Engine.setNextState(50);
                BattleMap.openPage(1, false);
                BattleMap.releaseMatchImages();
            }
            break;
        }
        case 52: {
            if (runMenuUnload()) {
                Engine.setNextState(50);
                BattleMap.openPage(0);
            }
            break;
        }
        case 53: {
            if (runSceneLoad()) {
                Engine.setNextState(50);
                BattleMap.openPage(2);
                BattleMap.releaseMatchImages();
            }
            break;
        }
        case 54: {
            if (runIntroLoad()) {
                Engine.setNextState(55);
                Resources.playEvent(32769, 1);
            }
            break;
        }
        case 55: {
            Settings.updateScroll();
            break;
        }
        case 60: {
            if (runGameLoad()) {
                Engine.setNextState(65);
            }
            break;
        }
        case 61: {
            if (runSeasonLoad()) {
                Engine.setNextState(65);
            }
            break;
        }
        case 65: {
            Engine.scene.tick();
            break;
        }
        case 66: {
            if (runMenuUnload()) {
                BattleMap.returnToMenu();
            }
            break;
        }
        case 67: {
            if (runMenuUnload()) {
                Engine.setNextState(50);
                BattleMap.openPage(BattleMap.pageId, false);
            }
            break;
        }
        case 68: {
            if (runMenuUnload()) {
                Engine.setNextState(50);
                BattleMap.openPage(79, false);
            }
            break;
        }
        case 70: {
            if (runHudLoad()) {
                Engine.setNextState(75);
            }
            break;
        }
        case 75: {
            Settings.updateDialog();
            break;
        }
        case 80: {
            Settings.updateChoice();
            break;
        }
        case 100: {
            // releaseGameState frees the tables, and exitGame's stopGame clears the running flag,
            // so the loop ends after this tick.
            Engine.releaseGameState();
            Engine.exitGame();
            break;
        }
        default:
            break;
        }
        
        applyNextState();
    }
    
    public static void setNextState(int newState) {
        // A request equal to the current state is ignored. If several different states are
        // requested within one tick, the last one wins.
        if (newState != state) {
            nextState = newState;
        }
    }
    
    private static void applyNextState() {
        // Entry actions run only on a real change. prevState records the state being left, and
        // loader states reset their counters through beginLoad. For example, entering 60 sets
        // loadStepCount to 30, so runGameLoad runs steps 0 to 30 over 31 ticks.
        if (nextState == state) {
            return;
        }
        
        prevState = state;
        state = nextState;
        
        switch (state) {
        case 10: {
            initSplash();
            return;
        }
        case 20: {
            beginLoad(20, 15);
            loadIntroSprites();
            return;
        }
        case 30: {
            return;
        }
        case 40: {
            return;
        }
        case 51: {
            beginLoad(51, 5);
            return;
        }
        case 52: {
            beginLoad(52, 5);
            return;
        }
        case 53: {
            beginLoad(53, 10);
            return;
        }
        case 54: {
            beginLoad(54, 10);
            return;
        }
        case 60: {
            beginLoad(60, 30);
            return;
        }
        case 61: {
            beginLoad(61, 16);
            return;
        }
        case 65: {
            // Only when arriving from the game loader is Settings.showingResults set to the opposite
            // of Settings.inStage. Both branches return, so there is no further entry work.
            if (prevState == 60) {
                Settings.showingResults = !Settings.inStage;
                if (Settings.showingResults) {
                    return;
                }
            }
            return;
        }
        case 66: {
            beginLoad(66, 5);
            return;
        }
        case 67: {
            beginLoad(67, 5);
            return;
        }
        case 68: {
            beginLoad(68, 5);
            return;
        }
        case 70: {
            beginLoad(70, 25);
            return;
        }
        default:
            break;
        }
    }

    public static int getState() {
        return Engine.state;
    }
    
    public final void playerUpdate(Player player, String event, Object eventData) {
        // PlayerListener callback from the media player; only the event name is passed on to
        // Resources.
        Resources.onPlayerUpdate(event);
    }
    
    public static int getGameTime() {
        return (int) Engine.gameTimeMs;
    }
    
    public static int getRemainingTime() {
        // Subtracts the current frame's elapsed milliseconds plus one from gameTimeMs and narrows
        // the result to int.
        return (int) (Engine.gameTimeMs - (Engine.time - Engine.lastTime + 1L));
    }
    
    public static void advanceTime() {
        // Adds the elapsed frame time plus one, capped at 133 ms: a 50 ms frame adds 51, and a 300
        // ms frame adds 133.
        Engine.gameTimeMs += ((133L <= Engine.time - Engine.lastTime + 1L) ? 133L : (Engine.time - Engine.lastTime + 1L));
    }
    
    // Применение введённых чит-кодов
    public static boolean applyCheatCodes() {
        // Returns true only when a code picked a choice through Settings.endMatch in state 65. Each
        // handled code clears all of pendingCodeFlags, not just its own bit. Flags 0x4 and 0x80
        // are not acted on here and stay set until a handled code clears them.
        switch (Engine.state) {
            case 50: {
                if ((Engine.pendingCodeFlags & 0x20) != 0) {
                    // In the match state, code 0x20 sets confirmPressed, bit 0 of
                    // GameUi.statusFlags and two Settings flags, then saves progress at once so
                    // they persist.
                    Engine.confirmPressed = true;
                    Engine.pendingCodeFlags = 0;
                    GameUi.statusFlags |= 0x1;
                    Settings.levelDone = true;
                    Settings.perfect = true;
                    saveProgress();
                }
                switch (BattleMap.pageId) {
                    case 28:
                    case 79: {
                        // On stages 28 and 79, once confirmPressed is set, every call writes 20 to
                        // all four entries of row 0 and resets the selection. Code 0x40 writes 20
                        // to the selected slot only.
                        if (Engine.confirmPressed) {
                            for (int i = 0; i < 4; ++i) {
                                Tables.playerStats[0][i] = 20;
                            }
                            Settings.statPoints = 0;
                            return false;
                        }
                        if ((Engine.pendingCodeFlags & 0x40) != 0x0) {
                            Tables.playerStats[0][BattleMap.selectedSlot] = 20;
                            Settings.statPoints = 0;
                            Engine.pendingCodeFlags = 0;
                            return false;
                        }
                        return false;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 65: {
                if ((Engine.pendingCodeFlags & 0x1) != 0x0) {
                    Settings.endMatch(0, 2);
                    Engine.pendingCodeFlags = 0;
                    return true;
                }
                if ((Engine.pendingCodeFlags & 0x2) != 0x0) {
                    Settings.endMatch(0, 1);
                    Engine.pendingCodeFlags = 0;
                    return true;
                }
                if ((Engine.pendingCodeFlags & 0x8) != 0x0) {
                    Tables.setState(0, 45, 999);
                    Engine.pendingCodeFlags = 0;
                    return false;
                }
                if ((Engine.pendingCodeFlags & 0x10) != 0x0) {
                    Tables.setState(0, 41, 1);
                    Engine.pendingCodeFlags = 0;
                    return false;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }
    
    private static void renderState(Graphics g) {
        // All loader states share renderLoading. State 30 and unlisted states draw nothing.
        switch (Engine.state) {
        case 0: {
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            break;
        }
        case 10: {
            renderSplash(g);
            break;
        }
        case 20:
        case 51:
        case 52:
        case 53:
        case 54:
        case 60:
        case 61:
        case 66:
        case 67:
        case 68:
        case 70: {
            renderLoading(g);
            break;
        }
        case 30: {
            break;
        }
        case 40: {
            renderOverlay(g);
            break;
        }
        case 50: {
            BattleMap.renderMenu(g);
            break;
        }
        case 55: {
            Settings.paintScroll(g);
            break;
        }
        case 65: {
            Engine.scene.paint(g);
            break;
        }
        case 75: {
            Settings.paintDialog(g);
            break;
        }
        case 80: {
            Settings.paintChoice(g);
            break;
        }
        default:
            break;
        }
    }
    
    private static void initGameState() {
        // Called once, from state 0. gameTimeMs starts at 1 rather than 0.
        isLandscape = Engine.screenWidth >= Engine.screenHeight;
        Settings.showTitle = true;
        Settings.inStage = false;
        Settings.running = false;
        BattleMap.unshownAwards = 0;
        BattleMap.earnedAwards = 0;
        Engine.scene = null;
        resetCounters();
        Tables.resetState();
        Tables.releaseRules();
        BitTableDecoder.reset();
        Engine.gameTimeMs = 1L;
    }
    
    private static void releaseGameState() {
        BitTableDecoder.clearArrays();
        Tables.releaseArrays();
        Engine.scene = null;
    }
    
    private static void waitForLoad() {
        // State 30 waits until pendingLoad is null, then returns to the splash state 10.
        if (null == Engine.pendingLoad) {
            Engine.setNextState(10);
        }
    }
    
    private static void initSplash() {
        // Reads "ms" blocks 2 and 3 into sheet slot 1 and closes the reader, then centres the
        // splash animator.
        loadSprite("ms", 12, Resources.msTable, 2, 1, true, true);
        Engine.splash = new SpriteAnimator(0, 1);
        Engine.splash.setPosition(Engine.screenWidth >> 1, Engine.screenHeight >> 1);
    }
    
    private static void updateIntro(long delta) {
        boolean done = false;
        // A stepTimer of 0 marks the first tick, which only sets it to 1. Later ticks add the
        // frame delta and load the overlay sheet if it is missing. After more than 2500 ms the
        // timer goes back to 0 for its next use, the splash is freed and state 20 is requested.
        if (Engine.stepTimer == 0) {
            Engine.stepTimer = 1;
        }
        else {
            Engine.stepTimer += (int)delta;
            loadIntroSprites();
        }
        
        if (Engine.stepTimer > 2500) {
            Engine.stepTimer = 0;
            done = true;
        }
        
        if (done) {
            clearSplash();
            Engine.setNextState(20);
        }
    }
    
    private static void renderSplash(Graphics g) {
        if (Engine.splash != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            int x = Engine.screenWidth >> 1;
            int y = Engine.screenHeight >> 1;
            // Draws group 0 of the sheet chosen by the animator's bank, centred on a white
            // background.
            Engine.sprites[Engine.splash.bank].drawGroup(g, 0, x, y, 0, true);
        }
    }
    
    private static void clearSplash() {
        Engine.splash = null;
        // Slot 1 holds the sheet loaded by initSplash.
        Engine.sprites[1] = null;
    }
    
    private static void loadIntroSprites() {
        // Reads "ms" blocks 4 and 5 into slot 2 only while that slot is empty, so the per-tick
        // call from updateIntro costs nothing after the first load. menuTimer restarts at 0 with
        // each load.
        if (Engine.sprites == null) {
            Engine.sprites = new SpriteSheet[13];
        }
        if (Engine.sprites[2] == null) {
            loadSprite("ms", 12, Resources.msTable, 4, 2, true, true);
            Engine.overlay = new SpriteAnimator(0, 2);
            Engine.overlay.setPosition(Engine.screenWidth >> 1, Engine.screenHeight >> 1);
            Engine.menuTimer = 0;
        }
    }
    
    private static void updateOverlay() {
        // menuTimer counts down on each tick and wraps from -15 to 15, so the icon that
        // renderOverlay draws while it is positive blinks with a period of 30 ticks. Key mask 32,
        // table index 5, ends the overlay through BattleMap.finishMenu, and -1 hides the icon at
        // once.
        Engine.overlay.update();
        --Engine.menuTimer;
        if (Engine.menuTimer <= -15) {
            Engine.menuTimer = 15;
        }
        
        if (isTapped(32L, 32L)) {
            Engine.menuTimer = -1;
            BattleMap.finishMenu();
        }
    }
    
    private static void renderOverlay(Graphics g) {
        if (null == Engine.overlay) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        // Subtraction binds tighter than the shift, so this centres the part: with a width of 128
        // and an offset of 40, x is 44.
        int x = Engine.screenWidth - Engine.sprites[2].getPartWidth(0) >> 1;
        int y = Engine.screenHeight - Engine.sprites[2].getPartHeight(0) >> 1;
        Engine.sprites[Engine.overlay.bank].drawGroup(g, 0, x, y, 0, true);
        if (Engine.menuTimer > 0) {
            Resources.drawTextBox(g, 326, 1, 0, Engine.screenWidth - 2, Engine.screenHeight, 0, 33);
        }
    }
    
    public static void releaseOverlay() {
        // Both renderers check for null before they use the overlay or slot 2.
        Engine.overlay = null;
        Engine.sprites[2] = null;
    }

    public static void setOptionMode(int mode) {
        // Modes 3 and 4 set the first flag passed to Resources.setMode, and modes 4 and 5 set the
        // second, so mode 4 sets both.
        BattleMap.optionMode = mode;
        applyMode();
    }

    private static void applyMode() {
        Resources.setMode(BattleMap.optionMode == 3 || BattleMap.optionMode == 4, BattleMap.optionMode == 5 || BattleMap.optionMode == 4);
    }
    

    // Сбросить прогресс и сохранить в слот 0
    public static void resetAndSaveProgress() {
        resetProgress();
        saveProgress();
    }    
    
    public static void saveProgress() {
        try {
            // Slot 0 record, in order: int progress, bytes statusFlags, levelDone, perfect and
            // hitSideFlags, int beatenMask, bytes specialWinCount and winStreak, int nextSlot
            // minus one, int earnedAwards.
            // loadProgress must read the same sequence. Failures are swallowed, and nothing is
            // written if serialization throws.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1000);
            DataOutputStream stream = new DataOutputStream(buffer);
            stream.writeInt(BattleMap.progress);
            stream.writeByte(GameUi.statusFlags);
            stream.writeByte((Settings.levelDone ? 1 : 0));
            stream.writeByte((Settings.perfect ? 1 : 0));
            stream.writeByte(GameUi.hitSideFlags);
            stream.writeInt(GameUi.beatenMask);
            stream.writeByte(GameUi.specialWinCount);
            stream.writeByte(GameUi.winStreak);
            // Stores nextSlot minus one, or 0 when the count is 0. loadProgress rebuilds the
            // record slots from this value and adds one back, so a count of 5 is stored as 4,
            // rebuilds slots 1 to 4 and is read back as 5.
            stream.writeInt((Tables.nextSlot > 0) ? (Tables.nextSlot - 1) : 0);
            stream.writeInt(BattleMap.earnedAwards);
            
            Resources.writeSlot(0, buffer);
        } catch (Exception e) {
        }
    }
    
    public static void saveSlot(int slot) {
        // Slot 0 is refreshed first, then the session record goes to the given slot. recordFighter
        // picks the layout: at 10 or more, the profile, stat points, four stats and the 7x2 look
        // follow; below 10 they are left out. loadSlot checks the same threshold.
        saveProgress();
     
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1000);
            DataOutputStream stream = new DataOutputStream(buffer);

            // The int length comes before the raw bytes so loadSlot can size its array.
            byte[] messageBytes = Tables.playerName.getBytes();
            stream.writeInt(messageBytes.length);
            for (int messageIndex = 0; messageIndex < messageBytes.length; ++messageIndex) {
                stream.writeByte(messageBytes[messageIndex]);
            }
         
            stream.writeInt(Tables.recordFighter);
            if (10 <= Tables.recordFighter) {
                stream.writeByte(Tables.playerProfile[0]);
                stream.writeByte(Tables.playerProfile[1]);
                stream.writeByte(Tables.playerProfile[2]);
                stream.writeInt(Settings.statPoints);
                
                for (int rowIndex = 0; rowIndex < 4; ++rowIndex) {
                    stream.writeByte(Tables.playerStats[0][rowIndex]);
                }

                for (int rowIndex = 0; rowIndex < 7; ++rowIndex) {
                    for (int cellIndex = 0; cellIndex < 2; ++cellIndex) {
                        stream.writeByte(Tables.playerLook[rowIndex][cellIndex]);
                    }
                }
            }
            
            stream.writeInt(Settings.baseIndex);
            stream.writeInt(Settings.stepIndex);
            stream.writeByte(Settings.battleMode);
            stream.writeInt(Settings.lastFacing ? 1 : 0);
            Resources.writeSlot(slot, buffer);
        } catch (Exception e) {
        }
        
        // Keeps the time spent writing out of the next frame delta.
        updateDeltaTime();
    }    
    
    public static void loadProgress() {
        // A missing or empty slot resets progress instead of keeping old values. Exceptions are
        // swallowed, so a truncated record leaves the fields read before the failure set and the
        // rest unchanged. beatenMask is narrowed to short.
        try {
            ByteArrayInputStream buffer = Resources.openSlot(0);
            if (buffer == null || buffer.available() == 0) {
                resetProgress();
                return;
            }
            DataInputStream stream = new DataInputStream(buffer);
            
            BattleMap.progress = stream.readInt();
            GameUi.statusFlags = stream.readByte();
            Settings.levelDone = (stream.readByte() == 1);
            Settings.perfect = (stream.readByte() == 1);
            GameUi.hitSideFlags = stream.readByte();
            GameUi.beatenMask = (short) stream.readInt();
            GameUi.specialWinCount = stream.readByte();
            GameUi.winStreak = stream.readByte();
            
            Tables.nextSlot = stream.readInt();
            Tables.buildRecordSlots(Tables.nextSlot);
            ++Tables.nextSlot;
            
            BattleMap.earnedAwards = stream.readInt();
        } catch (Exception e) {
        }
    }

    public static void loadSlot(int slot, boolean asOpponent) {
        // asOpponent sends the table data to opponentProfile, opponentStats and opponentLook and the
        // name to opponentName, which leaves the player's tables intact. A missing or
        // empty slot changes nothing.
        try {
            
            ByteArrayInputStream buffer = Resources.openSlot(slot);
            if (buffer == null || buffer.available() == 0) {
                return;
            }
            DataInputStream stream = new DataInputStream(buffer);
            
            byte[] targetProfile = asOpponent ? Tables.opponentProfile : Tables.playerProfile;
            byte[][] targetStats = asOpponent ? Tables.opponentStats : Tables.playerStats;
            byte[][] targetLook = asOpponent ? Tables.opponentLook : Tables.playerLook;
            
            int len = stream.readInt();
            byte[] messageBytes = new byte[len];

            int messageIndex = 0;
            for (; messageIndex < messageBytes.length; ++messageIndex) {
                messageBytes[messageIndex] = stream.readByte();
            }
            if (asOpponent) {
                Tables.opponentName = null;
                Tables.opponentName = new String(messageBytes);
            }
            else {
                Tables.playerName = null;
                Tables.playerName = new String(messageBytes);
            }
            int count = stream.readInt();
            if (10 <= count) {
                for (messageIndex = 0; messageIndex < 3; ++messageIndex) {
                    targetProfile[messageIndex] = stream.readByte();
                }
                Settings.statPoints = stream.readInt();
                
                for (messageIndex = 0; messageIndex < 4; ++messageIndex) {
                    // Rows 0 and 1 both receive the same stored byte.
                    targetStats[1][messageIndex] = targetStats[0][messageIndex] = stream.readByte();
                }
                
                for (messageIndex = 0; messageIndex < 7; ++messageIndex) {
                    for (int cellIndex = 0; cellIndex < 2; ++cellIndex) {
                        targetLook[messageIndex][cellIndex] = stream.readByte();
                    }
                }
            }
            
            Settings.baseIndex = stream.readInt();
            Settings.stepIndex = stream.readInt();
            Settings.battleMode = stream.readByte();
            Settings.lastFacing = stream.readInt() == 1;
            
            // Runs only if every read succeeded.
            applyRecordFighter(count);
        } catch (Exception e) {
        }
    }

    public static void copySlot(int fromSlot, int toSlot) {
        // When fromSlot is less than toSlot, the record in toSlot is loaded into the live tables
        // and written to fromSlot, which also refreshes slot 0. In every case nextSlot drops by
        // one unless it is already 0, the record slots are rebuilt from it, and progress is saved.
        if (fromSlot < toSlot) {
            loadSlot(toSlot, false);
            saveSlot(fromSlot);
        }
        
        if (Tables.nextSlot > 0) {
            --Tables.nextSlot;
        }
        Tables.buildRecordSlots(Tables.nextSlot);
        
        saveProgress();
        updateDeltaTime();
    }    
    
    private static void resetProgress() {
        // Also clears losses, which saveProgress does not store.
        BattleMap.progress = 0;
        GameUi.statusFlags = 0x0;
        Settings.levelDone = false;
        Settings.perfect = false;
        GameUi.hitSideFlags = 0;
        GameUi.beatenMask = 0;
        GameUi.specialWinCount = 0;
        GameUi.winStreak = 0;
        BattleMap.losses = 0;
        Tables.nextSlot = 0;
        Tables.resetPlayerRecord();
    }
    
    private static void applyRecordFighter(int count) {
        // A count below 10 is the player's wrestler (BattleMap.setPlayerFighter sets
        // Tables.sideAIndex); either way it becomes Tables.recordFighter.
        if (count < 10) {
            BattleMap.setPlayerFighter(count);
        }
        Tables.recordFighter = count;
    }

    private static void resetCounters() {
        Engine.loadStep = 0;
        Engine.loadStepCount = 0;
    }
    
    private static void releaseMenuSheets() {
        // Frees the menu sheets in slots 4 and 5; loadMenuSprites reloads them when slot 4 is
        // empty.
        Engine.sprites[4] = null;
        Engine.sprites[5] = null;
        System.gc();
    }
    
    private static void releaseWrestlerImages() {
        // Drops the two players of sheet 9 and keeps the sheet itself.
        if (Engine.sprites[9] != null) {
            Engine.sprites[9].players[0] = null;
            Engine.sprites[9].players[1] = null;
        }
        System.gc();
    }
    
    public static void loadMenuSprites() {
        // Slot 4 stands for both slots: blocks 8 and 9 go to slot 4, blocks 10 and 11 to slot 5,
        // and the second call closes the reader.
        if (Engine.sprites[4] == null) {
            loadSprite("ms", 12, Resources.msTable, 8, 4, true, false);
            loadSprite("ms", 12, Resources.msTable, 10, 5, false, true);
        }
    }
    
    private static void loadWrestlerSetA(int typeIndex) {
        // typeIndex runs from 0 to 6 as the loader step advances; the wrestler comes from
        // Tables.sideAIndex, and loadWrestlerSetB uses sideBIndex.
        Tables.units[0].loadSprite("ws", 13, Resources.wsTable, Tables.sideAIndex, typeIndex, true);
    }
    
    private static void loadWrestlerSetB(int typeIndex) {
        Tables.units[1].loadSprite("ws", 13, Resources.wsTable, Tables.sideBIndex, typeIndex, true);
    }
    
    private static boolean runMenuLoad() {
        // Menu loader for state 20 with 15 steps. Steps 9 to 11 share one open reader: 9 opens the
        // "ms" table, 10 reads blocks 8 and 9 without reopening it, and 11 reads 10 and 11 and
        // closes it, so these steps must keep their order. Steps 14 and 15 only sleep so the bar
        // can fill.
        switch (Engine.loadStep) {
        case 0: {
            Resources.initResources();
            break;
        }
        case 1: {
            Resources.prepareAssets();
            Resources.selectAsset(0);
            Resources.setFont(0);

            Resources.setFont(0);
            BattleMap.defaultSet = Resources.defaultSet;
            break;
        }
        case 2: {
            Resources.prepareScene();
            Resources.prepareHud();
            Resources.selectHud(0);
            Resources.selectLayer(1);
            Resources.selectLayer(0);
            Resources.selectLayer(3);
            break;
        }
        case 3: {
            BattleMap.setupMenu();
            break;
        }
        case 4: {
            break;
        }
        case 5: {
            try {
                // Cheats are enabled only if the JAD attribute Cheats-Enabled is "true" in any
                // letter case. A missing attribute throws, and the flag becomes false.
                String jadCheat = midlet.getAppProperty("Cheats-Enabled").trim();
                jadCheat = jadCheat.toLowerCase();
                if (jadCheat.compareTo("true") == 0) {
                    cheatsEnabled = true;
                }
                break;
            }
            catch (Exception exceptionCheat) {
                cheatsEnabled = false;
                break;
            }
        }
        case 6: {
            loadProgress();
            break;
        }
        case 7: {
            break;
        }
        case 8: {
            if (Engine.sprites == null) {
                Engine.sprites = new SpriteSheet[13];
            }
            break;
        }
        case 9: {
            loadSprite("ms", 12, Resources.msTable, 6, 3, true, false);
            break;
        }
        case 10: {
            loadSprite("ms", 12, Resources.msTable, 8, 4, false, false);
            break;
        }
        case 11: {
            loadSprite("ms", 12, Resources.msTable, 10, 5, false, true);
            break;
        }
        case 12: {
            BattleMap.menuAnim = new SpriteAnimator(0, 5);
            BattleMap.menuAnim.play((short)1);
            break;
        }
        case 13: {
            System.gc();
            break;
        }
        default: {
            try {
                Thread.sleep(1L);
            }
            catch (Exception ex) {}
            break;
        }
        }
        
        return advanceLoadStep();
    }
    
    private static boolean runMenuUnload() {
        // With a count of 5, steps 0 to 5 run: free sheet 9's players, reload the menu sheets,
        // then idle.
        switch (Engine.loadStep) {
        case 0: {
            releaseWrestlerImages();
            break;
        }
        case 1: {
            loadMenuSprites();
            break;
        }
        case 2: {
            break;
        }
        case 3: {
            break;
        }
        case 4: {
            break;
        }
        default: {
            try {
                Thread.sleep(1L);
            }
            catch (Exception ex) {}
            break;
        }
        }

        return advanceLoadStep();
    }
    
    private static boolean runSceneLoad() {
        // Scene loader for state 53. Errors from resetResources are ignored so the remaining steps
        // still run. Step 3 creates the two unit slots only if they are missing, but always sets
        // frame 0 looping.
        switch (Engine.loadStep) {
        case 0: {
            try {
                Resources.resetResources();
            }
            catch (Throwable t) {}
            Resources.setLoaded(true);
            Engine.scene = null;
            Engine.scene = new Settings();
            break;
        }
        case 1: {
            Resources.selectLayer(2);
            Tables.loadUnitTables();
            break;
        }
        case 2: {
            if (Engine.sprites[12] == null) {
                // Opens the "mw" table and closes it in the same call; sheet 12 then gets nine
                // players.
                createSprite("mw", 11, Resources.mwTable, 0, 12, true, true, false);
                Engine.sprites[12].allocatePlayers(9);
            }
            break;
        }
        case 3: {
            if (Tables.units == null) {
                Tables.units = new SpriteSlot[2];
            }
            if (Tables.units[0] == null) {
                Tables.units[0] = new SpriteSlot(12, 7);
            }
            Tables.units[0].setFrameLooped(0, true);
            if (Tables.units[1] == null) {
                Tables.units[1] = new SpriteSlot(12, 8);
            }
            Tables.units[1].setFrameLooped(0, true);
            break;
        }
        case 4: {
            Tables.resetPlayerLook();
            break;
        }
        default: {
            try {
                Thread.sleep(1L);
            }
            catch (Exception ex) {}
            break;
        }
        }
        
        return advanceLoadStep();
    }
    
    private static boolean runHudLoad() {
        // HUD loader for state 70 with 25 steps. Steps 3 to 18 load the sixteen "ci" clips one per
        // tick, and each opens and closes the reader, which keeps every tick short. Step 19
        // applies a pending save, steps 20 and 21 restore the menu sheets, and 22 to 25 only
        // sleep.
        switch (Engine.loadStep) {
        case 0: {
            Resources.resetResources();
            break;
        }
        case 1: {
            Resources.selectLayer(2);
            break;
        }
        case 2: {
            if (Settings.backImages == null) {
                Settings.backImages = new ImageSet[16];
            }
            break;
        }
        case 3: {
            Settings.backImages[0] = loadClip("ci", 16, Resources.ciTable, 0, true, true, false);
            break;
        }
        case 4: {
            Settings.backImages[1] = loadClip("ci", 16, Resources.ciTable, 1, true, true, false);
            break;
        }
        case 5: {
            Settings.backImages[2] = loadClip("ci", 16, Resources.ciTable, 2, true, true, false);
            break;
        }
        case 6: {
            Settings.backImages[3] = loadClip("ci", 16, Resources.ciTable, 3, true, true, false);
            break;
        }
        case 7: {
            Settings.backImages[4] = loadClip("ci", 16, Resources.ciTable, 4, true, true, false);
            break;
        }
        case 8: {
            Settings.backImages[5] = loadClip("ci", 16, Resources.ciTable, 5, true, true, false);
            break;
        }
        case 9: {
            Settings.backImages[6] = loadClip("ci", 16, Resources.ciTable, 6, true, true, false);
            break;
        }
        case 10: {
            Settings.backImages[7] = loadClip("ci", 16, Resources.ciTable, 7, true, true, false);
            break;
        }
        case 11: {
            Settings.backImages[8] = loadClip("ci", 16, Resources.ciTable, 8, true, true, false);
            break;
        }
        case 12: {
            Settings.backImages[9] = loadClip("ci", 16, Resources.ciTable, 9, true, true, false);
            break;
        }
        case 13: {
            Settings.backImages[10] = loadClip("ci", 16, Resources.ciTable, 10, true, true, false);
            break;
        }
        case 14: {
            Settings.backImages[11] = loadClip("ci", 16, Resources.ciTable, 11, true, true, false);
            break;
        }
        case 15: {
            Settings.backImages[12] = loadClip("ci", 16, Resources.ciTable, 12, true, true, false);
            break;
        }
        case 16: {
            Settings.backImages[13] = loadClip("ci", 16, Resources.ciTable, 13, true, true, false);
            break;
        }
        case 17: {
            Settings.backImages[14] = loadClip("ci", 16, Resources.ciTable, 14, true, true, false);
            break;
        }
        case 18: {
            Settings.backImages[15] = loadClip("ci", 16, Resources.ciTable, 15, true, true, false);
            break;
        }
        case 19: {
            if (Settings.pendingSave) {
                Tables.saveRecord(Tables.recordFighter);
                applyRecordFighter(Tables.recordFighter);
                Settings.pendingSave = false;
            }
            break;
        }
        case 20: {
            releaseWrestlerImages();
            break;
        }
        case 21: {
            loadMenuSprites();
            break;
        }
        default: {
            try {
                Thread.sleep(1L);
            }
            catch (Exception ex) {}
            break;
        }
        }
        
        return advanceLoadStep();
    }
    
    private static boolean runIntroLoad() {
        // Intro loader for state 54 with 10 steps. Steps 0 to 5 do work and 6 to 10 sleep. The
        // unit image at step 4 needs Tables.units from the scene loader.
        switch (Engine.loadStep) {
        case 0: {
            Resources.resetResources();
            Resources.setLoaded(true);
            Settings.backImages = null;
            Resources.setStage(2);
            break;
        }
        case 1: {
            if (Settings.borderImages == null) {
                Settings.borderImages = new ImageSet[5];
            }
            break;
        }
        case 2: {
            // loadClips reads five clips in one open-close pass; loadSprite then opens the
            // "intros" table itself and closes it.
            loadClips("introi", 5, Resources.introiTable, Settings.borderImages);
            loadSprite("intros", 2, Resources.introsTable, 0, 11, true, true);
            break;
        }
        case 3: {
            if (Settings.pendingSave) {
                Tables.saveRecord(Tables.recordFighter);
                Settings.pendingSave = false;
            }
            break;
        }
        case 4: {
            Tables.units[1].loadImage("mw", 11, Resources.mwTable, Tables.opponentLook, Tables.sideBIndex);
            break;
        }
        case 5: {
            Settings.resetSession();
            break;
        }
        default: {
            try {
                Thread.sleep(1L);
            }
            catch (Exception ex) {}
            break;
        }
        }

        return advanceLoadStep();
    }
    
    private static boolean runGameLoad() {
        // Game loader for state 60 with 30 steps. Step 0 frees intro and menu assets before step 1
        // creates sheet 9. Through the default branch, steps 3 to 9 load side A types 0 to 6 and
        // steps 10 to 16 load side B types 0 to 6. Steps 28 and 29 both call resetSession, and
        // step 30 only sleeps.
        switch (Engine.loadStep) {
        case 0: {
            Resources.resetResources();
            Settings.borderImages = null;
            Engine.sprites[11] = null;
            Tables.releaseUnits();
            
            releaseMenuSheets();
            break;
        }
        case 1: {
            if (Engine.sprites[9] == null) {
                createSprite("ws", 13, Resources.wsTable, 0, 9, true, true, true);
                Engine.sprites[9].allocatePlayers(2);
            }
            break;
        }
        case 2: {
            Tables.units[0] = new SpriteSlot(9, 0);
            Tables.units[0].setFrameLooped(4, true);
            Tables.units[1] = new SpriteSlot(9, 1);
            Tables.units[1].setFrameLooped(4, true);
            break;
        }
        case 17: {
            if (!Settings.loadedFlag) {
                int baseIndex = Settings.baseIndex;
                if (Settings.running) {
                    // Rounds down to a multiple of 15 and adds battleMode: base 37 with
                    // battleMode 2 gives 32.
                    baseIndex = Settings.baseIndex / 15 * 15 + Settings.battleMode;
                }
                Settings.setupLevel(baseIndex);
            }
            break;
        }
        case 18: {
            loadSprite("rs", 6, Resources.rsTable, 0, 6, true, false);
            break;
        }
        case 19: {
            loadSprite("rs", 6, Resources.rsTable, 2, 7, false, false);
            break;
        }
        case 20: {
            Settings.cursorAnim = new SpriteAnimator(0, 7);
            Settings.cursorAnim.play((short)0);
            break;
        }
        case 21: {
            loadSprite("rs", 6, Resources.rsTable, 4, 8, false, true);
            break;
        }
        case 22: {
            Settings.resultAnim = new SpriteAnimator(0, 6);
            Settings.resultAnim.play((short)0);
            Settings.resultAnim.looping = false;
            break;
        }
        case 23: {
            if (Settings.battleMode == 2) {
                loadSpritePair("ws", 13, Resources.wsTable, 11, 10, true, true, true);
                Settings.thirdSlot = new SpriteSlot(10, 0);
            }
            break;
        }
        case 24: {
            Tables.loadRules();
            break;
        }
        case 25: {
            BitTableDecoder.load();
            break;
        }
        case 26: {
            // Initial actions and side setup run only on the first load; loaded is set afterwards,
            // so a later load skips them.
            if (!Settings.loadedFlag) {
                Tables.executeAction(0, 3);
                Tables.executeAction(1, 3);
            }
            if (!Settings.loadedFlag) {
                Tables.resetFacings();
            }
            Settings.loadedFlag = true;
            break;
        }
        case 27: {
            break;
        }
        case 28:
        case 29: {
            Settings.resetSession();
            break;
        }
        default: {
            if (Engine.loadStep >= 3 && Engine.loadStep < 10) {
                loadWrestlerSetA(Engine.loadStep - 3);
            }
            else if (Engine.loadStep >= 10 && Engine.loadStep < 17) {
                loadWrestlerSetB(Engine.loadStep - 10);
            }
            else {
                try {
                    Thread.sleep(1L);
                }
                catch (Exception ex) {}
            }
            break;
        }
        }


        return advanceLoadStep();
    }
    
    private static boolean runSeasonLoad() {
        // Season loader for state 61 with 16 steps, laid out like the game loader but shifted:
        // steps 2 to 8 load side A, 9 to 15 side B, and 16 sleeps.
        switch (Engine.loadStep) {
        case 0: {
            BattleMap.ready = false;
            BattleMap.locked = false;
            break;
        }
        case 1: {
            releaseMenuSheets();
            break;
        }
        default: {
            if (Engine.loadStep >= 2 && Engine.loadStep < 9) {
                loadWrestlerSetA(Engine.loadStep - 2);
            }
            else if (Engine.loadStep >= 9 && Engine.loadStep < 16) {
                loadWrestlerSetB(Engine.loadStep - 9);
            }
            else {
                try {
                    Thread.sleep(1L);
                }
                catch (Exception ex) {}
            }
            break;
        }
        }
        
        return advanceLoadStep();
    }
    
    private static void beginLoad(int newState, int steps) {
        // Called from applyNextState after the state has already changed, so the setNextState here
        // is normally ignored and only the counters reset.
        Engine.loadStep = 0;
        Engine.loadStepCount = steps;
        setNextState(newState);
    }
    
    private static boolean advanceLoadStep() {
        // Done once loadStep passes loadStepCount, so a count of N gives N+1 ticks. Each step
        // stamps the clock so load time does not swell the frame delta.
        ++Engine.loadStep;
        updateDeltaTime();
        if (Engine.loadStep > Engine.loadStepCount) {
            return true;
        }
        return false;
    }
    
    private static void loadSprite(String resName, int resBank, int[] readerTable, int blockIndex, int slotIndex, boolean reset, boolean last) {
        // Reads block blockIndex as a new sheet and block blockIndex+1 as its player into the same
        // slot. reset opens the table first, and last closes the reader afterwards.
        loadSpritePair(resName, resBank, readerTable, blockIndex, slotIndex, reset, last, false);
    }
    
    private static void loadSpritePair(String resName, int resBank, int[] readerTable, int blockIndex, int slotIndex, boolean reset, boolean last, boolean bigEndian) {
        // last closes the reader after loadSpriteInto; createSprite never closes it in this call.
        createSprite(resName, resBank, readerTable, blockIndex, slotIndex, reset, false, bigEndian);
        loadSpriteInto(resName, resBank, readerTable, blockIndex + 1, slotIndex, false, last, bigEndian);
    }
    
    public static void loadSpriteInto(String resName, int resBank, int[] readerTable, int blockIndex, int slotIndex, boolean reset, boolean last, boolean bigEndian) {
        if (reset) {
            DataReader.openTable(resName, resBank, readerTable);
        }
        DataReader.selectBlock(blockIndex);
        // sprites[slotIndex] must already hold a sheet, normally one made by createSprite.
        Engine.sprites[slotIndex].openPlayer(true, bigEndian, blockIndex);
        if (last) {
            DataReader.close();
        }
    }
    
    public static void createSprite(String resName, int resBank, int[] readerTable, int blockIndex, int slotIndex, boolean reset, boolean last, boolean local) {
        if (reset) {
            DataReader.openTable(resName, resBank, readerTable);
        }
        DataReader.selectBlock(blockIndex);
        // Replaces any sheet already in the slot.
        Engine.sprites[slotIndex] = new SpriteSheet();
        Engine.sprites[slotIndex].load();
        if (last) {
            DataReader.close();
        }
    }
    
    private static ImageSet loadClip(String resName, int resBank, int[] readerTable, int blockIndex, boolean reset, boolean last, boolean bigEndian) {
        if (reset) {
            DataReader.openTable(resName, resBank, readerTable);
        }
        DataReader.selectBlock(blockIndex);
        ImageSet imageSet = new ImageSet();
        imageSet.loadFrames(true, bigEndian);
        if (last) {
            DataReader.close();
        }
        
        return imageSet;
    }
    
    private static void loadClips(String resName, int resBank, int[] readerTable, ImageSet[] targets) {
        // resBank is also the clip count: the first clip opens the table and the last one closes
        // it.
        for (int clipIndex = 0; clipIndex < resBank; ++clipIndex) {
            boolean reset = false;
            boolean last = false;
            if (clipIndex == 0) {
                reset = true;
                last = false;
            } else if (clipIndex == resBank - 1) {
                last = true;
            }
            targets[clipIndex] = loadClip(resName, resBank, readerTable, clipIndex, reset, last, false);
        }
    }
    
    private static void renderLoading(Graphics g) {
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        
        if (Engine.sprites[2] != null) {
            int x = Engine.screenWidth - Engine.sprites[2].getPartWidth(0) >> 1;
            int y = Engine.screenHeight - Engine.sprites[2].getPartHeight(0) >> 1;
            Engine.sprites[2].drawGroup(g, 0, x, y, 0, true);
        }
        
        if (Resources.softKeysShown) {
            Resources.setFont(0);
            Resources.drawString(g, 318, Engine.screenWidth - 1, Engine.screenHeight - 1 - 4, 40);
        }
        
        // With a width of 128, the bar spans 2 to 126. At step 8 of 16, fillWidth is 126*8/16 =
        // 63, so 4-pixel squares are drawn at x = 2, 6, …, 62, sixteen in all.
        int barWidth = Engine.screenWidth - 4;
        int barStart = (Engine.screenWidth - barWidth) / 2;
        int barEnd = barStart + barWidth;
        int fillWidth = barEnd * Engine.loadStep / Engine.loadStepCount;
        g.setColor(0xFFFFFF);
        for (int x = barStart; x <= fillWidth; x += 4) {
            g.fillRect(x, Engine.screenHeight - 1 - 4, 4, 4);
        }
    }
    
    public static void releaseScene() {
        // The rule arrays are cleared entry by entry only while Tables.ruleCounts is non-null; the
        // other references are dropped in any case before a collection.
        Settings.bgSprite = null;
        Settings.fgSprite = null;
        Settings.titleSprite = null;
        Settings.cursorSprite = null;
        Settings.thirdSlot = null;
        Settings.resultAnim = null;
        Settings.cursorAnim = null;

        if (Tables.ruleCounts != null) {
            for (int index = 0; index < Tables.ruleCount; ++index) {
                Tables.unitRules[index] = null;
            }
            Tables.unitRules = null;
        }
        Tables.ruleCounts = null;
        Tables.sideRuleSet = null;
        Tables.sideRuleFlags = null;
        System.gc();
    }

    public static void releaseSprites() {
        // Frees the sheets in slots 6 to 8 that runGameLoad fills with the "rs" data.
        Engine.sprites[7] = null;
        Engine.sprites[8] = null;
        Engine.sprites[6] = null;
    }
    
    private static void initInput() {
        keyCount = keyCodeTable.length;
        keyTimes = new long[keyCount];
        codeEntryEnabled = true;
        codeModulus = 1;
        pendingCodeFlags = 0;
        codeBuffer = 0;
        // codeModulus becomes 10000, so codeBuffer keeps only the last four digits typed.
        for (int i = 0; i < 4; i++) {
            codeModulus *= 10;
        }
        lastKeyCode = -1;
    }
    
    private static void tickInput() {
        // When a key arrived in pressed or 200 ms have passed, the held keys are copied into
        // heldAccum, so a key held down shows up there about every 200 ms. While resetCountdown is
        // positive, all input is discarded for that many ticks, and clearKeys follows on
        // the last one.
        if (Engine.pressed != 0L || System.currentTimeMillis() - lastInputTime > 200L) {
            Engine.heldAccum |= Engine.held;
            lastInputTime = System.currentTimeMillis();
        }
        
        if (resetCountdown > 0) {
            --resetCountdown;
            Engine.held = 0L;
            Engine.pressed = 0L;
            Engine.released = 0L;
            if (resetCountdown == 0) {
                clearKeys();
            }
        }
    }
    
    private static void clearFrameKeys() {
        Engine.pressedNew = 0L;
        Engine.releasedNew = 0L;
        Engine.heldAccum = 0L;
        Engine.longPressed = 0L;
        // If the last key pressed is one of backKeys, it is forced up at frame end, which sets its
        // released bit for the next frame.
        for (int index = 0; index < backKeys.length; ++index) {
            if (backKeys[index] == lastKeyCode) {
                releaseKey(lastKeyCode);
                lastKeyCode = -1;
                break;
            }
        }
        // Each set bit of softKeyMask releases every key code in the matching table row.
        long softDirty = softKeyMask;
        for (int index = 0; index < 32; ++index) {
            if ((softDirty & 0x1L) != 0x0L) {
                for (int j = 0; j < Engine.keyCodeTable[index].length; ++j) {
                    releaseKey(Engine.keyCodeTable[index][j]);
                }
            }
            softDirty >>= 1;
        }
    }
    
    public static void clearKeys() {
        Engine.pressedNew = 0L;
        Engine.pressed = 0L;
        Engine.released = 0L;
        Engine.releasedNew = 0L;
        Engine.held = 0L;
        Engine.heldAccum = 0L;
        lastInputTime = System.currentTimeMillis();
    }
    
    private static void releaseKey(int keyCode) {
        setKeyReleased(keyCode, true);
    }
    
    private static synchronized void setKeyReleased(int keyCode, boolean updateMask) {
        long mask;
        // Unmapped codes are ignored. With updateMask false, only the held bit is cleared.
        if ((mask = keyBit(keyCode)) == 0L) {
            return;
        }
        Engine.held &= ~mask;
        if (updateMask) {
            Engine.released |= mask;
        }
    }
    
    public final void keyPressed(int keyCode) {
        // MIDP delivers this on its event thread while the loop runs; the handler only ORs bits
        // into the shared masks.
        lastKeyCode = keyCode;
        handleKeyCode(keyCode);
    }
    
    private static synchronized void handleKeyCode(int keyCode) {
        // Code 0 is rejected first because every padding row of keyCodeTable holds 0.
        if (keyCode == 0) {
            return;
        }
        long mask;
        if ((mask = keyBit(keyCode)) == 0L) {
            return;
        }
        // Цифровые клавиши 0-9 набирают чит-код из последних четырёх цифр
        if (codeEntryEnabled && mask >= 1L && mask <= 512L) {
            // Pressing 9, 1, 2, 3, 4 gives 9, 91, 912, 9123, then 91234 % 10000 = 1234, which sets
            // flag 0x8 and clears the buffer.
            codeBuffer *= 10;
            codeBuffer += keyIndexOf(mask) - keyIndexOf(1L);
            codeBuffer %= codeModulus;
            switch (codeBuffer) {
                case 1231: {
                    pendingCodeFlags |= 0x1;
                    codeBuffer = 0;
                    break;
                }
                case 1232: {
                    pendingCodeFlags |= 0x2;
                    codeBuffer = 0;
                    break;
                }
                case 1233: {
                    pendingCodeFlags |= 0x4;
                    codeBuffer = 0;
                    break;
                }
                case 1234: {
                    pendingCodeFlags |= 0x8;
                    codeBuffer = 0;
                    break;
                }
                case 1235: {
                    pendingCodeFlags |= 0x10;
                    codeBuffer = 0;
                    break;
                }
                case 1236: {
                    pendingCodeFlags |= 0x20;
                    codeBuffer = 0;
                    break;
                }
                case 1237: {
                    pendingCodeFlags |= 0x40;
                    codeBuffer = 0;
                    break;
                }
                case 1238: {
                    pendingCodeFlags |= 0x80;
                    codeBuffer = 0;
                    break;
                }
            }
        }
        
        // Digits also count as ordinary presses after feeding the code buffer.
        Engine.held |= mask;
        Engine.pressed |= mask;
    }
    
    private static long keyBit(int keyCode) {
        // Scans every row, so a code that appears in several rows gets several bits; an unmapped
        // code gives 0.
        long mask = 0L;
        for (int index = 0; index < keyCodeTable.length; ++index) {
            for (int j = 0; j < keyCodeTable[index].length; ++j) {
                if (keyCodeTable[index][j] == keyCode) {
                    mask |= 1L << index;
                }
            }
        }
        return mask;
    }
    
    public final void keyReleased(int keyCode) {
        // The key is released before the pause check. While paused, releasing key mask 32 resumes
        // through restoreState.
        releaseKey(keyCode);
        long mask;
        if ((mask = keyBit(keyCode)) == 0L) {
            return;
        }
        if ((Engine.stateFlags & FLAG_PAUSED) == FLAG_PAUSED) {
            if ((mask & selectMask(32L, 32L)) != 0x0L) {
                restoreState();
            }
            return;
        }
    }
    
    private static void updateLongPress() {
        // Marks a key in longPressed when it is pressed again within 15 frames of its recorded
        // press, then clears that time so a third press starts over; otherwise it records the
        // current frame. clearFrameKeys empties longPressed every frame.
        for (int index = 0; index < keyCount; ++index) {
            long mask = 1L << index;
            if ((Engine.pressedNew & mask) != 0x0L) {
                if (frameCount - keyTimes[index] < 15L) {
                    Engine.longPressed |= mask;
                    keyTimes[index] = 0L;
                }
                else {
                    keyTimes[index] = frameCount;
                }
            }
        }
    }
    
    public static boolean anyKeyTapped() {
        return Engine.pressedNew != 0L;
    }
    
    public static boolean anyKeyHeld() {
        return Engine.held != 0L;
    }
    
    public static boolean isTapped(long mask0, long mask1) {
        // screenMode 1 uses the second mask and any other mode the first; isReleased, isHeld,
        // isLongPressed and selectMask choose the same way.
        if (screenMode == 1) {
            return (Engine.pressedNew & mask1) != 0x0L;
        }
        return (Engine.pressedNew & mask0) != 0x0L;
    }
    
    public static boolean isReleased(long mask0, long mask1) {
        if (screenMode == 1) {
            return (Engine.releasedNew & mask1) != 0x0L;
        }
        return (Engine.releasedNew & mask0) != 0x0L;
    }
    
    public static boolean isHeld(long mask0, long mask1) {
        if (screenMode == 1) {
            return (Engine.held & mask1) != 0x0L;
        }
        return (Engine.held & mask0) != 0x0L;
    }
    
    public static boolean isLongPressed(long mask0, long mask1) {
        if (screenMode == 1) {
            return (Engine.heldAccum & mask1) != 0x0L;
        }
        return (Engine.heldAccum & mask0) != 0x0L;
    }

    private static int keyIndexOf(long mask) {
        // Returns the table row of a single-bit mask, or Integer.MIN_VALUE for any other mask.
        for (int index = 0; index < keyCodeTable.length; ++index) {
            if (1L << index == mask) {
                return index;
            }
        }
        return Integer.MIN_VALUE;
    }
    
    private static long selectMask(long mode0Mask, long mode1Mask) {
        if (screenMode == 1) {
            return mode1Mask;
        }
        return mode0Mask;
    }
    
    /**
     * These defaults hold only until the constructor reads the real canvas size.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    public static int screenMode;
    private static byte screenPhase = 0;
    /**
     * In held, pressed, released and their per-frame copies, bit i stands for row i of
     * keyCodeTable.
     */
    public static long held;
    public static long pressed;
    public static long pressedNew;
    public static int keyCount;
    /**
     * Frame number of each key's last recorded press, used by updateLongPress.
     */
    public static long[] keyTimes;
    public static long longPressed;
    public static long released;
    public static long releasedNew;
    public static long heldAccum;
    private static long lastInputTime;
    private static int resetCountdown;
    private static int codeBuffer;
    private static int codeModulus;
    private static boolean codeEntryEnabled;
    private static int[] backKeys = { -6, -7 };
    private static long softKeyMask;
    /**
     * Row i lists the key codes that map to bit i. Rows 0 to 9 hold the digit codes 48 to 57, so a
     * digit's row index equals its value, which the code buffer relies on. Rows from 20 on are
     * padding.
     */
    private static final int[][] keyCodeTable = { { 48 }, { 49 }, { 50 }, { 51 }, { 52 }, { 53 }, { 54 }, { 55 }, { 56 }, { 57 }, { 35 }, { 42 }, { -6 }, { -7 }, { -5 }, { -3 }, { -4 }, { -1 }, { -2 }, { -32766 },
            { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
            { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
            { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
            { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
    public static int pendingCodeFlags;
    private static int lastKeyCode;
    public static Engine instance;
    public static boolean frameLimitEnabled = true;
    public static final int MAX_FRAME_MS = 4000;
    /**
     * Frame floor in milliseconds used while frameLimitEnabled is true.
     */
    public static final int MIN_FRAME_MS = 100;
    private static long time;
    private static long lastTime = 0L;
    /**
     * Starts as RUNNING only; the constructor adds FLAG_AUTO_PAUSE.
     */
    public static int stateFlags = Engine.FLAG_RUNNING;
    public static final int FLAG_RUNNING = 1;
    public static final int FLAG_PAUSED = 2;
    public static final int FLAG_AUTO_PAUSE = 4;
    public static final int FLAG_LOW_PRIORITY = 8;
    public static final int GC_INTERVAL_MS = 5000;
    private static long gcTimer = 0L;
    /**
     * A value of 0 disables the idle auto-pause in run.
     */
    public static short idleLimitMs;
    public static Random rand;
    public static tnawrestling midlet;
    public static Settings scene;
    public static SpriteSheet[] sprites;
    private static SpriteAnimator overlay;
    public static SpriteAnimator splash;
    public static SpriteAnimator pendingLoad;
    public static boolean isPublisherVendor;
    public static int frameCount;
    public static int state;
    public static int prevState;
    /**
     * Pending state, applied at the end of runState.
     */
    private static int nextState;
    public static int stateArg;
    public static byte[] dataBuffer;
    public static int dataPos;
    public static boolean isLandscape;
    public static long gameTimeMs;
    public static boolean cheatsEnabled;
    public static boolean confirmPressed = false;
    public static int stepTimer;
    public static int menuTimer = 0;
    /**
     * Current step of the active loader. loadStepCount must be nonzero while renderLoading divides
     * by it.
     */
    public static int loadStep;
    public static int loadStepCount;
}

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas. It runs the loop on its own thread, loads the levels and holds the game state
 * that the units share. A level file is a text of integers (see startLevel); its tile layer is
 * drawn through AnimationPlayer and its unit records become Cleanup units.
 */
final class GameScreen extends Canvas implements Runnable {

    /** Fixed-point frame delta: elapsed ms * 256 / 1000. */
    static int frameTimeMs;
    static int difficulty;
    static boolean soundEnabled = true;

    static SpriteFrame[] uiSprites = new SpriteFrame[16];
    /**
     * Byte 27 is the checkpoint's level, the short at 41 is the count of removed unit ids, and the
     * shorts from 43 are those ids. (843 - 43) / 2 leaves room for 400 ids.
     */
    static byte[] saveData = new byte[843];
    static AnimationPlayer popup;
    static AnimationPlayer[] popups = new AnimationPlayer[3];
    static int messageDelay;
    static int healthBar;

    // Level records: unitTable holds every record, templates and unitById map ids to records and
    // live units.
    static short[][] unitTable;
    static int unitCount;
    static Hashtable templates = new Hashtable();
    static Hashtable unitById = new Hashtable();
    static short nextObjectId;

    // Level size in pixels and in tiles, tile collision types and the level's boxes.
    static int mapWidth;
    static int mapHeight;
    static int tilesWide;
    static int tilesHigh;
    static int[] tileTypes = new int[256];
    static int[] boxTable = new int[0];

    static int stage;
    static int gameMode;
    static int sceneMode;
    static int screenMode;
    static int state;
    static int eventCode;
    static int checkpointLevel;
    static boolean frozen;
    static boolean editorMode;
    static boolean freeMove;
    static boolean inputLocked;
    static boolean debugDraw;

    // Fade: beginFade darkens the view over FADE_TICKS ticks, then fadeState is 1; endFade clears
    // it again over countdown ticks. tick counts ticks since either call.
    static int fadeState;
    static int tick;
    static int countdown;
    private static int fadeLevel;
    private static boolean fadingOut;
    private static final int FADE_TICKS = 8;

    // End of a level: nextScreen 2 leaves it, setPanel shows the end panel before that.
    static int nextScreen;
    static boolean needsRedraw;
    static int endTimer;
    private static int panel = -1;

    // Scripts of the level: each has an id and steps of (wait ms, id of the unit to activate).
    // scriptFlags bit 1 = known (added), bit 2 = run again when done; triggerFlags bit 1 =
    // disabled, bit 4 = already fired. scriptRunning is true while any script runs.
    static int[] scriptPositions = new int[0];
    static int[] scriptFlags = new int[0];
    static int[] triggerFlags = new int[0];
    static boolean scriptRunning;
    private static int[] scriptIds = new int[0];
    private static int[][] scriptSteps = new int[0][];
    private static int[] scriptWaits = new int[0];

    static int level;
    private static int levelCount;
    private static int music = -1;

    private static final int SPARE_RECORDS = 200;
    private static final int TICK_MS = 66;

    private final MIDlet midlet;
    private final Display display;
    private Thread loop;
    private long lastTime;

    GameScreen(MIDlet m, Display d) {
        midlet = m;
        display = d;
        setFullScreenMode(true);
    }

    /**
     * Loads the sprite sheets, the state tables and the sounds once, then starts the level that the
     * stored checkpoint names, from that checkpoint, or else the first level.
     */
    void init() {
        if (display != null)
            display.setCurrent(this);
        beginLoading("spr");
        for (int i = 0; i < uiSprites.length; i++) {
            byte[] data = Engine.loadData(i);
            if (data != null)
                uiSprites[i] = new SpriteFrame(Engine.parseInts(data));
        }
        // The state tables come in two files, heroes (tbl0) and the other kinds (tbl1), each a row
        // count and rows: joined, the counts add up.
        beginLoading("tbl");
        // Both table files must be present: a null from loadData fails in parseInts.
        int[] heroes = Engine.parseInts(Engine.loadData(0));
        int[] others = Engine.parseInts(Engine.loadData(1));
        // One int shorter because the second file's leading row count is dropped. For example,
        // counts 2 and 3 become a single leading 5.
        int[] tables = new int[heroes.length + others.length - 1];
        System.arraycopy(heroes, 0, tables, 0, heroes.length);
        System.arraycopy(others, 1, tables, heroes.length, others.length - 1);
        tables[0] += others[0];
        AnimIds.load(tables);
        beginLoading("lvl");
        // Levels are counted by probing "/lvl0", "/lvl1", ... up to the first missing index, so a
        // gap ends the count.
        while (Engine.loadData(levelCount) != null)
            levelCount++;
        endLoading();
        SoundPlayer.allocate(2);
        for (int i = 0; i < 2; i++)
            SoundPlayer.load("snd", i);
        AnimationPlayer.initTables(0, 0, 0, 0);
        Engine.running = true;
        Cleanup.loadSaveData();
        // readByte sign-extends, so the -1 stored after a completed level gives -1, and max turns
        // it into level 0.
        startLevel(Math.max(readByte(saveData, 27), 0));
    }

    /** Shows the canvas and (re)starts the loop; the game goes on where it was. */
    void resume() {
        if (display != null)
            display.setCurrent(this);
        frozen = false;
        Engine.running = true;
        // Only one loop thread: a second resume while running starts nothing new.
        if (loop == null) {
            lastTime = System.currentTimeMillis();
            loop = new Thread(this);
            loop.start();
        }
        if (music >= 0)
            SoundPlayer.play(music, 1, 0);
    }

    /** Stops the loop and the music. */
    void pause() {
        frozen = true;
        Thread t = loop;
        // Clearing loop ends run's while condition; join waits for the current tick to finish.
        // Joining is skipped on the loop thread itself, since a thread cannot wait for itself.
        loop = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
        SoundPlayer.stop(music);
    }

    public void run() {
        while (loop == Thread.currentThread() && Engine.running) {
            long now = System.currentTimeMillis();
            int ms = (int) (now - lastTime);
            lastTime = now;
            // A long stall is capped at 200 ms, so units move by at most 200 ms worth in one tick.
            update(ms > 200 ? 200 : ms);
            repaint();
            serviceRepaints();
            // The sleep fills the rest of the 66 ms tick, but lasts at least 5 ms even when the
            // tick overran.
            long rest = TICK_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        // A resume may already have started a newer thread; only a loop that is still current
        // clears the field.
        if (loop == Thread.currentThread())
            loop = null;
        // Engine.running is false only after shutdown, so pause (which keeps it true) never
        // destroys the MIDlet.
        if (!Engine.running && midlet != null)
            midlet.notifyDestroyed();
    }

    /**
     * One tick: time values, units, camera, scripts, fade, popups and the end of the level.
     */
    static void update(int ms) {
        Engine.elapsed = ms;
        // 66 ms gives 66 * 256 / 1000 = 16. Anything under 4 ms gives 0.
        frameTimeMs = ms * 256 / 1000;
        Engine.tickCount++;
        tick++;
        if (fadingOut) {
            if (++fadeLevel >= FADE_TICKS)
                fadeState = 1;
        } else if (countdown > 0) {
            // The divisor is fixed at 10, so endFade(10) steps fadeLevel 7, 6, 4, 4, 3, 2, 1, 0,
            // 0, 0 from FADE_TICKS 8.
            fadeLevel = FADE_TICKS * --countdown / 10;
            if (countdown == 0)
                fadeState = 0;
        }
        inputLocked = fadingOut;
        // Runtime spawns append records; the table grows before it can fill up.
        if (unitCount + 32 > unitTable.length) {
            short[][] table = new short[unitTable.length * 2][];
            System.arraycopy(unitTable, 0, table, 0, unitCount);
            unitTable = table;
        }
        Cleanup.updateActiveUnits(false);
        Cleanup.updateSprites();
        Cleanup.recordHistory();
        // A unit that moved the player at once (Engine.syncView) has the camera jump there too.
        if (Engine.viewDirty) {
            Engine.viewDirty = false;
            Cleanup.cameraZone.setFlag(16777216);
        }
        Cleanup.updateCamera();
        runScripts();
        if (messageDelay > 0 && --messageDelay == 0) {
            for (int i = 0; i < popups.length; i++)
                popups[i] = null;
        }
        // Latched only after units and scripts have read this tick's presses.
        Engine.latchInput();
        if (nextScreen == 2) {
            // Death restarts the level (from its checkpoint when one was touched); the goal
            // leaves the level's checkpoint behind, in the store too, and starts the next level.
            String[] stores = RecordStore.listRecordStores();
            if (Cleanup.playerHealth > 0 && stores != null) {
                // -1 matches no level index, so the next startLevel does not resume from a
                // checkpoint.
                writeValue(saveData, 27, -1);
                Engine.save(stores[0], saveData);
            }
            // The modulo wraps the last level back to level 0.
            startLevel(Cleanup.playerHealth <= 0 ? level : (level + 1) % levelCount);
        }
    }

    /**
     * Level file: stage gameMode sceneMode music tileSheet, width height (tiles), count and
     * (tile type) pairs, width*height tile bytes (255 empty), count and boxes (x1 y1 x2 y2),
     * count and scripts (id steps, then steps * (wait unitId)), count and unit records (length,
     * then the record's shorts).
     */
    static void startLevel(int index) {
        state = 12;
        level = index;
        beginLoading("lvl");
        int[] d = Engine.parseInts(Engine.loadData(index));
        endLoading();
        int p = 0;
        stage = d[p++];
        gameMode = d[p++];
        sceneMode = d[p++];
        int song = d[p++];
        SpriteFrame tileSheet = uiSprites[d[p++]];
        tilesWide = d[p++];
        tilesHigh = d[p++];
        // Tiles are 12 pixels square.
        mapWidth = tilesWide * 12;
        mapHeight = tilesHigh * 12;
        tileTypes = new int[256];
        // Pairs of (tile index, collision type); indices not listed keep type 0.
        for (int n = d[p++]; n > 0; n--, p += 2)
            tileTypes[d[p]] = d[p + 1];
        byte[] tiles = new byte[tilesWide * tilesHigh];
        // Layer 0 is the whole picture, drawn through a buffer that nothing clears: a cell with
        // nothing solid (type 0, 255 included) holds the sky tile, so it shows the sky.
        for (int i = 0; i < tiles.length; i++, p++)
            tiles[i] = (byte) (tileTypes[d[p]] == 0 ? SpriteFrame.SKY_MODULE : d[p]);
        byte[] header = new byte[4];
        // The sheet header is two big-endian shorts: width, then height in tiles.
        writeShort(header, 0, tilesWide);
        writeShort(header, 2, tilesHigh);
        AnimationPlayer.clearSlot(0);
        AnimationPlayer.loadSheet(0, header, tiles, null, tileSheet, 0, 0, 0, 0);
        boxTable = new int[d[p++] * 4];
        for (int i = 0; i < boxTable.length; i++)
            boxTable[i] = d[p++];
        int n = d[p++];
        scriptIds = new int[n];
        scriptSteps = new int[n][];
        scriptPositions = new int[n];
        scriptFlags = new int[n];
        triggerFlags = new int[n];
        scriptWaits = new int[n];
        for (int i = 0; i < n; i++) {
            scriptIds[i] = d[p++];
            scriptSteps[i] = new int[d[p++] * 2];
            for (int j = 0; j < scriptSteps[i].length; j++)
                scriptSteps[i][j] = d[p++];
            // A position of -1 means not running.
            scriptPositions[i] = -1;
        }
        scriptRunning = false;

        // Old units go before the new tables exist, so their release touches nothing new.
        Cleanup.releaseAll();
        unitById = new Hashtable();
        templates = new Hashtable();
        n = d[p++];
        unitTable = new short[n + SPARE_RECORDS][];
        unitCount = 0;
        nextObjectId = 0;
        Cleanup.loadSaveData();
        // Resume only when the stored checkpoint names this very level.
        boolean resume = readByte(saveData, 27) == index;
        int removed = resume ? readShort(saveData, 41) : 0;
        for (int i = 0; i < n; i++) {
            short[] rec = new short[d[p++]];
            for (int j = 0; j < rec.length; j++)
                rec[j] = (short) d[p++];
            // Ids are taken past every record, removed ones included, so later spawns never reuse
            // an id from the file.
            if (rec[1] >= nextObjectId)
                nextObjectId = (short) (rec[1] + 1);
            // Saved as removed at this checkpoint: left out of both the table and templates.
            if (isRemoved(rec[1], removed))
                continue;
            unitTable[unitCount++] = rec;
            // Templates are keyed by the record id, rec[1].
            templates.put(new Integer(rec[1]), rec);
        }
        checkpointLevel = index;
        screenMode = 0;
        nextScreen = 0;
        panel = -1;
        fadeState = 0;
        fadingOut = false;
        fadeLevel = 0;
        countdown = 0;
        popup = null;
        for (int i = 0; i < popups.length; i++)
            popups[i] = null;
        Cleanup.defaultZone = null;
        // A fresh start uses its checkpoints anew; a restart keeps the ones already used.
        if (!resume) {
            Cleanup.usedCheckpointCount = 0;
            for (int i = 0; i < Cleanup.usedCheckpoints.length; i++)
                Cleanup.usedCheckpoints[i] = -1;
        }
        Cleanup.resetGame();
        // Heroes first, kind 2 before kind 1 (in a top-down level kind 1 then takes the player
        // over and kind 2 follows it); the other kinds read the player once they update.
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < unitCount; i++) {
                short[] rec = unitTable[i];
                if ((rec[0] == 2 ? 0 : rec[0] == 1 ? 1 : 2) == pass)
                    Cleanup.register(Cleanup.create(rec));
            }
        }
        // A platform level starts with the kind-2 hero; in a top-down level the hero that set-up
        // made the player keeps control. A checkpoint then puts the saved hero back in place.
        if (gameMode != 1)
            Cleanup.startGame();
        if (resume)
            Cleanup.restoreCheckpoint();
        // Set after restoreCheckpoint, so the camera starts on the restored player.
        Cleanup.cameraTarget = Cleanup.player;
        Cleanup.updateActiveUnits(true);
        Cleanup.updateCamera();
        state = 0;
        // The same song is not stopped, but play is still called.
        if (music != song && music >= 0)
            SoundPlayer.stop(music);
        music = song;
        SoundPlayer.play(music, 1, 0);
    }

    private static boolean isRemoved(int id, int removed) {
        for (int i = 0; i < removed; i++) {
            // Removed ids are shorts at 43, 45, 47, and so on.
            if (readShort(saveData, 43 + (i << 1)) == id)
                return true;
        }
        return false;
    }

    protected void paint(Graphics g) {
        Engine.graphics = g;
        int w = Config.screenWidth;
        int h = Config.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(SpriteFrame.SKY_COLOR);
        // The sky fills only the 156-pixel view between the bands; the bands are painted later on
        // top.
        g.fillRect(0, 24, w, h - 48);
        AnimationPlayer.drawSheet(g, 0, 24, 0);
        Cleanup.drawSprites();
        Cleanup.drawHidden();
        // Reset because unit drawing may have narrowed the clip.
        g.setClip(0, 0, w, h);
        if (fadeLevel > 0) {
            // Curtains from top and bottom: at fadeLevel 8, (204 - 48) * 8 / 8 / 2 = 78 px each,
            // covering the whole view; at 4, 39 px each.
            int cover = (h - 48) * fadeLevel / FADE_TICKS / 2;
            g.setColor(0);
            g.fillRect(0, 24, w, cover);
            g.fillRect(0, h - 24 - cover, w, cover);
        }
        drawBands(g, w, h);
        if (popup != null) {
            popup.draw();
            // Popups advance while painting, by the length of the last tick.
            popup.advance(Engine.elapsed);
            if (popup.isFinished())
                popup = null;
        }
        for (int i = 0; i < popups.length; i++) {
            if (popups[i] != null) {
                popups[i].draw();
                popups[i].advance(Engine.elapsed);
            }
        }
        if (panel >= 0) {
            g.setColor(0x202020);
            g.fillRect(w / 4, h / 2 - 20, w / 2, 40);
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(Cleanup.coins), w / 2, h / 2 - 6, Graphics.TOP | Graphics.HCENTER);
        }
        needsRedraw = false;
    }

    /** Top band: health, coins, bombs, keys. Bottom band: bonuses, exits and the health bar. */
    private static void drawBands(Graphics g, int w, int h) {
        g.setColor(0x101010);
        g.fillRect(0, 0, w, 24);
        g.fillRect(0, h - 24, w, 24);
        g.setColor(0xE02020);
        for (int i = 0; i < Cleanup.playerHealth; i++)
            g.fillRect(4 + i * 10, 8, 8, 8);
        g.setColor(0xFFFFFF);
        g.drawString(new StringBuffer().append(Cleanup.coins).append(' ').append(Cleanup.bombs).append(' ')
                .append(Cleanup.coinsTotal).toString(), w - 4, 4, Graphics.TOP | Graphics.RIGHT);
        g.drawString(new StringBuffer().append(Cleanup.bonusCount).append(' ').append(Cleanup.bonusTotal).append(' ')
                .append(Cleanup.exitCount).toString(), 4, h - 20, Graphics.TOP | Graphics.LEFT);
        if (healthBar > 0) {
            g.setColor(0x20E020);
            // The bar is capped at 50 px wide.
            g.fillRect(w - 54, h - 16, healthBar > 50 ? 50 : healthBar, 8);
        }
    }

    protected void keyPressed(int keyCode) {
        int key = keyOf(keyCode);
        if (key > 0)
            Engine.keyDown(key);
        else if (keyCode == KEY_STAR)
            debugDraw = !debugDraw;
        else if (keyCode == KEY_POUND)
            freeMove = !freeMove;
    }

    protected void keyReleased(int keyCode) {
        int key = keyOf(keyCode);
        if (key > 0)
            Engine.keyUp(key);
    }

    /** Keypad 0..9 give 6..15; the arrows and fire give 1 up, 2 down, 3 left, 4 right, 5 fire. */
    private int keyOf(int keyCode) {
        // MIDP defines KEY_NUM0..KEY_NUM9 as the consecutive codes '0'..'9'.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return keyCode - KEY_NUM0 + 6;
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
            default: return 0;
        }
    }

    /** Sprite sheet of a record's kind, or -1 for kinds that draw nothing (camera zones). */
    static int sheetOf(short[] record) {
        switch (record[0]) {
            case 3: return -1;
            case 1: return 1;
            case 2: return 2;
            case 10: case 16: return 3;
            case 6: case 21: case 23: case 26: case 55: case 61: return 4;
            default: return 5;
        }
    }

    /** Index of box id in boxTable (four ints a box), or -1. */
    static int boxIndex(int id) {
        // The box index is the id itself; its four ints start at boxTable[id * 4].
        return id >= 0 && id * 4 < boxTable.length ? id : -1;
    }

    // Save blob fields: 1-byte, 2-byte and 4-byte values at fixed offsets.
    static int readByte(byte[] b, int off) {
        return Engine.readByte(b, off);
    }

    static short readShort(byte[] b, int off) {
        return Engine.readShort(b, off);
    }

    static int readInt(byte[] b, int off) {
        return Engine.readInt(b, off);
    }

    static void writeByte(byte[] b, int off, int v) {
        Engine.writeByte(b, off, v);
    }

    static void writeValue(byte[] b, int off, int v) {
        // Writes one byte only, like writeByte.
        Engine.writeByte(b, off, v);
    }

    static void writeShort(byte[] b, int off, int v) {
        Engine.writeShort(b, off, v);
    }

    static void writeInt(byte[] b, int off, int v) {
        Engine.writeInt(b, off, v);
    }

    static void beginLoading(String pack) {
        Engine.pack = pack;
    }

    static void endLoading() {
        Engine.pack = "";
    }

    static void setPanel(int p) {
        panel = p;
    }

    /** Switches between platform (0) and top-down (1) play; both heroes follow the mode. */
    static void setGameMode(int mode) {
        gameMode = mode;
        Cleanup.updateHeroesForMode();
    }

    /** The camera leaves any zone it was held in and goes back to the level's default zone. */
    static void resetFocus() {
        Cleanup.cameraZone = Cleanup.getDefaultZone();
    }

    static void beginFade(int mode) {
        fadingOut = true;
        fadeState = 0;
        tick = 0;
    }

    static void endFade(int ticks) {
        fadingOut = false;
        fadeState = 2;
        countdown = ticks;
        tick = 0;
    }

    static boolean isCameraFrozen() {
        return fadingOut;
    }

    static boolean isInputBlocked() {
        return screenMode == 3 || scriptRunning;
    }

    /** Slot of an added script, or -1. */
    static int findScript(int id) {
        int slot = findTrigger(id);
        // Bit 1 is set only by addScript, so a script that was never added is not found.
        return slot >= 0 && (scriptFlags[slot] & 1) != 0 ? slot : -1;
    }

    static void runScript(int slot) {
        scriptPositions[slot] = 0;
        scriptWaits[slot] = 0;
    }

    static void addScript(int id) {
        int slot = findTrigger(id);
        // Ids with no level script are ignored.
        if (slot >= 0) {
            scriptFlags[slot] |= 1;
            runScript(slot);
        }
    }

    /** Starts script id, or has it run again when it is already running. */
    static void triggerScript(int id) {
        int slot = findScript(id);
        if (slot < 0)
            addScript(id);
        else if (scriptPositions[slot] < 0)
            runScript(slot);
        else
            scriptFlags[slot] |= 2;
    }

    /** Index of the level script with this id, or -1. */
    static int findTrigger(int id) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id)
                return i;
        }
        return -1;
    }

    static void fireTrigger(int index) {
        triggerFlags[index] |= 4;
        triggerScript(scriptIds[index]);
    }

    static void triggerEvent(int id) {
        eventCode = id;
        int index = findTrigger(id);
        // Mask 5 is disabled (1) or already fired (4), so each trigger fires at most once.
        if (index >= 0 && (triggerFlags[index] & 5) == 0)
            fireTrigger(index);
    }

    /** Each running script activates its step's unit once the step's wait has passed. */
    private static void runScripts() {
        scriptRunning = false;
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptPositions[i] < 0)
                continue;
            scriptWaits[i] += Engine.elapsed;
            int[] steps = scriptSteps[i];
            // Several steps can run in one tick when their waits fit in it. The remainder is
            // carried over so that later steps keep their timing. A wait of 0 runs in the same
            // tick as the step before it.
            while (scriptPositions[i] * 2 < steps.length && scriptWaits[i] >= steps[scriptPositions[i] * 2]) {
                scriptWaits[i] -= steps[scriptPositions[i] * 2];
                // When no unit has the id, the step is passed over.
                Cleanup unit = Cleanup.findSprite(steps[scriptPositions[i] * 2 + 1], false);
                if (unit != null)
                    unit.activate();
                scriptPositions[i]++;
            }
            // A script with no steps ends on its first tick.
            if (scriptPositions[i] * 2 >= steps.length) {
                scriptPositions[i] = -1;
                if ((scriptFlags[i] & 2) != 0) {
                    scriptFlags[i] &= ~2;
                    runScript(i);
                }
            }
            // While any script runs, isInputBlocked reports true.
            scriptRunning |= scriptPositions[i] >= 0;
        }
    }
}

/*
 * Runs one loaded stage. loadStage parses the stage's map, event records, sprite records and
 * per-cell lists from a resource entry. update and render then drive it each frame by the static
 * state value: 0 play, 5 wait after a lost life, 6 results, 7 dialog, 8 fade-out, 9 bar wipe.
 * Sprites are reused objects from per-type pools; spawnSprite attaches one to a slot of the
 * sprites array and removeSprite frees it. As the camera crosses map cells, updateCellSprites
 * swaps the cell's sprites, while the current cell's events are tested against the hero's box to
 * start, end and tick them. Most tables are static, so loading a stage replaces them and dispose
 * drops most of them.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Level {
	/**
	 * One pool of reusable sprite objects per sprite type, indexed by type (0 to 55). A pool is
	 * built once by ensureSpritePool, and its objects are recycled by clearing their attached flag
	 * rather than being discarded.
	 */
	private static Sprite2[][] spritePools = new Sprite2[56][];
	/**
	 * One flag per fixed stage sprite (length spriteCount), set while that sprite is spawned so
	 * spawnSprite will not place it a second time; removeSprite clears it.
	 */
	private static boolean[] slotUsed;
	/**
	 * Set by activateEvent, so an event fires only on the frame the hero first overlaps its box
	 * and not again while the hero stays inside.
	 */
	private static boolean[] eventDone;
	/**
	 * Marks events that tickEvent must service every frame; only the start methods for event types
	 * 0, 4 and 6 and enableEvent set it.
	 */
	private static boolean[] eventActive;
	/**
	 * Three shorts of working state per event; their meaning depends on the event type.
	 */
	private static short[][] eventState;
	/**
	 * Every live sprite by slot. Slots below spriteCount are the stage's fixed sprites, and the
	 * 100 slots above them take dynamic ones such as shots and spawned enemies.
	 */
	public static Sprite2[] sprites;
	/**
	 * Scratch list reused by the collect, update and paint passes; activeCount tells how many
	 * entries are valid.
	 */
	private static Sprite2[] activeSprites;
	/**
	 * Sprite ids queued for spawning while two cells' id lists are compared; room for 60.
	 */
	private static short[] tmpSpriteIds = new short[60];
	/**
	 * One row per load-script entry: [0] the sprite type whose frames and pool are loaded, [1] the
	 * pool size, read as the sum of two bytes.
	 */
	private static int[][] stageScript = new int[56][2];
	/**
	 * Raw record per event. Byte 0 is the type, bytes 14 to 21 are the trigger box as four 2-byte
	 * values, and type-specific parameters start at byte 22.
	 */
	private static byte[][] eventData;
	/**
	 * Raw record per fixed stage sprite; byte 0 is its sprite type, which spawnSprite uses when no
	 * type is given.
	 */
	public static byte[][] spriteData;
	private int cellCount;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Cell the camera was in at the last update; updateCellSprites compares against it to find
	 * what changed.
	 */
	private int cellIndex;
	/**
	 * Per map cell, the event indices that are tested against the hero each play frame while the
	 * camera is in that cell.
	 */
	private static byte[][] cellSprites;
	/**
	 * Per map cell, the fixed sprite ids that belong there, stored as bytes and read back as
	 * unsigned values 0 to 255.
	 */
	private static byte[][] cellSpriteIds;
	private static int cellTriggerCount;
	public static int spriteCount;
	private static int activeCount;
	private static int scriptCount = 0;
	private static int mapSeed;
	/**
	 * Set by a checkpoint event; while true, resetStage puts the hero at spawnX/spawnY and
	 * restores the checkpoint's hero state.
	 */
	public static boolean hasSavedPosition = false;
	/**
	 * Set only when loadStage runs with op 12.
	 */
	public static int loadedLevel = -1;
	public static int state;
	/**
	 * Sprite ids spawned on every stage reset whatever the camera position; the hero is taken from
	 * slot 0 once these are placed.
	 */
	private static byte[] cellTriggers;
	private byte[][] extraData;
	public MainCanvas canvas;
	public TileMap mapView;
	public Sprite2 hero;
	/**
	 * Start tick and length for isTimerExpired, measured in MainCanvas.gameTicks.
	 */
	private int startTick;
	private int durationTicks;
	/**
	 * Chapter to go to after the results screen, taken from a transition event.
	 */
	private int nextLevel;
	/**
	 * Results screen: targets are the real totals, the Shown values count up toward them by their
	 * step on each paint, and the Done flags reveal the score, kill and rating rows in that order.
	 */
	private int scoreTarget;
	private int killTarget;
	private int ratingTarget;
	private int scoreShown;
	private int killsShown;
	private int ratingShown;
	private int scoreStep;
	private int killStep;
	private int ratingStep;
	private boolean scoreDone;
	private boolean killsDone;
	private boolean ratingDone;
	/**
	 * Per-chapter score that rates 100. For example, a score of 15000 in chapter 0 (base 20000)
	 * rates 15000 * 100 / 20000 = 75.
	 */
	private int[] levelRatingBase;
	/**
	 * Checkpoint position in the same 10-bit fixed point as sprite positions, and the hero state
	 * recorded with it.
	 */
	private int spawnX;
	private int spawnY;
	private int checkpointState;
	/**
	 * Frames left for the flash, and whether the flash replaces the map this paint.
	 */
	private int flashTimer;
	private boolean flashing;
	private int dialogX;
	private int dialogY;
	private int dialogWidth;
	private int dialogHeight;
	/**
	 * dialogLines is read in groups of four entries: a header line, two numeric entries and the
	 * body text that wrapText splits into wrappedLines.
	 */
	private int dialogIndex;
	private int dialogPhase;
	private int dialogLineIndex;
	private String[] dialogLines;
	private String[] wrappedLines;
	public int textX;
	public int textY;
	public int textLeft;
	public int textBaseY;
	public int wrapWidth;
	public int lineHeight;
	public int linesPerPage;
	/**
	 * Index of the first wrapped line shown on the current dialog page.
	 */
	private int linePage;
	/**
	 * wipeOffset and wipeSpeed drive the fade-out; the other wipe fields describe the two black
	 * bars of the state 9 wipe.
	 */
	private int wipeOffset;
	private int wipeSpeed;
	private int wipeLeft;
	private int wipeTop;
	private int wipeWidth;
	private int wipeHeight;
	private int wipeBottom;
	private int wipeVelocity;
	/**
	 * Destination for the hero when the wipe has fully closed, in fixed point.
	 */
	public int targetX;
	public int targetY;

	/**
	 * Only loadStage creates a Level; the constructor sets the results count-up steps, the dialog
	 * wrap width and the fade speed.
	 */
	private Level() {
		this.scoreStep = 1000;
		this.killStep = 10;
		this.ratingStep = 10;
		this.scoreDone = false;
		this.killsDone = false;
		this.ratingDone = false;
		this.levelRatingBase = new int[] { 20000, 10000, 20000, 10000, 10000, 15000, 15000, 30000 };
		this.spawnX = 0;
		this.spawnY = 0;
		this.wrapWidth = 60;
		this.linesPerPage = 1;
		this.wipeSpeed = 30;
	}

	public final void resetMapClip() {
		this.mapView.resetClip();
	}
	public final int getMapWidth() {
		return this.mapView.widthPx();
	}
	public final int getMapHeight() {
		return this.mapView.heightPx();
	}

	/**
	 * Tests every event listed for the current cell against the hero through updateEvent; a cell
	 * with no list does nothing.
	 */
	private final void spawnCellSprites() {
		if (cellSprites[this.cellIndex] != null) {
			for (int i = 0; i < cellSprites[this.cellIndex].length; i++) {
				this.updateEvent(cellSprites[this.cellIndex][i]);
			}
			return;
		}
	}

	/**
	 * The camera must move first so that updateCellSprites compares cell lists against the new
	 * view position.
	 */
	private final void refreshCamera() {
		this.canvas.updateCamera();
		this.updateCellSprites();
	}

	/**
	 * States 6, 7 and 8 have no case here; their progress is driven from render by renderResults,
	 * updateDialog and renderFade. In state 9 only layer-1 physics run, so other sprites stand
	 * still during the wipe.
	 */
	public final void update() {
		switch (state) {
		case 0: {
			this.spawnCellSprites();
			this.updateSprites();
			this.refreshCamera();
			return;
		}
		case 5: {
			this.updateSprites();
			this.handleWaitEnd();
			return;
		}
		case 9: {
			this.updateMovingSprites();
			this.updateWipe();
			this.refreshCamera();
		}
		}
	}

	/**
	 * The map (or the flash that replaces it) and the frame are painted first, then the state's
	 * sprites, HUD and overlay on top of them.
	 */
	public final void render(Graphics graphics) {
		this.renderMapOrDialog(graphics);
		this.renderFrame(graphics);
		switch (state) {
		case 0: {
			this.canvas.playChapterMusic();
			this.renderSprites(graphics);
			this.renderHud(graphics);
			return;
		}
		case 5: {
			this.renderSprites(graphics);
			this.renderHud(graphics);
			return;
		}
		case 6: {
			this.renderHud(graphics);
			this.renderResults(graphics);
			return;
		}
		case 7: {
			this.canvas.playChapterMusic();
			this.renderSprites(graphics);
			this.renderHud(graphics);
			this.updateDialog(graphics);
			return;
		}
		case 8: {
			this.renderSprites(graphics);
			this.renderHud(graphics);
			this.renderFade(graphics);
			return;
		}
		case 9: {
			this.renderSprites(graphics);
			this.renderHud(graphics);
			this.renderWipe(graphics);
		}
		}
	}

	private final void renderMapOrDialog(Graphics graphics) {
		if (this.flashing) {
			this.renderFlash(graphics);
			return;
		}
		this.mapView.paint(graphics);
	}

	/**
	 * Gathers every attached sprite into activeSprites and leaves the count in activeCount for
	 * renderSprites.
	 */
	private final void collectActiveSprites() {
		activeCount = 0;
		for (int i = 0; i < sprites.length; ++i) {
			Sprite2 sprite2;
			if ((sprite2 = sprites[i]) != null && sprite2.attached) {
				activeSprites[activeCount++] = sprite2;
			}
		}
	}

	/**
	 * Camera coordinates are fixed point with 10 fractional bits, so >> 10 gives pixels; for
	 * example 51200 >> 10 = 50.
	 */
	private final void renderSprites(Graphics graphics) {
		this.collectActiveSprites();
		this.sortSprites(activeSprites, activeCount);
		int camX;
		int camY;
		camX = this.canvas.cameraX >> 10;
		camY = this.canvas.cameraY >> 10;
		int i;
		for (i = 0; i < activeCount; ++i) {
			activeSprites[i].paint(graphics, camX, camY);
		}
	}

	/**
	 * Draws nothing from the HUD sheet until sprite sheet 28 is loaded. On the results screen the
	 * HUD frame is raised 2 pixels on even frames, so with a frame height of 10 it alternates
	 * between y 129 and y 127.
	 */
	private final void renderHud(Graphics graphics) {
		Sprite hud;
		if ((hud = Sprite.get(28)) != null) {
			hero.paintExtra(graphics);
			int offset = 0;
			if (state == 6 && GameMIDlet.frameCount % 2 == 0) {
				offset = -2;
			}
			hud.draw(graphics, 115, 139 - hud.getFrameHeight(7) + offset, 7);
		}
		if (state == 0) {
			renderTargetMarker(graphics);
		}
	}

	/**
	 * Rebuilds the stage from its records. It detaches every pooled object, clears the slot and
	 * event tables, spawns the always-present sprites, takes the hero from slot 0 and moves it to
	 * the checkpoint if one is saved, then resets the camera and spawns the sprites of the cell
	 * the camera starts in. cellIndex is set last, so the next updateCellSprites compares lists
	 * from this cell.
	 */
	public final void resetStage() {
		int i;
		for (i = 0; i < spritePools.length; ++i) {
			int j = 0;
			while (spritePools[i] != null && j < spritePools[i].length) {
				spritePools[i][j].attached = false;
				++j;
			}
		}
		i = 0;
		while (i < slotUsed.length) {
			slotUsed[i] = false;
			++i;
		}
		i = 0;
		while (i < eventDone.length) {
			eventDone[i] = false;
			eventState[i][0] = 0;
			eventActive[i] = false;
			++i;
		}
		i = 0;
		while (i < sprites.length) {
			sprites[i] = null;
			++i;
		}
		i = 0;
		while (i < activeSprites.length) {
			activeSprites[i] = null;
			++i;
		}
		i = 0;
		while (i < cellTriggers.length) {
			this.spawnSprite(-1, cellTriggers[i]);
			++i;
		}
		hero = sprites[0];
		if (isPositionSaved()) {
			this.restoreHeroPosition();
		}
		this.canvas.resetCamera();
		// Wrap mode must be off before the view is set, because updateCellSprites skips its cell
		// check while the map wraps.
		if (this.mapView.wrap) {
			this.mapView.wrapOff();
		}
		int camX = this.canvas.cameraX >> 10;
		int camY = this.canvas.cameraY >> 10;
		this.mapView.setView(camX, camY);
		this.mapView.resetClip();
		// Cells are numbered row by row. With a 512-pixel-wide map and 128 by 124 cells there are
		// 4 cells per row, so camera (300, 130) falls in row 1, column 2, which is cell 6.
		int cell = camY / this.cellHeight * (this.mapView.widthPx() / this.cellWidth) + camX / this.cellWidth;
		i = 0;
		int id;
		while(cellSpriteIds[cell] != null && i < cellSpriteIds[cell].length) {
			// Ids are stored as signed bytes; adding 256 restores the unsigned id, so -2 becomes
			// 254.
			if ((id = cellSpriteIds[cell][i]) < 0) {
				id = 256 + id;
			}
			this.spawnSprite(-1, id);
			++i;
		}
		this.cellIndex = cell;
		state = 0;
		this.flashing = false;
		this.canvas.shaking = false;
		this.dialogLines = null;
		this.wrappedLines = null;
		// After a checkpoint, the hero gets the state recorded there instead of the chapter
		// default.
		if (isPositionSaved()) {
			this.restoreCheckpointState();
			return;
		}
		this.configureStageHero();
	}

	/**
	 * Moves the map view to the camera, then, only when the camera has entered another cell inside
	 * the cell table, acts on the difference between the old cell's and the new cell's sprite ids.
	 * Nothing changes while the map is in wrap mode.
	 */
	public final void updateCellSprites() {
		int camX = this.canvas.cameraX >> 10;
		int camY = this.canvas.cameraY >> 10;
		this.mapView.setView(camX, camY);
		if (this.mapView.wrap) {
			return;
		}
		int cell;
		if ((cell = camY / this.cellHeight * (this.mapView.widthPx() / this.cellWidth) + camX / this.cellWidth) != this.cellIndex && cell < cellSpriteIds.length) {
			int i = 0;
			int j = 0;
			int k = 0;
			int prevId = 0;
			int nextId = 0;
			// Walk both sorted id lists: ids only in the old cell are released, ids only in the new cell are queued.
			while (cellSpriteIds[this.cellIndex] != null && cellSpriteIds[cell] != null && i < cellSpriteIds[this.cellIndex].length && j < cellSpriteIds[cell].length) {
				if ((prevId = cellSpriteIds[this.cellIndex][i]) < 0) {
					prevId += 256;
				}
				if ((nextId = cellSpriteIds[cell][j]) < 0) {
					nextId += 256;
				}
				// This id appears only in the old cell's list, so its sprite receives
				// triggerAction.
				if (prevId < nextId) {
					if (sprites[prevId] != null) {
						sprites[prevId].triggerAction();
					}
					++i;
					continue;
				}
				// This id appears only in the new cell's list, so it is queued for spawning.
				if (prevId > nextId) {
					tmpSpriteIds[k++] = (short) cellSpriteIds[cell][j++];
					if (tmpSpriteIds[k] < 0) {
						tmpSpriteIds[k] += 256;
					}
					continue;
				}
				// Both lists contain the id; the sprite stays as it is.
				++i;
				++j;
			}
			int id;
			// Old-list ids left after the shared walk are in the old cell only.
			while (cellSpriteIds[this.cellIndex] != null && i < cellSpriteIds[this.cellIndex].length) {
				if ((id = cellSpriteIds[this.cellIndex][i]) < 0) {
					id += 256;
				}
				if (sprites[id] != null) {
					sprites[id].triggerAction();
				}
				++i;
			}
			// New-list ids left after the shared walk are in the new cell only.
			while (cellSpriteIds[cell] != null && j < cellSpriteIds[cell].length) {
				if (cellSpriteIds[cell][j] != 0) {
					tmpSpriteIds[k++] = (short) cellSpriteIds[cell][j];
					if (tmpSpriteIds[k] < 0) {
						tmpSpriteIds[k] += 256;
					}
				}
				++j;
			}
			// Queued ids are spawned after the comparison. spawnSprite refuses a fixed slot whose
			// slotUsed flag is still set, so a sprite that is already live is not placed twice.
			for (int m = 0; m < k; ++m) {
				if (tmpSpriteIds[m] < 0) {
					tmpSpriteIds[m] += 256;
				}
				this.spawnSprite(-1, tmpSpriteIds[m]);
			}
			this.cellIndex = cell;
			return;
		}
	}

	/**
	 * An event activates when the hero's box overlaps the event's box and it has not yet fired;
	 * when the hero is outside a fired event, endEvent runs on each such frame. This method is
	 * called once per event listed for the current cell, so every active event is ticked that many
	 * times per frame, and not at all when the cell lists no events.
	 */
	private final void updateEvent(byte eventIndex) {
		int left = Display2.bytesToInt(eventData[eventIndex], 14, 2);
		int top = Display2.bytesToInt(eventData[eventIndex], 16, 2);
		int right = Display2.bytesToInt(eventData[eventIndex], 18, 2);
		int bottom = Display2.bytesToInt(eventData[eventIndex], 20, 2);
		if (hero.overlapsRect(left, top, right, bottom)) {
			if (!eventDone[eventIndex]) {
				this.activateEvent(eventIndex);
			}
		} else if (eventDone[eventIndex]) {
			this.endEvent(eventIndex);
		}
		for (int i = 0; i < eventDone.length; ++i) {
			this.tickEvent(i);
		}
	}

	/**
	 * With spriteType below zero, the type is read from the first byte of the sprite's data. The
	 * first inactive object in that type's pool is used. A fixed id goes in the slot equal to its
	 * index and marks it used until removeSprite. A dynamic sprite (index -1) goes in a free slot
	 * from spriteCount upward. Returns null if the pool is exhausted, no dynamic slot is free, or
	 * the fixed slot is marked used.
	 */
	public final Sprite2 spawnSprite(int spriteType, int spriteIndex) {
		Sprite2 preset = null;
		int n = 0;
		if (spriteType < 0) {
			spriteType = spriteData[spriteIndex][0];
		}
		// Scans the pool for the first object that is not attached; n equal to the pool length
		// means every object is in use.
		while (n < spritePools[spriteType].length &&
				(preset = spritePools[spriteType][n]).attached) {
			++n;
		}
		if (n < spritePools[spriteType].length) {
			if (spriteIndex < 0) {
				// Dynamic sprites take the first free slot after the stage's fixed sprites.
				for (int slot = spriteCount; slot < sprites.length; ++slot) {
					if (sprites[slot] == null) {
						// A dynamic sprite is reset, while a fixed sprite below is configured from
						// its own data record.
						sprites[slot] = preset.attachTo(this, slot);
						sprites[slot].reset();
						return preset;
					}
				}
				return null;
			}
			if (!slotUsed[spriteIndex]) {
				slotUsed[spriteIndex] = true;
				sprites[spriteIndex] = preset.attachTo(this, spriteIndex);
				sprites[spriteIndex].readData(spriteData[spriteIndex]);
				return preset;
			}
		}
		return null;
	}

	/**
	 * Does nothing for an empty slot. Dynamic slots at or above spriteCount have no slotUsed
	 * entry, hence the bounds check.
	 */
	public final void removeSprite(int index) {
		if (sprites[index] == null) {
			return;
		}
		sprites[index].attached = false;
		sprites[index] = null;
		if (index < slotUsed.length) {
			slotUsed[index] = false;
		}
	}

	/**
	 * Only type 13 has work to do when the hero leaves the event box: it removes the minion that
	 * event spawned.
	 */
	public final void endEvent(int e) {
		switch (Display2.bytesToInt(eventData[e], 0, 1)) {
		case 0: {
			return;
		}
		case 1: {
			return;
		}
		case 13: {
			this.removeMinionAt(e);
		}
		}
	}

	/**
	 * The event is marked fired before dispatch. Types 2 and 3, and any type not listed, only set
	 * that flag.
	 */
	public final void activateEvent(int e) {
		int type = Display2.bytesToInt(eventData[e], 0, 1);
		eventDone[e] = true;
		switch (type) {
		case 0: {
			this.startTimedEvent(e);
			return;
		}
		case 1: {
			this.triggerSpriteAction(e);
			return;
		}
		case 4: {
			this.enableEvent(e);
			return;
		}
		case 5: {
			this.setTargetPosition(e);
			return;
		}
		case 6: {
			this.startSpawnEvent(e);
			return;
		}
		case 7: {
			this.startCutscene(e);
			return;
		}
		case 8: {
			this.startTransition(e);
			return;
		}
		case 9: {
			this.saveCheckpoint(e);
			return;
		}
		case 10: {
			this.showLevelIntro(e);
			return;
		}
		case 11: {
			this.disableControls(e);
			return;
		}
		case 12: {
			this.enableControls(e);
			return;
		}
		case 13: {
			this.spawnMinion(e);
		}
		}
	}

	/**
	 * Only types 0 (spawner), 4 (camera lock) and 6 (wave) have per-frame work, and only while
	 * eventActive is set for them.
	 */
	public final void tickEvent(int e) {
		if (!eventActive[e]) {
			return;
		}
		switch (Display2.bytesToInt(eventData[e], 0, 1)) {
		case 0: {
			this.tickSpawner(e);
			return;
		}
		case 4: {
			this.scrollCamera(e);
			return;
		}
		case 6: {
			this.spawnWave(e);
		}
		}
	}

	/**
	 * Selection sort into ascending order by category, then by y. Lower categories and higher
	 * sprites come first, so they are painted first and appear behind the others.
	 */
	private final void sortSprites(Sprite2[] list, int count) {
		for(int i = 0; i < count - 1; i++) {
			int best = i;

			for(int j = i + 1; j < count; j++) {
				if (this.isShallower(list[j], list[best])) best = j;
			}

			if (i != best) {
				Sprite2 tmp = list[i];
				list[i] = list[best];
				list[best] = tmp;
			}
		}
	}

	/**
	 * Returns false when either sprite is null or when the two are equal in category and y, so
	 * such entries keep their relative order in each comparison.
	 */
	private boolean isShallower(Sprite2 spriteA, Sprite2 spriteB) {
		if (spriteA != null && spriteB != null) {
			if (spriteA.getCategory() < spriteB.getCategory()) {
				return true;
			} else if (spriteA.getCategory() > spriteB.getCategory()) {
				return false;
			} else {
				return spriteA.fixedY < spriteB.fixedY;
			}
		}
		return false;
	}

	/**
	 * Releases the map and the stage tables. Pools for which FrameSet.hasLoadState(i, 1) is true
	 * are kept for the next stage, while the rest are dropped.
	 */
	public final void dispose() {
		this.mapView.release();
		this.mapView = null;
		for (int i = 0; i < sprites.length; ++i) {
			sprites[i] = null;
		}
		sprites = null;
		for (int i = 0; i < activeSprites.length; ++i) {
			activeSprites[i] = null;
		}
		activeSprites = null;
		for (int i = 0; i < spritePools.length; ++i) {
			if (!FrameSet.hasLoadState(i, 1) &&
					spritePools[i] != null) {
				for (int j = 0; j < spritePools[i].length; ++j) {
					spritePools[i][j] = null;
				}
				spritePools[i] = null;
			}
		}
		for (int i = 0; i < cellSprites.length; ++i) {
			cellSprites[i] = null;
		}
		cellSprites = null;
		for (int i = 0; i < cellSpriteIds.length; ++i) {
			cellSpriteIds[i] = null;
		}
		cellSpriteIds = null;
		for (int i = 0; i < spriteData.length; ++i) {
			spriteData[i] = null;
		}
		spriteData = null;
		for (int i = 0; i < eventData.length; ++i) {
			eventData[i] = null;
		}
		eventData = null;
		eventDone = null;
		slotUsed = null;
		cellTriggers = null;
		System.gc();
	}

	/**
	 * Creates a pool only once; on later calls the existing pool is kept and the size argument is
	 * ignored.
	 */
	private static void ensureSpritePool(int pool, int size) {
		if (spritePools[pool] != null) {
			return;
		}
		spritePools[pool] = new Sprite2[size];
		for (int i = 0; i < size; ++i) {
			spritePools[pool][i] = Sprite2.create(pool, FrameSet.get(pool));
		}
	}

	/**
	 * Only step 7 does any work, loading frame set 5.
	 */
	public static final void loadStep(int step) {
		switch (step) {
		case 7: {
			FrameSet.loadFrameSet(5, 1);
		}
		}
	}

	/**
	 * Op 0 parses the stage entry and creates the Level. Op 12 records the level number. Every op
	 * then loads its slice of the sprite load script. If an exception occurs it is printed and
	 * loading stops at that point.
	 */
	public static final void loadStage(MainCanvas canvas, int levelNum, int op) {
		try {
			switch (op) {
			case 0: {
				Level stage;
				(stage = new Level()).mapView = new TileMap(128, 124);
				stage.canvas = canvas;
				byte sheetId = 0;
				InputStream stream = Display2.openEntryStream("/res/s.bin", levelNum);
				stage.cellWidth = Display2.readShort((InputStream)stream);
				stage.cellHeight = Display2.readShort((InputStream)stream);
				int read;
				// A format byte of 2 adds two bytes, the second of which selects the tile sheet;
				// otherwise the sheet stays 0.
				if ((read = stream.read()) == 2) {
					Display2.readByte(stream);
					sheetId = Display2.readByte(stream);
				}
				Display2.readByte(stream);
				byte mapKind = Display2.readByte(stream);
				mapSeed = Display2.readByte(stream);
				stage.mapView.load(mapKind, (byte)sheetId, read, mapSeed);
				scriptCount = stream.read();
				for (int i = 0; i < scriptCount; ++i) {
					stageScript[i][0] = Display2.readByte(stream);
					byte base = Display2.readByte(stream);
					// The pool size is stored as two bytes that are added together.
					stageScript[i][1] = base +  Display2.readByte(stream);
				}
				int i;
				byte count;
				eventData = new byte[count = Display2.readByte(stream)][];
				eventDone = new boolean[count];
				eventActive = new boolean[count];
				eventState = new short[count][3];
				for(i = 0; i < count; i++) {
					int len = Display2.readByte(stream);
					// Each stored record length excludes the 22 header bytes, which is why event
					// parameters start at byte 22.
					len += 22;
					eventData[i] = new byte[len];
					stream.read(eventData[i]);
				}
				spriteCount = stream.read();
				// spriteCount fixed slots plus 100 spare slots for dynamic sprites.
				sprites = new Sprite2[spriteCount + 100];
				activeSprites = new Sprite2[spriteCount + 100];
				spriteData = new byte[spriteCount][];
				slotUsed = new boolean[spriteCount];
				for(i = 0; i < spriteCount; i++) {
					int len = Display2.readByte(stream);
					len += 7;
					spriteData[i] = new byte[len];
					stream.read(spriteData[i]);
				}
				// Number of cells is rows times columns; a 248-pixel-high map with 124-pixel cells
				// and 4 cells per row gives 2 * 4 = 8.
				stage.cellCount = stage.mapView.heightPx() / stage.cellHeight * (stage.mapView.widthPx() / stage.cellWidth);
				cellSprites = new byte[stage.cellCount][];
				for(i = 0; i < stage.cellCount; i++) {
					byte len;
					if ((len = Display2.readByte(stream)) > 0) {
						cellSprites[i] = new byte[len];
						stream.read(cellSprites[i]);
					}
				}
				cellTriggerCount = Display2.readByte(stream);
				cellTriggers = new byte[cellTriggerCount];
				stream.read(cellTriggers);
				int read2;
				cellSpriteIds = new byte[stage.cellCount][];
				i = 0;
				while (i < stage.cellCount) {
					if ((read2 = stream.read()) > 0) {
						cellSpriteIds[i] = new byte[read2];
						stream.read(cellSpriteIds[i]);
					}
					++i;
				}
				// A non-zero flag byte announces an optional block of length-prefixed extra
				// records.
				if ((read2 = stream.read()) > 0) {
					short extraCount = Display2.readShort(stream);
					stage.extraData = new byte[extraCount][];
					for (i = 0; i < extraCount; ++i) {
						short extraLen = Display2.readShort(stream);
						stage.extraData[i] = new byte[extraLen];
						stream.read(stage.extraData[i]);
					}
				}
				stream.close();
				// The canvas receives the stage only after the whole entry has been read.
				canvas.level = stage;
				break;
			}
			case 12: {
				loadedLevel = levelNum;
			}
			}
			runStageScript(op, scriptCount);
			return;
		}
		catch (Exception e) {
			Exception err = e;
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Draws two frames of sheet 28 at y 0 and y 141, bordering the 124-pixel play area that starts
	 * at y 17.
	 */
	public final void renderFrame(Graphics graphics) {
		Sprite frame;
		if ((frame = Sprite.get(28)) != null) {
			frame.draw(graphics, 0, 0, 0);
			frame.draw(graphics, 0, 141, 1);
		}
	}

	/**
	 * Shots and effects come from pool 26. placeSprite sets x, allowing for the sheet-22 anchor,
	 * while y is set directly.
	 */
	public final Sprite2 spawnEffect(int flags, int angle, int speed, int ax, int ay, int cap, int x, int y, Sprite2 target) {
		PatrolEnemy shot;
		if ((shot = (PatrolEnemy)this.spawnSprite(26, -1)) != null) {
			shot.setFlags(flags);
			shot.setVelocity(angle, speed, ax, ay, cap);
			shot.setTarget(target);
			this.placeSprite(x, shot);
			shot.fixedY = y;
			return shot;
		}
		return null;
	}

	/**
	 * Aims the shot from (x, y) toward (toX, toY) at the given speed, with no target.
	 */
	public final void spawnProjectile(int flags, int ax, int ay, int speed, int x, int y, int toX, int toY) {
		PatrolEnemy shot;
		if ((shot = (PatrolEnemy)this.spawnSprite(26, -1)) != null) {
			shot.setFlags(flags);
			this.placeSprite(x, shot);
			shot.fixedY = y;
			shot.setTarget(null);
			shot.setVelocityToward(x, y, toX, toY, speed);
			shot.setAcceleration(ax, ay);
		}
	}

	/**
	 * Acceleration is zeroed before aiming, so this shot flies straight toward the point while
	 * carrying the target reference.
	 */
	public final void spawnMissile(int flags, int speed, int x, int y, int toX, int toY, Sprite2 target) {
		PatrolEnemy shot;
		if ((shot = (PatrolEnemy)this.spawnSprite(26, -1)) != null) {
			shot.setFlags(flags);
			this.placeSprite(x, shot);
			shot.fixedY = y;
			shot.accelY = 0;
			shot.accelX = 0;
			shot.setTarget(target);
			shot.setVelocityToward(x, y, toX, toY, speed);
			shot.setAcceleration(shot.accelX, shot.accelY);
		}
	}

	/**
	 * Uses the given velocity as it is instead of aiming at a point.
	 */
	public final void spawnBeam(int flags, int x, int y, int ax, int ay, int vx, int vy) {
		PatrolEnemy shot;
		if ((shot = (PatrolEnemy)this.spawnSprite(26, -1)) != null) {
			shot.setFlags(flags);
			this.placeSprite(x, shot);
			shot.fixedY = y;
			shot.setTarget(null);
			shot.velX = vx;
			shot.velY = vy;
			shot.setAcceleration(ax, ay);
		}
	}

	/**
	 * Like spawnBeam but with a target, and the shot is enabled at once.
	 */
	public final void spawnBurst(int flags, int x, int y, int ax, int ay, int vx, int vy, Sprite2 target) {
		PatrolEnemy shot;
		if ((shot = (PatrolEnemy)this.spawnSprite(26, -1)) != null) {
			shot.setFlags(flags);
			this.placeSprite(x, shot);
			shot.fixedY = y;
			shot.setTarget(target);
			shot.velX = vx;
			shot.velY = vy;
			shot.setAcceleration(ax, ay);
			shot.enabled = true;
		}
	}

	/**
	 * Sheet 22 sprites are anchored by a box edge: the left edge when extraFlags is 0, otherwise
	 * the right edge. Box values are in pixels, so they are shifted into fixed point before being
	 * subtracted from x.
	 */
	private void placeSprite(int x, Sprite2 sprite) {
		if (sprite.sheetIndex == 22) {
			if (sprite.extraFlags == 0) {
				sprite.fixedX = x - (sprite.boxLeft << 10);
				return;
			}
			sprite.fixedX = x - (sprite.boxRight << 10);
			return;
		}
		sprite.fixedX = x;
	}

	/**
	 * Enemies come from the given pool as dynamic sprites; nothing is spawned when the pool or the
	 * dynamic slots are full.
	 */
	public final void spawnEnemy(int pool, int flags, int x, int y, int pattern, int facing, int fireMode, int shotSheet) {
		EnemyActor enemy;
		if ((enemy = (EnemyActor)this.spawnSprite(pool, -1)) != null) {
			enemy.setFlags(flags);
			enemy.fixedX = x;
			enemy.fixedY = y;
			enemy.start(pattern, facing, fireMode, shotSheet);
		}
	}

	/**
	 * Cases fall through in groups: chapters 0, 1, 2 and 7 use hero state 1, chapters 3 and 4 use
	 * state 4, and chapters 5 and 6 use state 3. Any other chapter keeps the hero's current state,
	 * and init runs in every case.
	 */
	private void configureStageHero() {
		GameScene scene = (GameScene)this.hero;
		switch (this.canvas.chapterIndex) {
			case 0: {}
			case 1: {}
			case 2: {}
			case 7:
				scene.changeState(1, 0, 0, 0, true);
				break;
			case 3: {}
			case 4:
				scene.changeState(4, 0, 0, 0, true);
				break;
			case 5: {}
			case 6:
				scene.changeState(3, 0, 0, 1, true);
		}
		scene.init();
	}

	/**
	 * Layer 0 sprites are updated before layer 1 sprites.
	 */
	private final void updateSprites() {
		this.updateAliveSprites();
		this.updateTypeOneSprites();
	}

	/**
	 * For layer 0, each sprite's physics and behaviour run together before the next sprite is
	 * handled.
	 */
	private final void updateAliveSprites() {
		int count = 0;
		Sprite2 sprite2;

		for(int i = 0; i < this.sprites.length; ++i) {
			if ((sprite2 = this.sprites[i]) != null && sprite2.attached &&
					sprite2.getLayer() == 0) {
				this.activeSprites[count++] = sprite2;
			}
		}

		for(int i = 0; i < count; ++i) {
			(sprite2 = this.activeSprites[i]).updatePhysics();
			sprite2.updateBehavior();
		}

	}

	/**
	 * For layer 1, all physics run before any behaviour, so behaviours see every layer-1 sprite
	 * already moved this frame.
	 */
	private final void updateTypeOneSprites() {
		int count = 0;
		Sprite2 sprite2;

		this.activeCount = 0;

		int i;
		for(i = 0; i < this.sprites.length; ++i) {
			if ((sprite2 = this.sprites[i]) != null && sprite2.attached &&
					sprite2.getLayer() == 1) {
				this.activeSprites[this.activeCount++] = sprite2;
			}
		}

		for(i = 0; i < this.activeCount; ++i) {
			this.activeSprites[i].updatePhysics();
		}

		for(i = 0; i < this.activeCount; ++i) {
			if (this.activeSprites[i] != null) {
				this.activeSprites[i].updateBehavior();
			}
		}

	}

	/**
	 * Moves layer-1 sprites only, with no behaviour updates; used while the wipe is running.
	 */
	private final void updateMovingSprites() {
		int count = 0;
		Sprite2 sprite;

		this.activeCount = 0;

		int i;
		for(i = 0; i < this.sprites.length; ++i) {
			if ((sprite = this.sprites[i]) != null && sprite.attached &&
					sprite.getLayer() == 1) {
				this.activeSprites[this.activeCount++] = sprite;
			}
		}

		for(i = 0; i < this.activeCount; ++i) {
			this.activeSprites[i].updatePhysics();
		}
	}

	/**
	 * eventState holds: [0] started, [1] enemies left (byte 28), [2] countdown.
	 */
	private void startTimedEvent(int e) {
		this.eventState[e][0] = 1;
		this.eventState[e][1] = (short)this.eventData[e][28];
		this.eventState[e][2] = 0;
		this.eventActive[e] = true;
	}

	/**
	 * Byte 23 selects the sprite slot and byte 22 the mode; nothing happens if that slot is empty.
	 */
	private void triggerSpriteAction(int e) {
		Sprite2 sprite;
		if ((sprite = this.sprites[this.eventData[e][23]]) != null) {
			((ChaseEnemy)sprite).setMode(this.eventData[e][22]);
		}
	}

	private void enableEvent(int e) {
		this.eventActive[e] = true;
	}

	/**
	 * Each coordinate is hundreds from one byte plus units from the next, and the shift binds
	 * after the addition. Bytes 3 and 20 give 320 pixels, which is 327680 in fixed point.
	 */
	private void setTargetPosition(int e) {
		this.targetX = this.eventData[e][22] * 100 + this.eventData[e][23] << 10;
		this.targetY = this.eventData[e][24] * 100 + this.eventData[e][25] << 10;
		this.startWipe();
	}

	/**
	 * Wave count from byte 24; the countdown starts at 0, so spawnWave fires on its first tick.
	 */
	private void startSpawnEvent(int e) {
		this.eventState[e][0] = 1;
		this.eventState[e][1] = (short)this.eventData[e][24];
		this.eventState[e][2] = 0;
		this.eventActive[e] = true;
	}

	/**
	 * Spawns when the countdown reaches zero, so the first tick spawns at once because the
	 * countdown starts at 0. It then reloads to byte 29 times 2 frames. Spawning stops when the
	 * count from byte 28 reaches 0. A zero tile coordinate is replaced by 128 or 124, the view size, and the
	 * position is taken relative to the camera.
	 */
	private void tickSpawner(int e) {
		boolean trigger = false;
		this.eventState[e][2]--;
		if (this.eventState[e][2] <= 0) {
			trigger = true;
			this.eventState[e][2] = (short)(this.eventData[e][29] * 2);
		}
		if (trigger && this.eventState[e][1] != 0) {
			int x;
			if ((x = this.eventData[e][22] * this.mapView.tileW) == 0) {
				x = 128;
			}
			int y;
			if ((y = this.eventData[e][23] * this.mapView.tileH) == 0) {
				y = 124;
			}
			int worldX = (x << 10) + this.canvas.cameraX;
			int worldY = (y << 10) + this.canvas.cameraY;
			this.spawnEnemy(this.eventData[e][24], Integer.MIN_VALUE, worldX, worldY, this.eventData[e][25], -1, this.eventData[e][26], this.eventData[e][27]);
			this.eventState[e][1]--;
		}
	}

	/**
	 * Holds the map in wrap mode until the sprite in the slot given by byte 24 is gone, then
	 * restores the normal scroll and clipping.
	 */
	private void scrollCamera(int e) {
		byte type = this.eventData[e][24];
		if (!this.mapView.wrap) {
			this.canvas.startScroll(this.eventData[e][22] << 10);
			int x;
			// x is the 2-byte value at bytes 2 and 3 plus one tile, and y is x plus byte 23 tiles.
			// With 16-pixel tiles, a value of 100 and byte 23 equal to 8, this gives x 116 and y
			// 244.
			int y = (x = Display2.bytesToInt(this.eventData[e], 2, 2) + this.mapView.tileW) + this.eventData[e][23] * this.mapView.tileW;
			this.mapView.wrapOn(x, y, GameScene.scrollSpeed);
		}
		if (this.sprites[type] == null) {
			this.mapView.wrapOff();
			this.eventActive[e] = false;
			this.canvas.startScroll(GameScene.scrollSpeed);
			this.hero.wrapX();
			this.mapView.resetClip();
		}
	}

	/**
	 * Every byte-25 frames, spawns a sprite of type byte 22 at the camera's x and at row byte 23.
	 * The remaining count drops only when a spawn succeeds, so a failed spawn is retried at the
	 * next interval.
	 */
	private void spawnWave(int e) {
		boolean trigger = false;
		this.eventState[e][2]--;
		if (this.eventState[e][2] <= 0) {
			trigger = true;
			this.eventState[e][2] = (short)this.eventData[e][25];
		}
		if (trigger && this.eventState[e][1] != 0) {
			byte type = this.eventData[e][22];
			byte dy = this.eventData[e][23];
			Sprite2 wave;
			if ((wave = this.spawnSprite(type, -1)) != null) {
				wave.fixedX = this.canvas.cameraX;
				wave.fixedY = dy * this.mapView.tileH << 10;
				wave.setFlags(6);
				wave.flipped = true;
				this.eventState[e][1]--;
			}
		}
	}

	public final void startTimer(int duration) {
		this.startTick = MainCanvas.gameTicks;
		this.durationTicks = duration;
	}

	/**
	 * Expires once elapsed ticks strictly exceed the duration: with a start of 100 and a duration
	 * of 30, the first true result comes at tick 131.
	 */
	public final boolean isTimerExpired() {
		if (MainCanvas.gameTicks - this.startTick > this.durationTicks) {
			return true;
		}
		return false;
	}

	public final void enterWait(int duration) {
		this.startTimer(duration);
		state = 5;
	}

	/**
	 * After the wait, one life is spent. The stage restarts while lives stay at 0 or above, so
	 * going from 0 to -1 sends the game to the continue screen instead.
	 */
	private void handleWaitEnd() {
		if (this.isTimerExpired())  {
			GameScene.lives--;
			if (GameScene.lives >= 0) {
				this.resetStage();
				state = 0;
				return;
			}
			this.canvas.setState(MainCanvas.STATE_CONTINUE);
		}
	    return;
	}

	/**
	 * Stores byte 22 as the next hero state and switches the hero to state 5, with the frame
	 * derived from that next state.
	 */
	private void startCutscene(int e) {
		GameScene scene;
		(scene = (GameScene)this.hero).nextState = this.eventData[e][22];
		scene.changeState(5, 0, 0, GameScene.toFrame(GameScene.nextState), false);
	}

	/**
	 * Marks the turret's target only while a helper exists. The mark sits above the target unless
	 * flag bit 30 is set, in which case it sits below.
	 */
	public final void renderTargetMarker(Graphics graphics) {
		if (GameScene.helper == null || Turret.target == null) {
			return;
		}
		int x, y;
		x = Turret.target.fixedX - this.canvas.cameraX >> 10;
		if ((Turret.target.flags & 0x40000000) == 0) {
			y = Turret.target.fixedY - this.canvas.cameraY >> 10;
			y -= Turret.target.boxTop / 2;
		} else {
			y = Turret.target.fixedY - this.canvas.cameraY >> 10;
			y += Turret.target.boxBottom * 2;
		}
		this.canvas.drawCrosshair(graphics, x, y, 25, 25, 65280);
	}

	/**
	 * Removes the helper, disables controls and clears the saved checkpoint so the next stage
	 * starts at its chapter default, then starts the fade that leads to the results screen.
	 */
	private void startTransition(int e) {
		GameScene.helperTime = 0;
		if (GameScene.helper != null) {
			this.removeSprite(GameScene.helper.actionIndex);
		}
		this.nextLevel = this.eventData[e][22];
		GameScene.controlsEnabled = false;
		setPositionSaved(false);
		this.enterFade();
	}

	/**
	 * The score row counts up first; the kill and rating rows wait for the row before them to
	 * reach its target.
	 */
	private void initResultStats() {
		Display2.stopSound();
		Display2.playSound(6, 1);
		this.scoreTarget = GameScene.getScore();
		this.killTarget = GameScene.getKills();
		this.ratingTarget = this.scoreTarget * 100 / this.levelRatingBase[this.canvas.chapterIndex];
		this.scoreShown = 0;
		this.killsShown = 0;
		this.ratingShown = 0;
		this.scoreDone = true;
		this.killsDone = false;
		this.ratingDone = false;
		GameScene.controlsEnabled = false;
	}

	/**
	 * Each paint advances every visible counter by its step and reveals the next row once the
	 * current one reaches its target. The exit key stores nextLevel as the chapter: chapter 10
	 * goes to the credits, any other banks the score, saves progress and opens the story screen.
	 * The select key finishes the current row at once.
	 */
	private void renderResults(Graphics graphics) {
		MainCanvas canvas;
		(canvas = this.canvas).fillScreen(graphics, 0);
		canvas.drawGrid(graphics, 64, 74, 1, 18);
		canvas.drawFrameBox(graphics, 8, 22, 110, 68);
		graphics.setClip(0, 0, 128, 148);
		if (this.scoreDone) {
			Display2.drawColoredText(graphics, "\u5f97\u5206\u7edf\u8ba1", 15, 29, 1921147, 11403195, Graphics.LEFT | Graphics.TOP);
			Display2.drawNumber(graphics, 83, 36, this.scoreShown, 6, Sprite.get(28), 1);
			this.scoreShown += this.scoreStep;
			if (this.scoreShown >= this.scoreTarget) {
				this.scoreShown = this.scoreTarget;
				this.killsDone = true;
			}
		}
		if (this.killsDone) {
			graphics.setClip(0, 0, 128, 148);
			Display2.drawColoredText(graphics, "\u6740\u654c\u6570", 15, 47, 1921147, 11403195, Graphics.LEFT | Graphics.TOP);
			Display2.drawNumber(graphics, 83, 54, this.killsShown, 4, Sprite.get(28), 1);
			this.killsShown += this.killStep;
			if (this.killsShown >= this.killTarget) {
				this.killsShown = this.killTarget;
				this.ratingDone = true;
			}
		}
		if (this.ratingDone) {
			graphics.setClip(0, 0, 128, 148);
			Display2.drawColoredText(graphics, "\u8bc4\u4ef7\u503c", 15, 65, 1921147, 11403195, Graphics.LEFT | Graphics.TOP);
			Display2.drawNumber(graphics, 83, 72, this.ratingShown, 3, Sprite.get(28), 2);
			this.ratingShown += this.ratingStep;
			if (this.ratingShown >= this.ratingTarget) {
				this.ratingShown = this.ratingTarget;
			}
		}
		this.renderFrame(graphics);
		this.renderHud(graphics);
		int key;
		if ((key = this.canvas.pollKey()) == 524288) {
			this.canvas.chapterIndex = this.nextLevel;
			int chapter;
			if ((chapter = this.canvas.chapterIndex) != 10) {
				GameScene.bankedScore += this.scoreTarget;
				Display2.setRecordValue(0, chapter);
				Display2.saveProgress();
				Display2.saveRecord();
				this.canvas.setState(MainCanvas.STATE_STORY);
				return;
			}
			this.canvas.setState(MainCanvas.STATE_CREDITS);
			return;
		}
		if (key == MainCanvas.KEY_SELECT) {
			if (!this.killsDone) {
				this.scoreShown = this.scoreTarget;
				this.killsDone = true;
				return;
			}
			if (!ratingDone) {
				this.killsShown = this.killTarget;
				this.ratingDone = true;
			}
		}
	}

	/**
	 * Op n loads script entries 3n to 3n+2, clipped to count, while op 12 loads everything from
	 * entry 36 to count. With 8 entries, op 2 loads entries 6 and 7.
	 */
	public static final void runStageScript(int op, int count) {
		int start;
		int end;
		if ((end = (start = 3 * op) + 3) > count) {
			end = count;
		}
		if (op == 12 && end < count) {
			end = count;
		}
		while (start < end) {
			FrameSet.loadFrameSet(stageScript[start][0], 2);
			ensureSpritePool(stageScript[start][0], stageScript[start][1]);
			++start;
		}
	}

	/**
	 * Records a checkpoint at byte tile coordinates times twice the tile size, plus the hero's state
	 * used when the stage restarts. A marker drops from the matching sprite only when the checkpoint
	 * actually moved.
	 */
	private void saveCheckpoint(int e) {
		hasSavedPosition = true;
		int oldSpawnX = this.spawnX;
		int oldSpawnY = this.spawnY;
		int x = this.eventData[e][22];
		int y = this.eventData[e][23];
		// Coordinates are read as unsigned bytes, so -1 becomes 255.
		if (x < 0) x += 256;
		if (y < 0) y += 256;
		// Checkpoint tiles are twice the map tile size: byte 10 with 8-pixel tiles gives 160
		// pixels, which is 163840 in fixed point.
		this.spawnX = (x * this.mapView.tileW * 2) << 10;
		this.spawnY = (y * this.mapView.tileH * 2) << 10;
		this.checkpointState = GameScene.getState();
		int id;
		if ((id = this.eventData[e][24]) < 0) {
			id += 256;
		}
		for (int i = 0; i < this.sprites.length; ++i) {
			// Only the first sprite whose actionIndex matches byte 24 is changed.
			if (this.sprites[i] == null || this.sprites[i].actionIndex != id) {
				continue;
			}
			this.sprites[i].setFlags(1);
			this.sprites[i].looping = false;
			if (oldSpawnX != this.spawnX || oldSpawnY != this.spawnY) {
				Sprite2 marker;
				(marker = this.spawnSprite(9, -1)).fixedX = this.sprites[i].fixedX;
				marker.fixedY = this.sprites[i].fixedY + (this.sprites[i].boxTop << 10);
				marker.startTimer(10);
				marker.velY = Bouncer.fallSpeed;
				return;
			}
			break;
		}
	}

	private boolean isPositionSaved() {
		return hasSavedPosition;
	}

	public static final void setPositionSaved(boolean saved) {
		hasSavedPosition = saved;
	}

	private void restoreHeroPosition() {
		Sprite2 heroRef;
		(heroRef = this.hero).fixedX = this.spawnX;
		heroRef.fixedY = this.spawnY;
	}

	/**
	 * Only states 1 to 4 are restored; any other recorded state leaves the hero's state as it is
	 * before init.
	 */
	private void restoreCheckpointState() {
		GameScene scene = (GameScene)this.hero;
		switch (this.checkpointState) {
		case 1:
			scene.changeState(1, 0, 0, 0, true);
			break;
		case 2:
			scene.changeState(2, 1, 0, 1, true);
			break;
		case 3:
			scene.changeState(3, 0, 0, 1, true);
			break;
		case 4:
			scene.changeState(4, 0, 0, 0, true);
		}
		scene.init();
	}

	public final void enterResults() {
		state = 6;
		this.initResultStats();
	}

	public final void startFlash(int ticks) {
		this.flashTimer = ticks;
		this.flashing = true;
	}

	/**
	 * Alternates two fill colours each paint, for flashTimer + 1 frames.
	 */
	public final void renderFlash(Graphics graphics) {
		if (this.canvas.paintCount % 2 == 0) {
			Display2.fillClipRect(graphics, 0, 17, 128, 124, 16711680);
		} else {
			Display2.fillClipRect(graphics, 0, 17, 128, 124, 16777215);
		}
		--this.flashTimer;
		if (this.flashTimer < 0) {
			this.flashing = false;
		}
	}

	/**
	 * Phase 0 makes the next updateDialog load the text, and clearing keys stops a key that is
	 * still held from skipping the first page.
	 */
	public final void setDialogBounds(int x, int y, int width, int height, int index) {
		this.dialogX = x;
		this.dialogY = y;
		this.dialogWidth = width;
		this.dialogHeight = height;
		this.dialogIndex = index;
		this.dialogPhase = 0;
		this.dialogLineIndex = 0;
		this.canvas.clearKeys();
	}

	/**
	 * Advances one phase per paint. Phase 0 loads the lines, phase 1 wraps the body of the current
	 * group of four, phase 2 draws until the page is confirmed and then moves to the next group,
	 * and phase 3 returns to play. Integer.valueOf throws NumberFormatException if either numeric
	 * entry is not a number.
	 */
	public final void updateDialog(Graphics graphics) {
		switch (this.dialogPhase) {
			case 0:
				this.dialogLines = Display2.loadLines(this.dialogIndex, "/res/dialog.bin");
				++this.dialogPhase;
				return;
			case 1:
				String name = this.dialogLines[this.dialogLineIndex];
				if (name.compareTo("\u745e\u6069") == 0 ||
						name.compareTo("\u67e5\u5c14\u65af") == 0 ||
						name.compareTo("\u5b87\u5b99\u5927\u5e1d") == 0) {
				}
				Integer.valueOf(this.dialogLines[this.dialogLineIndex + 1]).intValue();
				Integer.valueOf(this.dialogLines[this.dialogLineIndex + 2]).intValue();
				this.wrappedLines = this.wrapText(this.dialogLines[this.dialogLineIndex + 3], graphics.getFont());
				++this.dialogPhase;
				return;
			case 2:
				MainCanvas canvas = this.canvas;
				graphics.setClip(0, 0, 128, 148);
				graphics.setColor(1114129);
				graphics.fillRect(this.dialogX + 3, this.dialogY + 3, this.dialogWidth - 7, this.dialogHeight - 7);
				canvas.drawFrameBox(graphics, this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);
				if (this.drawDialogPage(graphics, this.dialogLines[this.dialogLineIndex])) {
					this.dialogLineIndex += 4;
					if (this.dialogLineIndex >= this.dialogLines.length) {
						++this.dialogPhase;
						return;
					}
					this.dialogPhase = 1;
					return;
				}
				break;
			case 3:
				state = 0;
		}
	}

	/**
	 * Sets the text positions used by drawDialogPage, sizes the array from the total width divided
	 * by wrapWidth and rounded up, then cuts lines greedily. A width of 150 with wrapWidth 60
	 * sizes 3 lines. Each line ends at the first length whose measured width reaches wrapWidth, or
	 * at the end of the text, and the array is trimmed if fewer lines were produced.
	 */
	public final String[] wrapText(String text, Font font) {
		if (text == null) {
			return null;
		}
		this.textX = this.dialogX + 10;
		this.textY = this.dialogY + 8;
		this.textLeft = this.textX + 4;
		this.textBaseY = this.textY + font.getHeight() + 3;
		this.linePage = 0;
		int start = 0;
		int length = text.length();
		int substringWidth = font.substringWidth(text, 0, length - 1);
		this.lineHeight = font.getHeight() + 3;
		int rem;
		int lineCount;
		if ((rem = substringWidth % this.wrapWidth) == 0) {
			lineCount = substringWidth / this.wrapWidth;
		} else {
			lineCount = substringWidth / this.wrapWidth + 1;
		}
		String[] lines = new String[lineCount];
		int lineNo = 0;
		while (start < length) {
			int x = this.textLeft;
			int end = start + 1;
			while (x < this.textLeft + this.wrapWidth && end < length) {
				x = this.textLeft + font.substringWidth(text, start, end - start);
				++end;
			}
			lines[lineNo] = text.substring(start, start + end - start);
			start = end;
			++lineNo;
		}
		if (lineNo <= lines.length - 1) {
			String[] trimmed = new String[lineNo];

			int i = 0;
			while (i < trimmed.length) {
				trimmed[i] = lines[i];
				++i;
			}

			return trimmed;
		}
		return lines;
	}

	/**
	 * Draws the header and linesPerPage wrapped lines from linePage on. Select advances a page; it
	 * returns true when that would pass the last line, and linePage is then stepped back. With 3
	 * lines and 1 line per page, the third press returns true.
	 */
	public final boolean drawDialogPage(Graphics graphics, String headerText) {
		Display2.drawColoredText(graphics, headerText, this.textX, this.textY, 2764330, 16747548, Graphics.LEFT | Graphics.TOP);
		int i = this.linePage;

		while (i < this.linePage + this.linesPerPage) {
			if (i < this.wrappedLines.length) {
				Display2.drawColoredText(graphics, this.wrappedLines[i], this.textLeft, this.textBaseY + (i - this.linePage) * this.lineHeight, 8891, 8191743, Graphics.LEFT | Graphics.TOP);
			}

			++i;
		}

		if (this.canvas.pollKey() == MainCanvas.KEY_SELECT) {
			this.canvas.clearKeys();
			this.linePage += this.linesPerPage;
			if (this.linePage >= this.wrappedLines.length) {
				this.linePage -= this.linesPerPage;
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the dialog chosen by byte 22 in a fixed box and hands control to the dialog state.
	 */
	public final void showLevelIntro(int e) {
		this.setDialogBounds(10, 68, 108, 58, eventData[e][22]);
		state = 7;
	}

	private void enableControls(int e) {
		GameScene.controlsEnabled = true;
	}

	private void disableControls(int e) {
		GameScene.controlsEnabled = false;
	}

	private void enterFade() {
		state = 8;
		this.resetWipe();
	}

	private void resetWipe() {
		this.wipeOffset = -128;
	}

	/**
	 * A black rectangle slides in from the left by wipeSpeed on each paint. From -128 the offsets
	 * are -98, -68, -38 and -8, and the fifth paint reaches 22, which fills the screen and opens
	 * the results.
	 */
	private void renderFade(Graphics graphics) {
		this.wipeOffset += this.wipeSpeed;
		if (this.wipeOffset >= 0) {
			this.enterResults();
			Display2.fillClipRect(graphics, 0, 0, 128, 148, 0);
			return;
		}
		Display2.fillClipRect(graphics, this.wipeOffset, 0, 128, 148, 0);
	}

	/**
	 * Places a pool-2 sprite at the hero's position plus the byte 22 offset to the side and the
	 * byte 23 offset upward, and makes it follow the hero at that offset. Byte 24 minus one gives
	 * its flags.
	 */
	public final void spawnMinion(int e) {
		int x = this.eventData[e][22] << 10;
		int y = - (this.eventData[e][23] << 10);
		Sprite2 minion;
		if ((minion = this.spawnSprite(2, -1)) != null) {
			minion.setFlags(this.eventData[e][24] - 1);
			minion.looping = true;
			minion.fixedX = this.hero.fixedX + x;
			minion.fixedY = this.hero.fixedY + y;
			this.eventDone[e] = true;
			minion.followParent = true;
			minion.followOffsetX = x;
			minion.followOffsetY = y;
		}
	}

	/**
	 * Removes only pool-2 sprites whose position equals the hero's position plus this event's
	 * offset exactly, then clears the fired flag so the event can fire again when the hero
	 * re-enters its box.
	 */
	private void removeMinionAt(int e) {
		int x = this.hero.fixedX + (this.eventData[e][22] << 10);
		int y = this.hero.fixedY - (this.eventData[e][23] << 10);
		for (int i = 0; i < this.spritePools[2].length; ++i) {
			if (this.spritePools[2][i].attached && this.spritePools[2][i].fixedX == x && this.spritePools[2][i].fixedY == y) {
				this.removeSprite(this.spritePools[2][i].actionIndex);
			}
		}
		this.eventDone[e] = false;
	}

	/**
	 * Two black bars of equal height, clipped to the play area: one grows down from y 17, and the
	 * other is drawn from wipeBottom, which moves up.
	 */
	private void renderWipe(Graphics graphics) {
		graphics.setClip(0, 17, 128, 124);
		graphics.setColor(0);
		graphics.fillRect(this.wipeLeft, this.wipeTop, this.wipeWidth, this.wipeHeight);
		graphics.fillRect(this.wipeLeft, this.wipeBottom, this.wipeWidth, this.wipeHeight);
	}

	/**
	 * With a velocity of 20, wipeBottom goes 121, 101, 81, 61; at 61 the bars meet, the hero and
	 * camera jump, and the velocity reverses. Four more frames bring the height back to 0 and play
	 * resumes.
	 */
	private void updateWipe() {
		this.wipeHeight += this.wipeVelocity;
		this.wipeBottom -= this.wipeVelocity;
		if (this.wipeVelocity > 0 && this.wipeBottom <= 74) {
			// Bars have closed: move the hero while the screen is covered, then open again.
			this.wipeVelocity = -this.wipeVelocity;
			this.hero.fixedX = this.targetX;
			this.hero.fixedY = this.targetY;
			this.canvas.cameraX = this.hero.getAnchorX(131072);
			this.canvas.cameraY = this.hero.getAnchorY(126976);
			this.mapView.resetClip();
			return;
		}
		if (this.wipeVelocity < 0 && this.wipeHeight <= 0) {
			state = 0;
		}
	}

	/**
	 * Starts the bar wipe in state 9 with the bars empty and closing at 20 pixels per frame.
	 */
	public final void startWipe() {
		state = 9;
		this.wipeLeft = 0;
		this.wipeTop = 17;
		this.wipeBottom = 141;
		this.wipeWidth = 128;
		this.wipeHeight = 0;
		this.wipeVelocity = 20;
	}
}

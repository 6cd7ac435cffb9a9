/*
 * Plays whole stages through the Phone harness and checks enemy, shot and weapon behaviour by
 * reading and setting game fields by name. Each test boots to the menu and holds a chapter, then
 * advances with step or stepUntil; stepUntil takes a description, a frame bound and a condition.
 * Sprites are reached either through numbered Level.sprites slots or by class through sprites and
 * find. Several tests shield the hero or turn off GameScene.controlsEnabled so that only the
 * behaviour under test moves the stage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * Enemies, shots, pickups, weapons, the hero's specials and the stage events, each met in the
 * chapter whose stage holds it. The frame loop is held and the test paints frame by frame.
 */
public class EnemiesTest {
    private Phone phone;

    @After
    public void forget() {
        // Only the reference is cleared; each test boots a fresh phone through play.
        phone = null;
    }

    private void play(int chapter) throws Exception {
        phone = Phone.bootToMenu(false);
        // The chapter picks the stage, and the tests rely on its sprite numbering, such as slot 1
        // being the boss in chapter 2 and slot 7 a rotor in chapter 3.
        phone.heldChapter(chapter);
    }

    /** Play as with the shield on, so that enemy fire cannot end the stage under the test. */
    private void playShielded(int chapter) throws Exception {
        play(chapter);
        phone.call(phone.hero(), null, "setInvulnerable");
    }

    private int stat(String name) throws Exception {
        // Reads a GameScene static by name, so stat("killCount") reads GameScene.killCount.
        return phone.getInt("GameScene." + name);
    }

    private Object slot(int i) throws Exception {
        // Level.sprites is a static array, and a slot reads null when no sprite fills it, which
        // meet, walkOnto and the boss test poll for.
        return ((Object[]) phone.get("Level.sprites"))[i];
    }

    private interface Match {
        /**
         * Lets the lambdas, which read fields by reflection, throw checked exceptions.
         */
        boolean on(Object sprite) throws Exception;
    }

    /** The first attached sprite of the class that matches, or null. */
    private Object find(String className, Match match) throws Exception {
        // The order phone.sprites returns decides which match counts as first.
        for (Object s : phone.sprites(className)) {
            if (match.on(s)) {
                return s;
            }
        }
        return null;
    }

    private boolean enemyShotOfSheet(int sheet) throws Exception {
        // Hero and helper shots carry their owner in target, as spawnEffect's last argument shows,
        // so a PatrolEnemy with a null target and this sheet is a live enemy shot.
        return find("PatrolEnemy", s -> field(s.getClass(), "target").get(s) == null && intOf(s, "sheetIndex") == sheet) != null;
    }

    @Test
    public void timedSpawnersBringEnemyActorsThatFireAndDieWithTheirPickup() throws Exception {
        playShielded(2);
        Set<String> seen = new HashSet<String>();
        Set<Integer> shotSheets = new HashSet<Integer>();
        // Entries in seen look like "12/2", meaning kind 12 in movement state 2. The loop ends
        // early once four are collected, and the equality below requires exactly the listed four.
        for (int i = 0; i < 400 && seen.size() < 4; i++) {
            for (Object enemy : phone.sprites("EnemyActor")) {
                seen.add(intOf(enemy, "kind") + "/" + intOf(enemy, "state"));
            }
            // Enemy shot sheets 3 to 6 are sampled every frame, and at least two distinct ones
            // must appear.
            for (int sheet = 3; sheet <= 6; sheet++) {
                if (enemyShotOfSheet(sheet)) {
                    shotSheets.add(sheet);
                }
            }
            phone.step(1);
        }
        assertEquals("kinds and movement states from the spawners", new HashSet<String>(java.util.Arrays.asList("11/0", "12/2", "13/6", "29/9")), seen);
        assertTrue("they fire", shotSheets.size() >= 2);
        assertTrue("the hero's shots kill them", stat("killCount") > 0);
        assertTrue(stat("score") >= 100);
        // Controls are turned off and every actor is removed, so the later search for state 9 can
        // only find a spinner spawned here.
        phone.set("GameScene.controlsEnabled", false);
        for (Object enemy : phone.sprites("EnemyActor")) {
            phone.call(phone.level(), null, "removeSprite", intOf(enemy, "actionIndex"));
        }
        Object first = spinner();
        // The spinner counts its swings in hoverPhase and has spent them at 3; up to 600 frames
        // are allowed.
        phone.stepUntil("the spinner to spend its swings", 600, () -> intOf(first, "hoverPhase") == 3);
        phone.call(phone.level(), null, "removeSprite", intOf(first, "actionIndex"));
        Object next = spinner();
        int velX = intOf(next, "velX");
        // The second spinner must reverse within 10 frames, so a velX of 2048 must become -2048.
        phone.stepUntil("the next spinner to turn", 10, () -> intOf(next, "velX") == -velX);
    }

    /** Starts a spinning EnemyActor (state 9) as the chapter's spawner does, and returns it. */
    private Object spinner() throws Exception {
        // Positions are fixed point with 10 fractional bits, so 64 << 10 places the spinner 64 px
        // right of cameraX and 24 << 10 sets y to 24 px.
        phone.call(phone.level(), null, "spawnEnemy", 29, Integer.MIN_VALUE, phone.getInt("cameraX") + (64 << 10), 24 << 10, 9, -1, 15, 6);
        return find("EnemyActor", s -> intOf(s, "state") == 9);
    }

    /** Holds right until the stage's sprite number i has been met, and returns it. */
    private Object meet(int i) throws Exception {
        // Holding right moves the stage on until slot i fills, for at most 300 frames. Right is
        // released before returning, so later steps start with no key held.
        phone.hold(RIGHT);
        phone.stepUntil("sprite " + i, 300, () -> slot(i) != null);
        phone.release(RIGHT);
        return slot(i);
    }

    @Test
    public void chaseEnemiesGuardPatrolDropAndLunge() throws Exception {
        play(3);
        // In chapter 3, slot 1 is the guard in mode 10 and slot 2 the guard in mode 11, as the
        // asserts below name them.
        Object guardY = slot(1), guardX = slot(2);
        int x1 = intOf(guardY, "fixedX"), y1 = intOf(guardY, "fixedY"), x2 = intOf(guardX, "fixedX"), y2 = intOf(guardX, "fixedY");
        phone.step(3);
        assertEquals("mode 10 keeps its x", x1, intOf(guardY, "fixedX"));
        assertTrue("and moves along y", y1 != intOf(guardY, "fixedY"));
        assertEquals("mode 11 keeps its y", y2, intOf(guardX, "fixedY"));
        assertTrue("and moves along x", x2 != intOf(guardX, "fixedX"));
        Object patrol = meet(3);
        int patrolX = intOf(patrol, "fixedX");
        phone.step(3);
        assertEquals("19 patrols", 0, intOf(patrol, "step"));
        assertTrue("and walks", intOf(patrol, "fixedX") != patrolX);
        Object dropper = meet(5);
        phone.hold(RIGHT);
        // Slot 5 is released by a stage event, and phase 2 marks the drop. It has settled once
        // phase is back to 0 with verticalActive set.
        phone.stepUntil("the event that drops 21", 100, () -> intOf(dropper, "phase") == 2);
        phone.release(RIGHT);
        phone.stepUntil("the drop to land and patrol", 100, () -> intOf(dropper, "phase") == 0 && intOf(dropper, "verticalActive") == 1);
        Object charger = meet(6);
        assertEquals("20 charges", 1, intOf(charger, "phase"));
        // Step 7 is the charger's dive, and from then on fixedY is sampled for 60 frames.
        phone.stepUntil("the dive", 300, () -> intOf(charger, "step") == 7);
        int start = intOf(charger, "fixedY"), top = start, bottom = start, last = start;
        for (int i = 0; i < 60; i++) {
            phone.step(1);
            int y = intOf(charger, "fixedY");
            // The change between frames may not exceed 6 px, which is 6144 fixed units.
            assertTrue("no step longer than the rise speed", Math.abs(y - last) <= 6 << 10);
            last = y;
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
        // The band must reach 16 px, or 16384 units, both above and below the y where the dive
        // began.
        assertTrue("it rises and falls along its band of 16 px either side", top <= start - (16 << 10) && bottom >= start + (16 << 10));
        phone.call(dropper, null, "resetAttackStats");
        // Saving the current PatrolEnemy list lets find pick out the one object that prepareCharge
        // launches.
        java.util.List<Object> before = phone.sprites("PatrolEnemy");
        // prepareCharge is called directly, once the charger shows frame 0, for which at most 3
        // frames are allowed.
        phone.stepUntil("the charger's frame 0", 3, () -> intOf(charger, "frame") == 0);
        phone.call(charger, null, "prepareCharge");
        Object launched = find("PatrolEnemy", s -> !before.contains(s));
        // 3072 is 3 px in 10-bit fixed point; abs drops the sign, which follows the charger's
        // direction.
        assertEquals("each kind launches at its own speed", 3072, Math.abs(intOf(launched, "velX")));
        Object lunger = meet(4);
        boolean telegraph = false;
        for (int i = 0; i < 300 && !enemyShotOfSheet(22); i++) {
            // The lunge telegraph is a kind 50 sprite whose sheetIndex has both low bits set, such
            // as 3, 7 or 11. The |= keeps a sighting from any frame.
            telegraph |= find("Sprite2", s -> intOf(s, "kind") == 50 && (intOf(s, "sheetIndex") & 3) == 3) != null;
            phone.step(1);
        }
        assertTrue("kind 22 shows its lunge first", telegraph);
        assertTrue("then lunges", enemyShotOfSheet(22));
        assertEquals(22, intOf(lunger, "kind"));
    }

    @Test
    public void rotorsHurtOnContactAndRunnersBlockTheHero() throws Exception {
        play(3);
        Object rotor = slot(7), runner = slot(9);
        // With the shield off and the hero placed on the rotor, the rotor's overlap check must
        // take health below 13 within one frame.
        phone.call(phone.hero(), null, "clearInvulnerable");
        Phone.field(phone.hero().getClass(), "fixedX").setInt(phone.hero(), intOf(rotor, "fixedX"));
        Phone.field(phone.hero().getClass(), "fixedY").setInt(phone.hero(), intOf(rotor, "fixedY"));
        phone.step(1);
        assertTrue("contact costs health", stat("health") < 13);
        // With controls still on, the rotor must be shot down within 200 frames, and its onTick
        // leaves the kind 51 explosion that the next assert finds.
        phone.stepUntil("the rotor to be shot down", 200, () -> !field(rotor.getClass(), "attached").getBoolean(rotor));
        assertTrue("an explosion", find("Sprite2", s -> intOf(s, "kind") == 51) != null);
        phone.set("GameScene.controlsEnabled", false);
        Phone.field(phone.hero().getClass(), "fixedX").setInt(phone.hero(), intOf(runner, "fixedX"));
        // The hero is placed above the runner at y 70 px with down held, and after 8 frames it
        // must still be above 90 px.
        Phone.field(phone.hero().getClass(), "fixedY").setInt(phone.hero(), 70 << 10);
        phone.hold(DOWN);
        phone.step(8);
        assertTrue("the runner holds the hero up", phone.hero("fixedY") < 90 << 10);
    }

    @Test
    public void theBossLocksTheScrollUntilItFallsOffScreen() throws Exception {
        playShielded(2);
        // mapView is the Level's TileMap. intOf reads booleans as 1 or 0, so wrap reads 1 while
        // the boss holds the scroll.
        Object map = field(phone.level().getClass(), "mapView").get(phone.level());
        phone.hold(RIGHT);
        phone.stepUntil("the scroll lock", 400, () -> intOf(map, "wrap") == 1);
        phone.release(RIGHT);
        Object boss = slot(1);
        // Collects every phase seen over 200 frames, and three or more distinct values count as
        // cycling.
        Set<Integer> phases = new HashSet<Integer>();
        for (int i = 0; i < 200; i++) {
            phases.add(intOf(boss, "phase"));
            phone.step(1);
        }
        assertTrue("it cycles its phases", phases.size() >= 3);
        assertTrue("spray, burst or beam shots", enemyShotOfSheet(0) || enemyShotOfSheet(9) || enemyShotOfSheet(18));
        int score = stat("score");
        // Reducing by timer - 50 leaves the boss exactly 50, so a timer of 800 is cut by 750, and
        // the next frame must bring phase 10.
        phone.call(boss, null, "reduceTimer", intOf(boss, "timer") - 50);
        phone.step(1);
        assertEquals("close range", 10, intOf(boss, "phase"));
        // The last 50 are taken and onTick is called directly, which must leave the boss in phase
        // 4 as it falls away.
        phone.call(boss, null, "reduceTimer", 50);
        phone.call(boss, null, "onTick");
        assertEquals(4, intOf(boss, "phase"));
        phone.stepUntil("the boss to fall off screen", 200, () -> slot(1) == null);
        assertTrue(stat("score") >= score + 3000);
        phone.step(2);
        assertEquals("the map stops wrapping", 0, intOf(map, "wrap"));
        // Once the lock is gone, the canvas's scroll step must equal GameScene.scrollSpeed again.
        assertEquals("normal scrolling", phone.getInt("GameScene.scrollSpeed"), ((Integer) phone.call(phone.canvas(), null, "getScrollStep")).intValue());
    }

    @Test
    public void shotsHitCancelAndDieOnWallsAndOffScreen() throws Exception {
        play(2);
        Object level = phone.level();
        Object hero = phone.hero();
        phone.call(hero, null, "clearInvulnerable");
        int x = phone.hero("fixedX"), y = phone.hero("fixedY");
        // Places a sheet 3 shot at angle 180 with zero speeds on the hero and with no owner, so it
        // is an enemy shot that must be spent within 3 frames.
        Object enemyShot = phone.call(level, null, "spawnEffect", 3, 180, 0, 0, 0, 0, x, y, null);
        phone.stepUntil("an enemy shot on the hero to be spent", 3, () -> intOf(enemyShot, "attached") == 0);
        assertTrue("and hurts", stat("health") < 13);
        Object a = phone.call(level, null, "spawnEffect", 3, 180, 0, 0, 0, 0, x + (60 << 10), y, null);
        // A hero-owned burst of sheet 21 lands on the same spot 60 px ahead as the enemy shot, and
        // within 2 frames neither may still be attached.
        phone.call(level, null, "spawnBurst", 21, x + (60 << 10), y, 0, 0, 0, 0, hero);
        Object b = find("PatrolEnemy", s -> intOf(s, "sheetIndex") == 21 && intOf(s, "enabled") == 1);
        phone.step(2);
        assertFalse("opposite shots cancel", intOf(a, "attached") == 1 || intOf(b, "attached") == 1);
        // A sheet 21 shot at angle 270 with speed 10 px starts at y 100 px and must hit the floor
        // within 10 frames, leaving a kind 27 hit effect.
        Object wall = phone.call(level, null, "spawnEffect", 21, 270, 10 << 10, 0, 0, 10 << 10, x + (30 << 10), 100 << 10, hero);
        phone.stepUntil("the floor to stop the shot", 10, () -> intOf(wall, "attached") == 0);
        assertTrue("with its hit effect", find("Sprite2", s -> intOf(s, "kind") == 27) != null);
        // A shot started at y 20 px with angle 0 must detach within 30 frames as it leaves the
        // view.
        Object away = phone.call(level, null, "spawnEffect", 21, 0, 10 << 10, 0, 0, 10 << 10, x, 20 << 10, hero);
        phone.stepUntil("the shot to leave the view", 30, () -> intOf(away, "attached") == 0);
    }

    /** Lets the scrolling bring the stage's pickup number i to the hero. */
    private void walkOnto(int i) throws Exception {
        // Waits for slot i to fill, then for the pickup to detach as it is collected.
        phone.stepUntil("pickup " + i, 300, () -> slot(i) != null);
        Object pickup = slot(i);
        phone.stepUntil("the pickup", 200, () -> intOf(pickup, "attached") == 0);
    }

    @Test
    public void pickupsHealArmAddABombAndALifeAndShield() throws Exception {
        // Chapter 6 holds a heal, a weapon, a bomb, a life and a shield as pickups 1 to 5, in that
        // order.
        play(6);
        int score = stat("score");
        walkOnto(1);
        assertTrue("full health turns the heal into points", stat("score") >= score + 1000);
        assertTrue("with its sign", find("Bouncer", s -> intOf(s, "sheetIndex") == 7) != null);
        walkOnto(2);
        // The weapon sets target mode 3, so Turret fires shotSheets[2], sheet 9, and helperTime
        // starts at 66.
        assertEquals(3, ((Integer) phone.call(null, "Turret", "getTargetMode")).intValue());
        assertTrue("the helper joins", phone.get("GameScene.helper") != null);
        assertEquals(66, stat("helperTime"));
        int bombs = stat("bombs");
        walkOnto(3);
        assertEquals(bombs + 1, stat("bombs"));
        int lives = stat("lives");
        walkOnto(4);
        assertEquals(lives + 1, stat("lives"));
        // The shield is cleared first, so that the last pickup is what sets invulnerable.
        phone.call(phone.hero(), null, "clearInvulnerable");
        walkOnto(5);
        assertTrue("shielded", phone.hero("invulnerable") == 1);
    }

    @Test
    public void theHelperLocksAnEnemyShootsItAndLeavesWithTheBonusTime() throws Exception {
        play(6);
        walkOnto(2);
        phone.set("GameScene.controlsEnabled", false);
        Object turret = phone.get("GameScene.helper");
        phone.stepUntil("a target", 300, () -> phone.get("Turret.target") != null);
        // A PatrolEnemy whose target is the turret is one of its shots, because Turret passes
        // itself as spawnEffect's owner.
        phone.stepUntil("the helper's shots", 50, () -> find("PatrolEnemy", s -> field(s.getClass(), "target").get(s) == turret) != null);
        phone.set("GameScene.helperTime", 1);
        // These values are set so that the next frame ends the helper's time.
        phone.set("GameScene.lastTickTime", 0L);
        phone.step(1);
        assertNull("the helper leaves", phone.get("GameScene.helper"));
        assertEquals(0, intOf(turret, "attached"));
    }

    @Test
    public void theBombRainsHitsFlashesAndShakesOncePerPress() throws Exception {
        playShielded(2);
        phone.set("GameScene.controlsEnabled", false);
        phone.stepUntil("an enemy on screen", 200, () -> phone.sprites("EnemyActor").size() > 0);
        int bombs = stat("bombs");
        // The key held here spends a bomb on its first frame, and keeping it held for 30 more
        // frames must not spend another.
        phone.hold(55);
        phone.step(1);
        assertEquals("one bomb spent", bombs - 1, stat("bombs"));
        boolean flash = false, shake = false, rain = false;
        // Flash, shake and a live sheet 18 shot must each show at least once in 30 frames, and the
        // |= keeps any sighting.
        for (int i = 0; i < 30; i++) {
            phone.step(1);
            flash |= intOf(phone.level(), "flashing") == 1;
            shake |= ((Boolean) phone.get("shaking")).booleanValue();
            rain |= find("PatrolEnemy", s -> intOf(s, "sheetIndex") == 18 && intOf(s, "enabled") == 1) != null;
        }
        assertTrue(flash);
        assertTrue(shake);
        assertTrue("the rain of shots", rain);
        assertTrue("on-screen enemies are hit", stat("killCount") > 0);
        assertEquals("holding the key spends no more", bombs - 1, stat("bombs"));
        phone.release(55);
    }

    @Test
    public void fullEnergySweepsTheBeamThenTheWeaponReturns() throws Exception {
        playShielded(2);
        // Adding 49 energy must switch GameScene to phase 6. The loop below runs only while the
        // phase stays 6, for at most 300 frames.
        phone.call(null, "GameScene", "addEnergy", 49);
        assertEquals(6, ((Integer) phone.call(null, "GameScene", "getPhase")).intValue());
        boolean arcs = false;
        Object shot = null;
        int shotX = 0, shotY = 0;
        boolean burst = false;
        for (int i = 0; i < 300 && ((Integer) phone.call(null, "GameScene", "getPhase")).intValue() == 6; i++) {
            // On frame 6, a still enemy shot is placed 20 px ahead of and 5 px above the hero, in
            // the beam's path.
            if (i == 6) {
                shotX = phone.hero("fixedX") + (20 << 10);
                shotY = phone.hero("fixedY") - (5 << 10);
                shot = phone.call(phone.level(), null, "spawnEffect", 4, 180, 0, 0, 0, 0, shotX, shotY, null);
            }
            phone.step(1);
            // Turrets flagged fired are the beam's arcs, and Turret's updatePhysics and
            // updateBehavior return early for them.
            arcs |= find("Turret", s -> intOf(s, "fired") == 1) != null;
            if (shot != null && !burst && intOf(shot, "attached") == 0) {
                int x = shotX, y = shotY;
                // x and y are copied into effectively final locals for the lambda. The burst must
                // be a kind 51 sprite at exactly the shot's spot.
                burst = find("Sprite2", s -> intOf(s, "kind") == 51 && intOf(s, "fixedX") == x && intOf(s, "fixedY") == y) != null;
            }
        }
        assertTrue("the beam's arcs", arcs);
        assertTrue("an enemy shot in the beam bursts where it was", burst);
        assertEquals("the weapon is back", 0, ((Integer) phone.call(null, "GameScene", "getPhase")).intValue());
        assertEquals(0, stat("energy"));
    }

    @Test
    public void walkingChapterEventsRunInTurn() throws Exception {
        play(5);
        phone.hold(RIGHT);
        // Level.state 7 is the dialog; pressing 5 each frame moves it on until state returns to 0.
        phone.stepUntil("the dialog", 200, () -> phone.getInt("Level.state") == 7);
        phone.release(RIGHT);
        phone.step(3);
        assertEquals("the speaker's line", "指挥官", ((String[]) field(phone.level().getClass(), "dialogLines").get(phone.level()))[0]);
        phone.stepUntil("the dialog to end", 100, () -> {
            phone.press(KEY_5);
            return phone.getInt("Level.state") == 0;
        });
        phone.hold(RIGHT);
        // A stage event takes the controls away and later gives them back, with up to 200 frames
        // allowed for each.
        phone.stepUntil("fire held", 200, () -> !((Boolean) phone.get("GameScene.controlsEnabled")).booleanValue());
        phone.stepUntil("fire given back", 200, () -> ((Boolean) phone.get("GameScene.controlsEnabled")).booleanValue());
        phone.stepUntil("the minion", 200, () -> find("Sprite2", s -> intOf(s, "kind") == 2) != null);
        Object minion = find("Sprite2", s -> intOf(s, "kind") == 2);
        phone.step(2);
        // The kind 2 minion must sit at the hero's x with zero offset after 2 frames.
        assertEquals("it follows the hero", phone.hero("fixedX") + (0 << 10), intOf(minion, "fixedX"));
        phone.stepUntil("the minion to go with the area", 200, () -> intOf(minion, "attached") == 0);
        // State 9 is the warp. When the bars open, the state returns to 0 and the hero must stand
        // at 384 px or beyond.
        phone.stepUntil("the warp", 200, () -> phone.getInt("Level.state") == 9);
        phone.stepUntil("the bars to open", 40, () -> phone.getInt("Level.state") == 0);
        assertTrue("the hero moved on", phone.hero("fixedX") >= 384 << 10);
        boolean[] done = (boolean[]) phone.get("Level.eventDone");
        // The chapter's events 2 and 3 are kept in entries 5 and 6 of eventDone.
        phone.stepUntil("events 2 and 3", 300, () -> done[5] && done[6]);
        phone.release(RIGHT);
    }

    @Test
    public void wavesOfWalkersEnterAtTheLeftEdge() throws Exception {
        play(2);
        Object level = phone.level();
        // Spawning two kind 19 sprites first leaves the walker pool spent when the wave event
        // fires.
        Object[] spent = { phone.call(level, null, "spawnSprite", 19, -1), phone.call(level, null, "spawnSprite", 19, -1) };
        boolean[] done = (boolean[]) phone.get("Level.eventDone");
        phone.stepUntil("the wave while its pool is spent", 300, () -> done[4]);
        // For 8 frames, cameraX must keep growing while the wave waits.
        for (int i = 0; i < 8; i++) {
            int cameraX = phone.getInt("cameraX");
            phone.step(1);
            assertTrue("play goes on while the wave waits for a walker", phone.getInt("cameraX") > cameraX);
        }
        // Freeing both walkers lets the wave place one, which must be kind 19 and within 16 px of
        // the camera's left edge.
        for (Object walker : spent) {
            phone.call(level, null, "removeSprite", intOf(walker, "actionIndex"));
        }
        phone.stepUntil("a walker", 300, () -> phone.sprites("ChaseEnemy").size() > 0);
        Object walker = phone.sprites("ChaseEnemy").get(0);
        assertEquals(19, intOf(walker, "kind"));
        assertTrue(intOf(walker, "fixedX") <= phone.getInt("cameraX") + (16 << 10));
    }
}

/*
 * Plays each job through the running game with the inherited key, frame and state-wait helpers,
 * then asserts on the game's static and instance state. All tests share one Game, so the player,
 * inventories and record store persist from one test to the next. Direct changes to game objects
 * are made between pause() and resume().
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, played from the running suite. */
public class JobsTest extends Play
{
  @Test
  public void startShowsLogoThenMainMenu()
  {
    game();
    waitState(2);
    assertTrue(sawLogo);
    // After the main menu (state 2) comes up, the logo image has been released and the first
    // background loaded.
    assertNull(Game.logoImage);
    assertNotNull(Game.bgImages[0]);
  }

  @Test
  public void mainMenuCyclesBothWays()
  {
    Game g = menu();
    // Five RIGHT presses visit 1, 2, 3, 4 and wrap to 0; '4' then wraps from 0 back to 4, and '6'
    // from 4 to 0.
    for(int i = 1; i <= 5; i++)
    {
      press(RIGHT);
      assertEquals(i % 5, g.menuIndex);
    }
    press('4');
    assertEquals(4, g.menuIndex);
    press('6');
    assertEquals(0, g.menuIndex);
    assertEquals("退出游戏", Game.mainMenuItems[4]);
  }

  @Test
  public void helpScrollsAndGoesBack()
  {
    Game g = menu();
    press(RIGHT);
    press(RIGHT);
    // Two RIGHT presses reach index 2, and OK opens the text screen (state 3).
    press(OK);
    waitState(3);
    assertTrue(Game.textLines[2].startsWith("故事背景"));
    frames(5);
    assertTrue(g.scrollOffset < 0);
    // Going back keeps the menu index at 2; index 3 opens another state-3 screen that OK closes.
    press(RIGHT_SOFT);
    waitState(2);
    assertEquals(2, g.menuIndex);
    press(RIGHT);
    press(OK);
    waitState(3);
    press(OK);
    waitState(2);
  }

  @Test
  public void exitEndsTheMidlet()
  {
    Game g = menu();
    // LEFT from index 0 wraps to the exit item.
    press(LEFT);
    assertEquals(4, g.menuIndex);
    press(OK);
    waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof iApp));
    // launched again for the other tests: startApp shows the same canvas
    launch();
    menu();
  }

  @Test
  public void newGameLoadsTheSceneAndPlays()
  {
    Game g = menu();
    press(OK);
    // New game passes through loading (state 9) before play (state 6).
    waitState(9);
    waitState(6);
    assertNotNull(Game.hudImages[2]);
    assertSame(Game.player, Game.actors[0]);
    assertEquals(32, Game.player.offsetX);
    assertNotNull(first(17));
    assertNotNull(first(8));
    assertEquals("/m0.map", Game.mapFile);
    assertEquals(0, g.resolveVarValue("seen"));
    // the door is drawn in its sheet's colour
    Actor door = first(17);
    int pixel[] = new int[1];
    // The sample is the point (8,16) inside the door actor, moved by the map's scroll offset into
    // screen coordinates.
    screen().getRGB(pixel, 0, 1, g.mapOffsetX + door.offsetX + 8, g.mapOffsetY + door.offsetY + 16, 1, 1);
    assertEquals(0x6e3c00, pixel[0] & 0xffffff);
    // a monster from a spawn mark starts in one of the four straight directions
    pause();
    int count = Game.actorCount;
    g.spawnEnabled = true;
    // spawnMonsters is called directly, and restoring actorCount afterwards removes the spawned
    // actor from play, so only its fields are checked.
    g.spawnMonsters();
    Actor spawned = Game.actors[Game.actorCount - 1];
    Game.actorCount = count;
    resume();
    assertEquals(8, spawned.kind);
    assertTrue(spawned.state >= 1 && spawned.state <= 4);
  }

  @Test
  public void walkStepsDiagonallyStopsAtTheWallAndScrolls()
  {
    Game g = newGame();
    Actor p = Game.player;
    hold('6', 40);
    // up-right: the top wall (row 0) stops the climb, the steps right go on and scroll the map
    assertEquals(4, p.offsetY);
    assertTrue(p.offsetX > 100);
    // A negative mapOffsetX means the map has scrolled left under the player.
    assertTrue(g.mapOffsetX < 0);
    int x = p.offsetX;
    hold('4', 1);
    assertTrue(p.offsetX < x);
    assertTrue(p.offsetY > 4);
  }

  @Test
  public void triggerTileAndDoorRunTheirScripts()
  {
    Game g = newGame();
    // as in a game that has not met the SMS prompt, which loads the dialog frames
    Game.dialogFrames = null;
    // Walking up reaches the trigger tile, whose script shows paged text (state 12).
    hold('8', 20);
    waitState(12);
    assertTrue(g.pagedText[0].startsWith("林中"));
    press(OK);
    waitState(6);
    assertEquals(1, g.resolveVarValue("seen"));
    // standing on the tile once its script has ended, the next step leaves without starting it
    waitFor(() -> Game.scriptMode == 5);
    Actor p = placePlayer(4, 3);
    pause();
    // Resetting lastTileKey to -1 makes the next move count as stepping onto the tile, so its
    // script starts again (scriptMode 3).
    g.lastTileKey = -1;
    g.moveActor(8);
    assertEquals(3, Game.scriptMode);
    resume();
    waitFor(() -> Game.scriptMode == 5);
    pause();
    int x = p.offsetX;
    // With lastTileKey now matching the tile, the move only walks, and scriptMode stays at 5.
    g.moveActor(8);
    assertEquals(5, Game.scriptMode);
    assertTrue(p.offsetX > x);
    resume();
    // Walking on reaches the door, whose text leads to loading boss1.map with a kind-11 actor and
    // no kind-8 monsters.
    hold('8', 10);
    waitFor(() -> Game.gameState == 12);
    assertTrue(g.pagedText[0].startsWith("穿过"));
    press(OK);
    waitState(9);
    waitState(6);
    assertEquals("/boss1.map", Game.mapFile);
    assertNotNull(first(11));
    assertNull(first(8));
  }

  @Test
  public void boltHitsAndKillsAMonster()
  {
    newGame();
    Actor p = Game.player;
    Actor m = first(8);
    pause();
    // The monster is put 20 pixels up and left of the player, in the bolt's path.
    nearPlayer(m, -20, -20);
    resume();
    press('5');
    waitFor(() -> m.killed);
    // three parts of one bolt hit in turn: 25, 15, 5, then below 0
    assertEquals(10, m.lastDamage);
    // One kill gives 3 exp and 5 energy and raises the level from 0 to 1.
    assertEquals(3, p.exp);
    assertEquals(5, p.energy);
    assertEquals(1, p.level);
  }

  @Test
  public void monsterHurtsThePlayerAndDefeatGoesToTheMenu()
  {
    newGame();
    Actor p = Game.player;
    Actor m = first(8);
    pause();
    nearPlayer(m, 10, 8);
    resume();
    // With the monster 10,8 away, it hits the player within a few frames.
    waitFor(() -> p.hp < 100);
    pause();
    p.hp = 0;
    // After the next hit at hp 0, defeat (state 13) returns to the menu and clears Game.player.
    p.level = 4;
    nearPlayer(m, 10, 8);
    resume();
    waitState(13);
    waitState(2);
    assertNull(Game.player);
    // the next new game starts with a fresh player
    newGame();
    // The level of 4 set before defeat does not carry into the new player.
    assertEquals(100, Game.player.hp);
    assertEquals(0, Game.player.level);
  }

  @Test
  public void bossFiresAndItsDefeatEndsTheGame()
  {
    newGame();
    placePlayer(5, 3);
    // From tile (5,3), four frames up reach the door, and its dialog loads the boss map.
    hold('8', 4);
    waitState(12);
    press(OK);
    waitState(9);
    waitState(6);
    Actor boss = first(11);
    Game.frameCount = 100;
    waitFor(() -> Game.effects[0] != null && Game.effects[0].kind == 9);
    pause();
    boss.hp = 1;
    nearPlayer(boss, -28, -28);
    // With the boss at 1 hp and 28 pixels up and left, one OK press leads to state 33 and then to
    // the main menu with no player.
    Game.frameCount = 250;
    resume();
    press(OK);
    waitState(33);
    assertTrue(boss.killed);
    waitState(2);
    assertNull(Game.player);
  }

  /** Types the four digits once the bars are up; a wrong first digit when right is false. */
  static void energyAttack(Game g, boolean right)
  {
    // The energy attack is started with '0' at full energy; the puzzle becomes active once the
    // bars are up.
    Game.player.energy = 100;
    press('0');
    waitFor(() -> g.puzzleActive);
    if(!right)
        press('0' + (g.attackDigits[0] + 1) % 10);
    for(int i = 0; right && i < 4; i++)
    {
      int next = i + 1;
      press('0' + g.attackDigits[i]);
      // digitIndex counts 1, 2, 3 and wraps to 0 after the fourth digit.
      waitFor(() -> g.digitIndex == next % 4);
    }
    waitFor(() -> !g.isDigitPuzzle);
    frames(2);
    // Energy is spent whether the digits were right or wrong.
    assertEquals(0, Game.player.energy);
  }

  @Test
  public void energyAttackHurtsOnRightDigitsOnly()
  {
    Game g = newGame();
    Actor m = first(8);
    pause();
    nearPlayer(m, 40, 40);
    resume();
    energyAttack(g, true);
    assertTrue(m.killed);
    Actor other = first(8);
    pause();
    nearPlayer(other, 40, 40);
    resume();
    energyAttack(g, false);
    // After the wrong digits, the second monster is left at hp 25.
    assertEquals(25, other.hp);
  }

  @Test
  public void pauseMenuResumesSavesAndQuits()
  {
    Game g = newGame();
    press(RIGHT_SOFT);
    waitState(11);
    // RIGHT_SOFT opens the pause menu (state 11), and OK on its first item resumes play.
    press(OK);
    waitState(6);
    press(RIGHT_SOFT);
    press(DOWN);
    press(OK);
    // DOWN then OK saves: state 32, then back to play.
    waitState(32);
    waitState(6);
    g.hasSave = false;
    // Clearing hasSave and checking the record store again shows that the save was written.
    g.checkRecordStore();
    assertTrue(g.hasSave);
    Game.itemBag[0] = 1;
    press(RIGHT_SOFT);
    press(UP);
    // UP from the first pause item wraps to index 2, which quits to the menu and empties the item
    // bag.
    assertEquals(2, g.menuIndex);
    press(OK);
    waitState(2);
    assertEquals(0, Game.itemBag[0]);
  }

  @Test
  public void loadGameRestoresTheSave()
  {
    Game g = newGame();
    Actor p = placePlayer(6, 5);
    pause();
    p.level = 3;
    p.exp = 120;
    p.attack = 17;
    Game.inventory[2] = 5;
    Game.wornItems[1] = 4;
    // The values set here differ from a new game's, so the load below must restore each of them.
    g.execScriptLine(":seen=1");
    resume();
    press(RIGHT_SOFT);
    press(DOWN);
    press(OK);
    waitState(32);
    waitState(6);
    press(RIGHT_SOFT);
    press(UP);
    press(OK);
    waitState(2);
    assertEquals(0, Game.inventory[2]);
    assertTrue(g.hasSave);
    press(RIGHT);
    // From the main menu, index 1 loads the save.
    press(OK);
    waitState(6);
    p = Game.player;
    assertEquals(3, p.level);
    assertEquals(120, p.exp);
    assertEquals(17, p.attack);
    assertEquals(5, Game.inventory[2]);
    assertEquals(4, Game.wornItems[1]);
    assertEquals(1, g.resolveVarValue("seen"));
    // Dividing by 16 gives the tile that placePlayer chose.
    assertEquals(6, p.offsetX / 16);
    assertEquals(5, p.offsetY / 16);
    assertEquals("/0.pak", g.saveMapName);
  }

  @Test
  public void gameMenuPanels()
  {
    Game g = newGame();
    Actor p = Game.player;
    Game.inventory[0] = 1;
    Game.inventory[1] = 2;
    Game.itemBag[0] = 1;
    press(LEFT_SOFT);
    waitState(15);
    // Three LEFT presses and OK open the status panel (state 16).
    for(int i = 0; i < 3; i++)
        press(LEFT);
    press(OK);
    waitState(16);
    // the status text is drawn in white over the panel
    int row[] = new int[Game.screenWidth * Game.bodyFontHeight];
    // Scans one font-height band from y 20 across the full width; any pure white pixel counts as
    // text.
    screen().getRGB(row, 0, Game.screenWidth, 0, 20, Game.screenWidth, Game.bodyFontHeight);
    boolean text = false;
    for(int i = 0; i < row.length; i++)
        text |= (row[i] & 0xffffff) == 0xffffff;
    assertTrue(text);
    press(RIGHT_SOFT);
    waitState(15);
    // 装备: wear the headband from the backpack row, then take it off
    press(RIGHT);
    press(OK);
    waitState(17);
    for(int i = 0; i < 4; i++)
        press(DOWN);
    // a scrolled backpack opens again at its first cell
    for(int i = 0; i < 3; i++)
        press(RIGHT);
    press(RIGHT_SOFT);
    waitState(15);
    press(OK);
    waitState(17);
    for(int i = 0; i < 4; i++)
        press(DOWN);
    press(OK);
    waitState(18);
    press(OK);
    waitState(17);
    assertEquals(1, Game.wornItems[0]);
    // Wearing the headband raises maxHp from 100 to 103 and sets defense to 22; removing it brings
    // maxHp back to 100.
    assertEquals(103, p.maxHp);
    assertEquals(22, p.defense);
    for(int i = 0; i < 4; i++)
        press(UP);
    press(OK);
    waitState(18);
    press(OK);
    waitState(17);
    assertEquals(0, Game.wornItems[0]);
    assertEquals(100, p.maxHp);
    // the silver band needs level 5
    for(int i = 0; i < 4; i++)
        press(DOWN);
    press(RIGHT);
    press(OK);
    waitState(18);
    press(OK);
    // Equipping below the required level shows state 30 and leaves the slot empty.
    waitState(30);
    press(OK);
    waitState(17);
    assertEquals(0, Game.wornItems[0]);
    press(RIGHT_SOFT);
    waitState(15);
    // 物品: eat the hazelnut
    pause();
    p.hp = 50;
    resume();
    press(RIGHT);
    press(OK);
    waitState(20);
    press(OK);
    waitState(21);
    press(OK);
    waitState(20);
    // The hazelnut restores 20 hp (50 to 70) and uses up the item-bag slot.
    assertEquals(70, p.hp);
    assertEquals(0, Game.itemBag[0]);
    press(RIGHT_SOFT);
    waitState(15);
    press(RIGHT);
    press(OK);
    // The next panel (state 24) shows text starting with "打败".
    waitState(24);
    assertTrue(Game.textLines[0].startsWith("打败"));
    press(RIGHT_SOFT);
    waitState(15);
    press(RIGHT_SOFT);
    waitState(6);
    // Leaving the game menu returns to play with the map image in place.
    assertNotNull(g.mapImage);
  }

  @Test
  public void smsPromptStaysUnpaidAndGoesBackToTheMenu()
  {
    Game g = menu();
    g.smsOk = false;
    SmsSender.paid = false;
    Game.frameCount = 201;
    // With smsOk false and unpaid, setting frameCount to 201 brings up the prompt (state 127).
    waitState(127);
    // the prompt draws without a map: frames go on
    frames(3);
    press(LEFT_SOFT);
    frames(2);
    assertEquals(127, Game.gameState);
    // LEFT_SOFT does not leave the prompt and leaves smsSent false.
    assertFalse(g.smsSent);
    press(RIGHT_SOFT);
    waitState(2);
    newGame();
    // After RIGHT_SOFT returns to the menu, a new game leaves smsSent true.
    assertTrue(g.smsSent);
  }
}

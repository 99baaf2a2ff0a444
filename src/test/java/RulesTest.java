/*
 * Checks the game rules that play rests on: the script interpreter, PAK archive reads, damage,
 * levelling, equipment, inventory and effect lifetime. Each test first reaches the menu or a new
 * game, then pauses the game thread before calling game methods directly, so frame updates don't
 * interleave with its writes. runScript writes the interpreter's private fields by reflection and
 * steps it on the test thread until scriptMode leaves 3. The expected numbers come from the
 * shipped data files.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest extends Play
{
  static void set(String name, Object value) throws Exception
  {
    // getDeclaredField sees only fields that Game itself declares, private ones included; the null
    // target works because these fields are static.
    Field field = Game.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /** Loads a script of the test's own into the engine and runs it to the end. */
  static Game runScript(String... lines) throws Exception
  {
    Game g = game();
    pause();
    // The interpreter gets a 100-slot array, so a script longer than 100 lines would make
    // arraycopy throw.
    String script[] = new String[100];
    System.arraycopy(lines, 0, script, 0, lines.length);
    set("scriptLines", script);
    set("scriptLength", lines.length);
    set("scriptPos", 0);
    Game.scriptMode = 3;
    // The script finishes synchronously before the game resumes, so the assertions see its final
    // values.
    while(Game.scriptMode == 3)
        g.runScript();
    resume();
    return g;
  }

  @Test
  public void scriptVariablesAndArithmetic() throws Exception
  {
    Game g = menu();
    g.clearVariables();
    // Trace: a=5, b=15, c=15 then 10, a=5%3=2, and b=15/0 stores 0.
    runScript("?a,5", "?b,0", ":b=a*3", "?c,b", ":c=c-a", ":a=a%3", ":b=b/0");
    assertEquals(2, g.resolveVarValue("a"));
    // division by zero stores 0
    assertEquals(0, g.resolveVarValue("b"));
    assertEquals(10, g.resolveVarValue("c"));
    assertEquals(-1, g.resolveVarValue("missing"));
  }

  @Test
  public void scriptConditionsSkipToTheBlockEndAndJumpsFindLabels() throws Exception
  {
    Game g = menu();
    g.clearVariables();
    // With a=5 and b=1, the && is false, so its block up to < is skipped, while the || holds. =end
    // jumps past :skipped to END:, so label matching ignores case.
    runScript("?a,5", "?b,1", "?and,0", "?or,0", "?skipped,0", "?after,0",
        ";a=5 && b=2", ":and=1", "<",
        ";a]9 || b[1", ":or=1", "<",
        "=end", ":skipped=1", "END:", ":after=1");
    assertEquals(0, g.resolveVarValue("and"));
    assertEquals(1, g.resolveVarValue("or"));
    assertEquals(0, g.resolveVarValue("skipped"));
    assertEquals(1, g.resolveVarValue("after"));
    assertTrue(g.evalLogicExpr("a!5") == false && g.evalLogicExpr("b>0"));
  }

  @Test
  public void pakEntriesTextAndReadsAfterRelease()
  {
    game();
    PakArchive pak = new PakArchive("/co.pak");
    assertTrue(pak.hasEntry("/var.s") >= 0);
    assertEquals(-1, pak.hasEntry("/none.s"));
    assertNull(pak.readText("/none.s"));
    // Text entries keep their CRLF line ends.
    assertEquals("0/0.pak\r\n1/s0.s\r\n", pak.readText("/start.s"));
    pak.releaseData();
    // Reads still work after releaseData: the image loads at its full 32 px width.
    assertEquals(32, pak.readImage("/r.png").getWidth());
    assertEquals(28 * 18 + 2, new PakArchive("/m.pak").readBytes("/spr.spr").length);
  }

  @Test
  public void damageIsAttackLessDefenceWithARandomFloor()
  {
    Game g = newGame();
    Actor p = Game.player;
    pause();
    Actor m = first(8);
    nearPlayer(m, -20, -20);
    m.defense = 4;
    new Projectile(Game.boltImage, p.offsetX, p.offsetY, 10, 1, 0, (byte)0, p).hitTarget(m);
    assertEquals(19, m.hp);
    m.defense = 30;
    new Projectile(Game.boltImage, p.offsetX, p.offsetY, 10, 1, 0, (byte)0, p).hitTarget(m);
    // From 19 hp, the floor still takes at least 10, and hp stops at 0.
    assertTrue(m.hp <= 9 && m.hp >= 0);
    // a monster whose attack does not pass the player's defence still takes 3 to 7
    p.defense = 50;
    p.hp = 100;
    m.spawnState = 1;
    m.state = 6;
    nearPlayer(m, 4, 4);
    g.monsterAttack(m);
    assertTrue(p.hp <= 97 && p.hp >= 93);
    // a bolt that takes the player below 0 starts the defeat box
    p.hp = 1;
    new Projectile(Game.boltImage, p.offsetX + 20, p.offsetY + 20, 10, 9, m.side, (byte)0, p).hitTarget(p);
    assertEquals(13, Game.gameState);
    resume();
  }

  @Test
  public void levelThresholdsAndGrowth()
  {
    Game g = newGame();
    assertEquals(40, g.expForLevel(2));
    assertEquals(100, g.expForLevel(3));
    assertEquals(1760, g.expForLevel(12));
    Actor p = Game.player;
    pause();
    p.level = 2;
    p.exp = 39;
    assertFalse(g.tryLevelUp(2));
    p.exp = 40;
    Game.wornItems[0] = 1;
    g.applyEquipStats(0, 1);
    assertTrue(g.tryLevelUp(2));
    resume();
    assertEquals(3, p.level);
    // 100 + 3 from the headband + 24 growth; hp refills to the unequipped maximum
    assertEquals(127, p.maxHp);
    assertEquals(124, p.hp);
    assertEquals(11, p.attack);
  }

  @Test
  public void wearingIntoAnOccupiedSlotSwapsAndPairsTheStats()
  {
    Game g = newGame();
    Actor p = Game.player;
    pause();
    Game.inventory[0] = 4;
    Game.wornItems[1] = 5;
    // Item 5's stats are applied as already worn, so equipping 4 into that slot swaps 5 back into
    // the bag, and attack ends at 20.
    g.applyEquipStats(4, 1);
    g.loadBackpackPage(0);
    Game.backpackCursor = 0;
    assertTrue(g.equipItem(0));
    assertEquals(4, Game.wornItems[1]);
    assertEquals(5, Game.inventory[0]);
    assertEquals(20, p.attack);
    Game.inventory[0] = 6;
    g.loadBackpackPage(0);
    // Item 6 is equipped only after the level is raised to 10, and that equip switches weaponType
    // to 1.
    p.level = 10;
    assertTrue(g.equipItem(0));
    assertEquals(1, p.weaponType);
    assertEquals(50, p.attack);
    resume();
  }

  @Test
  public void fullBagUsesSlotZeroAndFullInventoryShifts()
  {
    Game g = newGame();
    Actor p = Game.player;
    pause();
    for(int i = 0; i < 36; i++)
    {
      Game.itemBag[i] = 2;
      Game.inventory[i] = (byte)(i + 1);
    }
    // slot 0 holds 红莲草 (id 7): it restores 80 energy as the new item takes its place
    Game.itemBag[0] = 8;
    assertTrue(g.addConsumable((byte)3));
    assertEquals(3, Game.itemBag[0]);
    assertEquals(80, p.energy);
    // The inventory holds 1 to 36, so adding 9 drops slot 0, shifts the rest down by one and puts
    // 9 at slot 35.
    g.addToInventory((byte)9);
    assertEquals(2, Game.inventory[0]);
    assertEquals(9, Game.inventory[35]);
    resume();
  }

  @Test
  public void finishedEffectsFreeTheirSlots()
  {
    newGame();
    press(OK);
    // The OK press fills effects[0]; after 40 frames it has ended and its slot is null again.
    waitFor(() -> Game.effects[0] != null);
    frames(40);
    assertNull(Game.effects[0]);
  }
}

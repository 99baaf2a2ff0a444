/*
 * Test base that starts the game once per JVM through MicroEmulator's headless launcher and then
 * drives it from the test thread through its static fields. Every helper reaches the canvas
 * through game(), which launches on first use. Waits poll every 10 ms and fail after 20 seconds,
 * reporting the current gameState. pause() clears running and sleeps, so the game thread sits
 * between frames while a test writes fields or paints, and resume() must follow it. menu() and
 * newGame() bring the game to a known state from wherever the last test stopped, so tests can run
 * in any order.
 */
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the suite in MicroEmulator's headless device inside the test JVM, once for all tests, and
 * drives iApp.canvas with phone key codes as a player does.
 */
public class Play
{
  /**
   * Phone key codes as the emulator delivers them: the soft keys are -6 and -7, select is -5, and
   * the directions are -1 to -4.
   */
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, OK = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

  /** Whether the first state seen after the launch was the logo. */
  static boolean sawLogo;

  static Game game()
  {
    if(iApp.canvas == null)
        launch();
    return iApp.canvas;
  }

  static void launch()
  {
    Headless.main(new String[] {"--appclassloader", "system", "iApp"});
    waitFor(() -> iApp.canvas != null);
    // The flag is checked once, right after the canvas appears, and |= keeps an earlier true if
    // the game is launched again.
    sawLogo |= Game.gameState == 1 && Game.logoImage != null;
  }

  interface Check
  {
    boolean ok();
  }

  static void waitFor(Check check)
  {
    long end = System.currentTimeMillis() + 20000;
    while(!check.ok())
    {
      if(System.currentTimeMillis() > end)
          throw new AssertionError("timed out in state " + Game.gameState);
      sleep(10);
    }
  }

  static void waitState(int state)
  {
    waitFor(() -> Game.gameState == state);
  }

  static void sleep(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch(InterruptedException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /** Lets the game thread run about n frames. */
  static void frames(int n)
  {
    for(int i = 0; i < n; i++)
    {
      int before = Game.frameCount;
      // before is read fresh on each pass, and any change of frameCount counts, so n is a count of
      // frame boundaries rather than a fixed time.
      waitFor(() -> Game.frameCount != before);
    }
  }

  /** A press that the game thread has handled, then the release. */
  static void press(int key)
  {
    Game g = game();
    g.keyPressed(key);
    // Releasing only after keyPending clears ensures the game thread has seen the press before it
    // sees the release.
    waitFor(() -> !g.keyPending);
    g.keyReleased(key);
  }

  /** Holds a key for n frames. */
  static void hold(int key, int n)
  {
    Game g = game();
    g.keyPressed(key);
    waitFor(() -> !g.keyPending);
    frames(n);
    g.keyReleased(key);
  }

  /** Stops the game loop between frames so a test can set a stat or a position. */
  static void pause()
  {
    game().running = false;
    // The sleep gives a frame that is already running time to finish before the caller touches
    // state.
    sleep(150);
  }

  static void resume()
  {
    game().running = true;
  }

  /** What the game draws now, painted between two frames. */
  static Image screen()
  {
    pause();
    Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
    game().paint(screen.getGraphics());
    resume();
    return screen;
  }

  /** Puts the player's top-left corner on a tile, moving the camera as the scene script does. */
  static Actor placePlayer(int col, int row)
  {
    pause();
    game().centerCamera(col, row);
    resume();
    return Game.player;
  }

  /** Moves an actor to an offset from the player's top-left corner. */
  static void nearPlayer(Actor actor, int dx, int dy)
  {
    actor.offsetX = Game.player.offsetX + dx;
    actor.offsetY = Game.player.offsetY + dy;
  }

  static Actor first(int kind)
  {
    for(int i = 0; i < Game.actorCount; i++)
        if(Game.actors[i].kind == kind && !Game.actors[i].killed)
            return Game.actors[i];
    return null;
  }

  /** The main menu, from wherever the last test left the game. */
  static Game menu()
  {
    Game g = game();
    // Waits until the logo state 1 has passed before resetting.
    waitFor(() -> Game.gameState != 1);
    pause();
    // as the pause menu's quit does
    Game.wornItems = new byte[4];
    Game.inventory = new byte[36];
    Game.itemBag = new byte[36];
    g.resetGame(true);
    g.initMainMenu();
    resume();
    waitState(2);
    return g;
  }

  /** A new game from the main menu, in play with the SMS prompt paid by the test's own call. */
  static Game newGame()
  {
    Game g = menu();
    press(OK);
    waitState(6);
    // paid must be true before the prompt's send runs, because send copies it into the answer that
    // isOk returns.
    SmsSender.paid = true;
    Game.frameCount = 201;
    waitState(127);
    press(LEFT_SOFT);
    waitState(6);
    return g;
  }
}

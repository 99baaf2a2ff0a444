/*
 * Serves as the MIDlet entry point: startApp creates the static Game canvas only once and shows
 * it, so a relaunch shows the same canvas. quit ends the MIDlet through the last constructed
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet
{
  public static Game canvas;
  private static iApp instance;

  public iApp()
  {
    instance = this;
  }

  protected void startApp()
  {
    if(canvas == null)
        canvas = new Game();
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public static void quit()
  {
    instance.notifyDestroyed();
  }
}

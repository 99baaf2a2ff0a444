// Stand-in for the Nokia UI API's FullCanvas, which the phone's firmware supplies: a Canvas in
// full-screen mode. The soft keys arrive as the key codes -6 and -7, as the emulator sends them.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands may be added here, whereas Nokia's FullCanvas throws IllegalStateException for them.
 */
public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}

// Stand-in for the Nokia UI API's DirectGraphics, which the phone's firmware supplies.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
  int FLIP_HORIZONTAL = 8192;

  /**
   * Only this method is declared here, while Nokia's interface also has pixel and polygon methods.
   */
  void drawImage(Image image, int x, int y, int anchor, int manipulation);
}

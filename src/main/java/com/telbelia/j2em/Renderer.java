package com.telbelia.j2em;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.microedition.lcdui.Canvas;
import javax.swing.JComponent;

/**
 * The window's component: shows the emulator's back image, scaled to its size.
 */
public final class Renderer extends JComponent {
   Canvas target = null;

   Renderer() {
      this.setPreferredSize(new Dimension(EmulatorState.width, EmulatorState.height));
   }

   @Override
   protected final void paintComponent(Graphics graphics) {
      graphics.drawImage(EmulatorCanvas.getInstance().getBackImage(), 0, 0, this.getWidth(), this.getHeight(), null);
   }
}

package com.telbelia.j2em;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The start: runs app.App in the emulator, in a window. Closing the window stops the app.
 */
public final class Main {
   public static void main(String[] args) {
      EmulatorCanvas canvas = EmulatorCanvas.getInstance();
      JFrame frame = new JFrame("Ahorcado");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.add(canvas.renderer);
      frame.pack();
      frame.addKeyListener(canvas.getKeyMapper());
      // The digits of the main keyboard are phone keys too.
      for(char digit = '0'; digit <= '9'; ++digit) {
         canvas.getKeyMapper().bindKey(String.valueOf(digit), String.valueOf(digit));
      }

      frame.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent event) {
            canvas.stopApp();
         }

         // Minimising hides the shown screen, as a phone does for a call; restoring shows it again.
         @Override
         public void windowIconified(WindowEvent event) {
            if(canvas.renderer.target != null) {
               canvas.renderer.target.callHideNotify();
            }
         }

         @Override
         public void windowDeiconified(WindowEvent event) {
            if(canvas.renderer.target != null) {
               canvas.renderer.target.callShowNotify();
            }
         }
      });
      canvas.setListener(new DisplayListener() {
         @Override
         public void onFrame() {
            canvas.renderer.repaint();
         }

         @Override
         public void onStop() {
            SwingUtilities.invokeLater(frame::dispose);
         }
      });
      File records = new File(System.getProperty("user.home"), ".ahorcado");
      records.mkdirs();
      canvas.setPathPattern(new File(records, "%s.rms").getPath());
      frame.setVisible(true);
      canvas.loadApp("app.App");
   }
}

/*
 * Records and replays mouse activity by pushing a LoggingEventQueue onto the system event queue,
 * so that every event posted or dispatched passes through recordEvent. While the counter ctr is
 * not zero, each mouse event inside a window is written to the FileLogger as a line like "pressed
 * (12, 40) at 1530". The coordinates are relative to the window, and the time is in milliseconds
 * since the queue was created. runLog reads such a file and drives a Robot, adding the target
 * window's location to each point and waiting until each recorded time has passed.
 */
package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.swing.BetterCheckBoxMenuItem;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * A class to log and playback mouse events
 */
public class MouseLogger {

  /**
   * Replaces the system queue once pushed; recording happens in both postEvent and dispatchEvent
   * before the normal handling.
   */
  static class LoggingEventQueue extends EventQueue {
	long startTime;
	long lastTime;
	final MouseLogger owner;
	
	/**
	 * Each MouseLogger constructor pushes a new queue, and all recorded times are measured from
	 * this moment.
	 */
	public LoggingEventQueue(MouseLogger logger) {
	  owner = logger;
	  startTime = System.currentTimeMillis();
	  lastTime = 0;
	  Toolkit t = Toolkit.getDefaultToolkit();
	  EventQueue e = t.getSystemEventQueue();
	  // After push, the toolkit delivers events through this queue.
	  e.push(this);
	}
    protected void recordEvent(AWTEvent e) {
      // Logging runs for any non-zero count, so each start needs a matching stop.
      if (owner.ctr == 0) return;
      if (e instanceof MouseEvent) {
        Component c = (Component)e.getSource();
        Window w = SwingUtilities.getWindowAncestor(c);
        if (w == null && c instanceof Window) w = (Window)c;
        if (w == null) return;
        Point p = null;
        try {
          MouseEvent m = (MouseEvent)e;
          // Points are made relative to the window, so replay can offset them by the window's
          // position.
          if (w == c) {
        	p = m.getPoint();
          } else {
        	p = SwingUtilities.convertPoint(c, m.getPoint(), w);
          }
          long time = m.getWhen() - startTime;
          // Events earlier than the last logged one are dropped but reset lastTime. For example,
          // after 500, an event at 480 is skipped and one at 490 is then logged.
          if (time >= lastTime) lastTime = time;
          else {
        	// prevent out of sequence attempts
        	lastTime = time;
            return;
          }
          String s = "("+p.x+", "+p.y+") at "+time;
          // Any mouse event ID not tested here, such as entered, exited or moved, is written as
          // "moved".
          if (m.getID() == MouseEvent.MOUSE_CLICKED) owner.logger.println("clicked "+s);
          else if (m.getID() == MouseEvent.MOUSE_DRAGGED) owner.logger.println("dragged "+s);
          else if (m.getID() == MouseEvent.MOUSE_PRESSED) owner.logger.println("pressed "+s);
          else if (m.getID() == MouseEvent.MOUSE_RELEASED) owner.logger.println("released "+s);
          else owner.logger.println("moved "+s);
        } catch (Throwable t) {
          System.out.println(c);
          System.out.println(w);
          ErrorManager.println(t);
        }
      }
    }

    protected void dispatchEvent(AWTEvent e) {
      recordEvent(e);
      super.dispatchEvent(e);
    }

    public AWTEvent getNextEvent() throws InterruptedException {
      return super.getNextEvent();
    }
    public AWTEvent peekEvent() {
      return super.peekEvent();
    }
    public AWTEvent peekEvent(int i) {
      return super.peekEvent(i);
    }
    public void postEvent(AWTEvent e) {
      recordEvent(e);
      super.postEvent(e);
    }
    public void push(EventQueue q) {
      super.push(q);
    }
  }
  /**
   * creates a menu item named "Log Mouse"
   */
  public static BetterCheckBoxMenuItem createCheckBoxMenuItem(Frame host) {
    BetterCheckBoxMenuItem mouseLogItem =
      new BetterCheckBoxMenuItem("Log Mouse");
    mouseLogItem.addItemListener(new ItemListener() {
      int ctr = 0;
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          ctr++;
        } else {
          ctr--;
        }
      }
    });
    return mouseLogItem;
  }
  public boolean isLogging() {
    if (ctr != 0) return true;
    return false;
  }

  /**
   * Each line is replayed with the left button only. Lines marked "clicked" cause no action,
   * because their press and release are replayed on their own.
   */
  public static void runLog(File file, Window w) throws IOException, AWTException {
    try {
      long startingTime = System.currentTimeMillis();
      Point p1 = w.getLocation();
      FileInputStream in = new FileInputStream(file);
      BufferedReader br = new BufferedReader(new java.io.InputStreamReader(in));
      String s = br.readLine();
      Robot robot = new Robot();
      while (s != null) {
        // action (x, y) at time
        StringTokenizer t = new StringTokenizer(s, " (),");
        String type = t.nextToken();
        String x = t.nextToken();
        String y = t.nextToken();
        t.nextToken();
        long time = -1;
        try {
          time = Long.parseLong(t.nextToken());
        } catch (NumberFormatException e) {
          ErrorManager.println(e);
        }
        // A time that cannot be parsed stays at -1, so that line runs at once. Otherwise the
        // thread yields until the elapsed time reaches the recorded offset.
        if (time != -1) while (System.currentTimeMillis() - startingTime - time < 0) {
          Thread.yield();
        }
        if (type.equalsIgnoreCase("moved") || type.equalsIgnoreCase("dragged")) {
          try {
            // Coordinates that are not numbers skip the move but not the rest of the file.
            robot.mouseMove(Integer.parseInt(x)+p1.x, Integer.parseInt(y)+p1.y);
          } catch (NumberFormatException nfe) {
            // eagerly catch here
          }
        } else if (type.equalsIgnoreCase("pressed")) {
          robot.mousePress(InputEvent.BUTTON1_MASK);
        } else if (type.equalsIgnoreCase("released")) {
          robot.mouseRelease(InputEvent.BUTTON1_MASK);
        }
        s = br.readLine();
      }
    } catch (FileNotFoundException fnfe) {
    }
  }
  /**
   * Start/stop nesting count shared with the queue; only a value of zero turns recording off.
   */
  private int ctr = 0;
  FileLogger logger;
  public MouseLogger(File file, boolean startImmediately) throws IOException {
	// The log file is created if it does not exist, and the queue is installed even when logging
	// starts later.
	file.createNewFile();
	logger = new FileLogger(file, true, 1);
	new LoggingEventQueue(this);
	if (startImmediately) start();
  }
  public void stop() {
    ctr--;
  }
  public void start() {
	ctr++;
  }
}

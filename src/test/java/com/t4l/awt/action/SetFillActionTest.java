/*
 * Checks SetFillAction against a minimal Fillable that starts red. The tests cover a plain colour
 * that is set and undone, gradient properties changed by separate actions, and actions sharing a
 * gesture key that merge into one undo step.
 */
package com.t4l.awt.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.awt.Fillable;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;

import org.junit.Test;

public class SetFillActionTest {

	static class Shape implements Fillable {
		Paint fill = Color.red;

		public Paint getFill() {
			return fill;
		}

		public void setFill(Paint p) {
			fill = p;
		}
	}

	@Test
	public void fillIsSetAndUndone() throws Exception {
		Shape s = new Shape();
		SetFillAction a = new SetFillAction(null, new Object[] { s, "not fillable" }, Color.blue, null);
		// Only the Fillable target counts; the string is skipped rather than causing a failure.
		assertEquals(1, a.getChangedObjects().length);
		a.doAction();
		assertEquals(Color.blue, s.getFill());
		a.undoAction();
		assertEquals(Color.red, s.getFill());
	}

	@Test
	public void gradientPropertiesChangeOneAtATime() throws Exception {
		Shape s = new Shape();
		new SetFillAction(null, new Object[] { s }, SetFillAction.NUMBER_OF_COLORS, 3, null).doAction();
		MultipleGradientPaint g = (MultipleGradientPaint) s.getFill();
		assertEquals(3, g.getColors().length);
		new SetFillAction(null, new Object[] { s }, 1, Color.green, null).doAction();
		// A float at an index sets that colour's opacity: half of 255 gives alpha 128 on the third
		// stop, which is still red.
		new SetFillAction(null, new Object[] { s }, 2, 0.5f, null).doAction();
		new SetFillAction(null, new Object[] { s }, SetFillAction.CIRCULAR, true).doAction();
		g = (MultipleGradientPaint) s.getFill();
		assertTrue(g instanceof RadialGradientPaint);
		assertEquals(Color.green, g.getColors()[1]);
		assertEquals(new Color(255, 0, 0, 128), g.getColors()[2]);
		new SetFillAction(null, new Object[] { s }, SetFillAction.TYPE, SetFillAction.SOLID, null).doAction();
		assertEquals(Color.red, s.getFill());
	}

	@Test
	public void changesOfOneGestureUndoTogether() throws Exception {
		Shape s = new Shape();
		Object key = new Long(5);
		SetFillAction first = new SetFillAction(null, new Object[] { s }, Color.blue, key);
		first.doAction();
		SetFillAction second = new SetFillAction(null, new Object[] { s }, Color.green, key);
		second.doAction();
		// Both actions carry the same key, so the second absorbs the first, and one undo returns
		// to red, the fill before either of them.
		assertTrue(second.concatenate(first));
		second.undoAction();
		assertEquals(Color.red, s.getFill());
		// the "release" key ends a gesture
		SetFillAction third = new SetFillAction(null, new Object[] { s }, Color.green, "release");
		third.doAction();
		SetFillAction fourth = new SetFillAction(null, new Object[] { s }, Color.blue, "release");
		assertFalse(fourth.concatenate(third));
	}
}

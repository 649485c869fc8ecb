package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.Cool3D;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Controls of a Cool3D filter: the shape the image is wrapped on, buttons
 * that turn it, and the distance of the camera.
 */
public class Cool3DEditor extends ImageFilterEditor {
	/** The shapes Cool3D knows, by the names it compares with. */
	static final String[] SHAPES = new String[] { "Cube", "Sphere", "Cone", "Pyramid", "Double Cone", "Gem",
			"Cylinder" };

	/** How far one click of a turn button turns the shape, in radians. */
	static final float STEP = 0.2f;

	JComboBox shapes;

	JSlider distance;

	public Cool3DEditor(Cool3D filter) {
		super(filter);
	}

	Cool3D getFilter() {
		return (Cool3D) filter;
	}

	private JButton turn(String label, final int axis, final float angle) {
		JButton b = new JButton(label);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (axis == 0)
					Cool3D.setX_ROT(angle);
				else if (axis == 1)
					Cool3D.setY_ROT(angle);
				else
					Cool3D.setZ_ROT(angle);
				fireChange();
			}
		});
		return b;
	}

	protected JPanel createPanel() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		p.add(new JLabel("Shape:"), c);
		shapes = new JComboBox(SHAPES);
		c.gridx = 1;
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.WEST;
		p.add(shapes, c);
		shapes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				getFilter().setShape(SHAPES[shapes.getSelectedIndex()]);
				fireChange();
			}
		});
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		p.add(new JLabel("Turn:"), c);
		c.anchor = GridBagConstraints.WEST;
		String[][] labels = new String[][] { { "Up", "Down" }, { "Left", "Right" }, { "Tilt Left", "Tilt Right" } };
		for (int axis = 0; axis < 3; axis++) {
			JPanel pair = new JPanel();
			pair.add(turn(labels[axis][0], axis, -STEP));
			pair.add(turn(labels[axis][1], axis, STEP));
			c.gridx = 1 + axis;
			p.add(pair, c);
		}
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		p.add(new JLabel("Distance:"), c);
		distance = new JSlider(50, 300);
		c.gridx = 1;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		p.add(distance, c);
		distance.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0)
					return;
				Cool3D.setCAM_LOC(distance.getValue());
				fireChange();
			}
		});
		return p;
	}

	protected void readFilter() {
		String s = getFilter().getShape();
		int index = 0;
		for (int a = 0; a < SHAPES.length; a++)
			if (SHAPES[a].equals(s))
				index = a;
		shapes.setSelectedIndex(index);
		distance.setValue(Cool3D.getCAM_LOC());
	}
}

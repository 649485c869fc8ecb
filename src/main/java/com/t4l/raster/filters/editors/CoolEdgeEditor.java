package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.CoolEdge;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A list of edge shapes for a CoolEdge filter: the image keeps only what the
 * chosen shape, stretched over it, covers.
 */
public class CoolEdgeEditor extends ImageFilterEditor {
	static final String[] NAMES = new String[] { "Oval", "Rounded Rectangle", "Star", "Diamond" };

	JComboBox shapes;

	/** The entry last chosen; a new filter starts with the default oval. */
	int chosen = 0;

	public CoolEdgeEditor(CoolEdge filter) {
		super(filter);
	}

	CoolEdge getFilter() {
		return (CoolEdge) filter;
	}

	/** The shape of an edge, in a 100 x 100 square. */
	static Shape getShape(int index) {
		switch (index) {
		case 1:
			return new RoundRectangle2D.Float(0, 0, 100, 100, 30, 30);
		case 2: {
			GeneralPath p = new GeneralPath();
			for (int a = 0; a < 10; a++) {
				double angle = Math.PI * a / 5 - Math.PI / 2;
				double r = a % 2 == 0 ? 50 : 22;
				float x = (float) (50 + r * Math.cos(angle)), y = (float) (50 + r * Math.sin(angle));
				if (a == 0)
					p.moveTo(x, y);
				else
					p.lineTo(x, y);
			}
			p.closePath();
			return p;
		}
		case 3: {
			GeneralPath p = new GeneralPath();
			p.moveTo(50, 0);
			p.lineTo(100, 50);
			p.lineTo(50, 100);
			p.lineTo(0, 50);
			p.closePath();
			return p;
		}
		default:
			return new Ellipse2D.Float(0, 0, 100, 100);
		}
	}

	/** The edge a new CoolEdge uses: an oval. */
	public static Object getDefaultEdge() {
		return new VisualShape(getShape(0));
	}

	protected JPanel createPanel() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		p.add(new JLabel("Edge:"), c);
		shapes = new JComboBox(NAMES);
		c.gridx = 1;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		p.add(shapes, c);
		shapes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				chosen = shapes.getSelectedIndex();
				getFilter().setSrc(new VisualShape(getShape(chosen)));
				fireChange();
			}
		});
		return p;
	}

	protected void readFilter() {
		shapes.setSelectedIndex(chosen);
	}
}

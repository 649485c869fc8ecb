/*
 * Edits the fill of the frame's visual canvas, not of the selected objects: getCanvas,
 * getFillables and getLeadFillable all return the frame's canvas. A SimplePanel offers a combo box
 * that switches a card layout between a solid-color well and an image-file card with a preview. In
 * share mode the combo row is left out and only the color card is shown. User changes go through
 * setFill, or through a SetFillAction run by the selected document's action manager, tagged with
 * eventKey. updatePanel copies the current paint into the controls while the adjustingControls
 * counter is raised, so listeners fired by that sync apply no fill.
 */
package com.t4l.wb.editor;

import com.t4l.Tech4Learning;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.FillableEditor;
import com.t4l.io.MiscIO;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.ColorWell;
import com.t4l.tree.SelectableObject;
import com.t4l.visual.VisualCanvas;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.resources.Messages;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class WBCanvasFillableEditor extends FillableEditor {
	private static final String FILE_KEY = "file path";
	public static final int MAX_COLORS_IN_GRADIENT = 10;
	public static final String FILLABLE_EDITOR_KEY = "fillable editor pointer";
	private static final String colorKey = "color";
	private static final String numberOfColorsKey = "number of colors";
	private static final String gradientKey = "gradient";
	private static final String otherKey = "other";
	/**
	 * Refreshed from the color well at the end of every SimplePanel.updatePanel call; the shown
	 * code only writes it.
	 */
	Color lastUsedColor1 = Color.white;
	
	boolean displayApplyToAll = false;
	boolean shareMode = false;
	WebBlenderFrame frame;
	/**
	 * Timestamp, as a Long, of the last mouse or key press on the color well, passed as the event
	 * key with fill changes; null until the first press.
	 */
	Object eventKey;
	MouseListener eventKeyMouseListener = new MouseAdapter(){
		public void mousePressed(MouseEvent e){
			eventKey = new Long(e.getWhen());
		}
	};
	KeyListener eventKeyKeyListener = new KeyAdapter(){
		public void keyPressed(KeyEvent e){
			eventKey = new Long(e.getWhen());
		}
	};
	SimplePanel simplePanel;
	DocumentManager docManager;
	SelectionModel selectionModel;

	/**
	 * Wraps updatePanel so it can be handed to code that takes a Runnable.
	 */
	Runnable updateRunnable = new Runnable() {
		public void run(){
			updatePanel();
		}
	};
	
	/**
	 * shareMode must be read before SimplePanel is built, because the panel's constructor chooses
	 * its layout from it; later share-mode changes on the frame are not picked up.
	 */
	public WBCanvasFillableEditor(SelectionModel selectionModel, DocumentManager docManager,WebBlenderFrame frame) {
		super(selectionModel,docManager);
		this.frame = frame;
		this.selectionModel = selectionModel;
		this.docManager = docManager;
		shareMode = frame.isShareMode();
		simplePanel = new SimplePanel(this);
	}
	
	static class SimplePanel extends JPanel {
		ColorWell colorWell1;
		ActionListener colorWellActionListener;
		
		JComboBox comboBox;
		JLabel colorWellLabel1;
		JLabel colorLabel,patternLabel;
		CardLayout cardLayout;
		JPanel changingPanel;
		
		JButton useFileButton;
		JButton applyToAllButton;
		PreviewPaintPanel preview;
		
		final WBCanvasFillableEditor editor;
		
		/**
		 * In share mode any non-Color paint, including null, is shown as white. Otherwise controls
		 * change only while the fill is active: a Color selects the solid item and loads the well,
		 * and any other paint selects the file item. setSelectedItem fires the combo's action
		 * listener, which is why callers raise adjustingControls first.
		 */
		public void updatePanel(){
			Paint p = editor.getPaint();
			if(editor.shareMode){
				if(!(p instanceof Color))p = Color.white;
				
				cardLayout.show(changingPanel,gradientKey);
				colorWell1.setEnabled(true);
				colorWellLabel1.setEnabled(true);	
				colorWell1.setColor((Color)p);
			}else if(editor.isFillActive()){
				if(p instanceof Color){
					comboBox.setSelectedItem(colorLabel);
					colorWell1.setColor((Color)p);
				}else{
					comboBox.setSelectedItem(patternLabel);
				}
			}
			// Records the well's color even when nothing above changed it.
			editor.lastUsedColor1 = colorWell1.getColor();
		}
		
		public SimplePanel(final WBCanvasFillableEditor editor){
			super(new GridBagLayout());
			this.editor = editor;
			colorWell1 = new ColorWell(Color.black);
			// Ignores well changes made during a programmatic sync; otherwise it applies the
			// well's color to the canvas via setFill, tagged with the last press timestamp.
			colorWellActionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(editor.adjustingControls > 0)return;
					Object obj = editor.frame.getCanvas();
					Paint oldPaint = null;
					if(obj instanceof Fillable) oldPaint = ((Fillable)obj).getFill();
					if(e.getSource() == colorWell1) {
						colorWell1.getColor();
						editor.setFill(colorWell1.getColor(),editor.eventKey);
					}
				}
			};
		
			useFileButton = new JButton(Messages.getString("canvasFillEditorUseFileLabel"));
			applyToAllButton = new JButton(Messages.getString("canvasFillEditorApplyToAllLabel"));
			preview = new PreviewPaintPanel(editor);
			
			colorWell1.addActionListener(colorWellActionListener);
			
			colorWell1.setToolTipText(Messages.getString("canvasFillEditorColorWellTooltip"));
			
			colorLabel = new JLabel(Messages.getString("canvasFillEditorSolidColorLabel"), Tech4Learning.getIcon("wb/resources/solidColor.png"), SwingConstants.LEADING);
			patternLabel = new JLabel(Messages.getString("canvasFillEditorFileLabel"), Tech4Learning.getIcon("wb/resources/otherFill.png"), SwingConstants.LEADING);
			
			comboBox = new JComboBox();
			comboBox.addItem(colorLabel);
			comboBox.addItem(patternLabel);
			// Choosing the solid item shows the color card and, when the change comes from the
			// user, performs a SetFillAction on the canvas with the well's color. Choosing the
			// file item only flips the card; the fill changes once a file is picked. During a
			// programmatic selection newPaint stays null, so no action runs. Failures while
			// performing the action are printed and otherwise ignored.
			comboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(e.getSource() == comboBox) {
						Object obj = comboBox.getSelectedItem();
						Object leadingSelection = editor.frame.getCanvas();
						SelectableObject selectableObject = null;
						if(leadingSelection instanceof SelectableObject){
							selectableObject = (SelectableObject)leadingSelection;
						}
						Paint oldPaint = null;
						Paint newPaint = null;

						
						if(leadingSelection != null && leadingSelection instanceof Fillable){
							oldPaint = ((Fillable)leadingSelection).getFill();
						}
						
						if(obj == colorLabel){
							cardLayout.show(changingPanel,gradientKey);
							colorWell1.setEnabled(true);
							colorWellLabel1.setEnabled(true);
							
							if(editor.adjustingControls == 0){
								// Reapplies the canvas's current fill, which is null when the
								// canvas is not Fillable, before the action below sets the well's
								// color.
								editor.setFill(oldPaint);
								newPaint = colorWell1.getColor();
							}
							
						}else if(obj == patternLabel){
							cardLayout.show(changingPanel,otherKey);
						}
						if(newPaint != null){
							try {
								DocumentEditor docEditor =  editor.docManager.getSelectedDocumentEditor();
								Object[] o = {editor.frame.getCanvas()};
								SetFillAction action = new SetFillAction(docEditor, o, newPaint,editor.eventKey);
								docEditor.getActionManager().perform(action);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}

					}
					
				}
			});
			comboBox.setToolTipText(Messages.getString("canvasFillEditorFillTooltip"));
			
			// One GridBagConstraints is reused for all three grids, so each block must reset every
			// field it relies on. Row 0 of this panel holds mini (label, combo and a stretching
			// filler), and row 1 holds the card panel, which takes the remaining height.
			GridBagConstraints c = new GridBagConstraints();
			JPanel mini = new JPanel(new GridBagLayout());
			c.weightx = 0f;
			c.weighty = 1f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridy = 0;
			// In share mode mini stays empty, so there is no way to switch to the file card.
			if(!editor.shareMode){
				c.insets = normalInsets;

				mini.add(new JLabel(Messages.getString("canvasFillEditorFillLabel")), c);
				c.gridx++;
				mini.add(comboBox, c);
				c.gridx++;
				c.weightx = 1f;
				c.fill = GridBagConstraints.HORIZONTAL;
				mini.add(new JPanel(), c);
			}
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1f;
			c.weighty = 0f;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 0, 0, 0);
			c.anchor = GridBagConstraints.WEST;
			add(mini, c);
			
			c.gridy++;
			c.weighty = 1f;
			c.fill = GridBagConstraints.BOTH;
			
			cardLayout = new CardLayout();
			changingPanel = new JPanel(cardLayout);
			add(changingPanel, c);
			
			// Color card: an indented label, the well, and an empty panel with weightx 1 that
			// absorbs spare width so both stay on the left.
			JPanel gradientPanel = new JPanel(new GridBagLayout());
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0f;
			c.weighty = 0f;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = indentInsets;
			colorWellLabel1 = new JLabel(Messages.getString("canvasFillEditorColorLabel"));
			gradientPanel.add(colorWellLabel1, c);
			c.gridx++;
			c.weightx = 0f;
			c.insets = normalInsets;
			gradientPanel.add(colorWell1, c);
			c.gridx++;
			c.weightx = 1f;
			gradientPanel.add(new JPanel(), c);
			c.gridx++;
			c.anchor =GridBagConstraints.EAST;
			c.weightx = 0f;
			changingPanel.add(gradientPanel, gradientKey);
			
			// File card: the preview label sits above the choose-file button in column 0, and the
			// preview spans every row of column 1 and takes the spare space.
			JPanel otherPanel = new JPanel(new GridBagLayout());
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0f;
			c.weighty = 1f;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.insets = indentInsets;
			otherPanel.add(new JLabel(Messages.getString("canvasFillEditorPreviewLabel")), c);
			c.gridy++;
			otherPanel.add(useFileButton, c);
			c.gridx++;
			c.gridy = 0;
			c.gridheight = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(0, 9, 0, 0);
			c.weightx = 1f;
			otherPanel.add(preview, c);
			changingPanel.add(otherPanel, otherKey);
			
			// Opens an image-file dialog. The chosen file becomes a CachingTexturePaint applied
			// through setFill.
			useFileButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					Paint newPaint = null;
					Object obj = editor.selectionModel.getLeadingSelection();
					if(obj instanceof HasBounds)((HasBounds)obj).getBounds();
					if(obj instanceof Fillable) ((Fillable)obj).getFill();
					// The cast requires the panel's window ancestor to be a Frame.
					File file = MiscIO.openFileDialog(null, (Frame)SwingUtilities.getWindowAncestor(editor.simplePanel), Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER, Messages.getString("canvasFillEditorSupportedImagesFilter"));

					// Cancelling the dialog ends the handler without changing the fill.
					if(file == null) return;
					newPaint = new CachingTexturePaint(file,null);
					if(newPaint != null)editor.setFill(newPaint);
				}
			});
			
			useFileButton.setToolTipText(Messages.getString("WBCanvasFillableEditor.ChooseFileButton"));
			useFileButton.setFont(preferedFont);
			preview.setToolTipText(Messages.getString("WBCanvasFillableEditor.FileFillPreview"));
			comboBox.setFont(preferedFont);
			colorLabel.setFont(preferedFont);
			patternLabel.setFont(preferedFont);
			// On Mac the button gets the pad look and no border.
			if( usingMac) {
				useFileButton.setUI(new PadButtonUI());
				useFileButton.setBorder(null);
			}
			
			// These listeners keep eventKey current before the well fires its action.
			colorWell1.addMouseListener(editor.eventKeyMouseListener);
			colorWell1.addKeyListener(editor.eventKeyKeyListener);
			
			comboBox.setRenderer(getLabelCellRenderer());
			// The initial selection runs with the counter raised, so it only shows the color card
			// and applies no fill. It must come last because the combo's listener uses cardLayout,
			// changingPanel and colorWellLabel1.
			editor.adjustingControls++;
			comboBox.setSelectedItem(colorLabel);
			editor.adjustingControls--;			
		}
		
	}
	
	public JPanel getPanel(){
		return simplePanel;
	}
	
	// while greater than 0, control changes are programmatic and must not apply fills
	int adjustingControls = 0;
	/**
	 * A counter rather than a flag, so nested raises, such as one from the constructor, combine
	 * correctly.
	 */
	public void updatePanel(){
		adjustingControls++;
		if(simplePanel != null) {
			simplePanel.updatePanel();
		}
		adjustingControls--;
	}
	/**
	 * Shown only when the leading selection is a VisualCanvas.
	 */
	public boolean shouldShow(){
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}
	public boolean acceptsObject(Object obj){
		if(obj instanceof VisualCanvas)return true;
		return false;
	}
	/**
	 * Draws a scaled sample of a texture fill, with a drop shadow and a border.
	 */
	static class PreviewPaintPanel extends JPanel {
		Color shadow;
		final WBCanvasFillableEditor editor;
		PreviewPaintPanel(WBCanvasFillableEditor editor){
			this.editor = editor;
			shadow = new Color(0,0,0,0x40);
		}
		/**
		 * Draws only when the leading selection's fill is an IsTexturePaint; other fills leave the
		 * plain panel background. The drawing area is capped at a 4:3 width, and the last 3 pixels
		 * of each side are kept for the shadow offset.
		 */
		public void paint(Graphics g0){
			super.paint(g0);
			Graphics2D g = (Graphics2D)g0;
			
			int totalWidth = getWidth();
			int totalHeight = getHeight();
			// Example: a height of 60 gives a maximum width of 80, so a 200-pixel-wide panel
			// previews in 80×60.
			int threeToFourWidth  = (totalHeight*4)/3;
			totalWidth = Math.min(totalWidth, threeToFourWidth);
			//get the fill
			//fill draw
			Object obj = editor.selectionModel.getLeadingSelection();
			if(obj != null && obj instanceof Fillable && ((Fillable)obj).getFill() != null){
				Paint p = ((Fillable)obj).getFill();
				if(p instanceof IsTexturePaint){
					IsTexturePaint t = (IsTexturePaint)p;
					
					BufferedImage bi = t.getImage();
					int imgW = bi.getWidth();
					int imgH = bi.getHeight();
					// Example: a 154×100 image in an 80×60 area gives 77/154 = 0.5 and 57/100 =
					// 0.57. The smaller ratio, 0.5, makes one tile 77×50, so the whole image fits
					// inside the area.
					float widthRatio = (totalWidth-3.0f)/imgW;
					float heightRatio = (totalHeight-3.0f)/imgH;
					float minRatio = Math.min(widthRatio, heightRatio);
					g.setColor(shadow);
					g.fillRect(2, 2, totalWidth-3, totalHeight-3);
					g.setPaint(editor.getCanvas().getBackgroundFill());
					g.fillRect(0, 0, totalWidth-3, totalHeight-3);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
					// When both ratios exceed 1, the image already fits, so the tile keeps its
					// natural size. A texture anchored at 0,0 repeats, so the tiles fill the rest
					// of the area.
					if(minRatio > 1.0f)g.setPaint(new CachingTexturePaint(bi,new Rectangle(0,0,bi.getWidth(),bi.getHeight())));
					else g.setPaint(new CachingTexturePaint(bi,new Rectangle2D.Float(0, 0,bi.getWidth()*minRatio,bi.getHeight()*minRatio)));
					g.fillRect(0, 0, totalWidth-3, totalHeight-3);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
					g.setColor(Color.black);
					// drawRect covers width+1 pixels, so subtracting 4 puts the border on the last
					// filled row and column.
					g.drawRect(0, 0, totalWidth-4, totalHeight-4);
				}
			}
		}
	}

	/**
	 * The fill target is always the frame's canvas, whatever is selected; getFillables builds a
	 * new one-element array on each call.
	 */
	public VisualCanvas getCanvas(){
		return frame.getCanvas();
	}
	public Fillable[] getFillables(){
		return new Fillable[]{frame.getCanvas()};
	}
	public Fillable getLeadFillable(){
		return frame.getCanvas();
	}
}

package com.t4l.editor;

import com.t4l.Misc;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
 * The base class of all object editors. Each editor provides some 
 * sort of interaction with selections and includes a panel that sits in the
 * main window of the application. Editors register with descendants of {@link 
 * com.t4l.doc.SelectionModel SelectionModel} and are updated when that model 
 * changes.
 * 
 */
public abstract class Editor {
    SelectionModel selectionModel;

    static public int shortcutKeyMask = 
    	Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    static public final boolean usingWindows = 
    	System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
    static public final boolean usingMac = 
    	System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
    static public final Insets normalInsets = new Insets(3,3,3,3);
    static public final Insets indentInsets = new Insets(3,13,3,3);
    static public void setFont(JComponent c, Font f, Component[] exceptions){
    	// A null exceptions array is treated as empty; a component in it is skipped together with
    	// its whole subtree.
    	if(exceptions==null)exceptions = new Component[0];
    	for(int i=0; i<exceptions.length; i++){
    		if(exceptions[i]==c)return;
    	}
    	Font t = f;
    	// The bold and italic styles of the component's current font are kept, so only the family
    	// and size come from f.
    	if(c.getFont()!=null && c.getFont().isBold())t = t.deriveFont(Font.BOLD);
    	if(c.getFont()!=null && c.getFont().isItalic())t = t.deriveFont(t.getStyle() | Font.ITALIC);
    	c.setFont(t);
    	
    	for(int i=0; i<c.getComponentCount(); i++){
    		Component h = c.getComponent(i);
    		if(h instanceof JComponent){
    			// Children get the original font f, not t, so each child keeps its own style
    			// rather than inheriting this component's.
    			setFont((JComponent)h,f, exceptions);
    		}
    	}
    }
    /**
     * If the given JScrollPane contains a JList, this method ensures
     * that when the viewport grows or shrinks the selected items will
     * be scrolled into view.
     * @param c a scroll pane containing a JList view
     */
    static public void scrollListSelectionToVisible(final JScrollPane c){
    	if(!(c.getViewport().getView() instanceof JList)){
    		throw new IllegalArgumentException("This can only be applied to lists.");
    	}
    	c.addComponentListener(new ComponentListener(){
    		public void componentHidden(ComponentEvent e){}
    		public void componentMoved(ComponentEvent e){}
    		public void componentResized(ComponentEvent e){
    			scrollRectToVisible(e);
    		}
    		public void componentShown(ComponentEvent e){
    			scrollRectToVisible(e);
    		}
    		private void scrollRectToVisible(ComponentEvent e){
        		JScrollPane c = (JScrollPane)e.getSource();
        		JViewport v = c.getViewport();
        		JList list = (JList)v.getView();
        		// With no selection both indices are -1 and getCellBounds returns null, so nothing
        		// scrolls.
        		Rectangle r = list.getCellBounds(list.getMinSelectionIndex(),list.getMaxSelectionIndex());
        		if(r==null)return;
        		Rectangle r2 = v.getViewRect();
        		// The view only moves when the selected cells are not already fully visible.
        		if(r2.contains(r))return;
        		// If the selection hangs below the view, scroll down just enough to show its
        		// bottom edge; otherwise align its top with the view's top.
        		if(r.y+r.height>r2.y+r2.height){
        			int offset = r.y+r.height-r2.y-r2.height;
        			v.setViewPosition(new Point(r.x,r2.y+offset));
        		}else{
        			v.setViewPosition(new Point(r.x,r.y));
        		}
        	}
    	});
    }
    private ChangeListener changeListener = new ChangeListener(){
    	Runnable updateRunnable = new Runnable(){
    		public void run(){
    			updatePanel();
    		}
    	};
		// Model changes may arrive on any thread; updatePanel always runs on the event dispatch
		// thread, directly when already there.
		public void stateChanged(ChangeEvent e){
    		if(SwingUtilities.isEventDispatchThread()){
    			updateRunnable.run();
    		}else{
    			SwingUtilities.invokeLater(updateRunnable);
    		}
		}
	};
    static public JMenuItem makeMenuItem(String name, String shortcutString){
    	return makeMenuItem(name, shortcutString, false);
    }
    static public JMenuItem makeMenuItem(String name, String shortcutString, boolean opensDialog){
    	String suffix = "";
    	if(opensDialog)suffix = "...";
    	JMenuItem item = new JMenuItem(name+suffix);
        if(shortcutString!=null) {
        	char shortcutKey = shortcutString.charAt(0);
        	KeyStroke ks;
        	// Brackets are mapped to explicit key codes rather than parsed from a string.
        	if(shortcutKey=='[')ks = KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET,0);
        	else if(shortcutKey==']')ks = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET,0);
        	else ks = KeyStroke.getKeyStroke(""+shortcutKey);
	        // On Windows the shortcut key also becomes the menu mnemonic.
	        if(usingWindows && ks != null){
	            int i = ks.getKeyCode();
	            item.setMnemonic(i);
	        }
	        
	        int extraMask = 0;
	        // Any shortcut string longer than one character adds Shift; only the first character
	        // names the key.
	        if (shortcutString.length() > 1) extraMask = InputEvent.SHIFT_MASK;
        
        	// The accelerator uses the platform menu modifier, Ctrl or Command.
        	item.setAccelerator(KeyStroke.getKeyStroke(shortcutKey,
	    			shortcutKeyMask + extraMask));
    	}
    	return item;
    }

    public Editor(SelectionModel model){
    	this();
    	setSelectionModel(model);
    }
    /**
     * The shared listener moves from the old model to the new one, so an editor never listens to
     * two models; null detaches it.
     */
    public void setSelectionModel(SelectionModel m){
    	if(selectionModel!=null){
    		selectionModel.removeChangeListener(changeListener);
    	}
    	selectionModel = m;
    	if(m!=null){
    		m.addChangeListener(changeListener);
    	}
    }
    /**
     * Truncates toward zero rather than rounding, for example round(2.567, 2) gives "2.56" and
     * round(-2.567, 2) gives "-2.56". Large values overflow the int cast.
     */
    static public String round(double d, int places) {
	    for (int i = 0; i < places; i++) d *= 10;
		int x = (int) d;
		d = x;
		for (int i = 0; i < places; i++) d /= 10;
		return Double.toString(d);
	}
    public Editor() {
    }
    /**
     * Selects the specified objects. Objects inside a VisualScrollPane
     * are replaced by their scroll pane. If the selection is not to be
     * replaced and already contains the objects, nothing changes.
     */
    public void select(Object[] objects, boolean replaceSelection){
        // Throws NullPointerException if no selection model is set. The objects array is modified
        // in place.
        if(!replaceSelection && selectionModel.contains(objects))return;
        for(int i=0; i<objects.length; i++){
        	if(objects[i] instanceof TreeNode &&
           		((TreeNode) objects[i]).getParent() instanceof VisualScrollPane){
           		objects[i] = ((TreeNode) objects[i]).getParent();
    		}
        }
        selectionModel.setSelection(objects);
    }
    public SelectionModel getSelectionModel(){
    	return selectionModel;
    }
    static private ListCellRenderer labelCellRenderer = new ListCellRenderer(){
    	Border iconBorder, emptyBorder;
    	JLabel spareLabel;
    	public Component getListCellRendererComponent(JList list,
    			Object value,
    			int index,
    			boolean isSelected,
    			boolean hasFocus
	   		){
    		JLabel label = null;
    		// JLabel values are rendered as themselves; others share one spare label, so the
    		// returned component is only valid until the next call.
    		if(value instanceof JLabel){
    			label = (JLabel)value;
    		}else{
    			//For consistency, we should have one spare jlabel for each list just in case
    			if(spareLabel==null)spareLabel = new JLabel();
    			label = spareLabel;
    			String s = "empty";
    			// A null value is shown as "empty".
    			if(value!=null)s = value.toString();
    			label.setText(s);
    			if(list!=null)label.setFont(list.getFont());
    		}
    		if(iconBorder==null)iconBorder = new EmptyBorder(3,3,3,3);
    		if(emptyBorder==null)emptyBorder = new EmptyBorder(1,1,1,1);
    		if(label.getIcon()==null)label.setBorder(emptyBorder);
    		else label.setBorder(iconBorder);
    		if(isSelected){
    			label.setOpaque(true);
    			label.setForeground(SystemColor.textHighlightText);
    			label.setBackground(SystemColor.textHighlight);
    		}else{
    			label.setForeground(SystemColor.textText);
    			// On Mac with a Java version above 1.39, unselected cells get an opaque light gray
    			// background.
    			if(usingMac && Misc.getJavaVersion() > 1.39){
    				label.setOpaque(true);
    				label.setBackground(new Color(244,244,244));
    			}else label.setOpaque(false);
    		}
    		return label;
    	}
    };
    public Rectangle2D getSelectionRectangle(){
    	if(selectionModel == null){
    		throw new NullPointerException("This editor needs an established SelectionModel to get the bounds of the selection.");
    	}
    	Rectangle2D r = null;
    	Object[] selection = selectionModel.getSelection();
	    for(int i=0;i<selection.length; i++){
	    	if(selection[i] instanceof VisualComponent){
	    		VisualComponent v = (VisualComponent)selection[i];
	    		// The first bounds object is grown in place by later ones; the result is null if
	    		// nothing selected is a VisualComponent.
	    		if(r==null)r = v.getBounds();
	    		else r.add(v.getBounds());
	    	}
	    }
	    return r;
    }
    static public ListCellRenderer getLabelCellRenderer(){
    	return labelCellRenderer;
    }
    abstract public boolean shouldShow();
    abstract public boolean acceptsObject(Object obj);

    static public Font preferedFont = UIManager.getFont("Label.font").deriveFont(11f);

	public Object getLeadingSelection() {
		return getSelectionModel().getLeadingSelection();
	}
    /**
     * Return the current selection of the part. This assumes that the selection
     * model for this editor is active.
     */
	public Object[] getSelection() {
		return getSelectionModel().getSelection();
	}
	/**
	 * Returns a panel with the features of this editor.
	 */
	public abstract JPanel getPanel();
	/**
	 * Called whenever the editor panel should be updated
	 * due to the editor target changing (such as the selection 
	 * in the part).
	 */
	public abstract void updatePanel();
	/**
	 * Override to provide editor extensions to the context menu.
	 */
	public void updateContextualMenu(JPopupMenu menu, Object clickedObject){
	}
	/**
	 * Override to provide editor extensions to the Object menu.
	 */
	public void updateObjectMenu(JMenu objectMenu){
	}
	public boolean isEditingTextBox(){
		Object obj = selectionModel.getLeadingSelection();
		// A scroll pane is looked through to its first child, the text box it wraps.
		if (obj instanceof VisualScrollPane) obj = 
			((VisualScrollPane) obj).getChildAt(0);
		if (obj instanceof VisualTextBox) {
			VisualTextBox t = (VisualTextBox) obj;
			// True only while the box is editing and the second selection value is -1.
			if (t.isEditing() && t.getSelection()[1] == -1) {
				return true;
			}
		}
		return false;
	}
}

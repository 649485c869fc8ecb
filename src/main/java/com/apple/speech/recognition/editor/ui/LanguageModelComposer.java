/*
 * A fixed-size Swing panel for composing a language model as a two-column table, with model values
 * in column 0 and paths in column 1. Table cells and a tool well can be dragged out, and the table
 * takes drags that open the path cell under the pointer for editing. Load and Save serialize the
 * column-0 values to ".jlm" files and pass the chosen file to the optional LanguageModelEditor.
 * The Test button switches into a listening mode: it builds a Recognizer whose top model is row 0,
 * and recognition events then update the status field until the Edit button restores the editing
 * controls.
 */
package com.apple.speech.recognition.editor.ui;

import com.apple.speech.recognition.DoneEvent;
import com.apple.speech.recognition.DoneEventListener;
import com.apple.speech.recognition.LanguageData;
import com.apple.speech.recognition.LanguageModel;
import com.apple.speech.recognition.LanguageModelEditor;
import com.apple.speech.recognition.Model;
import com.apple.speech.recognition.Recognizer;
import com.apple.speech.recognition.UnrecognizedEvent;
import com.apple.speech.recognition.UnrecognizedEventListener;
import com.apple.speech.recognition.editor.transfer.ORTransferable;
import com.apple.speech.recognition.editor.transfer.SpeechModelTransferable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;

/**
 * The panel is its own listener for both drag sources, for the table's drop target and for the
 * recognizer's done and unrecognized events.
 */
public class LanguageModelComposer extends JPanel 
  implements DragGestureListener, DropTargetListener, DoneEventListener, 
             UnrecognizedEventListener
{
  
  /**
   * Stays null until Test is first pressed, which is why the Edit handler checks it before
   * stopping; each Test press replaces it.
   */
  Recognizer fRecognizer = null;
  /**
   * Rebuilt on every Test press around the value in row 0, column 0.
   */
  LanguageModel fLanguageModel = null;

  JScrollPane jScrollPane1 = new JScrollPane();
  /**
   * Set up in jbInit to use languageModelTableModel1; column 0 gets the model editor and renderer
   * and column 1 the path editor and renderer.
   */
  Table jTable1 = new Table();
  LanguageModelTableModel languageModelTableModel1 = new LanguageModelTableModel();
  /**
   * Wrapped in a DefaultCellEditor for column 0, so model cells are edited as plain text.
   */
  JTextField fModelEditor = new JTextField();
  ImageBorder fModelEditorBorder = new ImageBorder("file.jpg");
  ModelRenderer fModelRenderer = new ModelRenderer();
  PathEditor fPathEditor = new PathEditor();
  PathRenderer fPathRenderer = new PathRenderer();

  /**
   * fTableDropTarget is created in jbInit on the table for link actions, with this panel as its
   * listener.
   */
  DropTarget fTableDropTarget, fTrashDropTarget;
  
  JPanel fORWell = new JPanel();
  /**
   * Placed in fORWell, which jbInit registers as a copy drag source, so dragging the well drags
   * this tool.
   */
  ORReference fORTool = new ORReference();
  BorderLayout borderLayout1 = new BorderLayout();
  /**
   * One border instance shared by fORWell and fORWell2.
   */
  ImageBorder fTearBorder = new ImageBorder();
  ImageBorder fDropBorder = new ImageBorder();
  JPanel jPanel1 = new JPanel();
  Border border1;
  Border border2;
  Border border3;
  ImageBorder fButtonBorder = new ImageBorder();
  JButton fCutButton = new JButton();
  JButton fNewButton = new JButton();
  JButton fDumpButton = new JButton();
  JButton fTestButton = new JButton();
  JButton fEditButton = new JButton();
  /**
   * Read-only line that the mode buttons and the recognizer callbacks rewrite.
   */
  JTextField fStatusField = new JTextField();
  JPanel fDropSpot = new JPanel();
  JPanel fORWell2 = new JPanel();
  BorderLayout borderLayout3 = new BorderLayout();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JButton fSaveButton = new JButton();
  JButton fLoadButton = new JButton();
  /**
   * Shows the path of the last file that loaded or saved without error.
   */
  JTextField fFileField = new JTextField();
  JPanel jPanel2 = new JPanel();
  TitledBorder titledBorder1;
  Border border4;
  TitledBorder titledBorder2;


  /** 
   * LanguageModel editor to talk to.
   */
   
  LanguageModelEditor fLanguageModelEditor = null;
  
  /**
   * Any exception from jbInit is only printed, so the panel may be left partly built.
   */
  public LanguageModelComposer() {
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  
  /**
   * jbInit must run first so the table model exists for load, and the editor must be assigned
   * before load so load can pass the file to it.
   */
  public LanguageModelComposer(String filename, LanguageModelEditor lme) {
    try {
      jbInit();
      fLanguageModelEditor = lme;
      
      load(filename);
    }
    
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  
  /**
   * Builds the panel with absolute positioning, wires button handlers, drag sources, the drop
   * target and the custom column editors and renderers.
   */
  void jbInit() throws Exception {

    border1 = BorderFactory.createLineBorder(Color.lightGray,1);
    border2 = BorderFactory.createLineBorder(Color.lightGray,1);
    border3 = BorderFactory.createLineBorder(Color.lightGray,1);
    titledBorder1 = new TitledBorder("");
    border4 = BorderFactory.createLineBorder(Color.gray,1);
    titledBorder2 = new TitledBorder(border4,"Language Model Data File");
    // With a null layout, every child added to the panel must be given bounds or it will not show.
    setLayout(null);
    jTable1.setFont(new java.awt.Font(".Aqua Kana", 0, 12));
    jTable1.setToolTipText("");
    jTable1.setCellSelectionEnabled(true);
    jTable1.setColumnSelectionAllowed(false);
    jTable1.setIntercellSpacing(new Dimension(4, 8));
    jTable1.setShowVerticalLines(false);
    jTable1.setBorder(BorderFactory.createLineBorder(Color.lightGray, 2));
    jTable1.setModel(languageModelTableModel1);
    // Each row is 160 pixels tall, so one cell's drag image is at least that high.
    jTable1.setRowHeight(160);
    jTable1.setRowSelectionAllowed(false);
    jScrollPane1.setOpaque(false);
    jScrollPane1.setBorder(null);
    jScrollPane1.setBounds(new Rectangle(84, 73, 617, 297));
    fModelEditor.setFont(new java.awt.Font(".Aqua Kana", 2, 12));
    fModelEditor.setBorder(fModelEditorBorder);
    fModelEditor.setHorizontalAlignment(SwingConstants.RIGHT);
    // Preferred, minimum and maximum sizes are all 705x405, so containers cannot resize the panel.
    setPreferredSize(new Dimension(705, 405));
    setBorder(border3);
    setMinimumSize(new Dimension(705, 405));
    setBackground(UIManager.getColor("window"));
    setMaximumSize(new Dimension(705, 405));
    fModelEditorBorder.setBorderInsets(new Insets(10, 10, 10, 10));
    fORWell.setPreferredSize(new Dimension(36, 36));
    fORWell.setBorder(fTearBorder);
    fORWell.setMinimumSize(new Dimension(18, 18));
    fORWell.setBackground(SystemColor.window);
    // The bounds are relative to jPanel1, which also uses a null layout.
    fORWell.setBounds(new Rectangle(6, 7, 51, 51));
    fORWell.setLayout(borderLayout1);
    fTearBorder.setImageSource("file.jpg");
    fTearBorder.setBorderInsets(new Insets(10, 10, 10, 10));
    ImageBorder b = new ImageBorder("smfile.jpg");
    b.setBorderInsets(new Insets(5, 5, 5, 5));    
    fDropBorder.setImageSource("dropzone.jpg");
    jPanel1.setBorder(border1);
    jPanel1.setBackground(SystemColor.text);
    jPanel1.setBounds(new Rectangle(11, 143, 63, 65));
    jPanel1.setLayout(null);
    fButtonBorder.setImageSource("rndsqrenabled.jpg");
    fCutButton.setLabel("Cut");
    fCutButton.setBounds(new Rectangle(7, 246, 70, 26));
    fCutButton.addActionListener(new ActionListener()  {
      public void actionPerformed(ActionEvent e) {
        fCutButton_actionPerformed(e);
      }
    });
    fNewButton.setBounds(new Rectangle(7, 214, 70, 26));
    fNewButton.addActionListener(new ActionListener()  {
      public void actionPerformed(ActionEvent e) {
        fNewButton_actionPerformed(e);
      }
    });
    fNewButton.setLabel("New");
    fDumpButton.addActionListener(new ActionListener()  {
      public void actionPerformed(ActionEvent e) {
        fDumpButton_actionPerformed(e);
      }
    });
    fDumpButton.setBounds(new Rectangle(7, 343, 70, 26));
    fDumpButton.setLabel("DMP");
    fTestButton.setLabel("Test");
    fTestButton.setBounds(new Rectangle(7, 279, 70, 26));
    fTestButton.addActionListener(new ActionListener()  {
      public void actionPerformed(ActionEvent e) {
        fTestButton_actionPerformed(e);
      }
    });
    // Edit starts disabled because it only applies while a test is listening.
    fEditButton.setEnabled(false);
    fEditButton.setLabel("Edit");
    fEditButton.setBounds(new Rectangle(7, 311, 70, 26));
    fEditButton.addActionListener(new ActionListener()  {
      public void actionPerformed(ActionEvent e) {
        fEditButton_actionPerformed(e);
      }
    });
    fStatusField.setHorizontalAlignment(SwingConstants.CENTER);
    fStatusField.setBorder(BorderFactory.createLineBorder(Color.black));
    fStatusField.setText("I'm ready for my first lesson.");
    fStatusField.setForeground(Color.white);
    fStatusField.setBackground(Color.darkGray);
    // Not editable, so only code changes the status text.
    fStatusField.setEditable(false);
    fStatusField.setBounds(new Rectangle(9, 379, 692, 21));
    fDropSpot.setLayout(gridBagLayout1);
    fDropSpot.setBounds(new Rectangle(11, 11, 63, 65));
    fDropSpot.setBackground(new Color(246, 246, 246));
    fDropSpot.setMinimumSize(new Dimension(18, 18));
    fDropSpot.setBorder(fDropBorder);
    fDropSpot.setPreferredSize(new Dimension(36, 36));
    fORWell2.setLayout(borderLayout3);
    fORWell2.setBackground(new Color(243, 243, 243));
    fORWell2.setMinimumSize(new Dimension(18, 18));
    fORWell2.setBorder(fTearBorder);
    fORWell2.setPreferredSize(new Dimension(36, 36));
    fSaveButton.setText("Save");
    fSaveButton.setBounds(new Rectangle(522, 16, 84, 26));
    fSaveButton.addActionListener(new ActionListener()  {
      public void actionPerformed(ActionEvent e) {
        fSaveButton_actionPerformed(e);
      }
    });
    fLoadButton.setText("Load");
    fLoadButton.setBounds(new Rectangle(433, 16, 84, 26));
    fLoadButton.addActionListener(new ActionListener()  {
      public void actionPerformed(ActionEvent e) {
        fLoadButton_actionPerformed(e);
      }
    });
    fFileField.setHorizontalAlignment(SwingConstants.LEFT);
    fFileField.setOpaque(false);
    fFileField.setBorder(null);
    fFileField.setText("/System/Library/Framework/foo.rec");
    fFileField.setForeground(SystemColor.inactiveCaptionBorder);
    fFileField.setBackground(Color.white);
    // Read-only; load and save set its text after each successful file operation.
    fFileField.setEditable(false);
    fFileField.setFont(new java.awt.Font(".Aqua Kana", 0, 14));
    fFileField.setBounds(new Rectangle(10, 19, 417, 21));
    jPanel2.setBorder(titledBorder2);
    jPanel2.setBounds(new Rectangle(84, 11, 617, 53));
    jPanel2.setLayout(null);
    add(jScrollPane1, null);
    jScrollPane1.getViewport().add(jTable1, null);
    add(fStatusField, null);
    add(fDropSpot, null);
    // Weights 1.0 with fill BOTH make fORWell2 fill fDropSpot, less insets of 6, 7, 5 and 9 pixels
    // and with an internal padding of 20 by 12.
    fDropSpot.add(fORWell2, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 7, 5, 9), 20, 12));
    add(jPanel2, null);
    jPanel2.add(fFileField, null);
    jPanel2.add(fSaveButton, null);
    jPanel2.add(fLoadButton, null);
    add(fNewButton, null);
    add(fCutButton, null);
    add(fTestButton, null);
    add(jPanel1, null);
    jPanel1.add(fORWell, null);
    fORWell.add(fORTool, BorderLayout.CENTER);
    add(fEditButton, null);
    add(fDumpButton, null);
    
    jTable1.setRowMargin(8);
    jTable1.setGridColor(Color.lightGray);
    jTable1.getTableHeader().setReorderingAllowed(false);
    
    // Columns are looked up by the model's column names, so the table model must report at least
    // two columns when jbInit runs.
    TableColumn mColumn = jTable1.getColumn(jTable1.getColumnName(0));
    mColumn.setCellEditor(new DefaultCellEditor(fModelEditor));
    mColumn.setCellRenderer(fModelRenderer);
    mColumn.setPreferredWidth(20);
      
    // Both recognizers call dragGestureRecognized, which tells the table (link drags) from the
    // tool well (copy drags) by the event's component.
    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
      jTable1, DnDConstants.ACTION_LINK, this);
    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
      fORWell, DnDConstants.ACTION_COPY, this);  
    
    // The final true makes the target active at once, so dragOver below runs for drags over the
    // table.
    fTableDropTarget = new DropTarget(jTable1, DnDConstants.ACTION_LINK, this, true);
    
    TableColumn pColumn = jTable1.getColumn(jTable1.getColumnName(1));
    pColumn.setCellEditor(fPathEditor);
    pColumn.setCellRenderer(fPathRenderer);
  
  }


  /**
   * Starts a drag for either source: a model cell from the table, or a fresh object-reference
   * symbol from the tool well.
   */
  public void dragGestureRecognized(DragGestureEvent dge) {
    Component draggedComponent = dge.getComponent();

    if (draggedComponent == jTable1) {
      // Cell selection is on and row-only selection is off, so these give the single selected
      // cell.
      int r = jTable1.getSelectedRow();
      int c = jTable1.getSelectedColumn();
      //only the model column can be dragged
      if (c != 0)
        return;
      
      Rectangle cellRect = jTable1.getCellRect(r, c, true);
      
      // The drag image is sized to the cell bounds including spacing, e.g. 160 pixels tall at the
      // row height set in jbInit.
      BufferedImage bi = new BufferedImage((int)cellRect.getWidth(), 
        (int)cellRect.getHeight(), BufferedImage.TYPE_INT_ARGB); 
    
      // The cast requires the cell value to be a Model, and the transferable below casts the same
      // value to LanguageData, so model cells must be both.
      System.err.println("->" + ((Model)jTable1.getValueAt(r, c)).getKey());
      
      // The transferable records the source row, column and cell value, so a receiver can tell
      // where the model came from.
      Transferable smt = 
        new SpeechModelTransferable(
          new SpeechModelTransferable.TableSourced(r, c, 
            (LanguageData)jTable1.getValueAt(r,c), null));
  
      Rectangle tableBounds = jTable1.getBounds();
      
      // The link-drop cursor, a (0,0) image offset and a TableDragSource listener are used for
      // table drags.
      dge.startDrag(DragSource.DefaultLinkDrop, bi, new java.awt.Point(0,0), 
         smt, new TableDragSource());  
    }
    else if (draggedComponent == fORWell) {
    
      //drag a new object reference symbol
      BufferedImage bi = new BufferedImage(36, 36, BufferedImage.TYPE_INT_ARGB);
      // Painting the well into the 36x36 image makes the drag image look like the tool.
      Graphics g = bi.getGraphics();
      fORWell.paint(g);
      
      // Each tool drag carries a new ORSymbol inside an ORTransferable and uses the copy-drop
      // cursor.
      dge.startDrag(DragSource.DefaultCopyDrop, bi, new java.awt.Point(200,0), 
        new ORTransferable(new ORTransferable.ORSymbol()), new ToolDragSource());
    }
  }

  
  /**
   * Every callback is empty, so table drags get only the default cursor feedback and their outcome
   * is not acted on here.
   */
  class TableDragSource implements DragSourceListener {

    public void dragEnter(DragSourceDragEvent dsde) {
    }

    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    public void dragExit(DragSourceEvent dse) {
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
    }

  }

  /**
   * Like TableDragSource, every callback is empty; a dropped tool symbol causes no change on this
   * side.
   */
  class ToolDragSource implements DragSourceListener {

    public void dragEnter(DragSourceDragEvent dsde) {
    }

    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    public void dragExit(DragSourceEvent dse) {
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
    }

  }

      
  public void dragEnter(DropTargetDragEvent dtde) {
  }
  
  /**
   * Runs on every drag-over event, so while a supported flavor moves over the table the cell under
   * the pointer keeps being opened for editing.
   */
  public void dragOver(DropTargetDragEvent dtde) {
  
    //get row and column from the drag location

    Point tablePoint = dtde.getLocation();
      
    // rowAtPoint and columnAtPoint return -1 when the point lies outside any row or column.
    int r = jTable1.rowAtPoint(tablePoint);
    int c = jTable1.columnAtPoint(tablePoint);
  
    if ((c == 1) && (dtde.isDataFlavorSupported(SpeechModelTransferable.kSpeechModelFlavor)
      || dtde.isDataFlavorSupported(ORTransferable.kORFlavor))) {
   
      // Editing the cell and then focusing the path editor lets the dragged item be aimed at the
      // path field.
      jTable1.editCellAt(r, c);
      jTable1.repaint();
      
      //set focus to path field...
      fPathEditor.setFocus();
    }
  }

  public void dropActionChanged(DropTargetDragEvent dtde) {
  }
  
  public void dragExit(DropTargetEvent dte) {
  }
  
  public void drop(DropTargetDropEvent dtde) {
    System.err.println("drop" + dtde.getLocation().toString());
  }

  /**
   * The cast holds because jbInit installs languageModelTableModel1 as the table's model.
   */
  public LanguageModelTableModel getModel() {
    return (LanguageModelTableModel)jTable1.getModel();
  }


  
  /**
   * Appends a row through the table model's grow method.
   */
  void fNewButton_actionPerformed(ActionEvent e)
  {
    ( (LanguageModelTableModel) jTable1.getModel()).grow();
  }

  void fCutButton_actionPerformed(ActionEvent e)
  {
    
    // getSelectedRow returns -1 when nothing is selected, and that value is passed to removeRow as
    // it is.
    int selectedRow = jTable1.getSelectedRow();
    System.out.println("cut : " + selectedRow);
    
    ( (LanguageModelTableModel) getModel()).removeRow(selectedRow);
  }

  /**
   * Only the model in row 0 is dumped, starting from an argument of 0.
   */
  void fDumpButton_actionPerformed(ActionEvent e)
  {
    ( (LanguageData) jTable1.getModel().getValueAt(0, 0)).dumpGraph(0);
  }
  
  /**
   * Called by the recognizer set up in the Test handler; for a phrase "hello" the status reads:
   * You said "hello."
   */
  public void handleDoneEvent(DoneEvent e) {
  
    fStatusField.setText("You said \"" + e.getPhraseRecognized() + ".\"");
  }
  
  public void handleUnrecognizedEvent(UnrecognizedEvent e) {
    fStatusField.setText("I'm sorry, could you repeat that please?");
  }
  
  /**
   * Enters test mode by disabling every editing control and enabling only Edit, which the Edit
   * handler later reverses one for one.
   */
  void fTestButton_actionPerformed(ActionEvent e) {
  
    fTestButton.setEnabled(false);
    fCutButton.setEnabled(false);
    fNewButton.setEnabled(false);
    fEditButton.setEnabled(true);
    jTable1.setEnabled(false);
    fORWell.setEnabled(false);
    fDropSpot.setEnabled(false);
    fLoadButton.setEnabled(false);
    fSaveButton.setEnabled(false);
    
    fRecognizer = new Recognizer();
    fLanguageModel = new LanguageModel();
    // Only row 0 becomes the top language model for recognition.
    fLanguageModel.setTopLanguageModel((Model)getModel().getValueAt(0, 0));
    fRecognizer.setLanguageModel(fLanguageModel);
    // Both listeners are registered before start, so events from the first utterance reach this
    // panel.
    fRecognizer.addDoneEventListener(this);
    fRecognizer.addUnrecognizedEventListener(this);
    
    fStatusField.setText("I am listening.  When you are ready, you may begin speaking.");
    
    fRecognizer.start();
  }
  
  
  /**
   * Stops any running recognizer and re-enables exactly the controls the Test handler disabled;
   * fRecognizer keeps its old reference until the next test.
   */
  void fEditButton_actionPerformed(ActionEvent e) {
    if (fRecognizer != null)
      fRecognizer.stop();
    fTestButton.setEnabled(true);
    fCutButton.setEnabled(true);
    fNewButton.setEnabled(true);
    fEditButton.setEnabled(false);
    jTable1.setEnabled(true);
    fORWell.setEnabled(true);
    fDropSpot.setEnabled(true);
    fLoadButton.setEnabled(true);
    fSaveButton.setEnabled(true);
    
    fStatusField.setText("I am ready to continue the lesson.");
  }

  void fLoadButton_actionPerformed(ActionEvent e)
  {
    // show blocks until the dialog closes, and getDirectory returns null if it was cancelled,
    // which skips loading.
    FileDialog chooser = new FileDialog(new Frame());

    chooser.setMode(FileDialog.LOAD);
    FilenameFilter filter = new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        // The match is case-sensitive: "a.jlm" is listed and "a.JLM" is not.
        return ( (name != null) && name.endsWith(".jlm"));
      }
    };
    chooser.setFilenameFilter(filter);
    chooser.setTitle("Load Language Model");
    chooser.show();

    if (chooser.getDirectory() != null) {
      String filename = chooser.getDirectory() + chooser.getFile();
      load(filename);
    }
  }

  /**
   * Reads the format the Save handler writes, an int count followed by that many objects, and
   * fills column 0 with them, one per row.
   */
  public void load(String filename) {
  
    // A null or blank name, e.g. "  ", returns without touching the table or the file field.
    if (filename == null || filename.trim().length() == 0)
      return;
        
    File f = new File(filename);
    try {
      // resolveClass limits which classes the stream may create while reading the file.
      ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f)) {
        // a saved model holds only language data graphs: Vectors, their Object[] and LanguageData
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          Class c = super.resolveClass(desc);
          // Only Vector, Object[] and LanguageData or its subclasses resolve; any other class
          // throws InvalidClassException, which the catch below reports.
          if (c == Vector.class || c == Object[].class || LanguageData.class.isAssignableFrom(c))
            return c;
          throw new InvalidClassException(desc.getName(), "unexpected class in language model file");
        }
      };
      int count = ois.readInt();
      // Every object is read before the table is emptied, so a failing read leaves the current
      // rows as they were.
      Object[] vals = new Object[count];
      for (int i = 0; i < count; i++) {
        vals[i] = ois.readObject();
      }
      ois.close();
      // After empty, grow runs after each value but the last; for a count of 3, setValueAt writes
      // rows 0, 1 and 2 with two grows between them, and a count of 0 only empties the table.
      getModel().empty();
      for (int i = 0; i < count; i++) {
        getModel().setValueAt(vals[i], i, 0);
        if (i < count - 1)
          getModel().grow();
      }
    }
    catch (Throwable t) {
      // The exception message is the dialog title, and the return skips updating the file field
      // and the editor.
      javax.swing.JOptionPane.showMessageDialog(null,
        "Failed to load file \"" + f.getAbsolutePath() + "\".", 
        t.getMessage(),
        javax.swing.JOptionPane.ERROR_MESSAGE);
      t.printStackTrace();
      return;
    }
    
    // update the file field
    fFileField.setText(filename);
    
    // The editor is given a new LanguageModel built from the same file name.
    if (fLanguageModelEditor != null)
      fLanguageModelEditor.setLanguageModel(new LanguageModel(filename));
  }

  void fSaveButton_actionPerformed(ActionEvent e)
  {
    // The dialog suggests "untitled.jlm" and, as in Load, a null directory means the user
    // cancelled and nothing is written.
    FileDialog chooser = new FileDialog(new Frame());

    chooser.setMode(FileDialog.SAVE);
    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return ( (name != null) && name.endsWith(".jlm"));
      }
    };
    chooser.setFilenameFilter(filter);
    chooser.setFile("untitled.jlm");
    chooser.setTitle("Save Language Model");
    chooser.show();
    
    if (chooser.getDirectory() != null) {
      String filename = chooser.getDirectory() + chooser.getFile();
      File f = new File(filename);
      try {
        // Any existing file is deleted and recreated before the stream opens it.
        if (f.exists())
          f.delete();
        f.createNewFile();
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
        // The row count goes first, then each column-0 value in row order, matching what load
        // reads; values must be serializable and of the classes load accepts to be read back.
        oos.writeInt(getModel().getRowCount());
        for (int i = 0; i < getModel().getRowCount(); i++) {
          oos.writeObject(getModel().getValueAt(i, 0));
        }
        oos.close();

      }
      catch (Throwable t) {
        // On failure the file field and editor keep their old state; unlike load, no stack trace
        // is printed.
        javax.swing.JOptionPane.showMessageDialog(null,
          "Failed to write file \"" + f.getAbsolutePath() + "\".",
          t.getMessage(),
          javax.swing.JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      // update the file field
      fFileField.setText(filename);
      
      // As in load, the editor receives a new LanguageModel for the file just written.
      if (fLanguageModelEditor != null)
        fLanguageModelEditor.setLanguageModel(new LanguageModel(filename));
    
    }
  }
}

/*
 * Lets the user export an Animation either through fixed presets on a basic card or through an
 * expert card that picks a movie type or still-image format and an output size. A CardLayout
 * switches among basic, expert and progress cards. The toggle button flips between the first two,
 * and Export runs export() on a new thread. export() asks for a destination, switches to the
 * progress card, hands off to the active panel's export method, then saves preferences to their
 * backups. Both panels resolve a type string such as "MP4" to an AnimationExporter from a list
 * that is built once. The expert panel fills in its settings text through DescriptionJob, which
 * either answers from cached preferences or is queued on BackgroundJobManager while a JIdler shows
 * it is busy.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.awt.EmptyIcon;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.job.BackgroundJobManager;
import com.t4l.job.Job;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ProgressMonitor;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class AnimationExportDialog extends FakeModalDialog{
    
    /**
     * Chosen once from OSTricks; it decides whether the presentation and full-quality presets
     * produce MOV or AVI, and which label text describes them.
     */
    public static final boolean usingMac = OSTricks.usingMac;
    
    /**
     * Point size passed to Font.deriveFont(float) for the secondary description labels on both
     * panels.
     */
    protected static final float SMALL_FONT_SIZE = 11;
    
    /**
     * Shared by the dialog, both panels and every exporter call; it starts from an empty
     * Properties and gains a roaming backup in the constructor, and export() writes it back to the
     * backups after each export that finishes without an exception.
     */
    PreferenceManager preferences = new PreferenceManager("Export Dialog Preferences", new Properties());
    CardLayout cardLayout = new CardLayout();
    JPanel cardPanel = new JPanel(cardLayout);
    JPanel buttonRow = new JPanel(new GridBagLayout());
    JButton toggleButton = new JButton();
    JButton exportButton = new JButton("Export");
    JButton cancelButton = new JButton("Cancel");
    
    /**
     * Both panels keep a back reference to this dialog and read its preferences, animation and
     * exporter lookup directly.
     */
    BasicPanel basicPanel;
    ExpertPanel expertPanel;
    /**
     * Shown in PROGRESS_MODE; it holds a monitor only when the dialog created its own in the
     * constructor.
     */
    JPanel progressPanel = new JPanel(new GridBagLayout());
    
    Animation animation;
    JFrame host;
    
    /**
     * Stays null unless the constructor creates the dialog's own monitor; the cancel button and
     * the window listener test for null before cancelling.
     */
    ProgressMonitor progressMonitor;
    
    /**
     * Lazily filled by getAnimationExporters and then reused, so exporter construction happens at
     * most once per dialog.
     */
    AnimationExporter[] exporters;
    
    /**
     * The mode values only need to be distinct from each other; setMode rejects any other int.
     */
    public static final int BASIC_MODE = 43;
    public static final int EXPERT_MODE = 44;
    public static final int PROGRESS_MODE = 49;
    int currentMode;
    
    public AnimationExportDialog(ApplicationFrame container, Animation animation){
        super(container, "Export Animation");
        
        this.host = container;
        
        // Must come before ExpertPanel is built, because restoring the saved size choice there can
        // run the size listener, which reads dialog.animation's width and height for index 0.
        setAnimation(animation);
        // Adding the roaming backup before the panels are built lets their constructors read
        // previously saved choices.
        preferences.addBackup(PreferenceManager.roaming);
        
        // The panels must exist before setMode runs, since the first setMode call adds them to
        // cardPanel as cards.
        basicPanel = new BasicPanel(this);
        expertPanel = new ExpertPanel(this);
        
        setResizable(false);
        
        //Setup the window
        getContentPane().setLayout(new GridBagLayout());
        // The card panel sits in row 0 with weighty 1 so it takes any extra height, and the button
        // row sits below it, stretched across the full width.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx=0;
        c.gridy=0;
        c.weightx=1;
        c.weighty=1;
        c.fill=GridBagConstraints.NONE;
        c.insets = new Insets(5, 5, 5, 5);
        getContentPane().add(cardPanel, c);
        c.gridy++;
        c.weighty=0;
        c.fill=GridBagConstraints.HORIZONTAL;
        getContentPane().add(buttonRow, c);
        
        // The same constraints object is reused for the button row; GridBagLayout copies
        // constraints when a component is added, so changing c here does not move the components
        // already placed.
        c.gridx=0;
        c.gridy=0;
        c.insets = new Insets(3, 3, 3, 3);

        //Setup button row
        c.fill=GridBagConstraints.NONE;
        c.anchor=GridBagConstraints.WEST;
        c.weightx=0;
        c.weighty=0;
        buttonRow.add(toggleButton, c);
        c.gridx++;
        c.weightx=1;
        // An empty panel with weightx 1 takes up the slack width, which keeps the toggle button at
        // the left and Cancel and Export at the right.
        buttonRow.add(new JPanel(), c);
        c.gridx++;
        c.weightx=0;
        buttonRow.add(cancelButton, c);
        c.gridx++;
        buttonRow.add(exportButton, c);
        
        // Besides showing the basic card, this first call populates cardPanel and sets the toggle
        // button's text.
        setMode(BASIC_MODE);
        
        // In PROGRESS_MODE neither branch matches, so a click does nothing; setMode also disables
        // the button in that mode.
        toggleButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                if(getMode() == BASIC_MODE){
                    setMode(EXPERT_MODE);
                }else if(getMode() == EXPERT_MODE){
                    setMode(BASIC_MODE);
                }
            }
        });
        
        exportButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // A separate thread keeps the event thread free during the save dialog and the
                // export. A UserCancelledException from export() ends only this thread.
                Thread t = new Thread(){
                    public void run(){
                        export();
                    }
                };
                t.start();
            }
        });
        
        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // Cancelling the monitor signals any export loop that polls isCancelled before the
                // dialog is hidden.
                if(progressMonitor != null) progressMonitor.cancel();
                setVisible(false);
            }
        });
        
        // Closing the window cancels a running export the same way the Cancel button does.
        addWindowListener(new WindowAdapter(){
            public void windowClosed(WindowEvent e){
                if(progressMonitor != null) progressMonitor.cancel();
            }
        });
        
        // Only when the host is not an ApplicationFrame does the dialog keep its own monitor
        // inside the progress card; otherwise export() takes one from the frame.
        if(!(host instanceof ApplicationFrame)){
            progressMonitor = new ProgressMonitor("Exporting", 0, 100);
            c.gridx=0;
            c.gridy=0;
            c.weightx=1;
            c.weighty=1;
            c.fill=GridBagConstraints.NONE;
            c.anchor=GridBagConstraints.CENTER;
            progressPanel.add(progressMonitor, c);
        }
        
        pack();
        // A null argument centers the packed dialog on the screen.
        setLocationRelativeTo(null);
    }
    
    /**
     * The active panel's file type sets the save dialog's type. A null destination throws
     * UserCancelledException before the mode changes, so the dialog stays usable. If a panel's
     * export throws, the mode stays PROGRESS_MODE and saveToBackups is skipped.
     */
    public void export(){
        //Get the file to save to.
        String fileType;
        if(getMode() == BASIC_MODE) fileType = basicPanel.getFileType();
        else fileType = expertPanel.getFileType();
        final File dest = MiscIO.saveFileDialog(null, host, "Save As", animation.getName(), fileType);
        if(dest == null) throw new UserCancelledException();
        
        //Show a progress bar
        if(host instanceof ApplicationFrame){
            // The dialog is hidden before the frame's own progress monitor is shown, so the
            // monitor is the only visible feedback.
            setVisible(false);
            final ProgressMonitor progressMonitor = ((ApplicationFrame)host).showProgressMonitor(0.0f, "Exporting...", "Exporting");
            
            // Switching to PROGRESS_MODE first disables Export and the toggle, so a second click
            // cannot start a parallel export while this one runs.
            if(getMode() == BASIC_MODE){
                setMode(PROGRESS_MODE);
                basicPanel.export(progressMonitor, dest);
                setVisible(false);
            }else if(getMode() == EXPERT_MODE){
                setMode(PROGRESS_MODE);
                expertPanel.export(progressMonitor, dest);
                setVisible(false);
            }
            // The monitor is finished only after the panel's export returns normally.
            progressMonitor.finish();
        }else{
            if(getMode() == BASIC_MODE){
                setMode(PROGRESS_MODE);
                basicPanel.export(progressMonitor, dest);
                setVisible(false);
            }else if(getMode() == EXPERT_MODE){
                setMode(PROGRESS_MODE);
                expertPanel.export(progressMonitor, dest);
                setVisible(false);
            }
            progressMonitor.finish();
        }
        
        
        // Persists whatever the export wrote into preferences, such as the basic panel's selected
        // preset.
        preferences.saveToBackups();
    }
    
    /**
     * The QuickTime and SWF exporters are built inside catch-all blocks, so a missing library or
     * class only leaves that exporter out, while the GIF exporter is always present. The order QT,
     * GIF, SWF matters because getAnimationExporter returns the first exporter that lists a
     * matching type.
     */
    protected AnimationExporter[] getAnimationExporters(){
        if(exporters == null){
            Vector list = new Vector();
            
            try{
                list.add(new QTAnimationExporter());
            }catch(Throwable e){
                //QuickTime exporter unavailable.
            }
            list.add(new GifAnimationExporter());
            try{
                list.add(new SWFAnimationExporter());
            }catch(Throwable e){
                //SWF exporter unavailable.
            }
            
            exporters = (AnimationExporter[])list.toArray(new AnimationExporter[list.size()]);
        }
        
        return exporters;
    }
    
    /**
     * Scans exporters in list order and each one's types, comparing case-insensitively, so "mp4"
     * matches an exporter listing "MP4". It returns the first match, or null when no exporter
     * lists the type.
     */
    protected AnimationExporter getAnimationExporter(String fileType){
        AnimationExporter[] candidates = getAnimationExporters();
        
        for(int i=0 ; i < candidates.length ; i++){
            String[] types = candidates[i].getMovieTypes();
            
            for(int j=0 ; j < types.length ; j++){
                if(types[j].equalsIgnoreCase(fileType)) return candidates[i];
            }
        }
        
        return null;
    }
    
    /** <p>This must be called before the panel will function.</p>
      */
    public void setAnimation(Animation animation){
        this.animation = animation;
    }
    
    public int getMode(){
        return currentMode;
    }
    
    /**
     * Card names "basic", "expert" and "progress" tie each mode to its card. PROGRESS_MODE
     * disables both buttons but leaves the toggle's text as it was.
     */
    public void setMode(int mode){
        if(mode != BASIC_MODE && mode != EXPERT_MODE && mode != PROGRESS_MODE) throw new IllegalArgumentException("The mode must be either BASIC_MODE or EXPERT_MODE.");
        
        // The cards are added only on the first call, detected by an empty card panel, so repeated
        // mode changes never add duplicates.
        if(cardPanel.getComponentCount() == 0){
            cardPanel.add(basicPanel, "basic");
            cardPanel.add(expertPanel, "expert");
            cardPanel.add(progressPanel, "progress");
        }
        
        currentMode = mode;
        
        if(mode == BASIC_MODE){
            cardLayout.show(cardPanel, "basic");
            toggleButton.setText("Expert Settings");
            toggleButton.setEnabled(true);
            exportButton.setEnabled(true);
        }else if(mode == EXPERT_MODE){
            cardLayout.show(cardPanel, "expert");
            toggleButton.setText("Basic Settings");
            toggleButton.setEnabled(true);
            exportButton.setEnabled(true);
        }else if(mode == PROGRESS_MODE){
            cardLayout.show(cardPanel, "progress");
            toggleButton.setEnabled(false);
            exportButton.setEnabled(false);
        }
    }
    
    /**
     * Six preset radio buttons in one ButtonGroup, so at most one is selected. The selected
     * preset's index, 0 through 5, is persisted under a single preference key.
     */
    static class BasicPanel extends JPanel{
        JRadioButton podcastButton;
        JRadioButton phoneButton;
        JRadioButton webButton;
        JRadioButton presentationButton;
        JRadioButton fullButton;
        JRadioButton gifButton;
        
        JLabel podcastLabel;
        JLabel phoneLabel;
        JLabel webLabel;
        JLabel presentationLabel;
        JLabel fullLabel;
        JLabel gifLabel;
        
        final AnimationExportDialog dialog;
        
        /**
         * Must agree with export below: the string chosen here names the save dialog's file type,
         * and export looks up the exporter by the same string.
         */
        public String getFileType(){
            if(podcastButton.isSelected() || webButton.isSelected()){
                return "MP4";
            }else if(presentationButton.isSelected() || fullButton.isSelected()){
                return usingMac ? "MOV" : "AVI";
            }else if(phoneButton.isSelected()){
                return "3GP";
            }else if(gifButton.isSelected()){
                return "GIF";
            }else{
                //No type selected
                throw new RuntimeException("Unrecognized selection.");
            }
        }
        
        public BasicPanel(final AnimationExportDialog dialog){
            super(new GridBagLayout());
            
            this.dialog = dialog;
            
            podcastButton = new JRadioButton("Podcast");
            phoneButton = new JRadioButton("Phone");
            webButton = new JRadioButton("Web");
            presentationButton = new JRadioButton("Presentation");
            fullButton = new JRadioButton("Full Quality");
            gifButton = new JRadioButton("Animated Gif");
            
            podcastLabel = new JLabel("320x240 MP4 Movie");
            phoneLabel = new JLabel("176x144 3GP Movie");
            webLabel = new JLabel("320x240 MP4 Movie");
            presentationLabel = new JLabel(usingMac ? "640x480 QuickTime Movie" : "640x480 AVI");
            fullLabel = new JLabel(usingMac ? "Actual Project Size QuickTime Movie" : "Actual Project Size AVI");
            gifLabel = new JLabel("Actual Project Size Animated Gif");
            
            // The ButtonGroup keeps the presets mutually exclusive.
            ButtonGroup g = new ButtonGroup();
            g.add(podcastButton);
            g.add(phoneButton);
            g.add(webButton);
            g.add(presentationButton);
            g.add(fullButton);
            g.add(gifButton);
            
            GridBagConstraints c = new GridBagConstraints();
            c.gridx=0;
            c.gridy=0;
            c.weightx=1;
            c.weighty=0;
            c.insets = new Insets(10, 0, 10, 10);
            c.anchor=GridBagConstraints.WEST;
            
            //Add a title Label
            add(new JLabel("Export animation for:"), c);
            
            // Labels are indented further than buttons (61 vs 37) so each description sits under
            // its button's text, and the 12-pixel bottom inset separates one preset from the next.
            Insets buttonInsets = new Insets(2, 37, 2, 2);
            Insets labelInsets = new Insets(0, 61, 12, 2);
            
            //Add a row for 'podcast'
            c.gridy++;
            c.insets = buttonInsets;
            add(podcastButton, c);
            c.gridy++;
            c.insets = labelInsets;
            add(podcastLabel, c);
            
            //Add a row for 'Phone'
            c.gridy++;
            c.insets = buttonInsets;
            add(phoneButton, c);
            c.gridy++;
            c.insets = labelInsets;
            add(phoneLabel, c);
            
            //Add a row for 'web'
            c.gridy++;
            c.insets = buttonInsets;
            add(webButton, c);
            c.gridy++;
            c.insets = labelInsets;
            add(webLabel, c);
            
            //Add a row for 'presentation quality'
            c.gridy++;
            c.insets = buttonInsets;
            add(presentationButton, c);
            c.gridy++;
            c.insets = labelInsets;
            add(presentationLabel, c);
            
            //Add a row for 'full'
            c.gridy++;
            c.insets = buttonInsets;
            add(fullButton, c);
            c.gridy++;
            c.insets = labelInsets;
            add(fullLabel, c);
            
            //Add a row for 'gif'
            c.gridy++;
            c.insets = buttonInsets;
            add(gifButton, c);
            c.gridy++;
            c.insets = labelInsets;
            add(gifLabel, c);
            
            // Restores the last exported preset and defaults to index 4, full quality. A stored
            // value outside 0 to 5 selects nothing, and then getFileType and export throw.
            int i = dialog.preferences.getInt("animation.export.dialog.basic.selected.button", 4);
            if(i == 0) podcastButton.setSelected(true);
            if(i == 1) phoneButton.setSelected(true);
            if(i == 2) webButton.setSelected(true);
            if(i == 3) presentationButton.setSelected(true);
            if(i == 4) fullButton.setSelected(true);
            if(i == 5) gifButton.setSelected(true);
            
            // One smaller font is derived from the podcast label's default and shared by all six
            // description labels.
            Font labelFont = podcastLabel.getFont().deriveFont(SMALL_FONT_SIZE);
            gifLabel.setFont(labelFont);
            fullLabel.setFont(labelFont);
            presentationLabel.setFont(labelFont);
            webLabel.setFont(labelFont);
            phoneLabel.setFont(labelFont);
            podcastLabel.setFont(labelFont);
        }
        
        /**
         * Fixed-size presets wrap the animation in a ScaledAnimation; for example, Phone renders
         * at 176x144. Full quality and GIF keep the project size. The preset name string goes to
         * the exporter. The selected index is saved only after exportMovie returns, so an export
         * that throws keeps the previous choice.
         */
        public void export(ProgressMonitor monitor, File dest){
            Animation movie = dialog.animation;
            
            if(podcastButton.isSelected()){
                movie = new ScaledAnimation(movie, 320, 240);
                AnimationExporter exporter = dialog.getAnimationExporter("MP4");
                exporter.exportMovie(movie, "podcast", monitor, dest, dialog.preferences);
                dialog.preferences.setInt("animation.export.dialog.basic.selected.button", 0);
            }else if(phoneButton.isSelected()){
                movie = new ScaledAnimation(movie, 176, 144);
                AnimationExporter exporter = dialog.getAnimationExporter("3GP");
                exporter.exportMovie(movie, "phone", monitor, dest, dialog.preferences);
                dialog.preferences.setInt("animation.export.dialog.basic.selected.button", 1);
            }else if(webButton.isSelected()){
                movie = new ScaledAnimation(movie, 320, 240);
                AnimationExporter exporter = dialog.getAnimationExporter("MP4");
                exporter.exportMovie(movie, "web", monitor, dest, dialog.preferences);
                dialog.preferences.setInt("animation.export.dialog.basic.selected.button", 2);
            }else if(presentationButton.isSelected()){
                movie = new ScaledAnimation(movie, 640, 480);
                AnimationExporter exporter = dialog.getAnimationExporter(usingMac ? "MOV" : "AVI");
                exporter.exportMovie(movie, "presentation", monitor, dest, dialog.preferences);
                dialog.preferences.setInt("animation.export.dialog.basic.selected.button", 3);
            }else if(fullButton.isSelected()){
                AnimationExporter exporter = dialog.getAnimationExporter(usingMac ? "MOV" : "AVI");
                exporter.exportMovie(movie, "fullQuality", monitor, dest, dialog.preferences);
                dialog.preferences.setInt("animation.export.dialog.basic.selected.button", 4);
            }else if(gifButton.isSelected()){
                AnimationExporter exporter = dialog.getAnimationExporter("GIF");
                exporter.exportMovie(movie, "factory", monitor, dest, dialog.preferences);
                dialog.preferences.setInt("animation.export.dialog.basic.selected.button", 5);
            }else{
                //No type selected
                throw new RuntimeException("Couldn't identify the selected export type.");
            }
        }
    }
    
    
    /**
     * The left side is a tree of movie types and still-image formats; the right side holds size
     * controls, the constrain option and a description of the selected type's video and audio
     * settings.
     */
    static class ExpertPanel extends JPanel{
        
        JTree tree;
        JComboBox size;
        JSpinner width;
        JSpinner height;
        
        JScrollPane scrollPane;
        JCheckBox constrain;
        
        JLabel settingsLabel;
        JLabel settingDesc1;
        JLabel settingDesc2;
        JLabel settingInfo1;
        JLabel settingInfo2;
        JButton saveSettings;
        
        TreeSelectionListener treeListener;
        
        /**
         * Fetches the video and audio description for one movie type. Jobs are superseded by newer
         * ones through lastConstructedJob, and jobCtr counts unfinished jobs so the idler runs
         * while any is pending.
         */
        class DescriptionJob implements Job{
            String fileType;
            long constructed;
            boolean finished = false;
            /**
             * Stamps the job with its creation time and records it as the newest. The counter is
             * increased and the idler started while holding the idler's lock, the same lock that
             * run(boolean) uses to decrease it.
             */
            public DescriptionJob(String s){
                fileType = s;
                constructed = System.currentTimeMillis();
            
                lastConstructedJob = constructed;
                synchronized(idler){
                    jobCtr++;
                    idler.start();
                }
            }
            
            String firstRun = null;
            
            /**
             * The first call records the current stack trace; any later call prints that trace and
             * the current one to standard error. Either way it then does the lookup, willing to
             * wait.
             */
            public void run(){
                if(firstRun == null){
                    firstRun = ErrorManager.getStackTrace();
                }else{
                        System.err.println(firstRun);
                        System.err.println(ErrorManager.getStackTrace());
                }
                run(true);
            }
            
            /**
             * Returns true once the job has finished. The cache in preferences is checked first;
             * only when willing to wait is the exporter asked. Results, or "Unknown" on an
             * exception, are shown and cached. For example, selecting MOV with no cached entry
             * makes run(false) return false, and the background run(true) queries the exporter.
             */
            public boolean run(boolean willingToWait){
                if(finished) return true;
                String type = fileType.toLowerCase();
                boolean returnValue = false;
                
                try{
                    //A newer job has replaced this one
                    if(constructed != lastConstructedJob) return false;

                    String[] info = null;
                    
                    // Cache keys use the lower-cased type; for "MOV" they are
                    // animation.export.dialog.mov.video and animation.export.dialog.mov.audio.
                    if(dialog.preferences.getString("animation.export.dialog."+type+".video", null) != null){
                        info = new String[2];
                        info[0] = dialog.preferences.getString("animation.export.dialog."+type+".video", null);
                        info[1] = dialog.preferences.getString("animation.export.dialog."+type+".audio", null);
                    }else if(willingToWait){
                        info = dialog.getAnimationExporter(fileType).getMovieTypeDescription(fileType, dialog.preferences);
                    }
                    
                    if(info != null){
                        returnValue = true;
                        settingInfo1.setText(info[0]);
                        settingInfo2.setText(info[1]);
                        dialog.preferences.setString("animation.export.dialog."+type+".video", info[0]);
                        dialog.preferences.setString("animation.export.dialog."+type+".audio", info[1]);
                        finished = true;
                    }
                }catch(Exception e){
                    String UNKNOWN = "Unknown";
                    settingInfo1.setText(UNKNOWN);
                    settingInfo2.setText(UNKNOWN);
                    finished = true;
                    dialog.preferences.setString("animation.export.dialog."+type+".video", UNKNOWN);
                    dialog.preferences.setString("animation.export.dialog."+type+".audio", UNKNOWN);
                    returnValue = true;
                }finally{
                    // The counter drops only for a finished job, and the idler stops when the last
                    // pending job finishes.
                    synchronized(idler){
                        if(finished){
                            jobCtr--;
                            if(jobCtr == 0){
                                idler.stop();
                            }
                        }
                    }
                }
                
                return returnValue;
            }
            
            public int getPriority(){
                return 100;
            }
        }
        
        /**
         * Shared by all DescriptionJobs of this panel: the newest job's timestamp, the count of
         * unfinished jobs (guarded by the idler's lock), and the busy indicator.
         */
        long lastConstructedJob = 0;
        int jobCtr = 0;
        JIdler idler = new JIdler();
        JButton changeButton = new JButton("Change Settings");
        
        /**
         * Re-entry guard: while one spinner listener updates the other spinner, the other listener
         * returns early instead of changing the first spinner back.
         */
        int adjusting = 0;
        /**
         * Width divided by height while Constrain Proportions is checked, or -1 when proportions
         * are free.
         */
        float ratio = -1;
        
        /**
         * populateTree puts the movie types under movieNode and the image formats under frameNode;
         * code elsewhere tells the two kinds apart by testing a node's parent.
         */
        DefaultMutableTreeNode movieNode = new DefaultMutableTreeNode("Animation");
        DefaultMutableTreeNode frameNode = new DefaultMutableTreeNode("Frames");
        final AnimationExportDialog dialog;
        
        public ExpertPanel(final AnimationExportDialog dialog){
            super(new GridBagLayout());
            
            this.dialog = dialog;
            
            tree = new JTree();
            size = new JComboBox();
            width = new JSpinner(new SpinnerNumberModel(640, 1, 1920, 1));
            height = new JSpinner(new SpinnerNumberModel(480, 1, 1080, 1));
            
            scrollPane = new JScrollPane(tree);
            constrain = new JCheckBox("Constrain Proportions");
            
            settingsLabel = new JLabel();
            settingDesc1 = new JLabel();
            settingDesc2 = new JLabel();
            settingInfo1 = new JLabel();
            settingInfo2 = new JLabel();
            saveSettings = new JButton("Save Settings");

            // The listener ignores its event argument and re-reads the tree's current selection,
            // which is why changeSettings can call it with null.
            treeListener = new TreeSelectionListener(){
                DefaultMutableTreeNode lastSelection;
                public void valueChanged(TreeSelectionEvent e){
                    TreePath p = tree.getSelectionPath();
                    if(p != null){
                        DefaultMutableTreeNode selection = (DefaultMutableTreeNode)p.getLastPathComponent();
                        // Selecting a category node puts back the previous leaf. That change fires
                        // this listener again, this time with a leaf.
                        if(!selection.isLeaf()){
                            //Only leaves may be selected: restore the previous selection
                            tree.setSelectionPath(new TreePath(new Object[]{lastSelection.getParent().getParent(),
                                lastSelection.getParent(), lastSelection}));
                            return;
                        }
                        String s = selection.getUserObject().toString().toUpperCase();
                        // Image formats are described from the label alone and have no audio or
                        // editable settings, so Change Settings is disabled.
                        if(selection.getParent() == frameNode){
                            settingsLabel.setText("Image Settings");
                            settingDesc1.setText("Format:");
                            settingInfo1.setText(s+" Images.");
                            settingDesc2.setText("Audio:");
                            settingInfo2.setText("Not Supported");
                            changeButton.setEnabled(false);
                        }else{
                            settingsLabel.setText("Movie Settings:");
                            settingDesc1.setText("Video:");
                            settingInfo1.setText("Searching...");
                            settingDesc2.setText("Audio:");
                            settingInfo2.setText("Searching...");
                            // Movie types show "Searching..." first. The job is tried once without
                            // waiting, which answers from cached preferences, and is queued in the
                            // background only if that attempt did not finish it.
                            AnimationExporter exporter = dialog.getAnimationExporter(s);
                            changeButton.setEnabled(exporter.isMovieTypeEditable(s));
                            DescriptionJob descriptionJob = new DescriptionJob(s);
                            if(!descriptionJob.run(false)){
                                BackgroundJobManager.addJob(descriptionJob);
                            }
                        }
                        lastSelection = selection;
                    }
                }
            };

            JPanel options = new JPanel(new GridBagLayout());
            
            // The combo's indices 0 to 4 must match the branches in sizeListener and
            // proofDimensions.
            size.addItem("Actual Size");
            size.addItem("Web/Podcast");
            size.addItem("Phone");
            size.addItem("Presentation");
            size.addItem("Custom Size");
            
            GridBagConstraints c = new GridBagConstraints();
            // A new GridBagConstraints starts at RELATIVE (-1) for gridx and gridy, so
            // incrementing puts the scroll pane at column 0, row 0.
            c.gridx++;
            c.gridy++;
            c.weightx=0;
            c.weighty=1;
            c.fill=GridBagConstraints.VERTICAL;
            // The tree's scroll pane has a fixed preferred width of 160 and fills the row's
            // height.
            scrollPane.setPreferredSize(new Dimension(160, 200));
            c.insets = new Insets(0, 0, 0, 20);
            add(scrollPane, c);
            c.gridx++;
            c.weightx=1;
            c.fill=GridBagConstraints.NONE;
            c.anchor=GridBagConstraints.NORTH;
            add(options, c);
            
            c.gridx=0;
            c.gridy=0;
            c.weightx=0;
            c.weighty=1;
            c.anchor=GridBagConstraints.EAST;
            c.insets=new Insets(3, 3, 3, 3);
            options.add(new JLabel("Movie Size:"), c);
            c.gridy++;
            options.add(new JLabel("Width:"), c);
            c.gridy++;
            options.add(new JLabel("Height:"), c);
            c.gridy = 0;
            c.gridx++;
            c.anchor=GridBagConstraints.WEST;
            c.weightx=1;
            options.add(size, c);
            c.gridy++;
            options.add(width, c);
            c.gridy++;
            options.add(height, c);
            c.gridy++;
            options.add(constrain, c);
            c.gridx=0;
            c.gridwidth=2;
            c.gridy++;
            c.insets = new Insets(12, 3, 3, 3);
            
            //Make a subpanel for the settings title and busy indicator
            JPanel settingsRow = new JPanel(new GridBagLayout());
            c.fill=GridBagConstraints.HORIZONTAL;
            options.add(settingsRow, c);
            c.insets = new Insets(3, 3, 3, 3);
            
            c.fill=GridBagConstraints.NONE;
            c.gridy++;
            c.gridwidth=1;
            c.anchor=GridBagConstraints.EAST;
            c.weightx=0;
            options.add(settingDesc1, c);
            c.gridy++;
            options.add(settingDesc2, c);
            // Stepping back one row puts each info label beside its description label.
            c.gridx++;
            c.gridy--;
            c.anchor=GridBagConstraints.WEST;
            c.weightx=1;
            options.add(settingInfo1, c);
            c.gridy++;
            options.add(settingInfo2, c);
            c.gridy++;
            options.add(changeButton, c);
            c.gridy++;
            options.add(saveSettings, c);
            
            c.gridx=0;
            c.gridy=0;
            c.weightx=1;
            c.weighty=0;
            c.fill=GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0, 0, 0, 0);
            c.gridwidth=1;
            c.anchor=GridBagConstraints.WEST;
            settingsRow.add(settingsLabel, c);
            c.gridx++;
            c.weightx=0;
            c.anchor=GridBagConstraints.EAST;
            settingsRow.add(idler, c);

            Font labelFont = settingInfo1.getFont().deriveFont(SMALL_FONT_SIZE);
            settingInfo1.setFont(labelFont);
            settingInfo2.setFont(labelFont);
            settingDesc1.setFont(labelFont);
            settingDesc2.setFont(labelFont);

            // The tree must be populated before a default can be selected. The listener is
            // attached before selectDefault, so the initial selection fills in the settings labels
            // and starts a description lookup.
            populateTree();
            tree.addTreeSelectionListener(treeListener);
            selectDefault();

            // Writes the exporter's atom data for the selected type to a user-chosen properties
            // file, keyed by the lower-cased type and the first word of os.name. For example, "Mac
            // OS X" with MOV gives the key qt.export.defaults.mov.Mac. This works only with the QT
            // exporter.
            saveSettings.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    try{
                        String fileType = ((DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent()).getUserObject().toString();
                        AnimationExporter e2 = dialog.getAnimationExporter(fileType);
                        if(!(e2 instanceof QTAnimationExporter)){
                            MessageDialog.showErrorDialog(dialog.host, "This is a development tool available only for QT-supported image formats.  See Alex or Sam for more info.  This button will not be present in release candidates.");
                            return;
                        }
                        QTAnimationExporter qt = (QTAnimationExporter)e2;
                        
                        Properties p = new Properties();
                        String os = System.getProperty("os.name");
                        if(os.indexOf(" ") != -1){
                            os = os.substring(0, os.indexOf(" "));
                        }
                        p.put("qt.export.defaults."+fileType.toLowerCase()+"."+os,
                            qt.getAtomData(fileType, dialog.preferences)
                        );
                        File dest = MiscIO.saveFileDialog(null, dialog.host, fileType+" "+os+" Settings", "prefs");
                        dest.createNewFile();
                        FileOutputStream out = new FileOutputStream(dest);
                        p.store(out, fileType+" "+os+" "+System.getProperty("user.name"));
                        out.close();
                    }catch(Exception e2){
                        e2.printStackTrace();
                    }
                }
            });

            // The lastIndex check skips a repeat of the same index, which happens when
            // proofDimensions re-selects it. Constrain is cleared while the presets are applied,
            // which resets ratio to -1 so the old ratio cannot distort the preset. Restoring it
            // derives a new ratio from the preset, for example 320/240 = 1.333. Index 4, Custom,
            // leaves the spinners as they are.
            ActionListener sizeListener = new ActionListener(){
                int lastIndex = -1;
                public void actionPerformed(ActionEvent e){
                    int i = size.getSelectedIndex();
                    if(i == lastIndex) return;
                    lastIndex = i;

                    boolean wasConstrainSelected = constrain.isSelected();
                    constrain.setSelected(false);

                    if(i == 0){
                        width.setValue(new Integer(dialog.animation.getWidth()));
                        height.setValue(new Integer(dialog.animation.getHeight()));
                    }else if(i == 1){
                        width.setValue(new Integer(320));
                        height.setValue(new Integer(240));
                    }else if(i == 2){
                        width.setValue(new Integer(176));
                        height.setValue(new Integer(144));
                    }else if(i == 3){
                        width.setValue(new Integer(640));
                        height.setValue(new Integer(480));
                    }

                    dialog.preferences.setInt("animation.export.expert.size.comboBox", i);

                    constrain.setSelected(wasConstrainSelected);
                }
            };
            size.addActionListener(sizeListener);
            // Runs before the spinner listeners are attached, so restoring the saved index sets
            // the spinners without calling proofDimensions. Because lastIndex starts at -1, index
            // 0 still applies the animation's own size.
            size.setSelectedIndex(dialog.preferences.getInt("animation.export.expert.size.comboBox", 0));

            // With a ratio set, height becomes width divided by ratio, rounded; with a 4:3 ratio,
            // a width of 400 gives a height of 300. proofDimensions then selects the matching
            // preset in the combo.
            width.addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent e){
                    if(adjusting > 0) return;
                    adjusting++;
                    if(ratio != -1){
                        float w = ((Number)width.getValue()).floatValue();
                        float h = w / ratio;
                        height.setValue(new Integer((int)(h + 0.5f)));
                    }
                    proofDimensions();
                    adjusting--;
                }
            });
            // The mirror case: width = round(height × ratio), so a height of 300 with a 4:3 ratio
            // gives 400.
            height.addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent e){
                    if(adjusting > 0) return;
                    adjusting++;
                    if(ratio != -1){
                        float h = ((Number)height.getValue()).floatValue();
                        float w = h * ratio;
                        width.setValue(new Integer((int)(w + 0.5f)));
                    }
                    proofDimensions();
                    adjusting--;
                }
            });

            changeButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    changeSettings();
                }
            });

            // The ratio is taken from the spinner values at the moment the box is checked, so
            // later preset changes only take effect through sizeListener's clear-and-restore.
            constrain.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent e){
                    if(constrain.isSelected()){
                        float w = ((Number)width.getValue()).floatValue();
                        float h = ((Number)height.getValue()).floatValue();
                        ratio = w / h;
                    }else{
                        ratio = -1;
                    }
                }
            });
            // Restores the saved choice, defaulting to checked, which fires the item listener and
            // sets ratio when the state changes.
            constrain.setSelected(dialog.preferences.getBoolean("animation.export.constrain", true));

            // Adds 70 pixels of width so that longer setting descriptions fit without resizing the
            // dialog.
            Dimension d = options.getPreferredSize();
            d.width += 70;
            options.setPreferredSize(d);
        }

        /** Opens up the settings dialog for the currently selected movie type. */
        public void changeSettings(){
            TreePath p = tree.getSelectionPath();
            DefaultMutableTreeNode n = (DefaultMutableTreeNode)p.getLastPathComponent();
            String s = n.getUserObject().toString();
            
            if(n.getParent() == movieNode){
                AnimationExporter e = dialog.getAnimationExporter(s);
                e.editMovieType(s, dialog.host, dialog.animation, dialog.preferences);
                dialog.preferences.setString("animation.export.dialog."+s.toLowerCase()+".video", null);
                dialog.preferences.setString("animation.export.dialog."+s.toLowerCase()+".audio", null);
                treeListener.valueChanged(null);
            }
        }
        
        /**
         * Returns the selected leaf's label, which is also the type passed to the save dialog and
         * used for the exporter lookup.
         */
        public String getFileType(){
            TreePath p = tree.getSelectionPath();
            return ((DefaultMutableTreeNode)p.getLastPathComponent()).getUserObject().toString();
        }
        
        /**
         * The output is always wrapped to the spinner size, even when that equals the project
         * size. Movie types go to the matching exporter with no preset name; image formats are
         * written as one file per frame.
         */
        public void export(ProgressMonitor monitor, File dest){
            Animation scaledAnimation = new ScaledAnimation(dialog.animation,
                ((Number)width.getValue()).intValue(),
                ((Number)height.getValue()).intValue()
            );
            
            TreePath p = tree.getSelectionPath();
            DefaultMutableTreeNode n = (DefaultMutableTreeNode)p.getLastPathComponent();
            String s = n.getUserObject().toString();
            
            if(n.getParent() == movieNode){
                AnimationExporter e = dialog.getAnimationExporter(s);
                e.exportMovie(scaledAnimation, null, monitor, dest, dialog.preferences);
            }else{
                BufferedImage bi = ImageUtilities.checkoutImage(
                    scaledAnimation.getWidth(), scaledAnimation.getHeight(),
                    BufferedImage.TYPE_INT_ARGB,
                    false
                );
                
                // Frame files are numbered from 1 with a space before the number: "clip.png"
                // becomes "clip 1.png", "clip 2.png" and so on.
                File parentFile = dest.getParentFile();
                int i = dest.getName().lastIndexOf('.');
                String prefix = dest.getName().substring(0, i);
                String suffix = dest.getName().substring(i);
                if(!prefix.endsWith(" ")) prefix += " ";
                
                // The pooled image is checked back in even when the loop stops through
                // cancellation or an exception.
                try{
                    monitor.setMaximum(scaledAnimation.getFrameCount());
                    for(int a=0 ; a < scaledAnimation.getFrameCount() ; a++){
                        if(monitor != null){
                            // Cancellation is checked before each frame, so at most the current
                            // frame finishes writing after a cancel request.
                            if(monitor.isCancelled()) throw new UserCancelledException();
                            monitor.setNote("Writing Frame "+(a + 1));
                            monitor.setProgress(a);
                        }
                        
                        Graphics2D g = bi.createGraphics();
                        // The reused buffer is cleared to transparent before each frame, so pixels
                        // left from the previous frame do not show through transparent areas.
                        g.setComposite(AlphaComposite.Clear);
                        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                        g.setComposite(AlphaComposite.SrcOver);
                        
                        scaledAnimation.paint(g, a);
                        g.dispose();
                        
                        File f = new File(parentFile, prefix+(a+1)+suffix);
                        ImageUtilities.writeImage(bi, f, s, null);
                    }
                }finally{
                    ImageUtilities.checkinImage(bi);
                }
            }
        }
        
        /**
         * Maps the current width and height back to a combo index, checking the project size
         * first; a 320x240 project therefore shows "Actual Size" rather than "Web/Podcast". This
         * runs inside a spinner listener with adjusting raised, so the preset values that
         * sizeListener writes back do not start another round.
         */
        protected void proofDimensions(){
            int w = ((Number)width.getValue()).intValue();
            int h = ((Number)height.getValue()).intValue();
            
            if(w == dialog.animation.getWidth() && h == dialog.animation.getHeight()) size.setSelectedIndex(0);
            else if(w == 320 && h == 240) size.setSelectedIndex(1);
            else if(w == 176 && h == 144) size.setSelectedIndex(2);
            else if(w == 640 && h == 480) size.setSelectedIndex(3);
            else size.setSelectedIndex(4);
        }

        /**
         * Chooses the movie or frame branch from a saved preference, then selects the child whose
         * label equals the saved type exactly. The labels are upper-case, so the saved value must
         * be upper-case to match.
         */
        private void selectDefault(){
            boolean b = dialog.preferences.getBoolean("animation.export.isMoviePreferred", true);
            Object root = ((DefaultTreeModel)tree.getModel()).getRoot();

            if(b){
                String s = dialog.preferences.getString("animation.export.movie.type", "MOV");
                
                for(int i=0 ; i < movieNode.getChildCount() ; i++){
                    DefaultMutableTreeNode n = (DefaultMutableTreeNode)movieNode.getChildAt(i);
                    if(n.getUserObject().equals(s)){
                        tree.setSelectionPath(new TreePath(new Object[]{root, movieNode, n}));
                        return;
                    }
                }

                //Couldn't match the preference.  Default to the first movie type
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)movieNode.getChildAt(0);
                tree.setSelectionPath(new TreePath(new Object[]{root, movieNode, n}));
            }else{
                String s = dialog.preferences.getString("animation.export.frame.type", "JPEG");
                
                for(int i=0 ; i < frameNode.getChildCount() ; i++){
                    DefaultMutableTreeNode n = (DefaultMutableTreeNode)frameNode.getChildAt(i);
                    if(n.getUserObject().equals(s)){
                        tree.setSelectionPath(new TreePath(new Object[]{root, frameNode, n}));
                        return;
                    }
                }

                //Couldn't match the preference.  Default to the first movie type
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)movieNode.getChildAt(0);
                tree.setSelectionPath(new TreePath(new Object[]{root, movieNode, n}));
            }
        }

        /**
         * Movie types from all exporters are upper-cased and put in a TreeSet, which removes
         * duplicates and sorts them. Image formats are limited to JPEG, BMP, GIF and PNG, and only
         * those that ImageUtilities reports as writable.
         */
        private void populateTree(){
            //Get the list of movie types
            {
                AnimationExporter[] e = dialog.getAnimationExporters();
                TreeSet list = new TreeSet();
                for(int i=0 ; i < e.length ; i++){
                    String[] s = e[i].getMovieTypes();
                    for(int j=0 ; j < s.length ; j++){
                        list.add(s[j].toUpperCase());
                    }
                }

                Iterator i = list.iterator();
                while(i.hasNext()){
                    String s = (String)i.next();
                    movieNode.add(new DefaultMutableTreeNode(s));
                }
            }

            //Get the list of supported formats
            {
                TreeSet list = new TreeSet();
                String[] s = ImageUtilities.getWriteableFileTypes();
                for(int a=0 ; a < s.length ; a++){
                    list.add(s[a].toUpperCase());
                }

                Iterator i = list.iterator();
                while(i.hasNext()){
                    String s2 = (String)i.next();

                    if(s2.equals("JPEG") || s2.equals("BMP") || s2.equals("GIF") || s2.equals("PNG")){
                        frameNode.add(new DefaultMutableTreeNode(s2));
                    }
                }
            }

            //Prepare the panel
            tree.setRootVisible(false);
            // A fresh invisible root holds the two category nodes. Inserting them through the
            // model notifies the tree of the new structure.
            DefaultMutableTreeNode root = new DefaultMutableTreeNode();
            ((DefaultTreeModel)tree.getModel()).setRoot(root);
            ((DefaultTreeModel)tree.getModel()).insertNodeInto(movieNode, root, 0);
            ((DefaultTreeModel)tree.getModel()).insertNodeInto(frameNode, root, 1);
            tree.expandPath(new TreePath(new Object[]{root}));
            // With the root hidden, row 0 is Animation and row 1 is Frames. Expanding row 1 first
            // keeps that index valid, because expanding row 0 first would push Frames further
            // down.
            tree.expandRow(1);
            tree.expandRow(0);
            tree.setShowsRootHandles(true);
            DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
            // A zero-sized icon replaces the folder icons, so the category nodes show text only.
            Icon emptyIcon = new EmptyIcon(0, 0);
            r.setOpenIcon(emptyIcon);
            r.setClosedIcon(emptyIcon);
            tree.setCellRenderer(r);
        }
    }
}

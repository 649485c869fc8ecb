/*
 * Base class for editors of selected audio entries. It reads the entry or entries from the shared
 * selection model and turns each edit into a ChangeAudioEntryAction or ChangeFileAudioEntryAction,
 * performed through the selected document editor's action manager. Every instance registers itself
 * in a static list so that stopAll can halt playback in all of them. Each instance also stops its
 * own playback whenever the selection changes. Whenever the document manager reports either action
 * type, the panel is refreshed through updatePanel.
 */
package com.t4l.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.audio.action.ChangeFileAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An editor for an audio entry.
 */
public abstract class AudioEntryEditor extends Editor
{
  protected ApplicationFrame frame;
  /**
   * Holds each constructed editor in creation order; stopAll walks it.
   */
  private static Vector v = new Vector();
  
  /**
   * Calls stopPlaying on each registered editor, whatever its current selection.
   */
  public static void stopAll()
  {
    for (int i = 0; i < v.size(); i++)
    {
      ((AudioEntryEditor)v.get(i)).stopPlaying();
    }
  }
  
  public AudioEntryEditor(ApplicationFrame frame)
  {
    super(frame.getSelectionModel());
    // Registration happens in this constructor, so a subclass instance is already in the list
    // before its own constructor body runs.
    v.add(this);
    this.frame = frame;
    // Either action type may change what the panel shows, such as volume, looping, duration or
    // file contents, so both trigger a refresh.
    frame.getDocumentManager().addActionListener
      (new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Object src = e.getSource();
        if (src instanceof ChangeAudioEntryAction)
        {
          updatePanel();
        }
        else if (src instanceof ChangeFileAudioEntryAction)
        {
          updatePanel();
        }
      }
    });
    
    // must stop playing when selection changes!
    frame.getSelectionModel().addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        stopPlaying();
      }
    });

  }
  
  /**
   * This needs to stop playing if the media player of this editor is playing.
   */
  public abstract void stopPlaying();
  
  /**
   * Prefers the leading selection. Otherwise returns the first AudioEntry in selection order, or
   * null if none is selected.
   */
  public AudioEntry getAudioEntry()
  {
    Object lead = selectionModel.getLeadingSelection();
    if (lead instanceof AudioEntry)
    {
      return (AudioEntry)lead;
    }
    Object [] obj = selectionModel.getSelection();
    for (int i = 0; i < obj.length; i++)
    {
      if (obj[i] instanceof AudioEntry)
      {
        return (AudioEntry)obj[i];
      }
    }
    return null;
  }
  
  /**
   * Uses two passes: the first counts matches to size the array exactly, and the second fills it
   * in selection order. A selection of [entry, track, entry] yields an array of two entries.
   */
  public AudioEntry [] getAudioEntries()
  {
    Object [] s = selectionModel.getSelection();
    int ctr = 0;
    for (int i = 0; i < s.length; i++)
    {
      if (s[i] instanceof AudioEntry)
      {
        ctr += 1;
      }
    }
    AudioEntry [] t = new AudioEntry[ctr];
    ctr = 0;
    for (int i = 0; i < s.length; i++)
    {
      if (s[i] instanceof AudioEntry)
      {
        t[ctr++] = (AudioEntry)s[i];
      }
    }
    return t;
  }
  
  /**
   * Reports the volume of the single entry from getAudioEntry, or 0 when no audio entry is
   * selected, even though setVolume changes every selected entry.
   */
  public float getVolume()
  {
    AudioEntry entry = getAudioEntry();
    if (entry == null)
    {
      return 0;
    }
    return entry.getVolume();
  }
  
  public void setVolume(float volume)
  {
    DocumentEditor docEditor = frame.getDocumentEditor();
    AudioEntry [] entries = getAudioEntries();
    try
    {
      // One action covers all selected entries, so a volume change across several entries is
      // performed as a single action.
      ChangeAudioEntryAction action =
        new ChangeAudioEntryAction(docEditor, entries, volume);
      docEditor.getActionManager().perform(action);
    }
    catch (Exception ex)
    {
      // Failures in building or performing the action are printed, not thrown.
      ex.printStackTrace();
    }
  }
  
  /**
   * Removes a segment of the audio entry.
   */
  public void cut(double startTime, double endTime)
  {
    DocumentEditor docEditor = frame.getDocumentEditor();
    AudioEntry entry = getAudioEntry();
    try
    {
      // cut and crop build the same action over the same time range and differ only in the mode
      // argument: 0 here and 1 in crop.
      ChangeFileAudioEntryAction action = 
        new ChangeFileAudioEntryAction(docEditor, entry, 0, startTime, endTime);
      docEditor.getActionManager().perform(action);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public void setDuration(float d)
  {
    DocumentEditor docEditor = frame.getDocumentEditor();
    AudioEntry [] entries = getAudioEntries();
    try
    {
      // Only the first selected entry is changed; it keeps its start time and its current parent,
      // which must be an AudioTrack. With no entry selected, the indexing throws, the catch below
      // prints it, and no action is performed.
      ChangeAudioEntryAction action = 
        new ChangeAudioEntryAction(docEditor, entries[0], 
        entries[0].getStartTime(), d, (AudioTrack)entries[0].getParent());
      docEditor.getActionManager().perform(action);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public void setLooping(boolean b)
  {
    DocumentEditor docEditor = frame.getDocumentEditor();
    AudioEntry [] entries = getAudioEntries();
    try
    {
      // Sets looping on every selected entry in one action.
      ChangeAudioEntryAction action =
        new ChangeAudioEntryAction(docEditor, entries, b);
      docEditor.getActionManager().perform(action);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public void crop(double startTime, double endTime)
  {
    DocumentEditor docEditor = frame.getDocumentEditor();
    AudioEntry entry = getAudioEntry();
    try
    {
      ChangeFileAudioEntryAction action = 
        new ChangeFileAudioEntryAction(docEditor, entry, 1, startTime, endTime);
      docEditor.getActionManager().perform(action);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public void restore()
  {
    DocumentEditor docEditor = frame.getDocumentEditor();
    AudioEntry entry = getAudioEntry();
    try
    {
      // This form takes no time range, unlike cut and crop.
      ChangeFileAudioEntryAction action = 
        new ChangeFileAudioEntryAction(docEditor, entry);
      docEditor.getActionManager().perform(action);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public boolean acceptsObject(Object obj)
  {
    return obj instanceof AudioEntry;
  }
  
  /**
   * True when every selected object is an AudioEntry. An empty selection also returns true,
   * because the loop has nothing to reject.
   */
  public boolean shouldShow()
  {
    Object [] obj = getSelectionModel().getSelection();
    for (int i = 0; i < obj.length; i++)
    {
      if (!acceptsObject(obj[i]))
      {
        return false;
      }
    }
    return true;
  }
}

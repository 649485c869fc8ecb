/*
 * Speaks one phrase in a chosen voice, either as an applet or from the command line. init reads
 * voice and phrase, defaulting the voice to Agnes, and does nothing without a phrase. main takes
 * -voice and -phrase flags in either order and prints usage and exits with -1 when there are fewer
 * than two arguments or no phrase. Otherwise it speaks the phrase and registers a
 * DoneEventListener that exits with status 0.
 */
package com.apple.speech.synthesis;

import java.applet.Applet;

public class Say extends Applet {

  boolean isStandalone = false;
  
  /**
   * Reads system properties when isStandalone is true and applet parameters otherwise, returning
   * def when the value is absent.
   */
  public String getParameter(String key, String def) {
    return isStandalone ? System.getProperty(key, def) :
      (getParameter(key) != null ? getParameter(key) : def);
  }
  
  public void init() {
    try {
      jbInit();
      String voice = getParameter("voice", "Agnes");
      String phrase = getParameter("phrase", null);
      if (phrase == null) {
        return;
      }

      Synthesizer synthesizer = new Synthesizer();
      synthesizer.setVoice(voice);
      synthesizer.speakText(phrase);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
  }
  
  public String getAppletInfo() {
    return("Applet Information");
  }
  
  public String[][] getParameterInfo() {
    return null;
  }

  static void usage()  {
      System.err.println("Usage:");
      System.err.println("   java -jar javaSpeechFramework.jar [-voice "+
                         "<voice name>] -phrase <phrase within quotes>");

  }
  public static void main(String[] args) {

    if (args.length < 2) {
      usage();
      System.exit(-1);
    }

    String voice = "Agnes";
    String phrase = null;

    if (args[0].equals("-voice")) {
      voice = args[1];
    }
    else if (args[0].equals("-phrase")) {
      phrase = args[1];
     }

    // A second flag pair is read only when there are at least four arguments. For example,
    // "-phrase hi -voice Fred" sets both values, and a repeated flag overwrites the first.
    if (args.length >= 4) {
      if (args[2].equals("-voice")) {
        voice = args[3];
      }
      else if (args[2].equals("-phrase")) {
        phrase = args[3];
      }
    }

    if (phrase == null) {
      usage();
      System.exit(-1);
    }

    Synthesizer synthesizer = new Synthesizer();
    synthesizer.setVoice(voice);
    synthesizer.speakText(phrase);
    DoneEventListener listener=new DoneEventListener()
    {
        public void handleDoneEvent(DoneEvent e)
        {
            System.exit(0);
        }
    };
    synthesizer.addDoneEventListener(listener);
  }
}

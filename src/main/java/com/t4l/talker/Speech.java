package com.t4l.talker;

/**
 * This is the <b>test program</b> to test the Talker Class.
 * 
 * This class should be run as a java application. 
 */
public class Speech  {

	static String textToSay = "This is some text";
	Talker talker = new Talker();
	/**
	 * Built as a field, so the dialog and its talker exist before the constructor shows it.
	 */
	TalkerDialog dialog = new TalkerDialog(talker);

	public Speech() {

		dialog.setVisible(true);

	}

	public static void main(String[] args) {
		new Speech();

	}

}

/*
 * Supplies the trial-period registrar with this application's image, name, version and completion
 * address, and decides whether a valid registration code exists. isRegistered fails at once on
 * Windows when the install check fails. Otherwise it searches the non-roaming preferences, then
 * the hidden preferences, then on Windows the registry subkeys under the T4L path. isLockedDown
 * builds on isRegistered, and getText picks one of three messages from the lock state, canRegister
 * and the days left. One shared instance is created when the class loads.
 */
package com.t4l.wb.share;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.prefs.PreferenceManager;
import com.t4l.registrar.Code;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.util.win32.registry.Registry;
import com.t4l.wb.resources.Messages;

import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Properties;

public class WBShareRegistrar extends TrialPeriodRegistrar {
	/**
	 * Shared instance built at class load; the empty constructor leaves all setup to the
	 * superclass.
	 */
	public static final WBShareRegistrar global = new WBShareRegistrar();
	
	public WBShareRegistrar(){
	}
	
	public BufferedImage getImage(){
		return Tech4Learning.getImage("wb/resources/regdialog.png");
	}

	public int getApplicationVersion() {
		return 1;
	}
	
	public String getApplicationName() {
		return "WebBlender Share";
	}

	public String getCompletionURL() {
		return "http://register.example/share.php?regcode=";
	}
	
	/**
	 * Returns true as soon as any source holds a code that isValid accepts for its application. On
	 * systems other than Windows, only the two preference stores are searched.
	 */
	public boolean isRegistered(){
		if ((!isInstalledCorrectly()) && OSTricks.usingWindows){
			return false;
		}
		// check user prefs
		if(isRegistered(PreferenceManager.nonroaming)){
			return true;
		}

		if(isRegistered(PreferenceManager.hidden)){
			return true;
		}

		// if not found in the user prefs, check the registry.
		if(OSTricks.usingWindows){
			// check the user's registry
			String products[] = Registry.getSubkeys(Registry.PATH_T4L);
			// Each subkey name is taken as an application name, and its stored code must be longer
			// than 4 characters before a version is read from it.
			for(int i  = 0; i < products.length; i++){
				String application = products[i];
				String pregcode = Registry.getAppValue(application,Registry.VALUE_REGCODE);
				if(pregcode != null && pregcode.length() > 4){
					// The version is Code.ordinal of the code's third character (index 2).
					int pversion = Code.ordinal(pregcode.substring(2,3));
					if(isValid(application, pversion, pregcode)){
						return true;
					}
				}
			}
			return false;
		}else{
			return false;
		}
	}

	/**
	 * Check if there is a valid registration code for this
	 * application in the given prefs.
 	 */
	private boolean isRegistered(PreferenceManager manager){
		// Keys look like "<application>.registrationKey"; for example "Foo.registrationKey" yields
		// application "Foo", and its version is read from "Foo.registrationVersion".
		String regsuffix = ".registrationKey";
		String versuffix = ".registrationVersion";
		Properties data = manager.getData();
		Enumeration e = data.keys();
		while(e.hasMoreElements()){
			String s = (String)e.nextElement();
			if(s.endsWith(regsuffix)){
				String application = s.substring(0, s.indexOf(regsuffix));
				String pregcode = (String)data.get(s);
				int pversion = manager.getInt(application+versuffix, -1);
				// When no version is stored (the default -1), it is derived from the code's third
				// character, as in the registry path.
				if ((pregcode!=null)&&(pversion==-1)) pversion = Code.ordinal(pregcode.substring(2,3));
				if(isValid(application, pversion, pregcode)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A failed install check on Windows locks the application whatever its registration. Otherwise
	 * a registered copy is never locked, and an unregistered one follows the superclass trial
	 * rules.
	 */
	public boolean isLockedDown(){
		if ((!isInstalledCorrectly()) && OSTricks.usingWindows){
			return true;
		}
		if(isRegistered()){
			return false;
		}else{
			return super.isLockedDown();
		}
	}
	public boolean isPurchasable(){
		return false;
	}
	
	public String registrationDialogTitle(){
		return this.getApplicationName();
	}
	
	public String getText(){
		String text;
		String appName = this.getApplicationName();
		int remainingDays = getDaysLeftInTrialPeriod();
		
		// Three cases are handled: locked, in trial without the register option, and in trial with
		// it. In trial, the day count picks the message ending: remainingDays 1 uses message 3a
		// (or 5c), and 2 uses 3b (or 5d).
		if(isLockedDown()){
			if(canRegister()){ // not registered and can register
				// locked
				text = Messages.getString("shareRegistrationExpiredMessage1");
				text += "\n\n";
				text += Messages.getString("shareRegistrationExpiredMessage2")+" "+appName+" "+Messages.getString("shareRegistrationExpiredMessage3");
			}else{
				// locked
				text = Messages.getString("shareRegistrationExpiredMessage1");
				text += "\n\n";
				text += Messages.getString("shareRegistrationExpiredMessage2")+" "+appName+" "+Messages.getString("shareRegistrationExpiredMessage3");
			}
		}else if(!canRegister()){
			// in trial
			// cannot register
			if(remainingDays == 1){
				text = Messages.getString("shareRegistrationMessage1")+" "+appName+" "+Messages.getString("shareRegistrationMessage2")+" "+remainingDays+" "+Messages.getString("shareRegistrationMessage3a");
			}else{
				text = Messages.getString("shareRegistrationMessage1")+" "+appName+" "+Messages.getString("shareRegistrationMessage2")+" "+remainingDays+" "+Messages.getString("shareRegistrationMessage3b");
			}
			text += "\n\n";
			text += Messages.getString("shareRegistrationMessage4")+" "+appName+" "+Messages.getString("shareRegistrationMessage4a");
			text += "\n\n";
			text += Messages.getString("shareRegistrationMessage4b")+" "+appName+".";
		}else{
			// in trial, can register
			if(remainingDays == 1){
				text = Messages.getString("shareRegistrationMessage5a")+" "+appName+" "+Messages.getString("shareRegistrationMessage5b")+" "+remainingDays+" "+Messages.getString("shareRegistrationMessage5c");
			}else{
				text = Messages.getString("shareRegistrationMessage5a")+" "+appName+" "+Messages.getString("shareRegistrationMessage5b")+" "+remainingDays+" "+Messages.getString("shareRegistrationMessage5d");
			}
			text += "\n\n";
			text += Messages.getString("shareRegistrationMessage4")+" "+appName+" "+Messages.getString("shareRegistrationMessage4a");
			text += "\n\n";
			text += Messages.getString("shareRegistrationMessage4c")+" "+appName+".";
		}
		return text;
	}

}

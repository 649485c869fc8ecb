package com.t4l.util.win32.registry;

import com.t4l.OSTricks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads the programs' keys in the Windows registry, through the system's
 * <code>reg query</code> command (the current user's keys first, then the machine's). On
 * other systems there is no registry: every value is missing and no key has subkeys.
 */
public class Registry {
	/** The key, under HKEY_CURRENT_USER or HKEY_LOCAL_MACHINE, of the programs. */
	public static final String PATH_T4L = "Software\\Tech4Learning";

	/** The value that holds a program's registration code. */
	public static final String VALUE_REGCODE = "RegCode";

	/** The value that holds the folder of the shared media (clip art, photos, ...). */
	public static final String VALUE_MEDIAFOLDER = "MediaFolder";

	/**
	 * The current user's keys are asked first, so their value wins over the machine's.
	 */
	private static final String[] ROOTS = { "HKCU", "HKLM" };

	/** Returns the folder of the shared media, or null. */
	public static String getT4LMediaFolder() {
		return getValue(PATH_T4L, VALUE_MEDIAFOLDER);
	}

	/** Returns a value of a program's key, or null. */
	public static String getAppValue(String application, String valueName) {
		return getValue(PATH_T4L + "\\" + application, valueName);
	}

	/** Returns a value of a key, or null. */
	public static String getValue(String path, String valueName) {
		// No process is started on other systems.
		if (!OSTricks.usingWindows)
			return null;
		for (int r = 0; r < ROOTS.length; r++) {
			Vector lines = query(new String[] { "reg", "query", ROOTS[r] + "\\" + path, "/v", valueName });
			for (int a = 0; lines != null && a < lines.size(); a++) {
				String line = ((String) lines.get(a)).trim();
				// A value line reads: <name>    REG_SZ    <data>
				if (!line.regionMatches(true, 0, valueName, 0, valueName.length()))
					continue;
				String rest = line.substring(valueName.length()).trim();
				// Skips lines whose name only starts with the value name: "RegCodeOld" leaves "Old
				// ...".
				if (!rest.startsWith("REG_"))
					continue;
				// Skips the type word; the data is the rest, inner spaces kept, and empty data
				// gives "".
				int i = 0;
				while (i < rest.length() && !Character.isWhitespace(rest.charAt(i)))
					i++;
				return rest.substring(i).trim();
			}
		}
		return null;
	}

	/** Returns the names of the subkeys of a key (an empty array if there are none). */
	public static String[] getSubkeys(String path) {
		Vector names = new Vector();
		if (OSTricks.usingWindows) {
			for (int r = 0; r < ROOTS.length; r++) {
				String prefix = ROOTS[r] + "\\" + path + "\\";
				Vector lines = query(new String[] { "reg", "query", ROOTS[r] + "\\" + path });
				for (int a = 0; lines != null && a < lines.size(); a++) {
					String line = ((String) lines.get(a)).trim();
					// "HKCU" and "HKLM" are four letters; reg prints the full root name, so only
					// the part after the root is matched.
					// "HKEY_CURRENT_USER\Software\Tech4Learning\App" gives "App".
					int i = line.toUpperCase().indexOf(prefix.substring(4).toUpperCase());
					if (line.toUpperCase().startsWith("HKEY_") && i != -1) {
						String name = line.substring(i + prefix.length() - 4);
						// Names holding '\' are deeper keys; a name found under both roots is
						// listed once.
						if (name.length() > 0 && name.indexOf('\\') == -1 && !names.contains(name))
							names.add(name);
					}
				}
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	private static Vector query(String[] cmd) {
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			Vector lines = new Vector();
			String s;
			// All output is read before waiting, so the process cannot block on a full output
			// pipe.
			while ((s = in.readLine()) != null)
				lines.add(s);
			in.close();
			p.waitFor();
			// A nonzero exit, such as for a missing key or value, gives null.
			return p.exitValue() == 0 ? lines : null;
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			// Keeps the interrupt for the caller to see.
			Thread.currentThread().interrupt();
			return null;
		}
	}
}

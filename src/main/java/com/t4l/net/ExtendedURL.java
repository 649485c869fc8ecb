package com.t4l.net;

import java.net.URL;

/**
 * A URL with a name to show for it (a library entry on the web, for example). Without a name the
 * URL's own text is shown.
 */
public class ExtendedURL
{
	URL url;
	String name;

	public ExtendedURL(URL url) {
		this(url, null);
	}

	public ExtendedURL(URL url, String name) {
		this.url = url;
		this.name = name;
	}

	public URL getURL() {
		return url;
	}

	/** @return the name to show, or null if it has none */
	public String getName() {
		return name;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ExtendedURL))
			return false;
		ExtendedURL e = (ExtendedURL) obj;
		// URL text is compared rather than using URL.equals, which may look up host names.
		return url.toString().equals(e.url.toString())
				&& (name == null ? e.name == null : name.equals(e.name));
	}

	public int hashCode() {
		// The hash uses the URL text alone, which equal objects always share.
		return url.toString().hashCode();
	}

	public String toString() {
		return name != null ? name : url.toString();
	}
}

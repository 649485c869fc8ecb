/*
 * Turns document values into XML value tags and back, and stores some of them as resources in the
 * document's zip. encode() picks one tag per value by testing its type in a fixed order, and
 * recurses into dicts, arrays, vectors and textures; decode(XMLTag, ...) handles those compound
 * tags and hands every text tag to decode(String, String, ...). Shapes, objects and serialized
 * values each go through their own private helpers. The resources Hashtable passed to decode must
 * map the names that encode() got from the ResourceManager to URLs, or resource and texture tags
 * read back as null.
 */
package com.t4l.xml;

import com.t4l.audio.FileResourceWriter;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes values of document objects as XML tags, and reads them back.
 * <p>
 * Tags: <code>string, boolean, integer, long, float, double, file, url, color, point, point2d,
 * dimension, rectangle, rectangle2d, transform, font, shape, gradient</code> hold text;
 * <code>texture</code> holds the resource of its image (PNG) and its anchor rectangle;
 * <code>resource</code> names a zip entry (read back as the URL the resource table gives);
 * <code>dict</code> (key/value pairs, read back as an XMLShell), <code>array</code> and
 * <code>vector</code> hold value tags; <code>object</code> holds a <code>class</code> tag and the
 * output of an XMLSerializable; <code>serialized</code> holds any other Serializable value in
 * Base64, read back only if its classes are among {@link #SERIALIZED_CLASSES}.
 */
public class XMLUtils {
	/**
	 * Only static methods, so no instances are made.
	 */
	private XMLUtils() {
	}

	/**
	 * The classes that serialized document values may hold: the program's own, and the Java
	 * types they are made of. Any other class is refused.
	 */
	public static final ObjectInputFilter SERIALIZED_CLASSES = ObjectInputFilter.Config
			.createFilter("com.t4l.**;java.lang.*;java.util.*;java.text.*;java.io.File;java.awt.**;!*");

	/** Escapes the characters that XML text cannot hold as they are. */
	public static String escape(String s) {
		// A null string is written as empty text, so a null String value reads back as "".
		if (s == null)
			return "";
		// Each character is copied or replaced, so the result is at least as long as s.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			// A carriage return is written as a reference because XML parsers turn a raw CR in
			// text into a line feed.
			case '\r':
				sb.append("&#13;");
				break;
			default:
				// Other control characters become numeric references, e.g. char 7 becomes "&#7;";
				// line feed and tab stay raw.
				if (c < 0x20 && c != '\n' && c != '\t')
					sb.append("&#").append((int) c).append(';');
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Whether <code>encode()</code> can write the value. */
	public static boolean canEncode(Object v) {
		// Serializable is tested last and covers most other value classes, so this is mainly a
		// test for values that encode() would reject. Dict entries whose values fail it are left
		// out.
		return v instanceof String || v instanceof Boolean || v instanceof Integer || v instanceof Long
				|| v instanceof Float || v instanceof Double || v instanceof File || v instanceof URL
				|| v instanceof Color || v instanceof Point2D || v instanceof Dimension
				|| v instanceof Rectangle2D || v instanceof AffineTransform || v instanceof Font
				|| v instanceof Shape || v instanceof GradientPaint || v instanceof TexturePaint
				|| v instanceof CachingTexturePaint || v instanceof Hashtable || v instanceof XMLShell
				|| v instanceof Vector || v instanceof Object[] || v instanceof XMLSerializable
				|| v instanceof Serializable;
	}

	/**
	 * Writes the value as one value tag (more lines for compound values). A <code>file:</code> URL
	 * (a resource read from a document) is stored again as a resource.
	 */
	public static void encode(PrintStream out, String indent, Object v, ResourceManager rm) {
		// The order of tests matters: Point before Point2D and Rectangle before Rectangle2D,
		// because each is a subclass of the next. XMLSerializable also comes before Shape,
		// Hashtable, Vector and Serializable, so a value that is both is written as an object tag.
		if (v instanceof String)
			simple(out, indent, "string", (String) v);
		else if (v instanceof Boolean)
			simple(out, indent, "boolean", v.toString());
		else if (v instanceof Integer)
			simple(out, indent, "integer", v.toString());
		else if (v instanceof Long)
			simple(out, indent, "long", v.toString());
		else if (v instanceof Float)
			simple(out, indent, "float", v.toString());
		else if (v instanceof Double)
			simple(out, indent, "double", v.toString());
		else if (v instanceof File)
			simple(out, indent, "file", ((File) v).getAbsolutePath());
		else if (v instanceof URL) {
			URL u = (URL) v;
			// A file: URL is copied into the document only when it names an existing file, under a
			// unique name from the ResourceManager. With no ResourceManager, or for any other URL,
			// the URL text is kept.
			if (rm != null && "file".equals(u.getProtocol()) && new File(u.getFile()).isFile()) {
				File f = new File(u.getFile());
				simple(out, indent, "resource", rm.addUniqueResource(f.getName(), new FileResourceWriter(f)));
			} else
				simple(out, indent, "url", u.toString());
		} else if (v instanceof Color) {
			Color c = (Color) v;
			// Four integers, red green blue alpha, e.g. "255 0 0 128" for half-transparent red.
			simple(out, indent, "color", c.getRed() + " " + c.getGreen() + " " + c.getBlue() + " " + c.getAlpha());
		} else if (v instanceof Point)
			simple(out, indent, "point", ((Point) v).x + " " + ((Point) v).y);
		else if (v instanceof Point2D)
			simple(out, indent, "point2d", ((Point2D) v).getX() + " " + ((Point2D) v).getY());
		else if (v instanceof Dimension)
			simple(out, indent, "dimension", ((Dimension) v).width + " " + ((Dimension) v).height);
		else if (v instanceof Rectangle) {
			Rectangle r = (Rectangle) v;
			simple(out, indent, "rectangle", r.x + " " + r.y + " " + r.width + " " + r.height);
		} else if (v instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) v;
			simple(out, indent, "rectangle2d", r.getX() + " " + r.getY() + " " + r.getWidth() + " " + r.getHeight());
		} else if (v instanceof AffineTransform) {
			double[] m = new double[6];
			((AffineTransform) v).getMatrix(m);
			// The six matrix entries in the order getMatrix gives them, which is the order the
			// AffineTransform(double[]) constructor reads back.
			simple(out, indent, "transform", m[0] + " " + m[1] + " " + m[2] + " " + m[3] + " " + m[4] + " " + m[5]);
		} else if (v instanceof Font) {
			Font f = (Font) v;
			// The name goes last because it may hold spaces; decode splits only at the first two
			// spaces.
			simple(out, indent, "font", f.getStyle() + " " + f.getSize2D() + " " + f.getName());
		} else if (v instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) v;
			Color c1 = g.getColor1();
			Color c2 = g.getColor2();
			// Thirteen tokens: x, y and RGBA of the first point, the same for the second, then the
			// cyclic flag.
			simple(out, indent, "gradient", g.getPoint1().getX() + " " + g.getPoint1().getY() + " " + c1.getRed() + " "
					+ c1.getGreen() + " " + c1.getBlue() + " " + c1.getAlpha() + " " + g.getPoint2().getX() + " "
					+ g.getPoint2().getY() + " " + c2.getRed() + " " + c2.getGreen() + " " + c2.getBlue() + " "
					+ c2.getAlpha() + " " + g.isCyclic());
		} else if (v instanceof TexturePaint || v instanceof CachingTexturePaint) {
			final BufferedImage image;
			Rectangle2D anchor;
			if (v instanceof TexturePaint) {
				image = ((TexturePaint) v).getImage();
				anchor = ((TexturePaint) v).getAnchorRect();
			} else {
				image = ((CachingTexturePaint) v).getImage();
				anchor = ((CachingTexturePaint) v).getAnchorRect();
			}
			// A paint with no anchor gets one the size of its image at the origin.
			if (anchor == null)
				anchor = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
			// Unlike the URL case, this path calls rm with no null check, so a texture needs a
			// ResourceManager.
			String name = rm.addUniqueResource("texture.png", new ResourceWriter() {
				public void outputResource(OutputStream o) throws IOException {
					if (!ImageIO.write(image, "png", o))
						throw new IOException("The texture could not be written as PNG.");
				}

				public boolean isComparable() {
					return true;
				}
			});
			out.println(indent + "<texture>");
			simple(out, indent + "\t", "resource", name);
			// The anchor is copied into a Rectangle2D.Double so that it is always written as a
			// rectangle2d tag, the tag that decode looks up by name; a plain Rectangle would be
			// written as a rectangle tag instead.
			encode(out, indent + "\t", new Rectangle2D.Double(anchor.getX(), anchor.getY(), anchor.getWidth(), anchor.getHeight()), rm);
			out.println(indent + "</texture>");
		} else if (v instanceof XMLSerializable) {
			out.println(indent + "<object>");
			// The class tag comes first; decodeObject finds it by name and passes the whole object
			// tag on to the class's constructor.
			simple(out, indent + "\t", "class", v.getClass().getName());
			((XMLSerializable) v).outputXML(out, indent + "\t", rm);
			out.println(indent + "</object>");
		} else if (v instanceof Shape)
			simple(out, indent, "shape", shapeToString((Shape) v));
		else if (v instanceof Hashtable || v instanceof XMLShell) {
			// An XMLShell is written through its table, so both read back as an XMLShell.
			Hashtable t = v instanceof XMLShell ? ((XMLShell) v).getTable() : (Hashtable) v;
			out.println(indent + "<dict>");
			Enumeration e = t.keys();
			while (e.hasMoreElements()) {
				Object k = e.nextElement();
				Object value = t.get(k);
				// The key is written only together with its value, which keeps decode's key/value
				// pairing intact.
				if (!canEncode(value))
					continue;
				simple(out, indent + "\t", "key", k.toString());
				encode(out, indent + "\t", value, rm);
			}
			out.println(indent + "</dict>");
		} else if (v instanceof Vector || v instanceof Object[]) {
			String name = v instanceof Vector ? "vector" : "array";
			// A Vector is written from a snapshot array. Null items become null tags, which decode
			// turns back into nulls.
			Object[] a = v instanceof Vector ? ((Vector) v).toArray() : (Object[]) v;
			out.println(indent + "<" + name + ">");
			for (int i = 0; i < a.length; i++) {
				if (a[i] == null)
					simple(out, indent + "\t", "null", "");
				else
					encode(out, indent + "\t", a[i], rm);
			}
			out.println(indent + "</" + name + ">");
		} else if (v instanceof Serializable) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream o = new ObjectOutputStream(bytes);
				o.writeObject(v);
				o.close();
				// The Java serialization bytes go into the text as Base64.
				simple(out, indent, "serialized", Base64.getEncoder().encodeToString(bytes.toByteArray()));
			} catch (IOException e) {
				throw new IllegalArgumentException("The value could not be serialized: " + v.getClass().getName() + " (" + e.getMessage() + ")");
			}
		} else
			throw new IllegalArgumentException("The value cannot be written as XML: " + v.getClass().getName());
	}

	private static void simple(PrintStream out, String indent, String tag, String text) {
		// Every text value passes through escape(), so the XML parser gives back the original
		// characters.
		out.println(indent + "<" + tag + ">" + escape(text) + "</" + tag + ">");
	}

	/** Reads the value of a value tag written by <code>encode()</code>. */
	public static Object decode(XMLTag tag, Hashtable resources) {
		String name = tag.getName();
		if (name.equals("dict")) {
			Hashtable t = new Hashtable();
			// Reads pairs: a key tag and the tag after it. Tags that are not keys are skipped one
			// at a time, and the extra i++ steps over the value of each pair.
			for (int i = 0; i + 1 < tag.getTagCount(); i++) {
				if (!tag.getTag(i).getName().equals("key"))
					continue;
				Object v = decode(tag.getTag(i + 1), resources);
				// Null values, such as missing resources, are dropped because a Hashtable cannot
				// hold null.
				if (v != null)
					t.put(tag.getTag(i).getValue(), v);
				i++;
			}
			return new XMLShell(t);
		}
		if (name.equals("array") || name.equals("vector")) {
			Object[] a = new Object[tag.getTagCount()];
			for (int i = 0; i < a.length; i++)
				a[i] = tag.getTag(i).getName().equals("null") ? null : decode(tag.getTag(i), resources);
			if (name.equals("array"))
				return a;
			Vector v = new Vector();
			for (int i = 0; i < a.length; i++)
				v.add(a[i]);
			return v;
		}
		if (name.equals("object"))
			return decodeObject(tag, resources);
		if (name.equals("texture")) {
			// Both children are found by tag name. A missing resource makes url null, and the
			// whole texture reads back as null.
			URL url = (URL) decode(tag.getTag("resource"), resources);
			Rectangle2D anchor = (Rectangle2D) decode(tag.getTag("rectangle2d"), resources);
			if (url == null)
				return null;
			try {
				BufferedImage image = ImageIO.read(url);
				// ImageIO.read returns null when no reader knows the image format, so that case is
				// turned into an exception as well.
				if (image == null)
					throw new IllegalArgumentException("The texture image could not be read.");
				return new CachingTexturePaint(image, anchor);
			} catch (IOException e) {
				throw new IllegalArgumentException("The texture image could not be read: " + e.getMessage());
			}
		}
		return decode(name, tag.getValue(), resources);
	}

	/**
	 * Reads a value from the name of its tag and its text.
	 *
	 * @throws IllegalArgumentException for a tag that holds no value of this kind.
	 */
	public static Object decode(String type, String value, Hashtable resources) {
		// Every type but string is read from the trimmed text; strings keep their spaces.
		String s = value.trim();
		if (type.equals("string"))
			return value;
		if (type.equals("boolean"))
			return Boolean.valueOf(s.equalsIgnoreCase("true"));
		if (type.equals("integer"))
			return Integer.valueOf(s);
		if (type.equals("long"))
			return Long.valueOf(s);
		if (type.equals("float"))
			return Float.valueOf(s);
		// "real" is read as a double, just like "double".
		if (type.equals("double") || type.equals("real"))
			return Double.valueOf(s);
		if (type.equals("file"))
			return new File(s);
		if (type.equals("url")) {
			try {
				return new URL(s);
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("Bad URL: \"" + s + "\"");
			}
		}
		if (type.equals("resource")) {
			Object r = resources == null ? null : resources.get(s);
			if (r == null)
				System.err.println("XMLUtils: the resource \"" + s + "\" is missing.");
			// A missing resource is logged and returned as null, not thrown, so the rest of the
			// document still loads.
			return r;
		}
		double[] d;
		if (type.equals("color")) {
			d = numbers(s, 4);
			// Numbers are parsed as doubles and truncated by the casts, so "255.9" gives 255.
			return new Color((int) d[0], (int) d[1], (int) d[2], (int) d[3]);
		}
		if (type.equals("point")) {
			d = numbers(s, 2);
			return new Point((int) d[0], (int) d[1]);
		}
		if (type.equals("point2d")) {
			d = numbers(s, 2);
			return new Point2D.Double(d[0], d[1]);
		}
		if (type.equals("dimension")) {
			d = numbers(s, 2);
			return new Dimension((int) d[0], (int) d[1]);
		}
		if (type.equals("rectangle")) {
			d = numbers(s, 4);
			return new Rectangle((int) d[0], (int) d[1], (int) d[2], (int) d[3]);
		}
		if (type.equals("rectangle2d")) {
			d = numbers(s, 4);
			return new Rectangle2D.Double(d[0], d[1], d[2], d[3]);
		}
		if (type.equals("transform"))
			return new AffineTransform(numbers(s, 6));
		if (type.equals("font")) {
			int a = s.indexOf(' ');
			int b = s.indexOf(' ', a + 1);
			int style = Integer.parseInt(s.substring(0, a));
			float size = Float.parseFloat(s.substring(a + 1, b));
			// For "1 12.5 Serif", a is 1 and b is 6, which gives style 1, size 12.5 and the name
			// "Serif". deriveFont keeps the fractional size that the int constructor cannot take.
			return new Font(s.substring(b + 1), style, 1).deriveFont(size);
		}
		if (type.equals("gradient")) {
			StringTokenizer st = new StringTokenizer(s);
			// Both points read from one tokenizer, six numbers each; the thirteenth token is the
			// cyclic flag.
			double[] p1 = numbers(st, 6);
			double[] p2 = numbers(st, 6);
			return new GradientPaint((float) p1[0], (float) p1[1], new Color((int) p1[2], (int) p1[3], (int) p1[4], (int) p1[5]),
					(float) p2[0], (float) p2[1], new Color((int) p2[2], (int) p2[3], (int) p2[4], (int) p2[5]),
					Boolean.valueOf(st.nextToken()).booleanValue());
		}
		if (type.equals("shape"))
			return stringToShape(s);
		if (type.equals("serialized")) {
			try {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)));
				// The filter is set before readObject so that every class in the stream is checked
				// as it is read.
				in.setObjectInputFilter(SERIALIZED_CLASSES);
				Object o = in.readObject();
				in.close();
				return o;
			} catch (Exception e) {
				throw new IllegalArgumentException("A serialized value could not be read: " + e.getMessage());
			}
		}
		// Tag names are matched exactly, so an unknown or misspelt tag ends up here.
		throw new IllegalArgumentException("Unsupported value type: \"" + type + "\"");
	}

	private static double[] numbers(String s, int count) {
		return numbers(new StringTokenizer(s), count);
	}

	private static double[] numbers(StringTokenizer st, int count) {
		// Too few tokens makes nextToken throw NoSuchElementException; extra tokens are ignored.
		double[] d = new double[count];
		for (int i = 0; i < count; i++)
			d[i] = Double.parseDouble(st.nextToken());
		return d;
	}

	/**
	 * Builds an object from an <code>&lt;object&gt;</code> tag through the first constructor of
	 * its class that takes (XMLTag, Hashtable, ...), any further arguments given as null or
	 * false.
	 */
	private static Object decodeObject(XMLTag tag, Hashtable resources) {
		XMLTag classTag = tag.getTag("class");
		if (classTag == null)
			throw new IllegalArgumentException("An object tag names no class.");
		try {
			// The class is loaded by the name stored in the tag, and only its public constructors
			// are searched.
			Class c = Class.forName(classTag.getValue().trim());
			Constructor[] cons = c.getConstructors();
			for (int i = 0; i < cons.length; i++) {
				Class[] p = cons[i].getParameterTypes();
				// The constructor used is the first, in the order reflection returns them, whose
				// first two parameters are XMLTag and Hashtable exactly.
				if (p.length >= 2 && p[0] == XMLTag.class && p[1] == Hashtable.class) {
					Object[] args = new Object[p.length];
					args[0] = tag;
					args[1] = resources;
					// Object parameters past the second stay null and boolean ones get false; any
					// other primitive type ends the read.
					for (int j = 2; j < p.length; j++) {
						if (p[j] == Boolean.TYPE)
							args[j] = Boolean.FALSE;
						else if (p[j].isPrimitive())
							throw new IllegalArgumentException("Unsupported constructor argument: " + p[j]);
					}
					return cons[i].newInstance(args);
				}
			}
			throw new IllegalArgumentException("The class " + c.getName() + " has no constructor that reads XML.");
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("The object could not be read: " + e);
		}
	}

	private static String shapeToString(Shape shape) {
		StringBuffer sb = new StringBuffer();
		PathIterator i = shape.getPathIterator(null);
		// The string starts with the winding rule, E for even-odd and N for non-zero. A 10×10
		// square reads "N M 0.0 0.0 L 10.0 0.0 L 10.0 10.0 L 0.0 10.0 Z".
		sb.append(i.getWindingRule() == PathIterator.WIND_EVEN_ODD ? "E" : "N");
		double[] c = new double[6];
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			// Closing segments take no coordinates, so n stays 0 for them.
			int n = 0;
			switch (type) {
			case PathIterator.SEG_MOVETO:
				sb.append(" M");
				n = 2;
				break;
			case PathIterator.SEG_LINETO:
				sb.append(" L");
				n = 2;
				break;
			case PathIterator.SEG_QUADTO:
				sb.append(" Q");
				n = 4;
				break;
			case PathIterator.SEG_CUBICTO:
				sb.append(" C");
				n = 6;
				break;
			case PathIterator.SEG_CLOSE:
				sb.append(" Z");
				break;
			}
			for (int k = 0; k < n; k++)
				sb.append(' ').append(c[k]);
			i.next();
		}
		return sb.toString();
	}

	private static Shape stringToShape(String s) {
		StringTokenizer st = new StringTokenizer(s);
		// The first token must be the winding rule; any token but E gives non-zero.
		GeneralPath p = new GeneralPath(st.nextToken().equals("E") ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
		while (st.hasMoreTokens()) {
			String op = st.nextToken();
			// Each operator reads as many numbers as shapeToString wrote for it. An unknown
			// operator makes the whole string invalid.
			if (op.equals("M"))
				p.moveTo(f(st), f(st));
			else if (op.equals("L"))
				p.lineTo(f(st), f(st));
			else if (op.equals("Q"))
				p.quadTo(f(st), f(st), f(st), f(st));
			else if (op.equals("C"))
				p.curveTo(f(st), f(st), f(st), f(st), f(st), f(st));
			else if (op.equals("Z"))
				p.closePath();
			else
				throw new IllegalArgumentException("Bad shape: \"" + s + "\"");
		}
		return p;
	}

	private static float f(StringTokenizer st) {
		// Coordinates come back as floats because GeneralPath stores floats, even though they were
		// written as doubles.
		return Float.parseFloat(st.nextToken());
	}
}

/* Stand-in for the platform's configuration file: modules of groups of keyed values, read from XML and written back. */
package com.allavan.infra.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.allavan.system.utility.XmlUtil;

/**
 * The XML form:
 * <pre>
 * &lt;configuration&gt;
 *   &lt;module name="M"&gt;
 *     &lt;group name="G"&gt;
 *       &lt;configValue key="K"&gt;value&lt;/configValue&gt;
 * </pre>
 * Modules, groups and values keep the order of the file; new ones go to the end. Values are
 * trimmed when read.
 */
public class Configuration {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Map<String, Module> modules = new LinkedHashMap<String, Module>();

	private File file;

	public Configuration() {
	}

	/** Parses a configuration from the stream (the stream is not closed). */
	public static Configuration initConfiguration(InputStream in) {
		Configuration config = new Configuration();
		try {
			config.read(XmlUtil.newBuilder().parse(in));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalArgumentException("broken configuration: " + e.getMessage(), e);
		}
		return config;
	}

	/** Reads the file and remembers it for save(); a missing file gives an empty configuration. */
	public static Configuration load(File file) {
		Configuration config;
		if (file.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				config = initConfiguration(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} finally {
				closeQuietly(in);
			}
		} else {
			config = new Configuration();
		}
		config.file = file;
		return config;
	}

	public File getFile() {
		return file;
	}

	/** The value, or null when the module, group or key is absent. */
	public String getConfigValue(String module, String group, String key) {
		Module m = getModule(module);
		return m == null ? null : m.getConfigValue(group, key);
	}

	public Module getModule(String name) {
		return modules.get(name);
	}

	/** The module of that name, created when absent. */
	public Module addModule(String name) {
		Module m = modules.get(name);
		if (m == null) {
			m = new Module(name);
			modules.put(name, m);
		}
		return m;
	}

	public String[] moduleNames() {
		return modules.keySet().toArray(new String[modules.size()]);
	}

	/** Writes back to the file it was loaded from. */
	public void save() {
		if (file == null) {
			throw new IllegalStateException("the configuration has no file");
		}
		save(file);
	}

	public void save(File target) {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(target);
			out.write(toXml().getBytes(UTF8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			closeQuietly(out);
		}
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration>\n");
		for (Module m : modules.values()) {
			sb.append("\t<module name=\"").append(escape(m.getName())).append("\">\n");
			for (Group g : m.getGroups().values()) {
				sb.append("\t\t<group name=\"").append(escape(g.getName())).append("\">\n");
				for (Value v : g.values.values()) {
					sb.append("\t\t\t<configValue key=\"").append(escape(v.getKey())).append("\">");
					sb.append(escape(v.getValue())).append("</configValue>\n");
				}
				sb.append("\t\t</group>\n");
			}
			sb.append("\t</module>\n");
		}
		sb.append("</configuration>\n");
		return sb.toString();
	}

	@Override
	public String toString() {
		return toXml();
	}

	private void read(Document doc) {
		Element root = doc.getDocumentElement();
		for (Element me : children(root, "module")) {
			Module m = addModule(me.getAttribute("name"));
			for (Element ge : children(me, "group")) {
				Group g = m.addGroup(ge.getAttribute("name"));
				for (Element ve : children(ge, "configValue")) {
					g.addValue(ve.getAttribute("key"), ve.getTextContent().trim());
				}
			}
		}
	}

	private static List<Element> children(Node parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(XmlUtil.localName(n))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/** A named set of groups. */
	public static class Module {

		private final String name;

		private final Map<String, Group> groups = new LinkedHashMap<String, Group>();

		public Module(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getConfigValue(String group, String key) {
			Group g = groups.get(group);
			return g == null ? null : g.getConfigValue(key);
		}

		/** Sets the value, creating the group when needed; a null value removes the key. */
		public void setValue(String group, String key, String value) {
			if (value == null) {
				Group g = groups.get(group);
				if (g != null) {
					g.removeValue(key);
				}
				return;
			}
			addGroup(group).addValue(key, value);
		}

		/** The groups by name in file order (the live map). */
		public Map<String, Group> getGroups() {
			return groups;
		}

		public Group getGroup(String name) {
			return groups.get(name);
		}

		/** The group of that name, created when absent. */
		public Group addGroup(String name) {
			Group g = groups.get(name);
			if (g == null) {
				g = new Group(name);
				groups.put(name, g);
			}
			return g;
		}

		public void deleteGroup(String name) {
			groups.remove(name);
		}

		public String[] groupNames() {
			return groups.keySet().toArray(new String[groups.size()]);
		}
	}

	/** A named set of keyed values. */
	public static class Group {

		private final String name;

		private final Map<String, Value> values = new LinkedHashMap<String, Value>();

		public Group(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getConfigValue(String key) {
			Value v = values.get(key);
			return v == null ? null : v.getValue();
		}

		/** Never null: an absent key gives a Value whose getValue() is null. */
		public Value getValue(String key) {
			Value v = values.get(key);
			return v == null ? new Value(key, null) : v;
		}

		/** Adds or replaces the value; a null value removes the key. */
		public void addValue(String key, String value) {
			if (value == null) {
				values.remove(key);
				return;
			}
			Value v = values.get(key);
			if (v == null) {
				values.put(key, new Value(key, value));
			} else {
				v.setValue(value);
			}
		}

		public void removeValue(String key) {
			values.remove(key);
		}

		/** A copy of the values: key to value, in file order. */
		public Map<String, String> toMapValues() {
			Map<String, String> map = new LinkedHashMap<String, String>();
			for (Value v : values.values()) {
				map.put(v.getKey(), v.getValue());
			}
			return map;
		}
	}

	/** One keyed value. */
	public static class Value {

		private final String key;

		private String value;

		public Value(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}

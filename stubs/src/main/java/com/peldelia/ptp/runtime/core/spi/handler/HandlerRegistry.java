/* Stand-in for the platform's handler registry: reads the handler elements of one XML file in the config directory. */
package com.peldelia.ptp.runtime.core.spi.handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.allavan.system.utility.XmlUtil;

public class HandlerRegistry<T> {

	private final List<HandlerModel<T>> models;

	private HandlerRegistry(List<HandlerModel<T>> models) {
		this.models = models;
	}

	/**
	 * One model per element named {@code element} (by local name, anywhere in the file). The
	 * index comes from {@code indexAttr}, or {@code defaultIndex} when absent or not a number. An
	 * element without an id is named by its position; a later element with the same id replaces
	 * the earlier one. A missing file gives an empty registry unless {@code required} is set.
	 */
	public static <T> HandlerRegistry<T> load(ClassLoader loader, File configDir, String fileName, Class<T> type,
			String element, String idAttr, String classAttr, String indexAttr, int defaultIndex, boolean required) {
		if (loader == null) {
			loader = Thread.currentThread().getContextClassLoader();
		}
		File file = new File(configDir, fileName);
		Map<String, HandlerModel<T>> byId = new LinkedHashMap<String, HandlerModel<T>>();
		if (!file.isFile()) {
			if (required) {
				throw new IllegalStateException("handler file not found: " + file);
			}
			return new HandlerRegistry<T>(new ArrayList<HandlerModel<T>>());
		}
		Document doc = XmlUtil.parseFile(file.getAbsolutePath());
		NodeList nodes = XmlUtil.findNodes(doc, element);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String id = e.getAttribute(idAttr);
			if (id.length() == 0) {
				id = element + "#" + i;
			}
			int index = defaultIndex;
			String indexText = indexAttr == null ? "" : e.getAttribute(indexAttr).trim();
			if (indexText.length() > 0) {
				try {
					index = Integer.parseInt(indexText);
				} catch (NumberFormatException ex) {
					index = defaultIndex;
				}
			}
			byId.remove(id);
			byId.put(id, new HandlerModel<T>(id, index, e.getAttribute(classAttr).trim(), e, type, loader));
		}
		return new HandlerRegistry<T>(new ArrayList<HandlerModel<T>>(byId.values()));
	}

	/** The models by index, equal indexes in file order. */
	public List<HandlerModel<T>> getEffectiveHandlerModels() {
		List<HandlerModel<T>> sorted = new ArrayList<HandlerModel<T>>(models);
		Collections.sort(sorted, new Comparator<HandlerModel<T>>() {
			public int compare(HandlerModel<T> a, HandlerModel<T> b) {
				return a.getIndex() < b.getIndex() ? -1 : (a.getIndex() == b.getIndex() ? 0 : 1);
			}
		});
		return sorted;
	}
}

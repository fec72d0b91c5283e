package net.ralmelor.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A small element tree for status reports, turned into DOM by {@link #convertToXML(Document)}.
 * Attribute values are taken as text when they are set, so a counter passed in is read then.
 * The methods are synchronized: a tree built on one thread can be converted on another.
 */
public final class XMLElement {
	private final String name;
	private final String text;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<XMLElement> children = new ArrayList<>();

	private XMLElement(final String name, final String text) {
		this.name = name;
		this.text = text;
	}

	public static XMLElement createElement(final String name) {
		return new XMLElement(name, null);
	}

	public static XMLElement createElement(final String name, final String text) {
		return new XMLElement(name, text);
	}

	/**
	 * @param value stored as its {@code toString()} text
	 */
	public synchronized void setAttribute(final String attrName, final Object value) {
		attributes.put(attrName, value.toString());
	}

	public synchronized void appendChild(final XMLElement child) {
		children.add(child);
	}

	/**
	 * @return the first direct child named {@code tagName}
	 */
	public synchronized Optional<XMLElement> getFirstElementByTagName(final String tagName) {
		return children.stream().filter(c -> c.name.equals(tagName)).findFirst();
	}

	/**
	 * @return {@code <class>} with the class name as text and, where known, the attributes
	 *         {@code title}, {@code version} and {@code revision} of its package
	 */
	public static XMLElement getClassInfo(final Class<?> cls) {
		final XMLElement retel = createElement("class", cls.getName());
		final LocalPackage pkg = LocalPackage.getPackage(cls);
		if (pkg.getSpecificationTitle() != null)
			retel.setAttribute("title", pkg.getSpecificationTitle());
		if (pkg.getSpecificationVersion() != null)
			retel.setAttribute("version", pkg.getSpecificationVersion());
		if (pkg.getImplementationVersion() != null)
			retel.setAttribute("revision", pkg.getImplementationVersion());
		return retel;
	}

	/**
	 * @param doc the document that owns the new nodes
	 * @return a DOM element for this element and all below it (not yet appended anywhere)
	 */
	public synchronized Element convertToXML(final Document doc) {
		final Element retel = doc.createElement(name);
		attributes.forEach(retel::setAttribute);
		if (text != null)
			retel.appendChild(doc.createTextNode(text));
		for (final XMLElement child : children)
			retel.appendChild(child.convertToXML(doc));
		return retel;
	}
}

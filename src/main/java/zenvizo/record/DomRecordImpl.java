/*
 * Holds the DOM element behind every record, along with the helpers the indexed and mapped views
 * share: naming, child listing, wrapping, XML writing and escaping. A user-data mark set in the
 * constructor records that an element was made a record, so an empty record still wraps as a
 * record. assemble turns the element into text under metadata flags, and parse replaces its
 * content from text. Java serialization writes the transient element as XML plus a string of
 * marks.
 */
package zenvizo.record;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;

/**
 * A record over a DOM element. Views made on the same element (indexed or mapped, see
 * DelegateRec) share it: a change through one is seen by the others. A child element is a record
 * when it has child elements or was added as a record, otherwise a data leaf.
 */
public abstract class DomRecordImpl implements DomRecord, Cloneable
{
	static final long serialVersionUID = 1L;

	/** user data key marking an element added as a record */
	static final String RECORD = "zenvizo.record";

	transient Element element;
	DomMetaData metaData;
	String recordShortDescription;

	DomRecordImpl(Element element)
	{
		this.element = element;
		// Every element a record is built on gets the mark, including children that wrap turns
		// into records, so once seen as a record an element stays one even after it is emptied.
		element.setUserData(RECORD, Boolean.TRUE, null);
	}

	// -------------------------------------------------------------------------- DomElement

	public String getElementName()
	{
		return element.getTagName();
	}

	public String getAttribute(String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public void setAttribute(String name, String value)
	{
		element.setAttribute(name, value);
	}

	// ------------------------------------------------------------------------------ Record

	public String getRecordName()
	{
		return element.getTagName();
	}

	public void setRecordName(String name)
	{
		// renameNode may hand back a different node than the one passed, so the field takes
		// whatever node it returns.
		element = (Element)element.getOwnerDocument().renameNode(element, null, elementName(name));
	}

	public String getRecordShortDescription()
	{
		return recordShortDescription;
	}

	public void setRecordShortDescription(String description)
	{
		recordShortDescription = description;
	}

	/**
	 * A record of the same kind over a copy of the element (in a document of its own).
	 */
	public Object clone()
	{
		try
		{
			// super.clone copies the fields shallowly, so the metadata and description are shared
			// with the original; only the element is replaced.
			DomRecordImpl r = (DomRecordImpl)super.clone();
			Document doc = newDocument();
			r.element = (Element)doc.importNode(element, true);
			doc.appendChild(r.element);
			// importNode leaves user data behind, so the marks are copied over by position.
			copyMarks(element, r.element);
			return r;
		}
		catch (CloneNotSupportedException x)
		{
			throw new InternalError(x.toString());
		}
	}

	public boolean equals(Object o)
	{
		// Equality is identity of the element: an indexed view and a mapped view over one element
		// are equal, and views over a clone are not.
		return o instanceof DomRecordImpl && ((DomRecordImpl)o).element == element;
	}

	public int hashCode()
	{
		return element.hashCode();
	}

	// --------------------------------------------------------------------------- DomRecord

	public void parse(String xml)
	{
		Element root = parseXml(xml);
		Document doc = element.getOwnerDocument();

		while (element.getFirstChild() != null)
			element.removeChild(element.getFirstChild());

		NamedNodeMap old = element.getAttributes();

		// The attribute map is live: removing item 0 shifts the rest down, so the loop runs until
		// the map is empty.
		while (old.getLength() > 0)
			element.removeAttributeNode((Attr)old.item(0));

		// The element takes the tag of the parsed root. The imported children carry no marks, so a
		// childless one reads as a data leaf.
		element = (Element)doc.renameNode(element, null, root.getTagName());

		NamedNodeMap at = root.getAttributes();

		for (int i = 0; i < at.getLength(); i++)
			element.setAttribute(at.item(i).getNodeName(), at.item(i).getNodeValue());

		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			element.appendChild(doc.importNode(n, true));
	}

	public Object assemble()
	{
		DomMetaData md = metaData != null ? metaData : new DomMetaData();

		// noxml returns just the concatenated text of the element; otherwise header, indent,
		// xmlns, cdata-encoding and generate-all steer the output.
		if (md.is("noxml", false))
			return element.getTextContent();

		StringBuffer sb = new StringBuffer();

		if (md.is("header", false))
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(md.is("indent", false) ? "\n" : "");

		write(sb, element, 0, md.is("indent", false), md.is("xmlns", true), md.is("cdata-encoding", false),
		      md.is("generate-all", true));

		return sb.toString();
	}

	/**
	 * The record as XML text (see assemble).
	 */
	public Object toXml()
	{
		return assemble();
	}

	public void createMetaData()
	{
		metaData = new DomMetaData();
	}

	public DomMetaData getMetaData()
	{
		return metaData;
	}

	public DomRecord addRecord(String name)
	{
		Element e = element.getOwnerDocument().createElement(elementName(name));
		element.appendChild(e);
		return new DomIndexedRecordImpl(e);
	}

	public DomData addData(String name)
	{
		Element e = element.getOwnerDocument().createElement(elementName(name));
		element.appendChild(e);
		return new DomDataImpl(e);
	}

	public void clearValues()
	{
		clear(element);
	}

	static void clear(Element e)
	{
		List children = childElements(e);

		// Only unmarked childless elements lose their text; marked ones, even empty ones, and
		// attributes at every level are left. For <r><a>1</a><b><c>2</c></b></r> both "1" and "2"
		// are cleared, unless a or c is marked.
		if (children.size() == 0 && e.getUserData(RECORD) == null)
		{
			e.setTextContent("");
			return;
		}

		for (int i = 0; i < children.size(); i++)
			clear((Element)children.get(i));
	}

	// ----------------------------------------------------------------------------- helpers

	static Document newDocument()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (Exception x)
		{
			throw new IllegalStateException(x.toString());
		}
	}

	static Element newElement(String name)
	{
		Document doc = newDocument();
		Element e = doc.createElement(elementName(name));
		doc.appendChild(e);
		return e;
	}

	/**
	 * The root element of the XML text.
	 */
	static Element parseXml(String xml)
	{
		try
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setEntityResolver(new JeediEntityResolver());
			// The resolver keeps each external entity by system id, so a DTD named by several
			// records is fetched once.
			return db.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		}
		catch (Exception x)
		{
			IllegalArgumentException ix = new IllegalArgumentException(x.getMessage());
			ix.initCause(x);
			throw ix;
		}
	}

	/**
	 * An XML name for the given one: invalid characters become '_', an empty name "data".
	 */
	static String elementName(String name)
	{
		if (name == null || name.length() == 0)
			return "data";

		StringBuffer sb = new StringBuffer(name.length());

		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// The first character must be a letter, '_' or ':'; later ones may also be digits, '-'
			// or '.'. For example, "1a b" becomes "_a_b".
			boolean ok = i == 0 ? (Character.isLetter(c) || c == '_' || c == ':')
			             : (Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.');
			sb.append(ok ? c : '_');
		}

		return sb.toString();
	}

	static List childElements(Element e)
	{
		// The list is a snapshot: later DOM changes are not reflected in it, and text, comment and
		// other non-element nodes are skipped.
		List l = new ArrayList();

		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				l.add(n);

		return l;
	}

	static boolean isRecord(Element e)
	{
		// A record is a marked element or one with child elements; a leaf that has only attributes
		// is still data.
		return e.getUserData(RECORD) != null || childElements(e).size() > 0;
	}

	/**
	 * The view of a child element: an indexed record or a data leaf.
	 */
	static DomElement wrap(Element e)
	{
		if (isRecord(e))
			return new DomIndexedRecordImpl(e);

		return new DomDataImpl(e);
	}

	static void copyMarks(Element from, Element to)
	{
		if (from.getUserData(RECORD) != null)
			to.setUserData(RECORD, Boolean.TRUE, null);

		List a = childElements(from);
		List b = childElements(to);

		// Children are paired by position up to the shorter list; marks are only added, never
		// removed.
		for (int i = 0; i < a.size() && i < b.size(); i++)
			copyMarks((Element)a.get(i), (Element)b.get(i));
	}

	/**
	 * The record marks of e and its descendants in document order, '1' for a marked element.
	 */
	static void marks(Element e, StringBuffer sb)
	{
		// One character per element, depth first: a marked root with an empty marked record and a
		// plain leaf gives "110".
		sb.append(e.getUserData(RECORD) != null ? '1' : '0');

		List children = childElements(e);

		for (int i = 0; i < children.size(); i++)
			marks((Element)children.get(i), sb);
	}

	/**
	 * Sets the marks that marks wrote, read from position i on; the position after them.
	 */
	static int setMarks(Element e, String marks, int i)
	{
		// Marks are read in the same depth-first order that marks wrote them, so the tree must
		// have the same shape. The post-increment moves past the root's character before the
		// children are read.
		if (marks.charAt(i++) == '1')
			e.setUserData(RECORD, Boolean.TRUE, null);

		List children = childElements(e);

		for (int c = 0; c < children.size(); c++)
			i = setMarks((Element)children.get(c), marks, i);

		return i;
	}

	static void write(StringBuffer sb, Element e, int depth, boolean indent, boolean xmlns, boolean cdata,
	                  boolean all)
	{
		List children = childElements(e);
		NamedNodeMap at = e.getAttributes();
		// Text is read only for childless elements; an element with children writes its child
		// elements and drops its own text nodes.
		String text = children.size() == 0 ? e.getTextContent() : null;

		// With generate-all off, an unmarked, childless element with no attributes and empty text
		// is left out; the root (depth 0) is always written. The children check comes first, so
		// text is never null when its length is read.
		if (!all && depth > 0 && children.size() == 0 && at.getLength() == 0 && text.length() == 0
		        && e.getUserData(RECORD) == null)
			return;

		// Indentation is two spaces per level, and each element ends its own line.
		if (indent)
			for (int i = 0; i < depth; i++)
				sb.append("  ");

		sb.append('<').append(e.getTagName());

		for (int i = 0; i < at.getLength(); i++)
		{
			Node a = at.item(i);

			// With xmlns off, namespace declarations are dropped while other attributes stay.
			if (!xmlns && (a.getNodeName().equals("xmlns") || a.getNodeName().startsWith("xmlns:")))
				continue;

			sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue(), true)).append('"');
		}

		if (children.size() == 0)
		{
			if (text.length() == 0)
				sb.append("/>");
			else
			{
				sb.append('>');

				// CDATA is used only when the text has '<' or '&' and holds no "]]>", which would
				// end the section. "a<b" gives <![CDATA[a<b]]> here, and a&lt;b otherwise.
				if (cdata && (text.indexOf('<') >= 0 || text.indexOf('&') >= 0) && text.indexOf("]]>") < 0)
					sb.append("<![CDATA[").append(text).append("]]>");
				else
					sb.append(escape(text, false));

				sb.append("</").append(e.getTagName()).append('>');
			}

			if (indent)
				sb.append('\n');

			return;
		}

		sb.append('>');

		if (indent)
			sb.append('\n');

		for (int i = 0; i < children.size(); i++)
			write(sb, (Element)children.get(i), depth + 1, indent, xmlns, cdata, all);

		if (indent)
			for (int i = 0; i < depth; i++)
				sb.append("  ");

		sb.append("</").append(e.getTagName()).append('>');

		if (indent)
			sb.append('\n');
	}

	/**
	 * The text with &lt; &gt; &amp; (and in an attribute ") escaped; null gives "".
	 */
	public static String escape(String s, boolean attribute)
	{
		if (s == null)
			return "";

		StringBuffer sb = new StringBuffer(s.length());

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else if (c == '"' && attribute)
				sb.append("&quot;");
			else
				sb.append(c);
		}

		return sb.toString();
	}

	// ------------------------------------------------------------------------ serialization

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		StringBuffer sb = new StringBuffer();
		// The element field is transient, so it is saved as full XML text: no indent, namespace
		// declarations kept and generate-all on. No element is skipped, so the mark string lines
		// up with the parsed tree.
		write(sb, element, 0, false, true, false, true);
		out.writeObject(sb.toString());
		// The marks are not in the text: an empty child record would come back as a data leaf.
		StringBuffer marks = new StringBuffer();
		marks(element, marks);
		out.writeObject(marks.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The constructor does not run on deserialization, so the root's mark too comes only from
		// the mark string.
		in.defaultReadObject();
		Element root = parseXml((String)in.readObject());
		Document doc = newDocument();
		element = (Element)doc.importNode(root, true);
		doc.appendChild(element);
		setMarks(element, (String)in.readObject(), 0);
	}
}

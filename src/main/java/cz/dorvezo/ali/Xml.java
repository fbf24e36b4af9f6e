package cz.dorvezo.ali;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A mutable XML element: a name, attributes, child elements and text. Reading and writing report
 * failures by a null result or in the log, never by an exception.
 */
public class Xml {
    private static final Log LOG = new Log(Xml.class);

    private final String mName;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private final List<Xml> mChildren = new ArrayList<>();
    private String mValue = "";

    public Xml(String elementName) {
        mName = elementName;
    }

    /** The document element of the stream, or null when it is not XML. */
    @Nullable
    public static Xml parse(InputStream input) {
        try {
            return from(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement());
        } catch (Exception e) {
            LOG.error("Cannot parse XML: %s", e);
            return null;
        }
    }

    /** The document element of the file, or null when the file is missing or not XML. */
    @Nullable
    public static Xml load(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream input = new FileInputStream(file)) {
            return parse(input);
        } catch (Exception e) {
            LOG.error("Cannot read %s: %s", file, e);
            return null;
        }
    }

    private static Xml from(Element element) {
        Xml xml = new Xml(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            xml.mAttributes.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                xml.mChildren.add(from((Element) node));
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        xml.mValue = xml.mChildren.isEmpty() ? text.toString() : text.toString().trim();
        return xml;
    }

    public String getName() {
        return mName;
    }

    @Nullable
    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    public Iterable<Xml> getChildren() {
        return mChildren;
    }

    @Nullable
    private Xml getChild(String name) {
        for (Xml child : mChildren) {
            if (child.mName.equals(name)) {
                return child;
            }
        }
        return null;
    }

    /** The text of the first child of that name, or null when there is none. */
    @Nullable
    public String getChildValue(String childName) {
        Xml child = getChild(childName);
        return child == null ? null : child.mValue;
    }

    /** Appends a new child element and returns it. */
    public Xml createChild(String name) {
        Xml child = new Xml(name);
        mChildren.add(child);
        return child;
    }

    /** Gives the child of that name the text value; a null value removes the child. */
    public void replaceChild(String name, @Nullable String value) {
        Xml child = getChild(name);
        if (value == null) {
            mChildren.remove(child);
        } else {
            if (child == null) {
                child = createChild(name);
            }
            child.mChildren.clear();
            child.mValue = value;
        }
    }

    /** Makes the element a child of this one, unless it already is. */
    public void setChild(Xml child) {
        if (!mChildren.contains(child)) {
            mChildren.add(child);
        }
    }

    public void save(File file) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            write(writer, "");
        } catch (Exception e) {
            LOG.error("Cannot write %s: %s", file, e);
        }
    }

    private void write(Writer writer, String indent) throws IOException {
        writer.write(indent + "<" + mName);
        for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            writer.write(" " + attribute.getKey() + "=\"" + escape(attribute.getValue()) + "\"");
        }
        if (mChildren.isEmpty() && TextUtils.isEmpty(mValue)) {
            writer.write("/>\n");
            return;
        }
        writer.write(">" + escape(mValue));
        if (!mChildren.isEmpty()) {
            writer.write("\n");
            for (Xml child : mChildren) {
                child.write(writer, indent + "  ");
            }
            writer.write(indent);
        }
        writer.write("</" + mName + ">\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Drops the tree once it is no longer needed. */
    public void close() {
        mChildren.clear();
        mAttributes.clear();
    }
}

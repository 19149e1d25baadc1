/*
 * Parses the manifest into a DOM at construction. Callers then read the package, application class
 * and activities, or change the application name and permissions in memory. save writes the DOM
 * back over the same file; nothing changes on disk before then. Attributes are read by namespace
 * URI, so the parser is namespace aware.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The AndroidManifest.xml of an unpacked APK (plain XML, as apktool decodes it).
 */
public class ManifestParser {

    /**
     * Attribute lookups go by this URI; the "android:" prefix is used only when attributes are
     * written.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final File file;
    private final Document document;

    public ManifestParser(File manifestFile) throws IOException {
        file = manifestFile;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getAttributeNS would not find android:name attributes.
        factory.setNamespaceAware(true);
        try {
            document = factory.newDocumentBuilder().parse(manifestFile);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read " + manifestFile, e);
        }
    }

    public String getPackageName() {
        return document.getDocumentElement().getAttribute("package");
    }

    /** The application class as a full class name, or null when the manifest names none. */
    public String getApplicationClassName() {
        Element application = getApplication();
        return (application != null) ? className(application.getAttributeNS(ANDROID_NS, "name")) : null;
    }

    /** The full class names of the activities. */
    public Vector<String> getActivities() {
        Vector<String> activities = new Vector<String>();
        // Matches activity elements anywhere in the document, in document order.
        NodeList nodes = document.getElementsByTagName("activity");
        for (int i = 0; i < nodes.getLength(); i++) {
            String name = className(((Element) nodes.item(i)).getAttributeNS(ANDROID_NS, "name"));
            if (name != null) {
                activities.add(name);
            }
        }
        return activities;
    }

    Element getApplication() {
        NodeList nodes = document.getElementsByTagName("application");
        // Only the first application element is used.
        return (nodes.getLength() > 0) ? (Element) nodes.item(0) : null;
    }

    /** Names the application class, adding the application element when there is none. */
    void setApplicationClassName(String className) {
        Element application = getApplication();
        if (application == null) {
            application = document.createElement("application");
            document.getDocumentElement().appendChild(application);
        }
        // Setting the attribute replaces any android:name already present.
        application.setAttributeNS(ANDROID_NS, "android:name", className);
    }

    /** Adds the permission unless the manifest asks for it already. */
    void addPermission(String permission) {
        NodeList nodes = document.getElementsByTagName("uses-permission");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (permission.equals(((Element) nodes.item(i)).getAttributeNS(ANDROID_NS, "name"))) {
                return;
            }
        }
        Element element = document.createElement("uses-permission");
        element.setAttributeNS(ANDROID_NS, "android:name", permission);
        Element root = document.getDocumentElement();
        // The permission goes before the application element; when there is none, insertBefore
        // with null appends it at the end of the root.
        root.insertBefore(element, getApplication());
    }

    void save() throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        // Overwrites the file the manifest was read from.
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }

    /** ".Main" and "Main" stand for classes of the manifest's package. */
    private String className(String name) {
        // With package com.example, ".Main" and "Main" both give "com.example.Main", "a.b.Main"
        // stays as it is, and null or an empty name gives null.
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (name.startsWith(".")) {
            return getPackageName() + name;
        }
        return name.contains(".") ? name : getPackageName() + "." + name;
    }
}

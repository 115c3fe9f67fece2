/*
 * Merges library manifests into an app manifest, with arguments given as output path, app
 * manifest, then library manifests. Each library's permissions and application children are added
 * unless a same-tag, same-name element already exists, in which case their children are merged in.
 * Finally clean walks the whole tree once, and the result is written out indented.
 */
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/** Merges library manifests into the app manifest (there is no Gradle merger): usage OUT APP LIB... */
public class MergeManifest {
    /**
     * Namespace of the android: attributes; every name lookup and match goes through it.
     */
    static final String A = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Needed for getLocalName and getAttributeNS; without namespace awareness getLocalName
        // gives null and the equals calls would throw.
        f.setNamespaceAware(true);
        Document app = f.newDocumentBuilder().parse(new File(args[1]));
        Element root = app.getDocumentElement();
        String pkg = root.getAttribute("package");
        Element application = (Element) root.getElementsByTagName("application").item(0);
        for (int i = 2; i < args.length; i++) {
            Element lib = f.newDocumentBuilder().parse(new File(args[i])).getDocumentElement();
            for (Node n = lib.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e && e.getLocalName().equals("uses-permission")
                        && find(root, "uses-permission", e.getAttributeNS(A, "name")) == null) {
                    // Inserted before application so added permissions stay ahead of it.
                    root.insertBefore(app.importNode(e, true), application);
                }
            }
            NodeList libApps = lib.getElementsByTagName("application");
            if (libApps.getLength() == 0) continue;
            for (Node n = libApps.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element e)) continue;
                // Matched by tag and android:name, so a library activity .Foo merges into the
                // app's activity .Foo instead of being added twice.
                Element mine = find(application, e.getLocalName(), e.getAttributeNS(A, "name"));
                if (mine == null) {
                    application.appendChild(app.importNode(e, true));
                    continue;
                }
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                    // Intent filters carry no name, so they are always appended, even when an
                    // equal filter is present; other children are added only when mine has none
                    // with the same tag and name.
                    if (c instanceof Element ce && (ce.getLocalName().equals("intent-filter")
                            || find(mine, ce.getLocalName(), ce.getAttributeNS(A, "name")) == null)) {
                        mine.appendChild(app.importNode(ce, true));
                    }
                }
            }
        }
        clean(root, pkg);
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(new File(args[0])));
    }

    /**
     * Searches direct children only and returns the first match, or null.
     */
    static Element find(Element parent, String tag, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getLocalName().equals(tag) && e.getAttributeNS(A, "name").equals(name)) return e;
        }
        return null;
    }

    /** Fills ${applicationId} and drops the tools: attributes that aapt does not know. */
    static void clean(Element e, String pkg) {
        NamedNodeMap attrs = e.getAttributes();
        // Goes backwards because removing an attribute shifts the indices of later ones in this
        // live map.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if ("http://schemas.android.com/tools".equals(a.getNamespaceURI())) e.removeAttributeNode(a);
            else a.setValue(a.getValue().replace("${applicationId}", pkg));
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c) clean(c, pkg);
        }
    }
}

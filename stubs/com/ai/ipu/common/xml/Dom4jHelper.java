/*
 * In this stub, the document is parsed with the JDK DOM parser. getAttributes walks a slash path
 * level by level, keeping the matching child elements at each step. It returns an empty list when
 * the first name is not the root's tag. getAll keys one attribute map per root child as
 * "<tag>_attr".
 */
package com.ai.ipu.common.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the maker's XML library: reads a document with the JDK's DOM parser.
 */
public class Dom4jHelper {

    private final Element root;

    public Dom4jHelper(InputStream in) throws Exception {
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    }

    /**
     * The attributes of each element at a slash path that starts with the root element's name,
     * e.g. "configs/limit-hosts/limit-host".
     */
    public List<Map<String, String>> getAttributes(String path) {
        String[] names = path.split("/");
        List<Element> elements = new ArrayList<Element>();
        if (root.getTagName().equals(names[0])) {
            elements.add(root);
        }
        for (int i = 1; i < names.length; i++) {
            List<Element> children = new ArrayList<Element>();
            for (Element element : elements) {
                for (Element child : children(element)) {
                    if (child.getTagName().equals(names[i])) {
                        children.add(child);
                    }
                }
            }
            elements = children;
        }
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Element element : elements) {
            result.add(attributes(element));
        }
        return result;
    }

    /**
     * The root element's name mapped to one map per child element, holding
     * "&lt;childName&gt;_attr" to that child's attributes.
     */
    public Map<String, Object> getAll() {
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
        for (Element child : children(root)) {
            Map<String, Object> childMap = new HashMap<String, Object>();
            childMap.put(child.getTagName() + "_attr", attributes(child));
            children.add(childMap);
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(root.getTagName(), children);
        return result;
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<Element>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Map<String, String> attributes(Element element) {
        Map<String, String> attrs = new HashMap<String, String>();
        NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++) {
            attrs.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
        }
        return attrs;
    }
}

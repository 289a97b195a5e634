package com.vmware.o11n.plugin.vcocli.comm;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Code completions from the plug-in documentation. In each XML document an element with a
 * <code>script-name</code> attribute names a scripting type; the elements with that attribute
 * inside it name the type's members (attributes, methods).
 */
public class TypeIntrospector {

    private static final Logger log = LoggerFactory.getLogger(TypeIntrospector.class);
    private static final String SCRIPT_NAME = "script-name";
    /** The word being typed at the end of the code, after an optional "Type." */
    private static final Pattern LAST_WORD = Pattern.compile("(?:([A-Za-z_$][\\w$]*)\\.)?([\\w$]*)$");

    private final Map<String, Set<String>> membersByType = new TreeMap<String, Set<String>>();

    public TypeIntrospector(Documentation documentation) {
        if (documentation == null) {
            return;
        }
        for (String xml : documentation.getXmlDocumentation()) {
            if (xml == null) {
                continue;
            }
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getDocumentElement();
                collect(root, null);
            } catch (Exception e) {
                log.error("Error reading plug-in documentation", e);
            }
        }
    }

    private void collect(Element element, Set<String> members) {
        String name = element.getAttribute(SCRIPT_NAME);
        if (!name.isEmpty()) {
            if (members == null) {
                members = membersByType.computeIfAbsent(name, k -> new TreeSet<String>());
            } else {
                members.add(name);
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                collect((Element) child, members);
            }
        }
    }

    /**
     * The names that complete the word at the end of the code, sorted: after "Type." the members of
     * that type, otherwise the type names.
     */
    public List<String> getCompletions(String code) {
        Matcher m = LAST_WORD.matcher(code);
        m.find();
        Set<String> names = m.group(1) == null ? membersByType.keySet() : membersByType.get(m.group(1));
        List<String> candidates = new ArrayList<String>();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith(m.group(2))) {
                    candidates.add(name);
                }
            }
        }
        return candidates;
    }
}

/*
 * Builds DOM elements and writes nodes out as text, reusing DocumentBuilder instances through a
 * shared queue. getDocumentBuilder takes a pooled builder or creates a new one, and retrieve
 * resets a builder and puts it back. createElement shows the pairing the pool needs: the builder
 * is handed back in a finally block even when creating the element throws. nodeToString creates a
 * fresh Transformer on every call and uses no pool.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.StringWriter;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers. Document builders are pooled: take one with getDocumentBuilder and give it back
 * with retrieve.
 */
public final class XmlUtils {

    /**
     * Unbounded and shared by every thread; ConcurrentLinkedQueue lets callers poll and offer
     * without locking.
     */
    private static final ConcurrentLinkedQueue<DocumentBuilder> POOL = new ConcurrentLinkedQueue<>();

    private XmlUtils() {
    }

    public static DocumentBuilder getDocumentBuilder() {
        DocumentBuilder builder = POOL.poll();
        if (builder != null) {
            return builder;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw CommonException.build(ex);
        }
    }

    public static void retrieve(DocumentBuilder builder) {
        // reset clears what the last user left in the builder before anyone else can poll it. Once
        // retrieve is called, the caller must stop using the builder, because another thread may
        // already hold it.
        builder.reset();
        POOL.offer(builder);
    }

    public static Element createElement(String tag) {
        DocumentBuilder builder = getDocumentBuilder();
        try {
            // The new document becomes the element's owner and stays reachable through the element
            // after the builder goes back to the pool.
            return builder.newDocument().createElement(tag);
        } finally {
            retrieve(builder);
        }
    }

    /**
     * The node as markup, without an XML declaration.
     */
    public static String nodeToString(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "html");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException ex) {
            throw CommonException.build(ex);
        }
    }
}

// Stand-in for ksoap2-android's SoapSerializationEnvelope, because ksoap2 is not served by any
// registry here. Writes a SOAP 1.1 request from a SoapObject and reads the reply with the JDK's
// DOM parser.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Set true by every caller: the parameters are in the method element's namespace, as a .NET service reads them. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the reply element, or null when it has none. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    @Override
    public byte[] createRequest() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"");
        sb.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>");
        // The namespace goes on the method element as a default namespace, so every parameter
        // element inherits it whatever dotNet holds; this stub never reads dotNet, while ksoap2
        // uses that flag to decide whether the parameters carry the method's namespace.
        sb.append("<").append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            Object value = request.getProperty(i);
            if (value == null) {
                sb.append("<").append(name).append(" xsi:nil=\"true\"/>");
            } else {
                sb.append("<").append(name).append(">").append(escape(value.toString())).append("</").append(name).append(">");
            }
        }
        sb.append("</").append(request.getName()).append(">");
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
        Element root;
        try {
            // The whole reply is built into a DOM tree and then walked, where ksoap2 reads it with
            // an XmlPullParser; parse errors other than I/O are rethrown as XmlPullParserException
            // to keep the same throws clause.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // errors are thrown, not printed
            builder.setErrorHandler(new DefaultHandler());
            root = builder.parse(in).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage());
        }
        Element body = firstChild(root);
        while (body != null && !"Body".equals(body.getLocalName())) {
            body = nextSibling(body);
        }
        if (!"Envelope".equals(root.getLocalName()) || body == null) {
            throw new XmlPullParserException("no soap:Envelope with a soap:Body");
        }
        Element reply = firstChild(body);
        if (reply == null) {
            bodyIn = new SoapObject(null, "");
        } else if ("Fault".equals(reply.getLocalName()) && ENV.equals(reply.getNamespaceURI())) {
            bodyIn = new SoapFault(childText(reply, "faultcode"), childText(reply, "faultstring"));
        } else {
            bodyIn = toSoapObject(reply);
        }
    }

    /** An element with child elements, or an empty one, becomes a SoapObject; one with text a SoapPrimitive. */
    private static Object read(Element element) {
        if (firstChild(element) == null && !element.getTextContent().isEmpty()) {
            return new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), element.getTextContent());
        }
        return toSoapObject(element);
    }

    private static SoapObject toSoapObject(Element element) {
        SoapObject result = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
            result.addProperty(child.getLocalName(), read(child));
        }
        return result;
    }

    private static String childText(Element element, String name) {
        for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
            if (name.equals(child.getLocalName())) {
                return child.getTextContent();
            }
        }
        return null;
    }

    private static Element firstChild(Element element) {
        Node node = element.getFirstChild();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Element nextSibling(Element element) {
        Node node = element.getNextSibling();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

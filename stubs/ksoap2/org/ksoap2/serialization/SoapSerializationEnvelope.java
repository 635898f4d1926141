// Stand-in for ksoap2's SoapSerializationEnvelope (no registry serves ksoap2): writes a SOAP 1.1
// envelope around the request and reads the result element out of the answer.
package org.ksoap2.serialization;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope {

    public static final int VER11 = 110;
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    public boolean dotNet;
    private SoapObject request;
    private Object response;

    /**
     * The version is ignored and a SOAP 1.1 envelope is always written, whereas ksoap2 chooses the
     * envelope namespaces from it.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object request) {
        this.request = (SoapObject) request;
    }

    /**
     * An empty result gives a SoapPrimitive with empty text in this stub, where ksoap2 gives null.
     */
    public Object getResponse() {
        return response;
    }

    public byte[] write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"")
                .append(SOAP_NS).append("\"><v:Body><").append(request.name)
                .append(" xmlns=\"").append(request.namespace).append("\">");
        for (Map.Entry<String, Object> property : request.properties.entrySet()) {
            xml.append('<').append(property.getKey()).append('>')
                    .append(String.valueOf(property.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(property.getKey()).append('>');
        }
        xml.append("</").append(request.name).append("></v:Body></v:Envelope>");
        return xml.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    // The first element of the Body is the method's answer; its first element holds the result
    public void read(byte[] answer) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
            Element body = (Element) document.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
            Element method = firstElement(body);
            if (method == null || "Fault".equals(method.getLocalName()))
                throw new IOException(method == null ? "Empty SOAP body" : method.getTextContent());
            Element result = firstElement(method);
            response = new SoapPrimitive(result == null ? "" : result.getTextContent());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString(), e);
        }
    }

    private static Element firstElement(Node parent) {
        if (parent == null)
            return null;
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeType() == Node.ELEMENT_NODE)
                return (Element) child;
        return null;
    }
}

// Stand-in for ksoap2-android's SoapEnvelope, because ksoap2 is not served by any registry here.
// Written from the app's calls only: the VER11 constant and the bodyIn field.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;

    /** The request body, a SoapObject. */
    public Object bodyOut;

    /** The first element inside soap:Body of the reply: a SoapObject, or a SoapFault. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** The request document that HttpTransportSE posts. */
    public abstract byte[] createRequest();

    /** Reads a reply document into bodyIn. */
    public abstract void parseResponse(InputStream in) throws IOException, XmlPullParserException;
}

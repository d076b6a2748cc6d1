/*
 * Builds a SOAP request body as text in one StringBuilder. beginEnvelope writes the envelope, an
 * empty header and the opening of the body; endEnvelope closes both. Elements in between use the
 * tem prefix. openTag pushes its name so closeTag can write the matching end tag, so calls must be
 * balanced and made in document order. Tag names and values are appended as given, without XML
 * escaping.
 */
package com.cyvetix.pdfsplitter;

import java.util.ArrayList;

public class SoapRequestBuilder {

    private StringBuilder xml;
    private ArrayList<String> openTags;

    public SoapRequestBuilder() {
        xml = new StringBuilder("");
        openTags = new ArrayList<String>();
    }

    public SoapRequestBuilder beginEnvelope(String targetNamespace) {
        xml.append("<soapenvm:Envelope xmlns:soapenvm=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"");
        // A slash is always appended after targetNamespace, so a namespace passed with a trailing
        // slash ends with two.
        xml.append(targetNamespace);
        xml.append("/\"><soapenvm:Header/><soapenvm:Body>");
        return this;
    }

    public SoapRequestBuilder endEnvelope() {
        xml.append("</soapenvm:Body></soapenvm:Envelope>");
        return this;
    }

    public SoapRequestBuilder openTag(String tag) {
        openTags.add(tag);
        xml.append("<tem:");
        xml.append(tag);
        xml.append(">");
        return this;
    }

    // Closes the most recently opened tag
    public SoapRequestBuilder closeTag() {
        xml.append("</tem:");
        // With no tag open, get(-1) throws IndexOutOfBoundsException.
        xml.append(openTags.get(openTags.size() - 1));
        xml.append(">");
        openTags.remove(openTags.size() - 1);
        return this;
    }

    /**
     * Writes a complete element and leaves the open-tag stack untouched.
     */
    public SoapRequestBuilder addElement(String tag, String value) {
        xml.append("<tem:");
        xml.append(tag);
        xml.append(">");
        xml.append(value);
        xml.append("</tem:");
        xml.append(tag);
        xml.append(">");
        return this;
    }

    @Override
    public String toString() {
        return xml.toString();
    }
}

/*
 * Holds the values of one XML signature as plain strings and string lists, with a getter and
 * setter per value and no validation. Every field stays null until its setter is called.
 */
package de.norrivia.portal;

import java.util.List;

/**
 * Daten-Objekt fuer Elemente der NorriviaAntrag-Unterschrift
 */
public class NorriviaXmlSignature {
    private String signatureID;
    /**
     * The setters store the given list itself, so later changes a caller makes to that list show
     * up here.
     */
    private List<String> digestValues;
    private List<String> digestMethodAlgorithms;
    private String canonicalizationMethodAlgorithm;
    private String signatureMethodAlgorithm;
    private String signature;
    private String x509Certificate;
    private String keyName;
    /**
     * Kept as text; nothing here checks that it is numeric.
     */
    private String keyLength;

    /**
     * Package-private, so only code in this package can create instances.
     */
    NorriviaXmlSignature() {
    }

    public String getSignatureID() {
        return signatureID;
    }

    public void setSignatureID(String signatureID) {
        this.signatureID = signatureID;
    }

    public List<String> getDigestValues() {
        return digestValues;
    }

    public void setDigestValues(List<String> digestValues) {
        this.digestValues = digestValues;
    }

    public List<String> getDigestMethodAlgorithms() {
        return digestMethodAlgorithms;
    }

    public void setDigestMethodAlgorithms(List<String> digestMethodAlgorithms) {
        this.digestMethodAlgorithms = digestMethodAlgorithms;
    }

    public String getCanonicalizationMethodAlgorithm() {
        return canonicalizationMethodAlgorithm;
    }

    public void setCanonicalizationMethodAlgorithm(String canonicalizationMethodAlgorithm) {
        this.canonicalizationMethodAlgorithm = canonicalizationMethodAlgorithm;
    }

    public String getSignatureMethodAlgorithm() {
        return signatureMethodAlgorithm;
    }

    public void setSignatureMethodAlgorithm(String signatureMethodAlgorithm) {
        this.signatureMethodAlgorithm = signatureMethodAlgorithm;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getX509Certificate() {
        return x509Certificate;
    }

    public void setX509Certificate(String x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(String keyLength) {
        this.keyLength = keyLength;
    }
}

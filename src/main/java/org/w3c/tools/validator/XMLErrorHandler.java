package org.w3c.tools.validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler for SAX that prints error messages to the standard error.
 *
 */

class XMLErrorHandler implements ErrorHandler {


    /**
     * Set only by error and fatalError, so a document that draws nothing but warnings still counts
     * as valid.
     */
    protected boolean error = false;

    public boolean hasErrors(){
        return error;
    }

    /**
     * Clears the flag so one handler can check several documents in turn.
     */
    public void reset(){
        error = false;
    }

    /**
     * The SAX parser has encountered a parser warning.
     *
     * @param exception Information about the parser warning.
     */
    public void warning(SAXParseException exception) {
        System.err.println(getLocationString(exception)
                           + ": [warning] " + exception.getMessage());
    }

    /**
     * The SAX parser has encountered a parser error.
     *
     * @param exception Information about the parser error.
     */
    public void error(SAXParseException exception) {
        System.err.println(getLocationString(exception)
                           + ": [error] " + exception.getMessage());
        error = true;
    }

    /**
     * The SAX parser has encountered a fatal parser exception.
     *
     * @param exception Information about the fatal error.
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        System.err.println(getLocationString(exception)
                           + ": [fatal error] " + exception.getMessage());
        error = true;
    }

    /**
     * Returns a string of the location.
     */
    protected String getLocationString(SAXParseException ex) {
        StringBuffer str = new StringBuffer();
        String systemId = ex.getSystemId();
        if (systemId != null) {
            // Keeps only the last path segment: system id "file:/tmp/a.xml" at line 3, column 7
            // gives "a.xml:3:7".
            int index = systemId.lastIndexOf('/');
            if (index != -1) {
                systemId = systemId.substring(index + 1);
            }
            str.append(systemId.trim());
        }

        // With no system id the location starts with the colon, as ":3:7".
        str.append(':');
        str.append(ex.getLineNumber());
        str.append(':');
        str.append(ex.getColumnNumber());

        return str.toString();

    } // getLocationString(SAXParseException):String

} // class XMLErrorHandler

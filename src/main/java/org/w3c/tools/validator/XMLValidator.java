/*
 * Validates one XML file or URL from the command line and exits with status 1 if validation or
 * parsing fails. main reads leading options into two booleans and the static verbose flag, then
 * hands the first non-option argument to doJob. doJob builds a SAX reader, wraps it in a resolving
 * filter, enables the chosen validation features and parses. Warnings are printed but never cause
 * failure; only the handler's error or fatal-error callbacks, or a thrown exception, do.
 */
package org.w3c.tools.validator;

import java.io.FileNotFoundException;
import java.net.UnknownHostException;

import org.apache.xml.resolver.tools.ResolvingXMLFilter;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class allows to validate an XML file.
 * It uses the Xerces version >=2.0.1
 */

public class XMLValidator {

    /* non-JAXP flags to be set on the parser */
    private final static String DYNAMIC_VALIDATION_FEATURE =
            "http://apache.org/xml/features/validation/dynamic";

    private final static String SCHEMA_VALIDATION_FEATURE =
            "http://apache.org/xml/features/validation/schema";

    private static boolean verbose = false;
    private static final String XERCES_CLASS =
            "org.apache.xerces.parsers.SAXParser";

    protected static void doJob(String uri, boolean dtd_validation,
                                boolean xml_validation) throws Exception {

        boolean error = false;

        try {
            XMLReader reader = null;
            try {
                // Tries the named Xerces parser first and falls back to the default SAX reader;
                // the program exits only if both fail.
                reader = XMLReaderFactory
                         .createXMLReader(XERCES_CLASS);
            } catch(SAXException e){
                try {
                    reader = XMLReaderFactory
                             .createXMLReader();
                } catch(SAXException ex){
                    System.err.println("Cannot instantiate XML Parser");
                    if(verbose) ex.printStackTrace();
                    System.exit(1);
                    return;
                }
            }


            // Entity and DTD lookups go through the resolver filter, so the handler and every
            // feature are set on this wrapper rather than on the raw reader.
            XMLReader parser = new ResolvingXMLFilter(reader);

            XMLErrorHandler errorHandler = new XMLErrorHandler();
            parser.setErrorHandler(errorHandler);

            parser.setFeature("http://xml.org/sax/features/namespaces",
                              true); // nécessaire pour la validation (?)

            // With the default (-dtd), validation is mandatory; -dynamic validates only when the
            // document declares a grammar. -xsd leaves this choice unchanged.
            if(dtd_validation) { // valide par la DTD
                parser.setFeature("http://xml.org/sax/features/validation",
                                  true);
            } else { // valide si le doc contient une grammaire
                parser.setFeature(DYNAMIC_VALIDATION_FEATURE,
                                  true);
            }

            if(xml_validation) { // valide par un schema XML
                parser.setFeature(SCHEMA_VALIDATION_FEATURE,
                                  true);
            }

            // These Xerces-specific features are set whatever the flags are; a reader that does
            // not recognise one throws a SAXException subclass, which the SAXException catch below
            // handles.
            parser.setFeature("http://apache.org/xml/features/validation/"
                              + "schema-full-checking", true);

            parser.setFeature("http://apache.org/xml/features/validation/"
                              + "warn-on-duplicate-attdef", true);

            parser.setFeature("http://apache.org/xml/features/validation/"
                              + "warn-on-undeclared-elemdef", true);

            parser.parse(uri);

            // A parse can finish normally and still fail, because recoverable validation errors
            // are reported to the handler instead of being thrown.
            error = errorHandler.hasErrors();

        } catch(SAXException ex){
            error = true;
            if(verbose) ex.printStackTrace();
        } catch(FileNotFoundException ex) {
            System.err.println(ex.getMessage());
            error = true;
            if(verbose) ex.printStackTrace();
        } catch(UnknownHostException ex) {
            System.err.println(uri + ": unknown host " +
                               ex.getMessage());
            error = true;
            if(verbose) ex.printStackTrace();
        } catch(Exception ex) {
            System.err.println(uri + ": " + ex.getClass() +
                               " " + ex.getMessage());
            error = true;
            if(verbose) ex.printStackTrace();
        }

        if(error){
            System.exit(1);
        }
    } // method doJob

    public static void main(String [] args) throws Exception {


        if(args.length == 0) {
            System.out.print("XML Validator");
            System.out.println(" using Xerces (>2.0.1)");

            System.out.println("<command> < file>");

            System.out.println("\t-dtd\t\tValidate against XML DTD (default).");
            System.out.println("\t-xsd\t\tValidate against XML Schema.");
            System.out.println("\t-dynamic\tValidate the document only"+
                               " if a grammar is specified.");
            return;
        }

        boolean xml_validation = false;
        boolean dtd_validation = true;

        // process arguments
        int count = 0;
        boolean pending = true;
        // Options are consumed left to right until the first unrecognised argument, which is taken
        // as the file; any later arguments are ignored. For example, "-xsd -verbose doc.xml" sets
        // xml_validation and verbose, stops at count 2 and validates doc.xml. -dtd resets only
        // xml_validation, so "-dynamic -dtd" still validates dynamically.
        do {
            String param = args[count];
            if ( "-dtd".equals( param ) ) {
                xml_validation = false;
                count++;
            }
            else if ( "-schema".equals( param ) || "-xsd".equals( param ) ) {
                xml_validation = true;
                count++;
            }
            else if ( "-dynamic".equals( param ) ) {
                dtd_validation = false;
                count++;
            }
            else if ( "-verbose".equals( param ) ) {
                verbose = true;
                count++;
            }
            else {
                pending = false;
            }
        } while(pending && count < args.length);

        // count reaches args.length only when every argument was an option.
        if(count == args.length) {
            System.err.println("No file or URL given after the options.");
            System.exit(1);
        }

        // doJob exits with status 1 on failure, so a normal return gives exit status 0.
        doJob(args[count],
              dtd_validation, xml_validation);

    }
}

/*
 * Tests the validator's command-line behaviour end to end. write creates fixture files under the
 * temporary folder, and run starts the validator on them. run stores the exit code, stdout and
 * stderr in the shared fields, and each test asserts on those fields. Every run overwrites all
 * three fields, so each assertion checks only the run just before it.
 */
package org.w3c.tools.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs XMLValidator as users start it, in a child JVM working in a temporary folder, since a
 * failure ends in System.exit(1).
 */
class XMLValidatorTest {

    @TempDir
    Path dir;

    /**
     * Exit code, stdout and stderr of the most recent run call.
     */
    int status;
    String out;
    String err;

    void write(String name, String text) throws Exception {
        // Creates parent folders for nested names such as dtd/local.dtd; for a bare name the
        // parent is the existing temporary folder, which createDirectories accepts.
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), text);
    }

    void run(String... args) throws Exception {
        // Reuses the test JVM's own java binary and class path, so the child process finds the
        // validator and its parser libraries.
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        int i = 0;
        // Leading -D arguments go before the class name so they become system properties of the
        // child. For example, run("-Dxml.catalog.files=other.xml", "pub.xml") yields java -cp …
        // -Dxml.catalog.files=other.xml org.w3c.tools.validator.XMLValidator pub.xml.
        for (; i < args.length && args[i].startsWith("-D"); i++) cmd.add(args[i]);
        cmd.add(XMLValidator.class.getName());
        cmd.addAll(Arrays.asList(args).subList(i, args.length));
        // The working directory is the temporary folder, so relative file names and DTD or schema
        // references resolve there.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).start();
        out = new String(p.getInputStream().readAllBytes());
        err = new String(p.getErrorStream().readAllBytes());
        // Waiting after the streams are drained gives the child's exit code.
        status = p.waitFor();
    }

    void dtdFiles() throws Exception {
        write("d.dtd", "<!ELEMENT doc (p*)>\n<!ELEMENT p (#PCDATA)>\n");
        write("good.xml", "<!DOCTYPE doc SYSTEM \"d.dtd\">\n<doc><p>x</p></doc>\n");
        write("bad.xml", "<!DOCTYPE doc SYSTEM \"d.dtd\">\n<doc><q/></doc>\n");
        write("plain.xml", "<doc><q/></doc>\n");
    }

    @Test
    void usage() throws Exception {
        // With no arguments the usage text is printed with exit 0; options without a file give
        // exit 1.
        run();
        assertEquals(0, status);
        assertTrue(out.contains("-dtd") && out.contains("-xsd") && out.contains("-dynamic"), out);
        run("-verbose");
        assertEquals(1, status);
        assertEquals("No file or URL given after the options.", err.trim());
    }

    @Test
    void dtdValidation() throws Exception {
        dtdFiles();
        // Without an option the file is checked against its DOCTYPE. A file with no grammar, like
        // plain.xml, fails.
        run("good.xml");
        assertEquals(0, status);
        assertEquals("", out + err);
        run("-dtd", "bad.xml");
        assertEquals(1, status);
        assertTrue(err.startsWith("bad.xml:2:10: [error] "), err);
        run("plain.xml");
        assertEquals(1, status);
        assertTrue(err.contains("no grammar found"), err);
    }

    @Test
    void schemaValidation() throws Exception {
        write("s.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='n' type='xs:int'/></xs:schema>");
        String root = "<n xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xsi:noNamespaceSchemaLocation='s.xsd'>";
        write("good.xml", root + "5</n>");
        write("bad.xml", root + "x</n>");
        for (String option : new String[] {"-schema", "-xsd"}) {
            run(option, "good.xml");
            assertEquals(0, status, option + err);
            assertEquals("", out + err);
        }
        run("-xsd", "bad.xml");
        assertEquals(1, status);
        // The value x is not an xs:int, so schema validation reports a cvc- constraint error.
        assertTrue(err.startsWith("bad.xml:1:") && err.contains(": [error] cvc-"), err);
    }

    @Test
    void dynamicValidation() throws Exception {
        dtdFiles();
        // Dynamic mode accepts a document without a grammar but still reports errors where a DTD
        // is declared.
        run("-dynamic", "plain.xml");
        assertEquals(0, status, err);
        run("-dynamic", "bad.xml");
        assertEquals(1, status);
        assertTrue(err.contains("[error]"), err);
    }

    @Test
    void catalogMapsPublicIdOffline() throws Exception {
        write("dtd/local.dtd", "<!ELEMENT doc (#PCDATA)>\n");
        write("pub.xml", "<!DOCTYPE doc PUBLIC \"-//Test//DTD Doc//EN\""
                + " \"http://nohost.invalid/doc.dtd\">\n<doc>x</doc>\n");
        // The catalog maps the public id to a local DTD, so the reserved .invalid host is never
        // needed.
        String catalog = "<catalog xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'>"
                + "<public publicId='-//Test//DTD Doc//EN' uri='dtd/local.dtd'/></catalog>";
        write("other.xml", catalog);
        run("-Dxml.catalog.files=other.xml", "pub.xml");
        assertEquals(0, status, err);
        assertEquals("", err);
        // No property is given this time, so passing shows that catalog.xml in the working folder
        // is read by default.
        write("catalog.xml", catalog);
        run("pub.xml");
        assertEquals(0, status, err);
        assertEquals("", err);
    }

    @Test
    void failuresAndVerbose() throws Exception {
        run("missing.xml");
        assertEquals(1, status);
        // Without -verbose the message names the file but prints no stack trace lines.
        assertTrue(err.contains("missing.xml") && !err.contains("\tat "), err);
        run("-verbose", "missing.xml");
        assertTrue(err.contains("FileNotFoundException") && err.contains("\tat "), err);
        run("http://nohost.invalid/a.xml");
        assertEquals(1, status);
        assertEquals("http://nohost.invalid/a.xml: unknown host nohost.invalid", err.trim());
        write("broken.xml", "<!DOCTYPE doc [<!ELEMENT doc ANY>]><doc><q></doc>");
        run("broken.xml");
        assertEquals(1, status);
        assertTrue(err.contains("[fatal error]"), err);
        // The repeated attribute declaration yields only a warning, so exit stays 0.
        write("twice.xml", "<!DOCTYPE doc [<!ELEMENT doc ANY><!ATTLIST doc a CDATA #IMPLIED>"
                + "<!ATTLIST doc a CDATA #IMPLIED>]><doc/>");
        run("twice.xml");
        assertEquals(0, status, err);
        assertTrue(err.contains("[warning]"), err);
    }
}

/*
 * Builds a sample presentation and a matching list of script module parameters, then in main hands
 * the parameters to the presentation's synchronizeWithParameterList. getPresentationTest reads the
 * bundled XML resource into a string and fills a new ParameterPresentation through
 * XmlPresentationReader.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.IParameter;
import ch.dunes.model.dunes.ScriptModuleParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Vector;

/**
 * Sample presentation.
 * 
 */
public class PresentationSample {

    /**
     * A test presentation.
     */
    public static ParameterPresentation getPresentationTest() {
        // The resource is looked up through the class loader; if it is not on the classpath, in is
        // null and the first read throws a NullPointerException.
        InputStream in = PresentationSample.class.getClassLoader().getResourceAsStream("ch/dunes/model/presentation/test.xml");
        StringWriter writer = new StringWriter();
        try {
            // Each byte is written as one char with the same numeric value until read returns -1
            // at end of stream.
            int c = in.read();
            while (c != -1) {
                writer.write(c);
                c = in.read();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure prints the trace and ends the whole JVM with status 0, so no partly
            // read content is parsed.
            System.exit(0);
        }
        ParameterPresentation presentation = new ParameterPresentation();
        presentation.setTitle("Presentation");
        XmlPresentationReader reader = new XmlPresentationReader(presentation);
        // The reader fills the presentation passed to its constructor, so the title set above
        // stays on the returned object.
        reader.parseWithContent(writer.getBuffer().toString());
        return presentation;
    }

    /**
     * Test parameters.
     */
    public static Collection<IParameter> getScriptModuleParametersTest() {
        Vector<IParameter> result = new Vector<IParameter>();

        // The post-increment numbers the parameters by insertion order, so the thirteen entries
        // get positions 0 through 12.
        int pos = 0;
        result.add(new ScriptModuleParameter(pos++, "myBoolean", "boolean", "Simple boolean"));
        result.add(new ScriptModuleParameter(pos++, "str1a", "String", "This is a simple string argument"));
        result.add(new ScriptModuleParameter(pos++, "arg1b", "String", "String with default"));
        result.add(new ScriptModuleParameter(pos++, "arg2a", "Number", "This is a simple Number argument"));
        result.add(new ScriptModuleParameter(pos++, "arg3a", "VirtualMachine", "This is a simple VirtualMachine argument"));
        result.add(new ScriptModuleParameter(pos++, "num4a", "Number", "This is a simple number"));
        result.add(new ScriptModuleParameter(pos++, "myTest", "Array/string", "This is a new Array of string"));
        result.add(new ScriptModuleParameter(pos++, "myTest2", "Array/LdapUser", "This is a new Array of LdapUser"));
        result.add(new ScriptModuleParameter(pos++, "myVm", "VirtualMachine", "This is a VM"));
        result.add(new ScriptModuleParameter(pos++, "myVmGroup", "VirtualMachineGroup", "This is a VMGroup"));
        result.add(new ScriptModuleParameter(pos++, "myHost", "Host", "This is a Host"));

        result.add(new ScriptModuleParameter(pos++, "arg10", "String", "This is another string"));
        result.add(new ScriptModuleParameter(pos++, "aDate1", "Date", "A simple mandatory date"));

        return result;
    }

    public static void main(String[] args) {
        ParameterPresentation pres = getPresentationTest();
        pres.synchronizeWithParameterList(getScriptModuleParametersTest());
    }

}

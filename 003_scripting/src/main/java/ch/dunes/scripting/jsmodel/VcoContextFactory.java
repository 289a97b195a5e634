/*
 * Creates Rhino contexts for running scripts, each set up with a shared wrap factory, interpreted
 * mode, a stack depth limit and debug information. Unless the allow-native-object system property
 * is true, the constructor loads a pattern-based class shutter from a file named by a system
 * property or from a bundled resource, and falls back to a shutter that denies every Java class if
 * loading fails. makeContext then gives each context that shutter through its own delegating
 * wrapper.
 */
package ch.dunes.scripting.jsmodel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.xml.XMLLib;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcoContextFactory extends ContextFactory {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private static final String E4X_XMLBEANS_IMPL_CLASS = "org.mozilla.javascript.xml.impl.xmlbeans.XMLLibImpl";

    private static final String PATTERN_CLASSSHUTER_FILE = "/ch/dunes/scripting/server/script/PatternClassShutter.list";

    /**
     * Stays null when native objects are allowed, so makeContext installs no shutter at all.
     */
    private ClassShutter classShutter;

    /**
     * One instance is shared by every context this factory makes.
     */
    private DunesWrapFactory wrapFactory = new DunesWrapFactory();

    public VcoContextFactory() {
        // Boolean.getBoolean treats an unset property as false, so by default the shutter is
        // loaded.
        if (!Boolean.getBoolean("com.vmware.scripting.javascript.allow-native-object")) {
            InputStream in = null;
            try {
                log.debug("Found 'com.vmware.scripting.javascript.allow-native-object' property to false, java class usage removed from scripting");
                String filePath = System.getProperty("com.vmware.scripting.rhino-class-shutter-file");
                if (filePath != null) {
                    File f = new File(filePath);
                    if (f.exists()) {
                        in = new FileInputStream(f);
                    } else {
                        log.error("Cannot find rhino js shutter class file at location : " + f.getAbsolutePath());
                    }
                }
                // Still null when no file property is set or the named file was missing, so the
                // bundled list is used.
                if (in == null) {
                    in = this.getClass().getResourceAsStream(PATTERN_CLASSSHUTER_FILE);
                }
                // If this throws IOException, a shutter that denies every Java class is installed
                // instead.
                classShutter = PatternClassShutter.initWithInputStream(in);
            } catch (IOException e) {
                log.error("Class shutter unable to load, java classes denied in the scripting", e);
                classShutter = new ClassShutter() {
                    @Override
                    public boolean visibleToScripts(String fullClassName) {
                        return false;
                    }
                };
            } finally {
                // Closed here whichever source opened it, after the shutter has read it or failed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        log.warn("error closing stream", e);
                    }
                }
            }
        } else {
            log.debug("Found 'com.vmware.scripting.javascript.allow-native-object' property to true, java class usage allowed from scripting");
        }
    }

    @Override
    protected XMLLib.Factory getE4xImplementationFactory() {
        return XMLLib.Factory.create(E4X_XMLBEANS_IMPL_CLASS);
    }

    @Override
    protected Context makeContext() {
        VcoContext ctx = new VcoContext(this);

        ctx.setWrapFactory(wrapFactory);
        // Run scripts in interpreted mode
        ctx.setOptimizationLevel(-1);
        // Limit the interpreter call stack depth
        ctx.setMaximumInterpreterStackDepth(1500);
        // Keep debug information and source for stack traces
        ctx.setGeneratingDebug(true);
        ctx.setGeneratingSource(true);

        if (classShutter != null) {
            // Each context gets a new delegate, but all delegates share the single shutter loaded
            // in the constructor.
            SuspendableDelegatingClassShutter delegatingClassShutter = new SuspendableDelegatingClassShutter(classShutter);
            ctx.setDelegatingClassShutter(delegatingClassShutter);
        }
        return ctx;
    }
}

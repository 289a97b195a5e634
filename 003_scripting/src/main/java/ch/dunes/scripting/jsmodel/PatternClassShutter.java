/*
 * Decides which Java classes Rhino scripts may see, from a list of class-name patterns read one
 * per line from a stream. A class is visible only when its name equals a listed pattern, or starts
 * with the text before a pattern's trailing '*'. initWithInputStream builds the list and
 * visibleToScripts checks names against it.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.ClassShutter;

public class PatternClassShutter implements ClassShutter {

    private Vector<String> patternToSkip = new Vector<String>();

    public PatternClassShutter(Vector<String> patternToSkip) {
        this.patternToSkip = patternToSkip;
    }

    @Override
    public boolean visibleToScripts(String fullClassName) {

        for (String pattern : patternToSkip) {
            if (pattern.endsWith("*")) {
                
                // Example: for "java.util.*" the first 10 characters, "java.util.", are compared
                // with the start of the name, so "java.util.List" matches.
                if (fullClassName.regionMatches(0, pattern, 0, pattern.length() - 1)) { // prefix match on the part before '*'
                    return true;
                }
                
            } else {

                if (fullClassName.equals(pattern)) {
                    return true;
                }

            }
        }

        // Reached when nothing matched, including with an empty list, so the class stays hidden.
        return false;

    }

    public static PatternClassShutter initWithInputStream(InputStream in) throws IOException {

        if (in == null) {
            throw new NullPointerException("input stream cannot be null");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayHelper.fillOutputStream(in, out, 128);
        
        // The bytes are decoded with the platform default charset. Splitting on either line-break
        // character leaves an empty string inside each CRLF pair; the length check below drops it.
        String[] patterns = new String(out.toByteArray()).split("\n|\r");

        Vector<String> v = new Vector<String>();

        for (String string : patterns) {

            // Trimming first lets indented '#' lines be skipped as comments and blank lines be
            // dropped.
            string = string.trim();

            // skip comments
            if (string.startsWith("#")) {
                continue;
            }

            string.replace("\n|\r", "");

            // avoid empty string
            if (string.length() > 0) {
                v.add(string);
            }

        }

        return new PatternClassShutter(v);
    }

    public List<String> getPatterns() {
        return patternToSkip;
    }
}

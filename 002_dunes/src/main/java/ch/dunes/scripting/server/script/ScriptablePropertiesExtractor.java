/*
 * Collects the property names that a Scriptable exposes through public methods named with a jsGet_
 * prefix, and returns them sorted.
 */
package ch.dunes.scripting.server.script;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Vector;

import org.mozilla.javascript.Scriptable;

/**
 * Extracts the sorted property names of the public jsGet_ getters of a
 * scriptable object.
 */
public class ScriptablePropertiesExtractor {

    /**
     * getMethods also returns inherited public methods. The name is cut after six characters, so
     * jsGet_name gives name, and a method named just jsGet_ is skipped. Sorting follows String
     * order, so names starting with uppercase letters come before lowercase ones.
     */
    public static String[] extractsGetters(Scriptable jsObject) {
        Vector<String> keys = new Vector<String>();
        Class javaClass = jsObject.getClass();
        Method[] methods = javaClass.getMethods();
        for (Method method : methods) {
            if (Modifier.isPublic(method.getModifiers())) {
                String name = method.getName();
                if ((name.length() > 6) && (name.startsWith("jsGet_"))) {
                    String key = name.substring(6);
                    keys.add(key);
                }
            }
        }
        Collections.sort(keys);
        String[] arr = new String[keys.size()];
        return keys.toArray(arr);
    }
}

package ch.dunes.scripting.jsmodel;

import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * Java script wrapper for a properties class
 * 
 */
public class JSProperties extends NativeObject implements Wrapper {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "Properties";

	/**
	 * create an instance of the class
	 */
	public static JSProperties createInstance(Scriptable scope, Object prop) throws EvaluatorException {
		// Unlike the other wrappers, no model object is set; the argument goes straight to the JS
		// constructor.
		if (prop == null) {
			return null;
		}

		Context ctx = Context.getCurrentContext();

		JSProperties myObject = null;

		try {
			myObject = (JSProperties) ctx.newObject(scope, JSProperties.JS_NAME, new Object[] { prop });

			return myObject;
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create " + JSProperties.JS_NAME + " object : " + e);
		}
	}

    /**
     * @return a text describing this object
     */
    public String getClassName() {
        return JSProperties.JS_NAME;
    }
    
    /**
     * Adds the specified keyObject and value to this Properties object
     */
    public void jsFunction_put(String key, Object value) {
        put(key, this, value);
    }
    
    /**
     * Remove the specified keyObject and return its value 
     * from this Properties object 
     */
    public Object jsFunction_remove(String key) {
        Object obj = get(key, this);
        delete(key);
        return obj;
    }
    
    /**
     * Get the value of a key
     */
    public Object jsFunction_get(String key) {
        // A missing key yields null rather than the Rhino NOT_FOUND marker.
        if (!has(key, this)) {
            return null;
        }
        Object ret = get(key, this);
        return Context.javaToJS(ret, this);
    }
    
    /**
     * Get all the keys of this Properties
     */
    public Object jsGet_keys() {
        return Context.javaToJS(getIds(), this);
    }
    
    /**
     * Set object from specified object.
     */
    public void jsConstructor(Object value) {
        // Non-Map arguments leave the object empty. Keys are stored by their toString form.
        if (value instanceof Map) {
            Map map = (Map) value;
            for (Object key : map.keySet()) {
                Object val = map.get(key);
                put(key.toString(), this, val);
            }
        }
    }

    /**
     * Get the internal HashMap
     */
    public HashMap<Object, Object> getHashMap() {
        // Returns a fresh copy each call, so changes to the map do not reach this object.
        HashMap<Object, Object> prop = new HashMap<Object, Object>();
        for (Object key : getIds()) {
            String k = key.toString();
            Object val = get(k, this);
            prop.put(key, val);
        }
        return prop;
    }
    
    /**
     * Load a properties file
     */
    public void jsFunction_load(Object input) {
        Properties prop = new Properties();
        InputStream in;

        // A string is tried first as a URL, then as a file path, and finally parsed as literal
        // properties text. An I/O error on a valid URL fails immediately without falling back. A
        // file scripts may not read is refused, as by FileReader.
        if (input instanceof String) {
            try {
                URL url = new URL((String) input);
                in = url.openStream();
            } catch (MalformedURLException malformedEx) {
                in = null;
            } catch (IOException ioEx) {
                throw new EvaluatorException("Unable to fetch URL : " + (String) input + ", I/O error");
            }
            if (in == null) {
                File file = new File((String) input);
                if (file.isFile()) {
                    assertReadAllowed(file);
                }
                try {
                    in = new FileInputStream((String) input);
                } catch (FileNotFoundException notFoundEx) {
                    in = null;
                }
            }
            if (in == null) {
                in = new ByteArrayInputStream(((String) input).getBytes());
            }
        } else if (input instanceof JSUrl) {
            URL url = ((JSUrl) input).m_url;
            try {
                in = url.openStream();
            } catch (IOException ioEx) {
                throw new EvaluatorException("Unable to fetch URL : " + ((JSUrl) input).m_url + ", I/O error");
            }

        } else if (input instanceof JSFile) {
            assertReadAllowed(new File(((JSFile) input).m_filePath));
            try {
                in = new FileInputStream(((JSFile) input).m_filePath);
            } catch (FileNotFoundException notFoundEx) {
                throw new EvaluatorException("File not found : " + ((JSFile) input).m_filePath);
            }
        } else {
            throw new EvaluatorException("Invalide parameter");
        }

        try {
            try {
                prop.load(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            // Loaded entries are merged into the existing ones, and duplicate keys are
            // overwritten.
            jsConstructor(prop);
        } catch (IOException e) {
            throw new EvaluatorException("Unable to load properties : " + input);

        }
    }

    private static void assertReadAllowed(File f) throws EvaluatorException {
        if (!FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(f, FileHandlerAccessRights.Rights.read)) {
            throw new EvaluatorException("Permission denied on file '" + f.getAbsolutePath() + "' , read not allowed");
        }
    }

    /**
     * Returns the default value of the object. The default value is always a String
     */
    @Override
    public Object getDefaultValue(Class typeHint) {
        // Always returns a string, so JS conversions see an identity-based label rather than the
        // contents.
        return "HashMap:" + this.hashCode();
    }
    
    public Object unwrap() {
        return getHashMap();
    }
}

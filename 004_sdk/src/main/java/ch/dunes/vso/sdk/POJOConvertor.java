package ch.dunes.vso.sdk;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.type.Convertor;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.vso.sdk.classloader.PluginClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.codec.binary.Base64;
import org.springframework.util.ClassUtils;

/**
 * This is a convertor which handle converting POJO object in a sting with Base64 encoding and
 * decoding.
 *
 */
@SuppressWarnings("restriction")
public class POJOConvertor implements Convertor {

    /** Module factory. */
    private final ModulesFactory moduleFactory;

    /**
     * Wrap the value object so that we can later determine (by means of its classloader)
     * which Plugin's classloader it originated from.
     */
    public static final class TaggedValue implements Serializable {
        /** serial version UID. */
        private static final long serialVersionUID = 1L;
        /** Object. */
        private Object object;
        /** Plugin name. */
        private String pluginName;

        /**
         * TaggedValue protected contructor.
         */
        protected TaggedValue() { }

        /**
         * TaggedValue constructor.
         * @param value object value
         */
        public TaggedValue(Object value) {
        	object = value;
        	ClassLoader loader = value.getClass().getClassLoader();
            if (loader instanceof PluginClassLoader) {
                PluginClassLoader pcl = (PluginClassLoader) loader;
                this.pluginName = pcl.getPluginName();
            } else {
            	this.pluginName = null;
            }
        }

        /**
         * Get object value.
         * @return object
         */
        public Object getObject() {
            return object;
        }

        /**
         * Get plugin name.
         * @return plugin name
         */
        public String getPluginName() {
            return pluginName;
        }

        /**
         * Write object.
         * @param out output stream
         * @throws IOException
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
        	safeWriteUTF(out, pluginName);
            out.writeObject(object);
        }

        /**
         * Read object.
         * @param in intput stream
         * @throws IOException
         * @throws ClassNotFoundException
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        	pluginName = safeReadUTF(in);
            if (pluginName != null) {
            	SDKModuleDescription desc = getModuleFactory(in).getModules().get(pluginName);
                if (desc != null) {
                	ClassLoader old = ClassUtils.overrideThreadContextClassLoader(desc.getClassLoader());
                	try {
                		object = in.readObject();
                	} finally {
                		ClassUtils.overrideThreadContextClassLoader(old);
                	}
                } else {
                	object = in.readObject();
                }
            } else {
            	object = in.readObject();
            }
        }

        /**
         * Get Module factory.
         * @param in object input stream
         * @return module factory
         */
        private  ModulesFactory getModuleFactory(ObjectInputStream in) {
            if (in instanceof TaggingObjectInputStream) {
            	TaggingObjectInputStream loc = (TaggingObjectInputStream) in;
            	return loc.getFactory();
            }
            if (in instanceof LegacyObjectInputStream) {
            	return ((LegacyObjectInputStream) in).moduleFactory;
            }
            return null;
        }

        /** 
         * Read UFT String and nullify properly. 
        * @param in source for reading
        * @return cleaned string
        * @throws IOException 
        */
        private String safeReadUTF(ObjectInputStream in) throws IOException {
            final String readUTF = in.readUTF();
            if ( readUTF != null && readUTF.equals("__NULL__")) {
                return null;
            }
            return readUTF;
        }

        /** 
         * Write UTF String and null escapement
         * @param out -- output for writting
         * @param s -- string value
         * @throws IOException 
         */
        private void safeWriteUTF(ObjectOutputStream out, String s) throws IOException {
            if ( s == null ) {
                s = "__NULL__";
            }
            out.writeUTF(s);
        }
    }

    /**
     * POJO convertor
     * @param factory module factory
     */
	public POJOConvertor(ModulesFactory factory) {
		this.moduleFactory = factory;
	}

	/**
	 * Get object instance from String.
	 * @param stringValue encoded string
     * @param objectFactory factory
     * @param context convertor context
	 * @return objetc instance
     * @throws ConvertorException 
	 */
    @Override
    public Object toObject(String stringValue, IObjectFactory objectFactory,
            ConvertorContext context) throws ConvertorException {
        if (stringValue != null) {
            // Un-base64 the datas
            try {
                byte[] datas = Base64.decodeBase64(stringValue);
                if (datas != null) {
                	ByteArrayInputStream in = new ByteArrayInputStream(datas);
                	try (ObjectInputStream objectInputStream = new TaggingObjectInputStream(in, moduleFactory)) {
    	                final Object object = objectInputStream.readObject();
    	                if(object instanceof TaggedValue) {
    	                	TaggedValue tagged = (TaggedValue) object;
    		                return tagged.getObject();
    	                }
                	} catch (ClassNotFoundException e) {
                		// Classes not visible to the context classloader: read the datas again in the legacy format
                		IgnoredException.ignore(e);
                	}
    	            // Not a tagged value: read the datas again in the legacy format
    	            return legacyDeserialize(datas);
                } else {
                    throw new ConvertorException("Bad POJO datas");
                }
            } catch (NumberFormatException e) {
                throw new ConvertorException("Bad Base64 file format", e);
            } catch (IOException e) {
                throw new ConvertorException("Unable to re-create object from datas", e);
            } catch (ClassNotFoundException e) {
                throw new ConvertorException("Missing class to decode object", e);
            }
        } else {
            return null;
        }
    }

    /**
     * Deserialize datas resolving classes through all the module classloaders.
     * @param datas serialized datas
     * @return object instance
     * @throws ClassNotFoundException
     * @throws IOException
     */
    private Object legacyDeserialize(byte[] datas) throws ClassNotFoundException, IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(datas);
        try (ObjectInputStream objectInput = new LegacyObjectInputStream(in, moduleFactory)) {
            final Object object = objectInput.readObject();
            return object instanceof TaggedValue ? ((TaggedValue) object).getObject() : object;
        }
    }

    /**
     * Get string from POJO object instance.
     * @param buffer buffer
     * @param obj POJO object
     * @param context convertor context
     * @throws ConvertorException 
     */
    @Override
    public void toString(StringBuffer buffer, Object obj, ConvertorContext context)
            throws ConvertorException {
        // Serialize the object
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(out);
            objectStream.writeObject(new TaggedValue(obj));
            objectStream.flush();
            out.flush();

            // Base64 the output stream
            String encoded = Base64.encodeBase64String(out.toByteArray());

            // Retrieve the buffer
            buffer.append(encoded);
        } catch (IOException e) {
            throw new ConvertorException("Unable to serialize object of class : "
                    + obj.getClass().getName(), e);
        }
    }
    
    final class TaggingObjectInputStream extends ObjectInputStream {
        private final ModulesFactory moduleFactory;

    	public TaggingObjectInputStream(InputStream in, ModulesFactory factory) throws IOException {
            super(in);
            moduleFactory = factory;
    	}

    	@Override
    	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    		return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
    	}

		public ModulesFactory getFactory() {
			return moduleFactory;
		}
    }
    
    static class LegacyObjectInputStream extends ObjectInputStream {
        private final ModulesFactory moduleFactory;

    	public LegacyObjectInputStream(InputStream in, ModulesFactory factory) throws IOException {
            super(in);
            moduleFactory = factory;
    	}

    	@Override
    	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            Collection<SDKModuleDescription> modules = moduleFactory.getModules().values();
            String className = desc.getName();
            for (SDKModuleDescription md : modules) {
            	Class clazz = null;
            	try {
            		clazz = Class.forName(className, false, md.getClassLoader());
            	} catch (ClassNotFoundException ex) {
            		// Ignore not found -- continue
            		IgnoredException.ignore(ex);
            	}
                if ( clazz != null ) { return clazz; }
            }
    		throw new ClassNotFoundException(className);
    	}

    }

}

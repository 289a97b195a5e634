/*
 * A key-value record attached to another object. The owner and the content are each held as a type
 * name plus text, and are turned back into objects on demand through the shared TypeConverter and
 * this object's factory. setOwner and setContent choose the best matching type for the object's
 * class, store its text form and cache the object. getOwner and getContent convert back once and
 * cache the result, and invalidate clears both loaded flags so the next read converts again.
 */
package ch.dunes.model;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.URI;

import org.slf4j.LoggerFactory;

/**
 * An auxiliary dunes object that encapsulates a custom property : values that can be attached to any dunes object
 * in form of key-value pair.
 */
public class CustomProperty extends DunesObject
{
    public String ownerId;
    public String ownerType;
    public String key;
    public String contentType;
    public String contentString;

    public static final int KEY_MAX_LENGTH = 100;

    /**
     * Each flag marks that its cached object matches the stored type and text. They are transient,
     * so a deserialized copy resolves both again.
     */
    private transient boolean ownerLoaded;
    private transient boolean contentLoaded;
    private transient Object owner;
    private transient Object content;


    private static final long serialVersionUID = 0x8L;

    public CustomProperty(String id)
    {
        super(id);
    }

    public CustomProperty(IObjectFactory factory, String id)
    {
        super(factory, id);
    }


    /**
     * {@inheritDoc}
     */
    public String getDunesObjectName()
    {
        return "CustomProperty";
    }

    public String getContentString()
    {
        return contentString;
    }

    public void setContentString(String contentString)
    {
        this.contentString = contentString;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String getOwnerId()
    {
        return ownerId;
    }

    public void setOwnerId(String foreignId)
    {
        this.ownerId = foreignId;
    }

    public String getOwnerType()
    {
        return ownerType;
    }

    public void setOwnerType(String foreignType)
    {
        this.ownerType = foreignType;
    }

    public String getKey()
    {
        return key;
    }

    /**
     * Sets key for custom property.
     * @param key key for custom property to set
     * @throws IllegalArgumentException if key is longer then {@link #KEY_MAX_LENGTH} symbols.
     */
    public void setKey(String key)
    {
        // A key of 100 characters is accepted and one of 101 is rejected. A null key is allowed.
        if(key != null && key.length() > KEY_MAX_LENGTH){
            throw new IllegalArgumentException("Custom property key cannot be longer than " + KEY_MAX_LENGTH + " symbols.");
        }
        this.key = key;
    }

    /**
     * {@inheritDoc}
     */
    public void invalidate()
    {
        super.invalidate();
        contentLoaded = false;
        ownerLoaded = false;
    }

    public void setOwner(Object owner) throws UnsupportedTypeException
    {
        // The owner must not be null, because its class picks the type name.
        String type = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(owner.getClass());
        try
        {
            StringBuffer buff = new StringBuffer();
            TypeConverter.getSharedConverter().toString(buff, type, owner, new ConvertorContext());

            // The owner's text form must parse as a URI. Only its id and the type are stored, and
            // getOwner rebuilds the URI from them through URIGenerator.
            String uriString = buff.toString();
            URI uri = new URI(uriString);

            String id = uri.getId();
            setOwnerId(id);
            setOwnerType(type);
            this.owner = owner;
        }
        catch (Exception e)
        {
            // Any failure, from the converter or from URI parsing, becomes
            // UnsupportedTypeException carrying only the message.
            throw new UnsupportedTypeException("Wrong object, '" + type + "' type is not supported: " + e.getMessage());
        }
        finally
        {
            // Set even when conversion fails, so a later getOwner returns the previously held
            // owner instead of resolving the stored id.
            ownerLoaded = true;
        }
    }

    public Object getOwner()
    {
        if(!ownerLoaded)
        {
            // A failed lookup is logged and still marks the owner loaded, so it is not retried
            // until invalidate. The previous owner, possibly null, is returned.
            URI uri = URIGenerator.toUri(ownerType, ownerId);
            try
            {
                owner = TypeConverter.getSharedConverter().toObject(ownerType, uri.toString(), this.getFactory());
            }
            catch (Exception e)
            {
                LoggerFactory.getLogger(this.getClass()).warn("Unable to fetch owner : " + uri, e);
            }
            finally
            {
                ownerLoaded = true;
            }
        }
        return owner;
    }

    public void setContent(Object value) throws UnsupportedTypeException
    {
        // Unlike the owner, the whole text form is stored as contentString, and getContent
        // converts it back without building a URI.
        String type = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(value.getClass());
        try
        {
            StringBuffer buff = new StringBuffer();
            TypeConverter.getSharedConverter().toString(buff, type, value, new ConvertorContext());
            String uriString = buff.toString();

            setContentType(type);
            setContentString(uriString);
            content = value;
        }
        catch (Exception e)
        {
            throw new UnsupportedTypeException("Wrong object, '" + type + "' type is not supported: " + e.getMessage());
        }
        finally
        {
            contentLoaded = true;
        }
    }

    public Object getContent()
    {
        if(!contentLoaded)
        {
            try
            {
                content = TypeConverter.getSharedConverter().toObject(contentType, contentString, this.getFactory());
            }
            catch (Exception e)
            {
                LoggerFactory.getLogger(this.getClass()).warn("Unable to fetch content", e);
            }
            finally
            {
                // As with the owner, a failed conversion is logged and marked loaded, so it is
                // retried only after invalidate.
                contentLoaded = true;
            }
        }
        return content;
    }
}

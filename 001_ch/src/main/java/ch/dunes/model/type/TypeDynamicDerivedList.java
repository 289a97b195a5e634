/*
 * Resolves a derived relation value for a source object by asking the client factory for the
 * related objects. A source that is not already a FinderResult is first turned into its URI string
 * through the shared TypeConverter, then looked up by object name and id in the remote context.
 * The parent's type and id and the inherited invocation then drive findRelation. Array types get
 * the whole result list, other types get its first element, and any failed step yields null.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.reflection.ReflectorException;
import ch.dunes.util.URI;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.jboss.logging.Logger;

public class TypeDynamicDerivedList extends TypeDerivedList {

    /**
     * Create a derived list from an SDK type relation.
     * @param source
     */
    public TypeDynamicDerivedList(SDKTypeRelation source) {
        super(source.getRelationName(), source.getType(), source.getRelationName(), source.getDisplayName());
    }

    @Override
    public Object getDerivedValue(IObjectFactory factory, Object source) throws InvocationTargetException, ReflectorException {
        FinderResult goodSource = null;

        if (!(source instanceof FinderResult)) {
            try {
                // The source is rendered as the string of its best matching type, and that string
                // is parsed as a URI so that its object name and id can be used for the lookup.
                String objectType = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(source);
                StringBuffer buff = new StringBuffer();
                TypeConverter.getSharedConverter().toString(buff, objectType, source, new ConvertorContext());
                String uriString = buff.toString();
                URI uri = new URI(uriString);
                goodSource = (FinderResult) ((IVSOFactory) factory).findForId(uri.getDunesObjectName(), uri.getId(), ConvertorContext.REMOTE_CONTEXT);
            } catch (Exception e) {
                // Any failure here, including a factory that is not an IVSOFactory, is logged and
                // leaves goodSource null, so the method returns null.
                Logger.getLogger(getClass()).warn("Connect convert to URI : " + source);
            }
        } else {
            goodSource = (FinderResult) source;
        }

        if (goodSource != null) {
            FinderResult parent = goodSource;

            // This cast sits outside the try, so a factory that is not an IVSOFactoryClient throws
            // ClassCastException to the caller.
            IVSOFactoryClient factoryClient = (IVSOFactoryClient) factory;
            try {
                List result = factoryClient.findRelation(parent.getType(), parent.getId(), getInvocation(), ConvertorContext.REMOTE_CONTEXT);

                // A type such as "[Foo" returns the full list, while "Foo" returns only its first
                // element, or null when nothing was found.
                if (getType().startsWith("[")) { // MULTIPLE
                    return result;
                } else {
                    if (result.size() > 0) {
                        return result.get(0);
                    } else {
                        return null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

}

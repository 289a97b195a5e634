/*
 * Persists per-plugin configuration objects as text/xml resource elements in a category tree.
 * Subclasses supply serialization and the category path. Each public method is synchronized on the
 * instance. It resolves the category path, creating any missing levels, and then finds an element
 * by exact name. Only `updateConfig` creates a missing element. The resource service comes from
 * Spring injection, or is looked up lazily from `Bootstrap` when the call stack shows the workflow
 * engine or the plugin factory invoker.
 */
package ch.dunes.vso.sdk.impl;

import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.SDKPluginFactoryInvoker;
import ch.dunes.workflow.engine.mbean.WorkflowScriptRunner;

import com.vmware.o11n.service.IResourceElementManagementService;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Common logic to persist general form resource elements.
 * 
 * 
 * @param <T>
 *            configuration type
 */
public abstract class AbstractResourceElementConfigPersister<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractResourceElementConfigPersister.class);

    /**
     * Set only on elements this class creates; the MIME type of existing elements is never
     * checked.
     */
    private static final String CONFIGURATIONS_TYPE = "text/xml";

    /**
     * Stays null when the bean is not injected; `getResourceService` then fills it in lazily.
     */
    @Autowired
    private IResourceElementManagementService resourceService;

    /**
     * Used by `updateConfig` to produce the new element content.
     */
    protected abstract byte[] config2Bytes(T config) throws IOException;

    /**
     * Receives the stored bytes together with the element's name, id and content checksum.
     */
    protected abstract T bytes2Config(byte[] content, String name, String id, String checksum) throws IOException;

    /**
     * The first entry names a root category and each later entry a child of the previous one. The
     * list must have at least one entry, because `getTargetCategory` reads index 0.
     */
    protected abstract List<String> getPath(String pluginName);

    /**
     * Elements whose content fails to load or convert are logged and skipped, so the list can be
     * shorter than the category's element count. Errors while resolving the category itself
     * propagate.
     */
    public final synchronized List<T> getAll(String pluginName) throws DunesServerException, RemoteException {

        ResourceElementCategory cat = getTargetCategory(pluginName);

        List<T> res = new ArrayList<T>();
        for (ResourceElement element : getResourceService().getResourceElements(cat)) {
            try {
                ResourceElementContent resContent = getResourceService().getResourceElementContent(element);
                T configuration = bytes2Config(resContent.getContent(), element.getName(), element.getId(),
                        resContent.getChecksum());

                res.add(configuration);
            } catch (Exception e) {
                log.error("Error loading content from resource with id: " + element.getId() + " name: "
                        + element.getName(), e);
            }
        }
        return res;
    }

    /**
     * Uses the `Bootstrap` bean only when the call comes from the workflow engine; otherwise it
     * throws. The bean is cached in the field, so later calls from any thread use it without the
     * stack check.
     */
    protected IResourceElementManagementService getResourceService() throws DunesServerException {
        if (resourceService == null) {
            if (!isExecutedByWorkflowEngine()) {
                throw new DunesServerException(
                        "AbstractResourceElementConfigPersister is not initialized properly. No resource service.");
            } else {
                resourceService = Bootstrap
                        .getBean(IResourceElementManagementService.class);
            }
        }
        return resourceService;
    }

    /**
     * Crawls the current stack trace to check whether WorkflowScriptRunner or SDKPluginFactoryInvoker is on it.
     * 
     * @return true if execution is triggered by the workflow engine
     * 
     */
    private boolean isExecutedByWorkflowEngine() {
        // Matches exact class names in any frame of the current thread's stack.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().equals(WorkflowScriptRunner.class.getName())
                    || element.getClassName().equals(SDKPluginFactoryInvoker.class.getName()))
                return true;
        }

        return false;
    }

    public final synchronized T findConfig(String pluginName, String name) throws LoginException, IOException,
            DunesServerException {

        // Passes false, so a missing element yields null instead of being created. The category
        // path is still created if absent.
        ResourceElement resource = getTargetResource(pluginName, name, false);
        if (resource != null) {
            ResourceElementContent resContent = getResourceService().getResourceElementContent(resource);

            T config = bytes2Config(resContent.getContent(), name, resource.getId(), resContent.getChecksum());
            return config;
        }

        return null;
    }

    public final synchronized void deleteConfig(String pluginName, String name) throws LoginException, IOException,
            DunesServerException {
        // Deleting a name that does not exist does nothing.
        ResourceElement resource = getTargetResource(pluginName, name, false);
        if (resource != null) {
            getResourceService().deleteResourceElement(resource);
        }
    }

    public final synchronized String updateConfig(String pluginName, String name, T config) throws LoginException,
            IOException, DunesServerException {

        // Creates an empty element when the name is missing. Its content object is then read,
        // given the new bytes and written back, and the stored content's checksum is returned.
        ResourceElement resource = getTargetResource(pluginName, name, true);

        ResourceElementContent resContent = getResourceService().getResourceElementContent(resource);
        resContent.setContent(config2Bytes(config));

        ResourceElementContent updatedContent = getResourceService().updateResourceElementWithContent(resource,
                resContent);
        return updatedContent.getChecksum();
    }

    public final synchronized String getResourceId(String pluginName, String name) throws LoginException, IOException,
            DunesServerException {
        // Returns null when no element has the name.
        ResourceElement resource = getTargetResource(pluginName, name, false);
        if (resource != null) {
            return resource.getId();
        }

        return null;
    }

    public final synchronized String getVersion(String pluginName) throws RemoteException, DunesServerException {
        // Returns the category checksum, creating the category path first if it does not exist.
        ResourceElementCategory cat = getTargetCategory(pluginName);
        return cat.getChecksum();
    }

    private ResourceElement getTargetResource(String pluginName, String name, boolean create) throws IOException,
            LoginException, DunesServerException {

        ResourceElementCategory cat = getTargetCategory(pluginName);

        // A linear scan by exact name; if several elements share a name, the first one the service
        // returns wins.
        for (ResourceElement element : getResourceService().getResourceElements(cat)) {
            if (element.getName().equals(name)) {
                return element;
            }
        }

        if (create) {
            ResourceElement target = new ResourceElement(null, null);
            target.setResourceElementCategory(cat);
            target.setName(name);
            target.setMimeType(CONFIGURATIONS_TYPE);
            target.setContentSize(0L);

            // Returns the instance given back by the service rather than the local object built
            // above.
            target = getResourceService().insertResourceElement(target);

            return target;
        } else
            return null;
    }

    private ResourceElementCategory getTargetCategory(String pluginName) throws RemoteException, DunesServerException {
        // Example: for path ["A","B","C"], root "A" is found or created. Then "B" under "A" and
        // "C" under "B" are each found or created, and the category for "C" is returned.
        List<String> path = getPath(pluginName);

        String rootElement = path.get(0);
        ResourceElementCategory cat = getRootResourceCategory(rootElement);
        if (cat == null) {
            cat = new ResourceElementCategory(null, null);
            cat.setName(rootElement);
            getResourceService().insertResourceElementCategory(cat);
            // Reloaded by name after insertion so `cat` is the instance stored by the service.
            cat = getRootResourceCategory(rootElement);
        }

        for (int i = 1; i < path.size(); i++) {
            String dir = path.get(i);

            ResourceElementCategory next = getResourceElementCategory(cat, dir);
            if (next == null) {
                next = new ResourceElementCategory(null, null);
                next.setName(dir);
                next.setParentResourceElementCategory(cat);

                getResourceService().insertResourceElementCategory(next);

                // The new child is reloaded by name. If it is not found, `cat` stays at the
                // parent, and the remaining path levels are looked up under that parent.
                ResourceElementCategory foundCategory = getResourceElementCategory(cat, dir);
                if (foundCategory != null) {
                    cat = foundCategory;
                }
            } else {
                cat = next;
            }
        }
        return cat;
    }

    /**
     * Returns the child category of the given category with the given name, looked up through the resource service
     * so that its ID and name are set correctly.
     */
    private ResourceElementCategory getResourceElementCategory(ResourceElementCategory cat, String dir)
            throws RemoteException, DunesServerException {
        ResourceElementCategory result = null;
        // Returns the first child with an equal name, or null when there is none.
        for (ResourceElementCategory resourceElementCategory : getResourceService().getResourceElementCategorys(cat)) {
            if (resourceElementCategory.getName().equals(dir)) {
                result = resourceElementCategory;
                break;
            }
        }
        return result;
    }

    private ResourceElementCategory getRootResourceCategory(String rootElement) throws RemoteException,
            DunesServerException {
        ResourceElementCategory cat = null;
        // Returns the first root category with an equal name, or null when there is none.
        for (ResourceElementCategory resourceElementCategory : getResourceService().getRootResourceElementCategorys()) {
            if (resourceElementCategory.getName().equals(rootElement)) {
                cat = resourceElementCategory;
                break;
            }
        }
        return cat;
    }
}

/*
 * Serializes a Package into an XML string whose root package element holds an optional repository
 * entry, one elm entry per element that has a URI, and one used-plugin entry per plugin that has a
 * name. savePackage stores that XML on the package's content and pushes it through a factory,
 * turning checked remote or server failures into a RuntimeException.
 */
package ch.dunes.model.pkg;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.rmi.RemoteException;

public class XmlPackageContentWriter {

    /**
     * pkg must be non-null. Output order is fixed: declaration, repository, elements, then
     * plugins, each entry ending in a newline.
     */
    public String getXmlContentFromPackage(Package pkg) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        buffer.append("<package>\n");

        if (pkg.getRepositoryUrl() != null) {
            appendRepository(buffer, pkg);
        }

        for (PackageElement elm : pkg.getPackageElements()) {
            appendPackageContext(buffer, elm);
        }

        for (PackagePluginUsage usage : pkg.getUsedPlugin()) {
            appendPackagePluginUsage(buffer, usage);
        }

        buffer.append("</package>\n");
        return buffer.toString();
    }

    private void appendRepository(StringBuffer buffer, Package pkg) {
        if (pkg != null) {
            String repositoryUrl = pkg.getRepositoryUrl();

            if (repositoryUrl != null) {
                buffer.append("<repository revision='");
                buffer.append(pkg.getRepositoryRevision());
                buffer.append("'>");
                // The URL is written as element text through the helper's CDATA method, while the
                // revision goes straight into the attribute.
                XmlEncodingHelper.appendValidCDATA(buffer, pkg.getRepositoryUrl());
                buffer.append("</repository>\n");
            }
        }
    }

    private void appendPackageContext(StringBuffer buffer, PackageElement elm) {
        // Elements that are null or have no URI are skipped silently rather than written as empty
        // entries.
        if ((elm != null) && (elm.getUri() != null)) {
            buffer.append("<elm src-category='");
            buffer.append(elm.getSourceCategory());
            buffer.append("'>");
            XmlEncodingHelper.appendValidCDATA(buffer, elm.getUri().toString());
            buffer.append("</elm>\n");
        }
    }
    private void appendPackagePluginUsage(StringBuffer buffer,PackagePluginUsage usage) {
	if ((usage != null) && (usage.getPluginName() !=null)) {
	    buffer.append("<used-plugin name='");
	    buffer.append(usage.getPluginName());
	    buffer.append("' ");
	    // With no minimum version the attribute is dropped, so plugin x yields <used-plugin
	    // name='x' />.
	    if(usage.getPluginMinVersion() != null){
		buffer.append("version='");
	    	    buffer.append(usage.getPluginMinVersion());
	    	    buffer.append("' ");
	    }
	    buffer.append("/>\n");
	}
    }

    public void savePackage(Package pkg, IPackageFactory factory) {
        if (factory == null) {
            // A null factory argument falls back to the package's own factory.
            factory = (IPackageFactory) pkg.getFactory();
        }
        PackageContent pkgContent = pkg.getPackageContent();
        String xml = getXmlContentFromPackage(pkg);
        // The XML is set before the update call so the factory receives the freshly built text.
        pkgContent.setXmlContent(xml);
        try {
            factory.updatePackageWithContent(pkg, pkgContent);
        } catch (RemoteException e) {
            throw new RuntimeException("Unable to save package content", e);
        } catch (DunesServerException e) {
            throw new RuntimeException("Unable to save package content", e);
        }
    }

}

/*
 * Saves a WebView to a directory holding an XML file of its links, a properties file with its id,
 * name and URL folder, and a content subdirectory, and reads such a directory back into a WebView;
 * it also builds new WebViews. exportObjectInDirectory only picks the target directory and hands
 * off to writeObject. loadObjectAtLocation reads the same file names that writeObject writes. The
 * content files are handled by WebViewWorkingDirectory both ways, after the metadata is in place.
 */
package com.vmware.o11n.model.loader.export;

import ch.dunes.io.FileHelper;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewLink;
import ch.dunes.model.webview.WebViewWorkingDirectory;
import ch.dunes.model.webview.XmlWebViewLinksReader;
import ch.dunes.model.webview.XmlWebViewLinksWriter;

import com.vmware.o11n.model.loader.project.UUIDGenerationException;
import com.vmware.o11n.model.loader.project.UUIDGeneratorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.Vector;

public class ImpExp_WebView implements IElementExporter<WebView>, IElementImporter<WebView>,
        IElementCreator<WebView> {
    private static final String LINK_FILE = "attributes.xml";
    private static final String INFO_FILE = "webview.info";

    @Override
    public File exportObjectInDirectory(WebView element, File directory, boolean allowOverwrite) throws IOException {
        String baseName = FileNameHelper.toFilename(element.getName());
        // The directory name is the converted element name with ".webview" appended, placed
        // directly inside the given directory.
        File webViewDir = new File(directory, baseName + "." + "webview");
        writeObject(element, webViewDir, allowOverwrite);
        return (webViewDir);
    }

    @Override
    public void writeObject(WebView element, File webViewDir, boolean allowOverwrite) throws IOException {
        /** Test if the target directory exists */
        if (webViewDir.exists() && !allowOverwrite)
            throw new IOException("Directory already exists '" + webViewDir + "', cannot overwrite");

        /** Now mkdir and test */
        if (!webViewDir.exists()) {
            // mkdir creates only the last path level, so the parent directory must already exist.
            if (!webViewDir.mkdir()) {
                throw new IOException("Unable to create directory : " + webViewDir.getAbsolutePath());
            }
        }
        // This also catches a plain file at this path when overwriting is allowed.
        if (!webViewDir.isDirectory())
            throw new IOException("File '" + webViewDir + "' is not a directory");

        XmlWebViewLinksWriter writer = new XmlWebViewLinksWriter();
        String xml = writer.getXmlLinksFromWebView(element);

        /** Write the links to file as XML */
        File fileName = new File(webViewDir, LINK_FILE);
        try {
            // Encoded as UTF-8 to match the decoding in loadObjectAtLocation.
            byte[] toWrite = xml.getBytes("utf-8");
            FileOutputStream fos = new FileOutputStream(fileName);
            fos.write(toWrite);
            fos.close();
        } catch (UnsupportedEncodingException e) {
            throw new IOException("Unable to save workflow, unsuported encoding UTF-8");
        }

        /** Write web view infos to file */
        File infoFile = new File(webViewDir, INFO_FILE);
        Properties info = new Properties();
        // An existing info file is loaded first, so on overwrite any keys besides the four set
        // below are kept.
        if (infoFile.exists()) {
            FileInputStream infoIn = new FileInputStream(infoFile);
            info.load(infoIn);
            infoIn.close();
        }

        /** Add web view infos */
        info.setProperty("id", element.getId());
        info.setProperty("name", element.getName());
        // Properties is a Hashtable, so a null URL folder here throws NullPointerException.
        info.setProperty("url-folder", element.getUrlFolder());
        // The compatibility version is fixed and does not come from the element.
        info.setProperty("compatibility-version", "4.0");

        /** Save the properties */
        FileOutputStream out = new FileOutputStream(infoFile);
        info.store(out, "");
        out.close();

        /** Create the content directory */
        File content = new File(webViewDir, "content");
        if (!content.exists()) {
            if (!content.mkdir()) {
                throw new IOException("Unable to create directory : " + content.getAbsolutePath());
            }
        }

        /** Finaly, create the working dir */
        WebViewWorkingDirectory archiver = new WebViewWorkingDirectory(element, content.getAbsolutePath());
        archiver.createWorkingDirectory(true);

    }

    @Override
    public WebView loadObjectAtLocation(File file, Properties props) throws IOException {
        // The category path is used only to build a fallback id when the info file has none.
        String path = props.getProperty(Constants.META_CATEGORY);

        String name = FileHelper.getNameWithoutExtension(file.getName());

        /** Read the links file */
        File links = new File(file, LINK_FILE);
        // The links file is required, while the info file below is optional and may be absent.
        if (!links.exists()) {
            throw new IOException("Missing links.xml file for webView : " + name + " @\u00a0location : " + file.getAbsolutePath());
        }
        byte[] datas = FileNameHelper.readFile(links);

        /** Read the info file */
        File infoFile = new File(file, INFO_FILE);
        Properties info = new Properties();
        if (infoFile.exists()) {
            FileInputStream infoIn = new FileInputStream(infoFile);
            info.load(infoIn);
            infoIn.close();
        }

        /** Prepare web view metadata */
        String id = info.getProperty("id");
        if (id == null) {
            /** No id, resolve from name */
            id = path + "/" + name.replace('/', '.');
        }
        String infoName = info.getProperty("name");
        // With no stored name, the directory name without its extension is used.
        if (infoName == null) {
            infoName = name;
        }

        WebView wv = new WebView(id);
        wv.initWebViewContent();
        wv.setName(infoName);
        wv.setUrlFolder(info.getProperty("url-folder"));
        wv.setAllowedOperations("vef");

        XmlWebViewLinksReader reader = new XmlWebViewLinksReader();

        String xml = new String(datas, "utf-8");
        Vector<WebViewLink> wvLinks = reader.loadFromXmlContent(xml);

        wv.setWebViewLinks(wvLinks);

        /** Load content */
        File content = new File(file, "content");
        // Content is imported from the "content" subdirectory that writeObject creates.
        WebViewWorkingDirectory archiver = new WebViewWorkingDirectory(wv, content.getAbsolutePath());
        archiver.importWorkingDirectory();
        return (wv);
    }

    @Override
    public WebView createNewElement(String name) throws UUIDGenerationException {
        // The identifier comes from a fresh UUID, and a generator failure propagates as
        // UUIDGenerationException.
        WebView result = new WebView(null, UUIDGeneratorFactory.createUUIDGenerator().createUUID());
        result.initWebViewContent();
        result.setName(name);
        result.setVersion("0.0.1");
        // The URL folder defaults to the element name.
        result.setUrlFolder(name);

        return (result);
    }
}

package ch.dunes.model.webview;

import ch.dunes.io.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * This class is responsible to load and store information about web view working directory
 * 
 *
 */
public class WebViewWorkingDirectory {

	protected final Logger log = Logger.getLogger(WebViewWorkingDirectory.class);

	private String basePath;
	
	private WebView webView;
	
	private Properties workingDirectoryProperties = new Properties();
	
	private Vector<WebViewWorkingDirectoryListener> listeners = new Vector<WebViewWorkingDirectoryListener>();
	
	
	public WebViewWorkingDirectory(WebView webView, String path) throws IOException{
		this(webView, new File(path));
	}
	
	/**
	 * The directory must already exist and be a directory; it is never created here, and the
	 * absolute path is kept as the base for all later relative item paths.
	 */
	public WebViewWorkingDirectory(WebView webView, File dir) throws IOException {
		
		if (!dir.exists()){
			throw new FileNotFoundException(dir.getAbsolutePath());
		}
		
		if (!dir.isDirectory()){
			throw new IOException(dir.getAbsolutePath() + " not a directory");
		}
		
		this.basePath = dir.getAbsolutePath();
		this.webView = webView;		
	}
	
	/**
	 * create working directory with web-view content
	 * @param overwrite set to true if existing files should be overwritten
	 * @throws IOException
	 */
	public void createWorkingDirectory(boolean overwrite) throws IOException {
			
		File dir = new File(this.basePath);
				
		String infoDirectory = FileHelper.appendToPath(this.basePath, "VSO-WEBVIEW-INF");
		String infoFullPath = FileHelper.appendToPath(infoDirectory, ".webview.xml");
		
		File f = new File(infoFullPath);		
		// An info file naming another web view id aborts before anything is written, so two web
		// views never share one directory; a file without an id is claimed by this one.
		if (f.exists()){
			
			FileInputStream fis = new FileInputStream(infoFullPath);
			this.workingDirectoryProperties.loadFromXML(fis);
			fis.close();
			String id = workingDirectoryProperties.getProperty("web-view-id");
			if (id!=null){				
				if (!id.equals(this.webView.getId())){
					throw new IOException("This working directory is already used by another web-view");
				}				
			}
		}else{
			//create info path
			String infoDir = FileHelper.getDirectory(infoFullPath);
			FileHelper.createDirectoryStructure(infoDir);			
		}
									
		// The info file is rewritten on every call so the stored id and name follow the current
		// web view.
		this.workingDirectoryProperties.setProperty("web-view-id", this.webView.getId());
		this.workingDirectoryProperties.setProperty("web-view-name", this.webView.getName());
				
		FileOutputStream fos = new FileOutputStream(infoFullPath);
		this.workingDirectoryProperties.storeToXML(fos, "Don't modify");
		fos.close();
		
		Collection<WebViewItem> items = this.webView.getWebViewItems();
		
		if (items!=null){
			
			Iterator<WebViewItem> iter = items.iterator();
			while(iter.hasNext()){
				WebViewItem item = iter.next();
				// Items are written only after the info file, so an ownership conflict leaves item
				// files untouched.
				this.createFileForItem(dir, item, overwrite);
			}
		}
	}
	
	/**
	 * reload web view content from working directory
	 */
	public void reloadWorkingDirectory() throws IOException{
		
		String infoDirectory = FileHelper.appendToPath(this.basePath, "VSO-WEBVIEW-INF");
		String infoFullPath = FileHelper.appendToPath(infoDirectory, ".webview.xml");
				
		File f = new File(infoFullPath);		
		// A missing info file is not an error: the directory is read as if unowned.
		if (f.exists()){
			FileInputStream fis = new FileInputStream(infoFullPath);
			this.workingDirectoryProperties.loadFromXML(fis);
			fis.close();
			String id = workingDirectoryProperties.getProperty("web-view-id");
			if (id!=null){				
				if (!id.equals(this.webView.getId())){
					throw new IOException("This working directory is used by another web-view");
				}
			}
		}
		
		// The item list is replaced whole, so items whose files were deleted disappear from the
		// web view.
		Collection<WebViewItem> items = this.createItemForDirectory(this.basePath);
		this.webView.setWebViewItems(items);
	}
	
	/**
	 * import directory content into web view
	 */
	public int importWorkingDirectory() throws IOException{
				
		Collection<WebViewItem> items = this.createItemForDirectory(this.basePath);
		// An empty directory leaves the current items in place instead of clearing them, unlike
		// reload.
		if (items.size()>0){
			this.webView.setWebViewItems(items);
		}
		
		return items.size();
	}
	
	/**
	 * Create the file for a web view item and write its content
	 * @param base
	 * @param item
	 * @param overwrite
	 * @throws IOException
	 */
	private void createFileForItem(File base, WebViewItem item, boolean overwrite) throws IOException {
				
		String fullBase = base.getAbsolutePath();
		String fullPath = FileHelper.appendToPath(fullBase, item.getPath());
		
		String canonicalBase = new File(fullBase).getCanonicalPath();
		if (!canonicalBase.endsWith(File.separator)){
			canonicalBase = canonicalBase + File.separator;
		}
		if (!new File(fullPath).getCanonicalPath().startsWith(canonicalBase)){
			throw new IOException("Item path is outside the working directory : " + item.getPath());
		}
		
		boolean fileExists = new File(fullPath).exists();
		
		// With overwrite false an existing file is kept as is and no stored event is fired.
		if (fileExists && !overwrite){
			log.debug("File already exists : " + fullPath);
		}else{
			String dir = FileHelper.getDirectory(fullPath);
			FileHelper.createDirectoryStructure(dir);	
			
			FileOutputStream out = new FileOutputStream(fullPath);
			item.store(out);
			out.flush();
			out.close();
						
			// fileExists is passed on so listeners can tell a replaced file from a new one.
			this.fireWebViewItemStored(item, new File(fullPath), fileExists);
			
			log.debug("File created : " + fullPath);			
		}				
	}
	
	/**
	 * create web view items from directory content
	 * @param path
	 * @throws IOException
	 */
	private Collection<WebViewItem> createItemForDirectory(String path) throws IOException {
		
		File dir = new File(path);
		Vector<WebViewItem> items = new Vector<WebViewItem>();
		
		if (dir.isDirectory()){
			this.appendItem(items, dir, dir);			
			return items;
		}else{
			throw new IOException("Not a directory");
		}	
	}
	
	/**
	 * adds webview item to items
	 * @param items
	 * @param base
	 * @param file
	 * @throws IOException
	 */
	private void appendItem(Collection<WebViewItem> items, File base, File file) throws IOException {
		
		if (file.isDirectory()){			
			// The info directory is skipped at any depth, compared without case, so the ownership
			// file never becomes an item.
			if(file.getName().equalsIgnoreCase("VSO-WEBVIEW-INF")){
				//do not add items in this directory
				return;
			}			
			File[] subs = file.listFiles();
			// listFiles returns null on an I/O error or missing permission; that subtree is then
			// silently skipped.
			if (subs == null){
				return;
			}
			for (File f : subs) {
				this.appendItem(items, base, f);
			}			
		}else{
			String fullPath = file.getAbsolutePath();
			String baseFull = base.getAbsolutePath();
			// Drops the base path and its separator, e.g. base /w and file /w/a/b.html give
			// a/b.html.
			String localPath = fullPath.substring(baseFull.length() + 1);	
			localPath = FileHelper.convertPathToDunesFileSystem(localPath);
			
			// Files the factory does not recognise yield null and are ignored without an event.
			WebViewItem item = WebViewItemFactory.getDefaultFactory().createItemWithName(localPath);	
			if (item!=null){				
				try{
					log.debug("Adding web item : " + item.getPath() + " --> " +item.getType());
					FileInputStream fis = new FileInputStream(file);
					item.load(fis);
					fis.close();
					items.add(item);
					this.fireWebViewItemLoaded(item, file);					
				}catch (IOException ex) {
					// I/O failures abort the whole walk, while any other failure from load only
					// reports that one file and goes on.
					throw ex;
				}catch (Exception ex) {
					this.fireImportError(item, file, ex);
					//warn about import error
					log.debug("Unable to import file '" + fullPath + "' , reason : " + ex.getMessage());
				}
			}	
			
		}		
	}
	
	
	/**
	 * return a WebView item created from a file  
	 * @param file
	 * @return web view item
	 * @throws IOException
	 */
	public static WebViewItem createWebViewItem(File file) throws IOException {
		
		// Only the bare file name is used, so the item carries no subdirectory in its path.
		String localPath = FileHelper.getFileName(file.getAbsolutePath());
		WebViewItem item = WebViewItemFactory.getDefaultFactory().createItemWithName(localPath);
		if (item!=null){
			FileInputStream fis = new FileInputStream(file);
			item.load(fis);
			fis.close();					
		}
		
		return item;
	}
	
	/**
	 * fire web view item loading error
	 * @param item
	 * @param file
	 */
	private void fireImportError(WebViewItem item, File file, Exception ex) {
		
		WebViewWorkingDirectoryListener l;
		// Listeners are walked from last to first by index, so a listener removing itself during
		// the call does not skip another.
		for (int i = this.listeners.size()-1;i>=0;i--){
			l = this.listeners.get(i);
			l.webViewItemLoadingError(this, item, file, ex);
		}
	}
	
	/**
	 * Fire event when web view item is loaded
	 * @param item
	 * @param f
	 */
	protected void fireWebViewItemLoaded(WebViewItem item, File f) {
		
		WebViewWorkingDirectoryListener l;
		for (int i = this.listeners.size()-1;i>=0;i--){
			l = this.listeners.get(i);
			l.webViewItemLoaded(this, item, f);
		}
		
	}
	
	/**
	 * Fire when web view item stored
	 * @param item
	 * @param f
	 * @param overwrite
	 */
	protected void fireWebViewItemStored(WebViewItem item, File f, boolean overwrite){
		
		WebViewWorkingDirectoryListener l;
		for (int i = this.listeners.size()-1;i>=0;i--){
			l = this.listeners.get(i);
			l.webViewItemStored(this, item, f, overwrite);
		}
		
	}
	
	/**
	 * Returns the list of files under a path that can be imported into a webview
	 * @param path base folder
	 * @return the list of webview files 
	 */
	public static Vector<File> getFileToImport(String path){
		
		Vector<File> result = new Vector<File>();
		
		File f = new File(path);
		if (f.exists()){
			appendFileToImport(result, f);
		}
		
		return result;		
	}
	
	/**
	 * append all webview files contained under a file into files
	 * @param files webview files
	 * @param f file to test/browse
	 */
	public static void appendFileToImport(Vector<File> files, File f) { 
		
		// Only files the factory accepts as web view files are collected; directories are walked
		// recursively and unreadable ones skipped.
		if (f!=null){		
			if (f.isFile()
					&& WebViewItemFactory.getDefaultFactory().isWebViewFile(f.getAbsolutePath())){
				
				files.add(f);				
			}else if (f.isDirectory()){				
				File[] fs = f.listFiles();
				if (fs!=null){
					for (File file : fs) {
						appendFileToImport(files, file);
					}
				}
			}
		}
	}
}

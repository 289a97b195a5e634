/*
 * Turns a local path or a type name into a concrete WebViewItem subclass. It reads the public
 * static TYPE or EXT fields of a fixed, ordered list of item classes through reflection and calls
 * their String constructor. A shared, lazily created instance loads a semicolon-separated list of
 * ignored path patterns once, during construction. isAnonymousFileValid checks paths against that
 * list before name-based creation or classification. Unmatched types and extensions fall back to a
 * binary item.
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.io.PatternMatching;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jboss.logging.Logger;

public class WebViewItemFactory
{		
	/**
	 * Registration order decides ties: the first class whose TYPE or EXT matches wins, so
	 * reordering the adds in the constructor can change which item type a path gets.
	 */
	private Collection<Class> _classes = new Vector<Class>();	
	/**
	 * Filled only by loadPatternIgnore during construction; it stays empty if the pattern file
	 * cannot be read, and then no path is filtered out.
	 */
	private Collection<String> _ignoredPattern = new Vector<String>();	
	
	private PatternMatching patternMatching = new PatternMatching();
	
	//singleton
	private static WebViewItemFactory _common;
	
	private WebViewItemFactory()
	{
		loadPatternIgnore();
		
		_classes.add( WebViewItemCss.class );
		_classes.add( WebViewItemHtmlContent.class );
		_classes.add( WebViewItemImage.class );
		_classes.add( WebViewItemTextContent.class );
		_classes.add( WebViewItemXmlContent.class );
		_classes.add( WebViewItemBinary.class );
		_classes.add( WebViewItemWar.class );	
		_classes.add( WebViewItemJavascript.class );
	}
	
	private void loadPatternIgnore()
	{
		try
		{
			Logger.getLogger(getClass()).info("Loading ignored resource file");
			
			InputStream stream = null;
			String name = "ignored-webview-patterns.txt";
			
			//a file in the working directory takes precedence over the bundled resource
			if ( new File(name).exists() )
			{
				Logger.getLogger( getClass() ).info("Use local " + name + " file");
				stream = new FileInputStream( new File(name) );
			}
			else
			{
				// A relative name like this one resolves against this class's package directory on
				// the classpath, not the classpath root.
				stream = getClass().getResourceAsStream( name );				
			}

			if ( stream == null )
			{
				// Caught below, so a missing pattern file only prints a stack trace and leaves the
				// ignore list empty.
				throw new IOException( "Unable to locate webview item : " + name );
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayHelper.fillOutputStream( stream, out, 10 );
			//patterns are separated by ;
			String content = new String( out.toByteArray() );
						
			// StringTokenizer drops empty tokens, so "a;;b" yields two patterns, but it keeps any
			// whitespace or line breaks inside each token.
			StringTokenizer tokenizer = new StringTokenizer(content, ";");
			while (tokenizer.hasMoreElements())
			{
				_ignoredPattern.add(tokenizer.nextToken());
			}
			
			stream.close();			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static WebViewItemFactory getDefaultFactory()
	{
		// Created on the first call and returned unchanged afterwards.
		if ( _common == null )
		{
			_common = new WebViewItemFactory();
		}
		
		return _common;
	}
	
	/**
	 * Compares type with each registered class's TYPE value using equals, so matching is
	 * case-sensitive. A reflection failure on one class is printed and the search moves on to the
	 * next class. For example, "image" builds a WebViewItemImage for path. An unknown type yields
	 * a WebViewItemBinary, since every exception is caught inside the loop.
	 */
	public WebViewItem createItemOfType( String type, String path ) throws NoSuchElementException
	{
		for (Iterator itr = _classes.iterator(); itr.hasNext();)
		{
			Class clazz = (Class) itr.next();
			Field field = null;
			try
			{
				field = clazz.getField( "TYPE" );
				Object val = field.get(null);
								
				if ( val.equals( type ) )
				{
					Class[] params = {String.class};
					Constructor cons = clazz.getConstructor( params );
					Object[] args = {path};
					
					WebViewItem result = (WebViewItem) cons.newInstance( args );
					return result;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return new WebViewItemBinary( path );
	}
	
	public WebViewItem createItemWithName( String localPath )
	{
		return createItemWithName( localPath, true );
	}
	
	/**
	 * When filtering is on, an ignored path returns null before any extension lookup. Extensions
	 * compare case-insensitively, so "LOGO.PNG" matches the image class. Unlike createItemOfType,
	 * any reflection failure, including a registered class without a public EXT field, ends the
	 * search with null instead of trying the next class.
	 */
	public WebViewItem createItemWithName( String localPath, boolean filtering )
	{
		if ( filtering )
		{
			if ( !isAnonymousFileValid(localPath) )
				return null;
		}
		
		String ext = FileHelper.getExtension( localPath );
			
		for (Iterator itr = _classes.iterator(); itr.hasNext();)
		{
			Class clazz = (Class) itr.next();
			Field field = null;
			try
			{
				field = clazz.getField( "EXT" );
				String[] val = (String[]) field.get( null );
				
				for (String string : val)
				{
					if ( string.equalsIgnoreCase( ext ) )
					{
						Class[] params = {String.class};
						Constructor cons = clazz.getConstructor( params );
						Object[] args = {localPath};
						
						WebViewItem result = (WebViewItem) cons.newInstance( args );
						return result;
					}
				}
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return null;
			}
		}
		
		return new WebViewItemBinary( localPath );
	}
	
	
	/**
	 * The extension loop changes the result only when reflection fails, which returns false; a
	 * matched and an unmatched extension both end in true.
	 */
	public boolean isWebViewFile( String localPath )
	{
		if ( !isAnonymousFileValid(localPath) )
			return false;
		
		String ext = FileHelper.getExtension( localPath );
	
		for (Iterator itr = _classes.iterator(); itr.hasNext();)
		{
			Class clazz = (Class) itr.next();
			Field field = null;
			try
			{
				field = clazz.getField( "EXT" );
				String[] val = (String[]) field.get( null );
				
				for (String string : val)
				{
					if ( string.equalsIgnoreCase( ext ) )
					{
						return true;
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return false;
			}
		}
		
		// every file not matched by an ignored pattern is considered a web view file
		return true;
	}
	
	/**
	 * Passes the path first and the pattern second to isMatching; the first matching pattern
	 * rejects the path, and an empty pattern list accepts every path.
	 */
	public boolean isAnonymousFileValid(String localPath)
	{
		// a file is valid unless it matches one of the ignored patterns
		for (String pattern : _ignoredPattern)
		{
			boolean result = patternMatching.isMatching(localPath, pattern);
			if (result )
			{
				return false; 
			}
				
		}
		
		return true;
	}
}

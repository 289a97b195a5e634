/*
 * Builds, once and on first use, a list of countries from the JVM's available locales, each with
 * its display name and its two- and three-letter ISO 3166 codes, sorted by name. Every public
 * method reads through getElements, which calls readElements while the Vector is still null; later
 * calls reuse the list, so names keep the language of the default locale at that first call.
 */
package ch.dunes.model;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Iso3166CountryList class.
 * 
 */
public class Iso3166CountryList
{
    private static final Logger log = LoggerFactory.getLogger(Iso3166CountryList.class);
    
    private Vector<ISO3166Element> elements;

    /**
     * Gets the country elements (name and ISO-3166 country codes), sorted by name. If the list
     * is not yet initialized it is done here.
     * 
     * @return the list of country elements
     */
    public synchronized Vector<ISO3166Element> getElements()
    {
        if( elements == null )
        {
            readElements();
        }
        return elements;
    }

    public synchronized ISO3166Element[] getElementArray()
    {
        ISO3166Element[] ret = new ISO3166Element[ getElements().size() ];
        getElements().toArray( ret );
        return ret;
    }

    /**
     * Names come out in the same sorted order as getElements.
     */
    public String[] getCountries()
    {
        getElements();
        String[] ret = new String[ getElements().size() ];

        int i = 0;
        for( ISO3166Element elm : getElements() )
        {
            ret[ i ] = elm.name;
            i += 1;
        }
        return ret;
    }

    /**
     * This is a linear scan with an exact, case-sensitive match on the display name; it returns
     * null when nothing matches, including for a null argument, since equals(null) is false.
     */
    public ISO3166Element findForCountryName( String country )
    {
        for( ISO3166Element elm : getElements() )
        {
            if( elm.name.equals( country ) )
            {
                return elm;
            }
        }
        return null;
    }

    private void readElements()
    {
        Hashtable<String, String> table = new Hashtable<String, String>();
        elements = new Vector<ISO3166Element>();

        Locale locale;
        Locale[] all = Locale.getAvailableLocales();
        for( int idx = 0; idx < all.length; idx++ )
        {
            locale = all[ idx ];
            // Locales with no country, such as a language-only one, give an empty display country
            // and are skipped.
            if( locale.getDisplayCountry().length() > 0 )
            {
                ISO3166Element element = new ISO3166Element();
                element.name = locale.getDisplayCountry();
                element.code2 = locale.getCountry();
                element.code3 = getISO3CountryCode( locale );

                // The table serves as a set of names already seen: when en_US and es_US both show
                // United States under an English default locale, only the first one met is kept.
                if( table.get( element.name ) == null )
                {
                    elements.add( element );
                    table.put( element.name, "OK" );
                }
            }
        }
        Collections.sort( elements );
    }

    private String getISO3CountryCode( Locale locale )
    {
        try
        {
            return locale.getISO3Country();
        }
        catch( MissingResourceException ex )
        {
            log.warn( "Unable to get ISO 3166-1 alpha-3 country code ", ex );
            // Callers must expect a null code3 for a locale that has no alpha-3 code.
            return null;
        }
    }

    /**
     * The ISO3166Element class.
     * 
     */
    public static class ISO3166Element
        implements Comparable<Object>
    {
        public String name;
        public String code2;
        public String code3;

        public int compareTo( Object o )
        {
            // Orders by name with String.compareTo, which is case-sensitive; comparing with any
            // other type throws ClassCastException.
            return name.compareTo( ( (ISO3166Element)o ).name );
        }

        public String toString()
        {
            return name + " (" + code2 + ")";
        }
    }
}

package ch.dunes.model.pkg.impexp;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.VersionHistory;

/**
 *An lightweight version history, unmarshalled 
 * items are only strings not objects
 */
public class LightWeightVersionHistory extends VersionHistory{


    private static final long serialVersionUID = 1L;

    /**
     * Both constructors only delegate to the superclass; the light variant differs only in that
     * its XML fill operations below do nothing, so the raw XML content stays as loaded.
     */
    public LightWeightVersionHistory(IObjectFactory factory, String id)
    {
	super(factory, id);
    }
    
    public LightWeightVersionHistory(String id)
    {
	super(id);
    }

     
     /**
      * This fill operation is not supported, just skip it
      */
     @Override
     public void fillVersionHistoryItemsFromXmlContent() {

     }

     /**
      * This fill operation is not supported, just skip it
      */
     @Override
     public void fillXmlContentFromVersionHistoryItems() {

     }
     
}

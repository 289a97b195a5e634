/*
 * Keeps a count of pending marks for each object, held in a WeakHashMap so an entry goes away once
 * its key object is no longer reachable elsewhere. addUnnotified raises the count,
 * removeUnnotified lowers it, and clearUnnotified drops the entry whatever its count. Every access
 * holds the table's lock, since WeakHashMap itself is not synchronized.
 */
package ch.dunes.model.client;

import java.util.WeakHashMap;

public class UnnotifiedManagerImpl implements IUnnotifiedManager 
{
  private final WeakHashMap           unnotifiedTable = new WeakHashMap() ;
    
  public void addUnnotified (Object value )
  {
    if ( value == null ) return ;
    synchronized (unnotifiedTable)
    {
      // A missing entry counts as zero, so the first add stores 1 and a second add stores 2.
      Long l = (Long)unnotifiedTable.get( value );
      if ( l != null )
        l = new Long(l.longValue()+1);
      else
        l = new Long(1);            
      unnotifiedTable.put (value,l);
    }    
  }

  public void clearAllUnnotified()
  {
    synchronized (unnotifiedTable)
    {
      unnotifiedTable.clear();
    }
  }

  public void clearUnnotified (Object value )
  {
    if ( value == null ) return ;
    synchronized (unnotifiedTable)
    {
      unnotifiedTable.remove(value);
    }
  }

  public boolean isObjectUnnotified (Object value )
  {
    if ( value == null ) return false ;
    synchronized (unnotifiedTable)
    {
      return unnotifiedTable.get (value) != null; 
    }
  }

  public void removeUnnotified (Object value )
  {
    if ( value == null ) return ;
    synchronized (unnotifiedTable)
    {
      Long l = (Long)unnotifiedTable.get( value );
      if ( l != null )
      {
        long ll = l.longValue()-1;
        // An entry at 1 goes to 0 and is removed, so isObjectUnnotified then returns false.
        if ( ll <= 0 )
          unnotifiedTable.remove(value);
        else
          unnotifiedTable.put (value,new Long(ll));
      }
    }    
  }
}

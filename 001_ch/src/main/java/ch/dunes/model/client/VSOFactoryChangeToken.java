/*
 * Value holder for one model change: the owner and child involved, an operation code and a
 * caller-supplied timestamp, all exposed through public fields and getters.
 */
package ch.dunes.model.client;

import ch.dunes.model.IModelObject;

public class VSOFactoryChangeToken
{
  /**
   * Operation codes meant for the operation field; the constructor accepts any string and does not
   * check it against these.
   */
  public static final String CHANGED      = "edit";
  public static final String INSERT       = "ins";
  public static final String INSERT_ROOT  = "ins-root";
  public static final String DELETE       = "del";

  public IModelObject owner;
  public IModelObject child;
  public String operation;
  public long    timestamp;

  public VSOFactoryChangeToken(IModelObject owner,IModelObject child,String op,long when)
  {
    this.owner     = owner ;
    this.child     = child ;
    this.operation = op ;
    this.timestamp = when;
  }
  
  public String getOperation()
  {
    return operation;
  }
  
  public IModelObject getOwner()
  {
    return owner;  
  }
  
  public IModelObject getChild()
  {
    return child;  
  }
  
  public long getTimestamp()
  {
    return timestamp;
  }
}

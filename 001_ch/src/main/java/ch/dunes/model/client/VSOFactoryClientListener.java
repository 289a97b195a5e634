package ch.dunes.model.client;

/**
 * If you want to listen and receive modification that enters the Factory you must
 * implement this interface
 */
public interface VSOFactoryClientListener 
{
  public void factoryConnectionLost(VSOFactoryClient source, Exception reason);
  public void factoryConnectionAvailable(VSOFactoryClient source);
  public void factoryObjectsChanged(VSOFactoryClient source,VSOFactoryChangeToken token);
  public void factoryError(VSOFactoryClient source, Exception ex);
  public void factoryJMSReceived(VSOFactoryClient source , VSOFactoryMessage m);
}

/*
 * Callbacks through which VSOQueueReceiver hands over received messages, receive errors and
 * disconnects.
 */
package ch.dunes.model.client;

import javax.jms.Message;

public interface VSOQueueReceiverDelegate
{
  void notifyJMSMessageReceived(VSOQueueReceiver source,Message m);
  void notifyJMSErrorOccured(VSOQueueReceiver source,Exception ex);
  void notifyJMSDisconnected(VSOQueueReceiver source,Exception ex);
}

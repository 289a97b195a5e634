/*
 * Callbacks through which a VSOTopicSubscriber passes received messages, errors and disconnects,
 * naming itself as source.
 */
package ch.dunes.model.client;

import javax.jms.Message;

public interface VSOTopicSubscriberDelegate
{
  void notifyJMSMessageReceived(VSOTopicSubscriber source,Message m);
  void notifyJMSErrorOccured(VSOTopicSubscriber source,Exception ex);
  void notifyJMSDisconnected(VSOTopicSubscriber source,Exception ex);
}

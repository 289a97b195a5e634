/*
 * Serializable snapshot of a JMS message: the constructor copies the message ID and every property
 * into a table and keeps the text or object body according to the message kind, with type
 * recording which body was kept. Later getters read only from this copy.
 */
package ch.dunes.model.client;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public class VSOFactoryMessage implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  public static final int TYPE_ANY    = 0 ;
  public static final int TYPE_TEXT   = 1 ;
  public static final int TYPE_OBJECT = 2 ;
  
  public final Hashtable<String,Object> table = new Hashtable<String,Object>();
  private int type;
  private Serializable objectValue;
  private String textValue;

  @SuppressWarnings("unchecked") 
  public VSOFactoryMessage(Message m) throws JMSException
  {
    Enumeration<String> loops = m.getPropertyNames();
    // Stored under the key "JMSMessageID"; a property with the same name overwrites it. Hashtable
    // rejects null values, so a null ID or property value makes the constructor throw
    // NullPointerException.
    table.put("JMSMessageID", m.getJMSMessageID());
    while(loops.hasMoreElements())
    {
      String name = loops.nextElement();
      Object value= m.getObjectProperty(name);
      table.put(name,value);
    }
    if (m instanceof TextMessage)
    {
      type = TYPE_TEXT;
      textValue = ((TextMessage)m).getText();  
    }
    else if (m instanceof ObjectMessage)
    {
      type = TYPE_OBJECT;
      objectValue = ((ObjectMessage)m).getObject();  
    }
    else
    {
      // Other message kinds keep only their properties; both body fields stay null.
      type = TYPE_ANY;
    }
  }

  public Object getProperty(String key)
  {
    return table.get(key);
  }

  public String getStringProperty(String key)
  {
    return (String)table.get(key);
  }

  public int getIntProperty(String key)
  {
    // Parses the value's string form, so Integer 5 and "5" both give 5; a missing key throws
    // NullPointerException and a non-numeric value NumberFormatException.
    return Integer.parseInt(table.get(key).toString());
  }   

  public boolean properyExists(String key)
  {
    return table.get(key) != null;
  }

  /**
  * @return Returns the objectValue.
  */
  public Serializable getObjectValue() 
  {
    return objectValue;
  }

  /**
  * @return Returns the textValue.
  */
  public String getTextValue() 
  {
    return textValue;
  }

  /**
  * @return Returns the type.
  */
  public int getType() 
  {
    return type;
  }

  @SuppressWarnings("unchecked") 
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<JMS Message");
    Enumeration<String> keys = table.keys();
    while (keys.hasMoreElements())
    {
      Object key = keys.nextElement();
      // Keys appear in Hashtable enumeration order, not in the order they were copied.
      sb.append(key + "='"+table.get(key)+"' ");
    }    
    sb.append(">");
    return new String(sb) ;
  }

}

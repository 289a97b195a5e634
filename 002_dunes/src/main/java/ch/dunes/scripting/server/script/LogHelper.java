/*
 * Posts a policy log message with the given id, severity and text to the IPolicyLogCenter bean
 * looked up from Bootstrap on each call; any exception in the lookup or the post is logged and not
 * rethrown.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.scripting.server.log.IPolicyLogCenter;

import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import org.slf4j.LoggerFactory;

public class LogHelper
{
   public static void doLog(String id, String text, int severity)
   {

      try
      {
         IPolicyLogCenter logCenter = Bootstrap
               .getBean(IPolicyLogCenter.class);
         logCenter.generateLogMessage(id, severity, text);
      }
      catch (Exception e)
      {
         LoggerFactory.getLogger(LogHelper.class).error(
               "Unable to post policy log : reason : " + e,
               e);
      }
   }
}

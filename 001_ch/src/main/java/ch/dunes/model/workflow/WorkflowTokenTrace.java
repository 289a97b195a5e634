/*
 * Serializable holder for a token id, a log trace id and sriptLogInfo text; each field starts null
 * and changes only through its setter.
 */
package ch.dunes.model.workflow;

import java.io.Serializable;

public class WorkflowTokenTrace implements Serializable{

  private static final long serialVersionUID = 1L;
  
  private String tokenId = null;
  private String logTraceId = null;
  private String sriptLogInfo = null;
     
  public WorkflowTokenTrace ( String id ) {}

  public String getTokenId() {
    return tokenId;
  }

  public void setTokenId(String tokenId) {
    this.tokenId = tokenId;
  }

  public String getLogTraceId() {
    return logTraceId;
  }

  public void setLogTraceId(String logTraceId) {
    this.logTraceId = logTraceId;
  }

  public String getSriptLogInfo() {
    return sriptLogInfo;
  }

  public void setSriptLogInfo(String sriptLogInfo) {
    this.sriptLogInfo = sriptLogInfo;
  }

}

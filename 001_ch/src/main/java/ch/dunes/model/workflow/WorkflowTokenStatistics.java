/*
 * Holds the statistics recorded for one workflow token as a DunesObject: the workflow and token
 * ids, total time, transition counts, token size, four CPU components, workflow name, state, start
 * and end dates, and an insertion order. Callers fill it through setters and read it back through
 * the matching getters. The one derived value is getPlatformCpu, which adds the four CPU fields
 * together.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;

import java.util.Date;

public class WorkflowTokenStatistics extends DunesObject
{
  /**
   * Serialized instances carry this value, so changing it stops previously written objects from
   * deserializing.
   */
  private static final long serialVersionUID = 21L;
  private String workflowId;
  private String tokenId;
  /**
   * The boxed Long fields stay null until their setters are called, so null means "not recorded".
   */
  private Long totalTime;
  private Long totalNumberOfTransitions;
  private Long numberOfTransitions;
  private Long tokenSize;
  private Long cpuUser;
  private Long cpuSystem;
  private Long cpuWait;
  private Long cpuBlocked;
  private String wfName;
  private String state;
  private Date m_startDate;
  private Date m_endDate;
  /**
   * A primitive long, so unlike the boxed counters it reads 0 rather than null when never set.
   */
  private long insertionOrder;

  /**
   * Only the id goes to DunesObject; every statistics field starts unset.
   */
  public WorkflowTokenStatistics(String id)
  {
    super(id);
  }

  public WorkflowTokenStatistics(IObjectFactory factory, String id)
  {
    super(factory, id);
  }

  @Override
  public String getDunesObjectName()
  {
    // A fixed type name, the same for every instance whatever its id.
    return "WorkflowTokenStatistics";
  }

  @Override
  public void invalidate()
  {
    super.invalidate();
  }

  public String getTokenId()
  {
    return tokenId;
  }

  public void setTokenId(String tokenId)
  {
    this.tokenId = tokenId;
  }

  public Long getTotalTime()
  {
    return totalTime;
  }

  public void setTotalTime(Long totalTime)
  {
    this.totalTime = totalTime;
  }

  public Long getTotalNumberOfTransitions()
  {
    return totalNumberOfTransitions;
  }

  public void setTotalNumberOfTransitions(Long totalNumberOfTransitions)
  {
    this.totalNumberOfTransitions = totalNumberOfTransitions;
  }

  public Long getNumberOfTransitions()
  {
    return numberOfTransitions;
  }

  public void setNumberOfTransitions(Long numberOfTransitions)
  {
    this.numberOfTransitions = numberOfTransitions;
  }

  public Long getTokenSize()
  {
    return tokenSize;
  }

  public void setTokenSize(Long tokenSize)
  {
    this.tokenSize = tokenSize;
  }

  public Long getCpuUser() {
    return cpuUser;
  }

  public void setCpuUser(Long cpuUser) {
    this.cpuUser = cpuUser;
  }

  public Long getCpuSystem() {
    return cpuSystem;
  }

  public void setCpuSystem(Long cpuSystem) {
    this.cpuSystem = cpuSystem;
  }

  public Long getCpuWait() {
    return cpuWait;
  }

  public void setCpuWait(Long cpuWait) {
    this.cpuWait = cpuWait;
  }

  public Long getCpuBlocked() {
    return cpuBlocked;
  }

  public void setCpuBlocked(Long cpuBlocked) {
    this.cpuBlocked = cpuBlocked;
  }

  /**
   * All four CPU fields must be set first, because unboxing a null throws NullPointerException;
   * with user 40, system 30, wait 20 and blocked 10 the result is 100.
   */
  public Long getPlatformCpu() {
    return cpuBlocked + cpuSystem + cpuUser + cpuWait;
  }

  /**
   * Returns the workflow name stored by setName rather than anything derived from the id.
   */
  @Override
  public String getName() {
    return wfName;
  }

  public void setName(String wfName) {
    this.wfName = wfName;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public Date getStartDate() {
    return m_startDate;
  }

  public void setStartDate(Date m_startDate) {
    this.m_startDate = m_startDate;
  }

  public Date getEndDate() {
    return m_endDate;
  }

  public void setEndDate(Date m_endDate) {
    this.m_endDate = m_endDate;
  }

  public String getWorkflowId() {
    return workflowId;
  }

  public void setWorkflowId(String workflowId) {
    this.workflowId = workflowId;
  }

  public void setInsertionOrder(long insertionOrder) {
    this.insertionOrder = insertionOrder;
  }

  public long getInsertionOrder() {
    return insertionOrder;
  }

}

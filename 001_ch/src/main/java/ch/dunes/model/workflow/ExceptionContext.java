package ch.dunes.model.workflow;

import ch.dunes.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Context information that is assigned to an exception when it is created.
 * 
 * 
 */
public class ExceptionContext implements Serializable {
  private static final long serialVersionUID = 1L;

  protected String itemStack;
  protected List<WorkflowTokenAttributeStack> attributeStacks;
  protected String workflowIdStack;
  protected String item;

  /**
   * Default constructor
   */
  public ExceptionContext() {
    attributeStacks = new ArrayList<WorkflowTokenAttributeStack>();
  }

  private ExceptionContext(String itemStack, List<WorkflowTokenAttributeStack> attributeStacks,
      String workflowIdStack, String item) {
    this.itemStack = itemStack;
    // The list is held as given; the create methods pass a fresh copy so that later token changes
    // do not appear here.
    this.attributeStacks = attributeStacks;
    this.workflowIdStack = workflowIdStack;
    // Blank item names leave item null.
    if (StringUtil.hasText(item)) {
      this.item = item;
    }
  }

  public String getItemStack() {
    return itemStack;
  }

  public String getWorkflowIdStack() {
    return workflowIdStack;
  }

  public List<WorkflowTokenAttributeStack> getAttributeStacks() {
    // Read-only view; the constructor with no arguments guarantees a non-null list, and the create
    // methods pass a fresh list.
    return Collections.unmodifiableList(attributeStacks);
  }

  /**
   * The item which threw the exception.
   * 
   * @return String
   */
  public String getExceptionItem() {
    return item;
  }

  /**
   * Creates context information for a workflow token. The item context is created for the current
   * item of the token.
   * 
   * @param token
   *          WorkflowToken
   * @return ExceptionContext
   */
  public static ExceptionContext create(WorkflowToken token) {
    return create(token, token.getCurrentItemName());
  }

  /**
   * Creates context information for a workflow token. The item context is created for the item
   * with the given name.
   * 
   * @param token
   *          WorkflowToken
   * @param itemName
   *          String
   * @return ExceptionContext
   */
  public static ExceptionContext create(WorkflowToken token, String itemName) {
    // The attribute stacks are copied into a new list, freezing the list as it was when the
    // exception was raised.
    return new ExceptionContext(token.getItemStackForDisplay(), new ArrayList(token
        .getAttributeStacks()), token.getWfExecutionStack(), itemName);
  }

  /**
   * Creates context information for a workflow token. The item context is created for the given
   * item.
   * 
   * @param token
   *          WorkflowToken
   * @param item
   *          WorkflowItem
   * @return ExceptionContext
   */
  public static ExceptionContext create(WorkflowToken token, WorkflowItem item) {
    return create(token, item.getName());
  }
}

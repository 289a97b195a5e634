/*
 * Holds a workflow's input form text with its commit SHA and an optional owner id, as a
 * serializable model object linked to its parent workflow by id. The constructor passes the
 * workflow id to the superclass and also keeps it locally, so the parent handle can be built from
 * it.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.StringUtil;

import java.io.Serializable;

/**
 * Stores the content of an input form together with its commit SHA.
 */
public class WorkflowInputForm extends DunesObject implements Serializable
{
 
   /**
    * The id of the owning workflow
    */
   private String workflowId;
   /**
    * An explicit version keeps Java deserialization from depending on a computed default.
    */
   private static final long serialVersionUID = 1L;
   private String ownerId;
   private String content;
   private String commitSha;

   

   @Override
   public ModelObjectHandle getParentObjectHandle()
   {
      // The handle is built from the current workflowId field, so it follows later setWorkflowId
      // calls.
      return new ModelObjectHandle("Workflow",workflowId);
   }

   @Override
   public String getDunesObjectName()
   {
      return "WorkflowInputForm";
   }
   

   public WorkflowInputForm( String workflowId )
   {
      // Delegates with a null factory.
      this(null,workflowId);
   }

   public WorkflowInputForm(IObjectFactory factory, String workflowId )
   {
      super(factory, workflowId);
      this.workflowId = workflowId;
   }

   public void setWorkflowId( String workflowId )
   {
      this.workflowId = workflowId;
   }
   
   public String getWorkflowId()
   {
      return workflowId;
   }
   
   public void setContent( String content )
   {
      this.content = content;
   }
   
   public String getContent()
   {
      return content;
   }
   
   public void setOwnerId( String ownerId )
   {
      // Any value StringUtil.hasText rejects is stored as null, so a null check alone tells
      // callers there is no owner.
      if(StringUtil.hasText(ownerId))
         this.ownerId = ownerId;
      else
         this.ownerId = null;
   }

   public String getOwnerId()
   {
      return ownerId;
   }
   
   public String getCommitSha()
   {
      return commitSha;
   }
   
   public void setCommitSha(String commitSha)
   {
      // Stored as given, without the normalization setOwnerId applies.
      this.commitSha = commitSha;
   }
   
}

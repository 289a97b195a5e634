package ch.dunes.model.workflow;

/**
 * Reference element to be used with the {@link Workflow} object.
 */
public class WorkflowReferenceElement extends ReferenceElement<Workflow> {
	private static final long serialVersionUID = 1L;

	public WorkflowReferenceElement(String id) {
		super(id);
	}

	/**
	 * Only the workflow's id is kept, not the object.
	 */
	public WorkflowReferenceElement(Workflow wf) {
		super(wf.getId());
	}

	@Override
	public String getReferencedType() {
		return "Workflow"; //$NON-NLS-1$
	}

}

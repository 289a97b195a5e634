package ch.dunes.model.workflow;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.CollectionCopyHelper;

/**
 * A decision workflow item whose script is generated from a {@link ConditionElement}
 * applied to a referenced dunes object.
 */
@SuppressWarnings("serial")
public class WorkflowItemDecisionActivity extends WorkflowItemCondition {


    private static final long serialVersionUID = 1L;

    /**
     * A reference to any dunes object.
     */
    private ReferenceElement<? extends DunesObject> referenceElement;
    /**
     * The decision that should be validated
     */
    private ConditionElement conditionElement;

    /**
     * @return the referenceElement
     */
    public ReferenceElement<? extends DunesObject> getReferenceElement() {
        return referenceElement;
    }

    /**
     * @return the conditionElement
     */
    public ConditionElement getConditionElement() {
        return conditionElement;
    }


    /**
     * @see WorkflowItemDecisionActivity#conditionElement
     */
    public void setConditionElement(ConditionElement conditionElement) {
        // Setting the condition always regenerates the script, overwriting any earlier script
        // content.
        this.conditionElement = conditionElement;
        this.generateScript(conditionElement);
    }

    /**
     * @see WorkflowItemDecisionActivity#referenceElement
     */
    public void setReferenceElement(
            ReferenceElement<? extends DunesObject> referenceElement) {
        this.referenceElement = referenceElement;
    }

    /**
     * Looks up the referenced element using the given factory client
     *
     * @param ivsoFactoryClient the client to look up by
     */
    public DunesObject lookupReferenceElement(IVSOFactoryClient ivsoFactoryClient) {
        if (referenceElement != null) {
            return referenceElement.getReferencedElement(ivsoFactoryClient);
        }
        return null;
    }

    /**
     * @see ch.dunes.model.workflow.WorkflowItem#clone()
     */
    public Object clone() {
        WorkflowItemDecisionActivity copy = new WorkflowItemDecisionActivity();
        copy.setDescription(getDescription());
        copy.setDisplayName(getDisplayName());
        copy.setName(getName());
        copy.setLocation(getGraphX(), getGraphY());
        copy.setOutName(null);
        copy.setInBinding(CollectionCopyHelper.deepCopy(getInBinding()));
        copy.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding()));
        copy.setAltOutName(null);
        copy.setWorkflow(null);
        copy.setContentMode(this.getContentMode());
        copy.setPrototypeId(getPrototypeId());
        copy.setReferenceElement(referenceElement);
        // Goes through the setter so the copy's script is regenerated from the condition rather
        // than copied.
        copy.setConditionElement(conditionElement);

        return copy;
    }
}

/*
 * Models a loop item that iterates over a referenced element and may hold its own catch script for
 * errors raised inside the loop body. When that script is set, findItemFor and findInnerItem build
 * a new task item on each call. That task runs the script with the exception name, the loop index
 * and the loop's in bindings, and it routes back to the loop on any transition other than an
 * exception. An exception in the loop initializer skips the inner catch block and uses only the
 * parent's rule.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.CollectionCopyHelper;

import java.util.ArrayList;
import java.util.List;

public class WorkflowItemForeach extends WorkflowItem {

    private static final long serialVersionUID = 1L;
    /**
     * Suffix of the synthetic catch item's name and the only id findInnerItem answers to; for a
     * loop named loop1 the item is named loop1$catchItem.
     */
    private static final String INNER_CATCH_ITEM = "catchItem";

    private ReferenceElement<? extends DunesObject> iterationElement;
    /**
     * Script of the inner catch block; null means the loop has no local catch and exceptions go
     * through the parent's handling.
     */
    private String loopInnerCatchBlock;

    public ReferenceElement<? extends DunesObject> getIterationElement() {
        return iterationElement;
    }

    public void setIterationElement(ReferenceElement<? extends DunesObject> iterationElement) {
        this.iterationElement = iterationElement;
    }

    public void setLoopInnerCatchBlock(String script) {
        this.loopInnerCatchBlock = script;
    }

    public String getLoopInnerCatchBlock() {
        return loopInnerCatchBlock;
    }

    /**
     * Resolves the reference through the given factory; returns null when no iteration element is
     * set.
     */
    public DunesObject getIterationObject(IVSOFactory client) {
        if (getIterationElement() != null) {
            return (DunesObject) getIterationElement().getReferencedElement(client);
        }
        return null;
    }

    /**
     * Builds a new list on each call, so adding or removing entries in it does not change the
     * item.
     */
    public List<BindingElement> getCatchBlockBindings() {
        return createCatchBlockBindings();
    }

    @Override
    public Object clone() {
        WorkflowItemForeach newItem = new WorkflowItemForeach();
        newItem.setDescription(getDescription());
        newItem.setDisplayName(getDisplayName());
        newItem.setName(getName());
        newItem.setLoopInnerCatchBlock(getLoopInnerCatchBlock());
        newItem.setLocation(getGraphX(), getGraphY());
        newItem.setOutName(null);
        newItem.setInBinding(CollectionCopyHelper.deepCopy(getInBinding()));
        newItem.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding()));
        newItem.setWorkflow(null);
        newItem.setContentMode(getContentMode());
        newItem.setItemColor(getItemColor());
        newItem.setExceptionBindingName(getExceptionBindingName());
        // The iteration reference is cloned rather than shared with the original.
        newItem.setIterationElement(iterationElement != null ? (ReferenceElement) iterationElement.clone() : null);
        return newItem;
    }

    @Override
    public boolean isExceptionCatched(TransitionType isc) {
        // an exception in the loop initializer ignores the local catch block
        if (TransitionType.exceptionInLoopInitializer.equals(isc)) {
            return super.isExceptionCatched();
        } else {
            // loop body included
            return isExceptionCatched();
        }
    }

    @Override
    /**
     * Checks if this workflow item catch exceptions in body.
     * @see WorkflowItem#isExceptionCatched()
     * @see #isExceptionCatched(TransitionType)
     */
    public boolean isExceptionCatched() {
        if (getLoopInnerCatchBlock() != null) {
            return true;
        }
        return super.isExceptionCatched();
    }

    @Override
    public WorkflowItem findItemFor(TransitionType isc) {
        // An exception goes to a newly built catch task only when a local catch script exists; an
        // iterate transition loops back to this item.
        if (TransitionType.exception.equals(isc) && loopInnerCatchBlock != null) {
            return createCatchBlockItem();
        } else if (TransitionType.iterate.equals(isc)) {
            return this;
        } else {
            return super.findItemFor(isc);
        }
    }

    @Override
    public WorkflowItem findInnerItem(String id) {
        if (INNER_CATCH_ITEM.equals(id)) {
            return createCatchBlockItem();
        }
        return null;
    }

    private WorkflowItemTask createCatchBlockItem() {
        // Anonymous task with its own routing: an exception thrown by the catch script itself uses
        // the loop's inherited routing, while every other transition returns to the loop so
        // iteration continues.
        WorkflowItemTask catchItem = new WorkflowItemTask() {

            private static final long serialVersionUID = 1L;

            @Override
            public WorkflowItem findItemFor(TransitionType isc) {
                if (TransitionType.exception.equals(isc)) {
                    return WorkflowItemForeach.super.findItemFor(isc);
                } else {
                    return WorkflowItemForeach.this;
                }
            }
        };
        catchItem.setName(getName() + "$" + INNER_CATCH_ITEM);
        catchItem.setDisplayName(catchItem.getName());
        catchItem.setWorkflow(getWorkflow());
        catchItem.setScriptContent(loopInnerCatchBlock);
        catchItem.setInBinding(createCatchBlockBindings());
        catchItem.setExceptionBindingName(getExceptionBindingName());
        return catchItem;
    }

    private List<BindingElement> createCatchBlockBindings() {
        ArrayList<BindingElement> result = new ArrayList<>();
        // An exception variable named NULL counts as absent, just like null.
        if (getExceptionBindingName() != null && !"NULL".equals(getExceptionBindingName())) {
            result.add(new BindingElement(getExceptionBindingName(), getExceptionBindingName(), "string"));
        }
        // The loop index is always bound, as $index from _iterator with type number, ahead of the
        // loop's own in bindings.
        result.add(new BindingElement("$index", "_iterator", "number"));
        if (getInBinding() != null) {
            result.addAll(getInBinding());
        }
        return result;
    }
}

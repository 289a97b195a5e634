/*
 * Models a condition item built from a list of condition elements joined by an AND or OR
 * comparator. Its in binding is derived from the conditions on every read rather than stored, so
 * setInBinding ignores its argument. generateScript hands only the first condition to the parent's
 * script builder.
 */
package ch.dunes.model.workflow;

import ch.dunes.util.CollectionCopyHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class WorkflowItemGenericCondition extends WorkflowItemCondition {

    private static final long serialVersionUID = 2L;
    public static final int CMP_AND = 0;
    public static final int CMP_OR = 1;
    /**
     * Holds CMP_AND or CMP_OR; nothing checks the value.
     */
    private int m_comparator;
    /**
     * Created lazily as a Vector by addCondition; stays null until then or until setConditions.
     */
    private Collection<ConditionElement> m_conditions;

    public WorkflowItemGenericCondition() {
    }

    public int getComparator() {
        return m_comparator;
    }

    public void setComparator(int val) {
        m_comparator = val;
    }

    public void addCondition(ConditionElement ce) {
        if (m_conditions == null) {
            m_conditions = new Vector<>();
        }
        m_conditions.add(ce);
    }

    public void removeCondition(ConditionElement ce) {
        if (m_conditions != null) {
            getConditions().remove(ce);
        }
    }

    public Collection<ConditionElement> getConditions() {
        return m_conditions;
    }

    public void setConditions(Collection<ConditionElement> val) {
        m_conditions = val;
    }

    @Override
    public Collection<BindingElement> getInBinding() {
        // Builds a new Vector on each call from the binding element each condition creates,
        // skipping null elements and those the names check treats as repeats; with no conditions
        // the result is empty rather than null.
        Collection<BindingElement> result = new Vector<>();
        Set<String> names = new HashSet<>();
        if (getConditions() != null) {
            Iterator<ConditionElement> it = getConditions().iterator();
            while (it.hasNext()) {
                ConditionElement ce = it.next();
                BindingElement el = ce.createBindingElement();
                if (el != null && !names.contains(el.getLocalName())) {
                    names.add(el.getName());
                    result.add(el);
                }
            }
        }
        return result;
    }

    @Override
    public void setInBinding(Collection<BindingElement> binding) {
        // do nothing, binding is read-only !!!
    }

    public void generateScript() {
        super.generateScript(getFirstCondition());
    }

    /**
     * Relies on the collection's iteration order, which for the Vector built by addCondition is
     * insertion order; returns null when conditions are absent or empty.
     */
    public ConditionElement getFirstCondition() {
        if (getConditions() != null && getConditions().size() > 0) {
            return getConditions().iterator().next();
        }
        return null;

    }

    @Override
    public Object clone() {
        WorkflowItemGenericCondition newItem = new WorkflowItemGenericCondition();
        newItem.setDescription(getDescription());
        newItem.setDisplayName(getDisplayName());
        newItem.setName(getName());
        newItem.setLocation(getGraphX(), getGraphY());
        newItem.setOutName(null);
        newItem.setScriptContent(getScriptContent());
        // setInBinding on the copy does nothing, so its in binding comes only from the copied
        // conditions.
        newItem.setInBinding(CollectionCopyHelper.deepCopy(getInBinding()));
        newItem.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding()));
        newItem.setAltOutName(null);
        newItem.setComparator(getComparator());
        newItem.setConditions(CollectionCopyHelper.deepCopy(getConditions()));
        newItem.setWorkflow(null);
        newItem.setContentMode(getContentMode());
        newItem.setPrototypeId(getPrototypeId());
        return newItem;
    }
}

/*
 * Validates, copies and edits workflow models held in memory. validateWorkflow labels dangling
 * outputs as exits and picks the single root item. The parameter helpers walk each item's in, out
 * and exception bindings (plus generic condition variables) to rename, clear or collect references
 * to a parameter. A composite field reference is matched by its variable part only. The rest
 * answer lookups: whether tokens block edits, a category breadcrumb, path resolution through the
 * category tree, and a query by referenced object type.
 */
package ch.dunes.model.workflow;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.type.Type;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Some Workflow validation helper methods
 *
 */
public class WorkflowHelper {

    public static void validateWorkflow(Workflow wf) throws InvalideWorkflowException {
        // ############ EXIT REGIO VALIDATION ###############################################
        Vector<String> hasInput = new Vector<String>();
        // The same item collection is iterated twice. The first pass must finish before the
        // second, because the root search needs every outgoing target name.
        Collection<WorkflowItem> items = wf.getWorkflowItems();
        Iterator<WorkflowItem> iter = items.iterator();
        while (iter.hasNext()) {
            WorkflowItem item = iter.next();
            // An item's out name is the name of the item it leads to, so collecting these gives
            // the set of items something points at. A missing target is rewritten to "_exit", and
            // "_exit" is not added to the set.
            if (item.getOutName() != null) {
                hasInput.add(item.getOutName());
            } else {
                // fixing exit out
                item.setOutName("_exit");
            }
            if (item instanceof WorkflowItemCondition) {
                WorkflowItemCondition wic = (WorkflowItemCondition) item;
                // Condition items have a second branch, treated exactly like the main out name.
                if (wic.getAltOutName() != null) {
                    hasInput.add(wic.getAltOutName());
                } else {
                    // fixing exit out
                    wic.setAltOutName("_exit");
                }
            }
        }
        // ############## RROT REGION VALIDATION ####################################################
        Vector<WorkflowItem> founds = new Vector<WorkflowItem>();
        Iterator<WorkflowItem> iter1 = items.iterator();
        while (iter1.hasNext()) {
            WorkflowItem item = iter1.next();
            // A root is an item no other item targets. Example: a→b, b→(null): the set holds {b},
            // so only a is found and becomes root.
            if (!hasInput.contains(item.getName())) {
                founds.add(item);
            }
        }
        // Zero roots (e.g. a cycle a→b→a) and two or more roots are both rejected, so the root
        // name is only set when exactly one item is untargeted.
        if (founds.size() == 0) {
            throw new InvalideWorkflowException("Unable too find a root item");
        } else if (founds.size() > 1) {
            throw new InvalideWorkflowException("Multiples items without");
        }
        wf.setRootItemName(founds.get(0).getName());
    }


    /**
     * Clones a workflow (result=clone)
     *
     * @param other
     * @param name
     * @param objectName
     * @param copyHistory
     * @return
     */
    public static Workflow cloneWorkflow(Workflow other, String name, String objectName, boolean copyHistory) {
        // Loading the history item content happens before the copy step reads the history's XML.
        if (copyHistory) {
            other.getVersionHistory().loadItemsContent();
        }
        // The copy step sets name and object name from the source, and these are then overridden
        // below. A null objectName keeps the source's value.
        Workflow result = new Workflow(null, null);
        result.initWorkflowContent();
        WorkflowHelper.cloneWorkflow(other, result, copyHistory);
        result.setName(name);
        if (objectName == null) {
            result.setObjectName(other.getObjectName());
        } else {
            result.setObjectName(objectName);
        }
        return result;
    }

    /**
     * Copies fields from other into an existing result, which must already have workflow content,
     * since its getWorkflowContent() is dereferenced. The version history is replaced only when
     * copyHistory is true.
     */
    public static void cloneWorkflow(Workflow other, Workflow result, boolean copyHistory) {
        result.setName(other.getName());
        result.setObjectName(other.getObjectName());
        result.setIconId(other.getIconId());
        result.setDescription(other.getDescription());
        result.getWorkflowContent().setObfuscationOwner(other.getWorkflowContent().getObfuscationOwner());
        result.getWorkflowContent().setXmlContent(other.getWorkflowContent().getXmlContent());
        result.setVersion(other.getVersion());
        if (copyHistory) {
            result.setVersionHistory(VersionHistory.newWithXmlContent(other.getVersionHistory().getXmlContent()));
        }
        result.setAllowedOperations(other.getAllowedOperations());
        result.setReferenceTypes(other.getReferenceTypes());
    }

    /**
     * Returns false as soon as any token is in global state "running" or "waiting", and true when
     * none is. A RemoteException while listing tokens yields true, and a DunesServerException
     * yields false.
     */
    public static boolean canRemoveWorkflow(Workflow workflow) {
        try {
            Collection<WorkflowToken> all = workflow.getWorkflowTokens();
            Iterator<WorkflowToken> iter = all.iterator();
            while (iter.hasNext()) {
                WorkflowToken token = iter.next();
                if (token.getGlobalState().equals("running") ||
                        token.getGlobalState().equals("waiting")
                        ) {
                    return false;
                }
            }
            return true;
        } catch (java.rmi.RemoteException e) {
        	// should not occur here
        	IgnoredException.ignore(e);
            return true;
        } catch (DunesServerException e) {
        	// should not occur here
        	IgnoredException.ignore(e);
            return false;
        }

    }

    /**
     * Same token check and same exception results as canRemoveWorkflow.
     */
    public static boolean canEditWorkflow(Workflow workflow) {
        try {
            Collection<WorkflowToken> all = workflow.getWorkflowTokens();
            Iterator<WorkflowToken> iter = all.iterator();
            while (iter.hasNext()) {
                WorkflowToken token = iter.next();
                if (token.getGlobalState().equals("running") ||
                        token.getGlobalState().equals("waiting")
                        ) {
                    return false;
                }
            }
            return true;
        } catch (java.rmi.RemoteException e) {
        	// should not occur here
        	IgnoredException.ignore(e);
            return true;
        } catch (DunesServerException e) {
        	// should not occur here
        	IgnoredException.ignore(e);
            return false;
        }

    }


    /**
     * Walks from the workflow's category up through its parents, prepending each name, with " / "
     * between levels. Example: category Net under Lib gives "Lib / Net". A workflow without a
     * category yields "".
     */
    public static String getCategoryDisplay(Workflow w) {
        StringBuffer buffer = new StringBuffer("");
        WorkflowCategory cat = w.getWorkflowCategory();
        while (cat != null) {
            buffer.insert(0, cat.getName());
            cat = cat.getParentWorkflowCategory();
            if (cat != null) {
                buffer.insert(0, " / ");
            }
        }
        return buffer.toString();
    }
    
    /**
     * oldValue must be non-null, since its name is read for every item. newValue is used directly,
     * so a null newValue here would fail on the exception-binding rename; deletion goes through
     * deleteParameterBindings instead.
     */
    public static void changeParameterBindings(Workflow source, IParameter newValue, IParameter oldValue, Map<String, String> compositeTypeChanges) {

        List<WorkflowItem> items = source.getWorkflowItems();

        if (items != null) {
            for (WorkflowItem item : items) {
                Collection bindings = item.getInBinding();
                if (bindings != null) {
                    for (Object element : bindings) {
                        BindingElement be = (BindingElement)element;
                        remapBindingElement(be, oldValue, newValue, compositeTypeChanges);
                    }
                }
                bindings = item.getOutBinding();
                if (bindings != null) {
                    for (Object element : bindings) {
                        BindingElement be = (BindingElement)element;
                        remapBindingElement(be, oldValue, newValue, compositeTypeChanges);
                    }
                }
                
                // The exception binding is a plain variable name and is compared exactly, without
                // composite field splitting.
                if (oldValue.getName().equals(item.getExceptionBindingName())) {
                    item.setExceptionBindingName(newValue.getName());
                }

                // update generic condition items
                if (item instanceof WorkflowItemGenericCondition) {
                    WorkflowItemGenericCondition condItem = (WorkflowItemGenericCondition) item;
                    Collection<ConditionElement> conditions = condItem.getConditions();
                    // Only zero or one condition is accepted on a generic condition item; more
                    // throws before any condition is changed.
                    if (conditions != null && conditions.size() > 1) {
                        throw new RuntimeException("Unsupported number of conditions for a generic condition.");
                    }
                    if (conditions != null) {
                        for (ConditionElement el : conditions) {
                            if (el.getVariable() != null && el.getVariable().equals(oldValue.getName())) {
                                el.setVariable(newValue.getName());
                            }
                        }
                        // The script is regenerated whenever the conditions collection exists,
                        // even if no variable was renamed.
                        condItem.generateScript();
                    }
                }
                
            }
        }
    }
    
    /**
     * Splits path on "/" and walks down from the root categories, one segment per level. Example:
     * "A/B/wf" matches root A, then B among A's children. Then "wf" is not a category of B, so B's
     * workflows are searched. A matching workflow is returned at once, even if later segments
     * remain. Returns null when a segment matches neither, and otherwise the deepest category.
     */
    public static Object getWorkflowOrCategoryForPath(String path, IVSOFactory factory) throws RemoteException, DunesServerException {
		String[] split = path.split("/");
		Collection<WorkflowCategory> children = factory.getRootWorkflowCategorys();
		WorkflowCategory retCat = null;
		for (String catName : split) {
			boolean found = false;
			for (WorkflowCategory cat : children) {
				if (cat.getName().equals(catName)) {
					found = true;
					children = cat.getWorkflowCategorys();
					retCat = cat;
					break;
				}
			}
			if (!found) {
				// could also be the workflow itself
				Collection<Workflow> wfs = factory.getWorkflows(retCat);
				for (Workflow wf: wfs) {
					if (wf.getName().equals(catName)) {
						return wf;
					}
				}
				return null;
			}
		}
    	return retCat;
    }
    
    /**
     * A composite field reference is split so that only its variable part is compared with
     * oldValue's name. When it matches and newValue is given, the export name is rewritten and the
     * binding type set to newValue's type. When newValue is null, the export name is cleared.
     */
    public static void remapBindingElement(BindingElement be, IParameter oldValue, IParameter newValue, Map<String, String> compositeTypeChanges) {
        String exportVarName = be.getExportName();
        String fieldName = null;
        if (Type.isCompositeTypeFieldReference(exportVarName)) {
            fieldName = Type.fieldNameFromCompositeTypeFieldReference(exportVarName);
            exportVarName = Type.varReferenceFromCompositeTypeFieldReference(exportVarName);
        }
        if (exportVarName != null && exportVarName.equals(oldValue.getName())) {
            if (newValue != null) {
                if (fieldName != null) {
                    // The field reference is rebuilt under the new variable name. This can produce
                    // null when the field has no entry in the change map.
                    be.setExportName(recalculateFieldReference(newValue, compositeTypeChanges, fieldName));
                } else {
                    be.setExportName(newValue.getName());
                }
                be.setType(newValue.getType());
            } else {
                // variable was deleted
                be.setExportName(null);
            }
        }
    }

    private static String recalculateFieldReference(IParameter newValue, Map<String, String> compositeTypeChanges, String fieldName) {
        // With no change map the field name is kept. With a map, the field's new name is looked
        // up, and a field absent from the map gives null, so the caller clears that export name.
        String newFieldName = (compositeTypeChanges != null) ? compositeTypeChanges.get(fieldName) : fieldName;
        if (newFieldName != null) {
            return Type.toFieldReference(newValue.getName(), newFieldName);
        }
        return null;
    }

    public static List<Workflow> getWorkflowForObjectType(IVSOFactoryClient factory, String objectType) throws RemoteException, DunesServerException {
        // Matches workflows whose referenceTypes contain the type in parentheses. Example:
        // objectType "Foo" gives the pattern "*(Foo)*".
        QueryExpressionLike queryExp = new QueryExpressionLike("referenceTypes", "*(" + objectType + ")*");
        DunesQueryResult result = null;
        result = factory.findForQuery("Workflow", new DunesQuery(queryExp));
        List<Workflow> elements = result.getElements();
        return elements;
    }

    /**
     * Maps each item name to the in bindings that refer to param. Items with no such binding are
     * left out, so an empty map means no references.
     */
    public static Map<String, List<BindingElement>> computeInBindigsForParameter(IParameter param, Workflow source) {
        
        Map<String, List<BindingElement>> resultBindings = new HashMap<String, List<BindingElement>>();
        List<WorkflowItem> items = source.getWorkflowItems();
        if (items != null) {
            for (WorkflowItem item : items) {
                List<BindingElement> bindings = bindingsForParameter(param, item.getInBinding());
                if (bindings.size() > 0) {
                    resultBindings.put(item.getName(), bindings);
                }
            }            
        }
        return resultBindings;
    }

    /**
     * Same as the in-binding version, over out bindings.
     */
    public static Map<String, List<BindingElement>> computeOutBindigsForParameter(IParameter param, Workflow source) {
        
        Map<String, List<BindingElement>> resultBindings = new HashMap<String, List<BindingElement>>();
        List<WorkflowItem> items = source.getWorkflowItems();
        if (items != null) {
            for (WorkflowItem item : items) {
                List<BindingElement> bindings = bindingsForParameter(param, item.getOutBinding());
                if (bindings.size() > 0) {
                    resultBindings.put(item.getName(), bindings);
                }
            }            
        }
        return resultBindings;
    }

    /**
     * Maps item name to its exception binding name when that name refers to param, composite field
     * references included.
     */
    public static Map<String, String> computeExceptionBindingsForParameter(IParameter param, Workflow source) {
    	Map<String, String> result = new HashMap<String, String>();
        List<WorkflowItem> items = source.getWorkflowItems();
        if (items != null) {
            for (WorkflowItem item : items) {
            	if (isReferingParameter(item.getExceptionBindingName(), param)) {
                    result.put(item.getName(), item.getExceptionBindingName());
            	}
            }            
        }
        return result;
    }

    private static List<BindingElement> bindingsForParameter(IParameter param, Collection<BindingElement> bindings) {
        List<BindingElement> itemBindings = new ArrayList<BindingElement>();
        if (bindings != null) {
            for (BindingElement be : bindings) {
                if (isReferingParameter(be, param)) {
                    // The list holds results of clone(), not the workflow's own binding objects.
                    itemBindings.add((BindingElement)be.clone());
                }
            }            
        }
		return itemBindings;
    }

    private static boolean isReferingParameter(String exportName, IParameter param) {
        if (Type.isCompositeTypeFieldReference(exportName)) {
        	exportName = Type.varReferenceFromCompositeTypeFieldReference(exportName);
        }
		// A null export name never matches.
		return (exportName != null)&& exportName.equals(param.getName());
    }
    
    private static boolean isReferingParameter(BindingElement be, IParameter param) {
        return isReferingParameter(be.getExportName(), param);
    }

	/**
	 * Passing a null new value and a null change map to remapBindingElement clears every matching
	 * export name. A matching exception binding is set to null.
	 */
	public static void deleteParameterBindings(Workflow source, IParameter deletedValue) {
        List<WorkflowItem> items = source.getWorkflowItems();

        if (items != null) {
            for (WorkflowItem item : items) {
                Collection<BindingElement> bindings = item.getInBinding();
                if (bindings != null) {
                    for (BindingElement be : bindings) {
                        remapBindingElement(be, deletedValue, null, null);
                    }
                }
                bindings = item.getOutBinding();
                if (bindings != null) {
                    for (Object element : bindings) {
                        BindingElement be = (BindingElement)element;
                        remapBindingElement(be, deletedValue, null, null);
                    }
                }
                if (deletedValue.getName().equals(item.getExceptionBindingName())) {
                    item.setExceptionBindingName(null);
                }
            }
        }		
	}    
}

/*
 * Binds a presentation entry to a parameter, which may be unmapped, and checks values against the
 * entry's type qualifiers. Validation looks up each qualifier by name in the default
 * TypeQualifierFactory. Every exception a qualifier throws becomes a ParameterValidationProblem,
 * and null is reported when nothing failed. When a parameter changes, the entry takes the new name
 * and type and rewrites its OGNL qualifier contents. Title and description fall back on the
 * parameter name when no mapped parameter or text is present.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.OgnlParameterChangeHelper;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierFactory;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.ObjectCompare;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.LoggerFactory;

public class PresentationParameter extends PresentationElement implements Cloneable {

    /**
     * Null while the entry is unmapped; getTitle, getDescription and getPresentationType then use
     * the name or return null.
     */
    private IParameter m_parameter;
    private String parameterName;
    /**
     * Explicit description; null or empty means the description is derived.
     */
    private String descrption;

    /**
     * for not mapped Parameters
     */
    @Override
    public String getTitle() {
        // Example: a mapped parameter of type "string" named "x" gives "(string) x"; an unmapped
        // entry named "x" gives "<x>".
        if (m_parameter != null) {
            return "(" + m_parameter.getType() + ") " + m_parameter.getName();
        } else {
            return "<" + getParameterName() + ">";
        }
    }

    @Override
    public String getDescription() {
        // Fallback order is own text, then the mapped parameter's description, then the parameter
        // name; an empty string counts as absent at each step.
        String ret = descrption;
        if (ret == null || ret.length() == 0) {
            if (m_parameter != null) {
                ret = m_parameter.getDescription();
            }
            if (ret == null || ret.length() == 0) {
                ret = getParameterName();
            }
        }
        return ret;
    }

    /**
     * Stores only the override, so getDescription may still return a derived value after null or
     * "" is set.
     */
    @Override
    public void setDescription(String val) {
        descrption = val;
    }

    public IParameter getParameter() {
        return m_parameter;
    }

    public void setParameter(IParameter p) {
        m_parameter = p;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public boolean isParameterNamed(String parameterName) {
        return ObjectCompare.equals(this.parameterName, parameterName);
    }

    @Override
    public Object clone() {

        // The clone refers to the same mapped parameter object as the original.
        PresentationParameter clone = new PresentationParameter();
        clone.parameterName = parameterName;
        clone.descrption = descrption;
        clone.m_parameter = m_parameter;
        clone.copyQualifierFrom(this);

        return clone;
    }

    /**
     * Runs every qualifier of this entry. A qualifier the factory does not know is logged and
     * skipped instead of failing validation. Returns null, not an empty collection, when no
     * problem was found.
     */
    public Collection<ParameterValidationProblem> validate(Object internalValue, IObjectFactory factory,
            Map<String, ?> ognlMap) {

        List<ParameterValidationProblem> errors = new Vector<ParameterValidationProblem>();
        for (TypeQualifierValue qualifierValue : getTypeQualifierValues()) {
            TypeQualifier qualifier = TypeQualifierFactory.getDefaultFactory().getTypeQualifier(qualifierValue.getName());
            if (qualifier != null) {
                List<ParameterValidationProblem> problems = validateQualifier(internalValue, factory, ognlMap, qualifierValue,
                        qualifier);
                if (problems != null) {
                    errors.addAll(problems);
                }
            } else {
                LoggerFactory.getLogger(getClass()).warn(
                        "Qualifier '" + qualifierValue.getName() + "' not installed in the system, you may be using an old server version.");
            }
        }

        if (errors.size() == 0) {
            return null;
        } else {
            return errors;
        }
    }

    /**
     * Like the other validate, but only qualifiers whose name equals typeQualifier run, and
     * unknown ones are skipped without logging. A typeQualifier that matches nothing gives null.
     */
    public Collection<ParameterValidationProblem> validate(Object internalValue, IObjectFactory factory,
            Map<String, ?> ognlMap, String typeQualifier) {
        List<ParameterValidationProblem> errors = new ArrayList<ParameterValidationProblem>();

        for (TypeQualifierValue qualifierValue : getTypeQualifierValues()) {
            TypeQualifier qualifier = TypeQualifierFactory.getDefaultFactory().getTypeQualifier(qualifierValue.getName());
            if (qualifier != null && qualifier.getName().equals(typeQualifier)) {
                List<ParameterValidationProblem> problems = validateQualifier(internalValue, factory, ognlMap, qualifierValue,
                        qualifier);
                if (problems != null) {
                    errors.addAll(problems);
                }
            }
        }

        if (errors.size() == 0) {
            return null;
        } else {
            return errors;
        }
    }

    /**
     * Turns any exception from the qualifier into one problem tagged with the parameter and
     * qualifier names, so the list holds zero or one entries and is never null.
     */
    private List<ParameterValidationProblem> validateQualifier(Object internalValue, IObjectFactory factory,
            Map<String, ?> ognlMap, TypeQualifierValue qualifierValue, TypeQualifier qualifier) {
        List<ParameterValidationProblem> errors = new ArrayList<ParameterValidationProblem>();
        try {
            qualifier.validateObject(qualifierValue, m_parameter, internalValue, factory, ognlMap);
        } catch (TypeQualifierValidationException ex) {
            String message = ex.getText();
            String description = ex.getDescription();
            errors.add(new ParameterValidationProblem(message, description, parameterName, qualifier.getName()));
        } catch (Exception ex) {
            String message = ex.getMessage();
            String description = ex.getMessage();
            errors.add(new ParameterValidationProblem(message, description, parameterName, qualifier.getName()));
        }
        return errors;
    }

    @Override
    public String getPresentationType() {
        if (getParameter() != null) {
            return getParameter().getType();
        } else {
            return null;
        }
    }

    /**
     * The first part runs only when parameter equals the mapped one; the OGNL rewrite after it
     * runs on every call. parameter must not be null, since equals is called on it.
     */
    @Override
    public void parameterHasChanged(IParameter oldValue, IParameter parameter) {
        if (parameter.equals(getParameter())) {
            setParameterName(parameter.getName());

            // need to remove unavailable qualifiers
            Vector<TypeQualifierValue> tqvs = getTypeQualifierValues();

            Iterator<TypeQualifierValue> iter = tqvs.iterator();
            while (iter.hasNext()) {

                TypeQualifierValue tqv = iter.next();
                TypeQualifier tq = tqv.getTypeQualifier();

                // Qualifiers are kept by name: each one is removed unless a qualifier with the
                // same name is available for the new type.
                TypeQualifier[] available = TypeConverter.getSharedConverter().getAvailableTypeQualifierForType(
                        parameter.getType());

                boolean removeIt = true;
                for (TypeQualifier qualifier : available) {
                    if (qualifier.getName().equals(tq.getName())) {
                        removeIt = false;
                        break;
                    }
                }
                if (removeIt) {
                    // Removing through the iterator lets the loop go on over the same vector.
                    iter.remove();
                } else {
                    // A kept qualifier gets the editor type its qualifier reports for the new
                    // parameter type.
                    String newType = tq.getEditorType(parameter.getType());
                    tqv.setType(newType);
                }
            }

        }
        // replace in ognl where needed
        Vector<TypeQualifierValue> tqvs = getTypeQualifierValues();
        Iterator<TypeQualifierValue> iter = tqvs.iterator();

        while (iter.hasNext()) {
            TypeQualifierValue tqv = iter.next();
            // Each OGNL content is rewritten from oldValue to parameter, also for entries mapped
            // to another parameter.
            if ("ognl".equals(tqv.getKind())) {
                // TODO test whether this is correct for all contexts using #
                String newContent = OgnlParameterChangeHelper.computeStringForParameterChange(tqv.getContentValue(), oldValue,
                        parameter, true);
                tqv.setContentValue(newContent);
            }
        }
    }

}

/*
 * Finds presentation elements that reference a parameter written as "#name", either in their
 * descriptions or in their type qualifier values, and walks the element tree to apply a reflective
 * method to each element. Both searches recurse depth-first through PresentationGroup children,
 * passing one shared Result that collects the matches and holds the restriction state of the value
 * search. containsReference performs the actual text match. hasParameterReference adapts qualifier
 * values for it, and computeQualifierValueInputFields runs that adapter over a list of names.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQNotVisibleEditor;
import ch.dunes.model.type.qualifier.TQVisibleEditor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PresentationHelper {

    /**
     * BEFORE means qualifier values are not yet collected; START_FROM_NOW means each visited
     * element's qualifier values are checked.
     */
    private enum Restriction {
        BEFORE, START_FROM_NOW
    };

    /**
     * One instance is shared by a whole recursive search, so restriction changes made deep in the
     * tree affect every element visited afterwards.
     */
    private static class Result {
        public Restriction restriction;
        public boolean isForWebform = false;
        public ArrayList<PresentationElement> elements = new ArrayList<PresentationElement>();
    }

    public static ArrayList<PresentationElement> findAllPresentationDescriptionsUsingParameter(Presentation presentation,
            String parameterName, boolean isForWebform) {
        List<PresentationElement> elements = presentation.getElements();
        Result result = new Result();
        result.restriction = Restriction.BEFORE;
        result.isForWebform = isForWebform;
        for (PresentationElement el : elements) {
            getElementsUsingParameterInDescriptionExpression(el, parameterName, result);
        }
        // The presentation itself is checked after its elements, so when it matches it is the last
        // entry in the returned list.
        if (containsReference(presentation.getDescription(), parameterName)) {
            result.elements.add(presentation);
        }
        return result.elements;
    }

    private static void getElementsUsingParameterInDescriptionExpression(PresentationElement element, String parameterName,
            Result result) {
        // An element is added before its children are searched, so the result is in pre-order.
        if (containsReference(element.getDescription(), parameterName)) {
            result.elements.add(element);
        }
        if (element instanceof PresentationGroup) {
            for (PresentationElement el : ((PresentationGroup) element).getElements()) {
                getElementsUsingParameterInDescriptionExpression(el, parameterName, result);
            }
        }
    }

    public static List<PresentationElement> findAllPresentationElementsUsingParameter(Presentation presentation,
            String parameterName, boolean isForWebform) {
        List<PresentationElement> elements = presentation.getElements();
        Result result = new Result();
        result.restriction = Restriction.START_FROM_NOW;
        result.isForWebform = isForWebform;
        for (PresentationElement el : elements) {
            getElementsUsingParameterInValueExpression(el, parameterName, result);
        }
        return result.elements;
    }

    private static void getElementsUsingParameterInValueExpression(PresentationElement element, String parameterName,
            Result result) {
        // The break below adds an element once, even if several of its qualifier values reference
        // the parameter.
        if (result.restriction == Restriction.START_FROM_NOW) {
            for (TypeQualifierValue tqv : element.getTypeQualifierValues()) {
                if (hasParameterReference(parameterName, tqv, result.isForWebform)) {
                    result.elements.add(element);
                    break;
                }
            }
        }

        if (element instanceof PresentationGroup) {
            for (PresentationElement el : ((PresentationGroup) element).getElements()) {
                getElementsUsingParameterInValueExpression(el, parameterName, result);
            }
        }

        // In a BEFORE search, a parameter with this name switches the state so that only elements
        // visited after it are collected; its own group children have already been visited by this
        // point.
        if (element instanceof PresentationParameter && result.restriction == Restriction.BEFORE) {
            if (((PresentationParameter) element).isParameterNamed(parameterName)) {
                result.restriction = Restriction.START_FROM_NOW;
            }

        }
    }

    public static boolean hasParameterReference(String parameterName, TypeQualifierValue tqv) {
        return hasParameterReference(parameterName, tqv, false);
    }

    public static boolean hasParameterReference(String parameterName, TypeQualifierValue tqv, boolean isWebForm) {
        // Qualifier values are searched as expressions only when their kind is "ognl"; a null kind
        // skips this block.
        if (tqv.getKind() != null && tqv.getKind().equals("ognl")) {
            // for Web forms we need to skip the validators
            if (isWebForm) {
                // For web forms an ognl validator returns false at once, so the editor check below
                // is never reached for it.
                if (tqv.getTypeQualifier().isValidator()) {
                    return false;
                }
            }
            if (containsReference(tqv.getContentValue(), parameterName)) {
                return true;
            }
        }
        // Editor content is a bare name with an optional path: it is cut at the first '/' and
        // prefixed with '#'. For example, "myref/id" becomes "#myref", which matches the parameter
        // "myref".
        if (tqv.getTypeQualifier() instanceof TQNotVisibleEditor
                || tqv.getTypeQualifier() instanceof TQVisibleEditor) {
            String content = tqv.getContentValue();
            if (content != null && content.indexOf('/') != -1) {
                content = content.substring(0, content.indexOf('/'));
            }
            if (content != null && !content.startsWith("#")) {
                content = "#" + content;
            }
            if (containsReference(content, parameterName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test if a value contains '#' sign followed by the reference and then
     * a non-word character or the end of the string
     * @param value
     * @param reference
     * @return ref is present in value [true/false]
     */
    public static boolean containsReference(String value, String reference) {
        if(value == null) {
            return false;
        }
        String ref = "#" + reference;
        // Each occurrence is tested in turn. In "#myref.id", the hit at 0 is followed by '.', a
        // non-word character, so the result is true. In "here#myreference.id", the hit is followed
        // by 'e', and the next search from pos+1 finds nothing, so the result is false.
        int pos = value.indexOf(ref);
        while(pos > -1) {
            int posFollowingChar = pos + ref.length();
            // Each occurrence is checked in turn: "#myrefX #myref" yields true at the second hit.
            if(value.length() > posFollowingChar) {
                if(value.substring(posFollowingChar, posFollowingChar + 1).matches("\\W")) {
                    return true;
                }
                pos = value.indexOf(ref, pos + 1);
                continue;
            }
            // The reference runs to the end of the string, which counts as a match.
            return true;
        }
        return false;
    }
    
    /**
     * This regex form requires the whole value to match, with the reference inserted into the
     * pattern as-is. Unlike containsReference, it has no null check.
     */
    private static boolean containsReference_(String value, String reference) {
        Pattern pattern = Pattern.compile(".*(#" +reference+ ")(\\W+.*|$)");
        Matcher matcher = pattern.matcher(value);
        return matcher.matches(); 
    }


    /**
     * Checks each sample against its expected answer 10000 times, prints any mismatches to
     * standard error and prints the elapsed milliseconds.
     */
    public static void main(String args[]) {
        String ref = "myref";
        String[] values = new String[] { "#myref.id", "here#myreference.id", "#myref", " #myref ", "@myref", "#nothing",
                "here#myref.id", "xxx_#myref_.id" };
        boolean[] answ = new boolean[] { true, false, true, true, false, false, true, false };
        Calendar start = Calendar.getInstance();
        for(int j=0; j<10000; j++) {
        for (int i = 0; i < values.length; i++) {
            if (containsReference(values[i], ref) != answ [i]) {
                System.err.print("Error: '" + values[i] + "' should be "+ answ[i] + "\n");
            }
        }
        }
        Calendar stop = Calendar.getInstance();
        long elapsed = stop.getTimeInMillis() - start.getTimeInMillis();
        System.out.print(elapsed);
    }

    /**
     * func is invoked on context with one element argument, first for the presentation and then
     * for every nested element. Reflection exceptions propagate to the caller.
     */
    public static void applyOnAllPresentationElements(Presentation presentation, Object context, Method func)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        applyOnPresentationElement(presentation, context, func);
    }

    public static Set<String> computeQualifierValueInputFields(List<String> parameterNames,
            TypeQualifierValue typeQualifierValue) {
        // Returns null for a null qualifier value and an empty set when no name matches. Matching
        // uses the non-web-form rules, so validators are not skipped.
        if (typeQualifierValue != null) {
            Set<String> inputFields = new HashSet<String>();
            for (String parameterName : parameterNames) {
                if (hasParameterReference(parameterName, typeQualifierValue)) {
                    inputFields.add(parameterName);
                }
            }
            return inputFields;
        }
        return null;
    }

    private static void applyOnPresentationElement(PresentationElement element, Object context, Method func)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The parent is processed before its children, matching the pre-order of the searches
        // above.
        func.invoke(context, element);
        if (element instanceof PresentationGroup) {
            List<PresentationElement> elements = ((PresentationGroup) element).getElements();
            for (PresentationElement subelement : elements) {
                applyOnPresentationElement(subelement, context, func);
            }
        }
    }

}

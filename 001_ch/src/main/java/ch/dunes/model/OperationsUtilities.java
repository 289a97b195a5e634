package ch.dunes.model;

import java.util.HashSet;

/**
<ul>
<li>v : see, read</li>
<li>e : edit, modify, write</li>
<li>f : export, forward</li>
<li>vef : all (default)</li>
</ul>
*/
public class OperationsUtilities
{
    /** Operations
     */
    public static final char OP_VIEW = 'v';
    public static final char OP_EDIT = 'e';
    public static final char OP_FORWARD = 'f';
    /**
     * Gives "vef".
     */
    public static final String OP_ALL = "" + OP_VIEW + OP_EDIT + OP_FORWARD;

    /**
     * When true, a null operations string allows every operation.
     */
    public static final boolean NULL_ALLOWS_ALL = true;


    private OperationsUtilities()
    {
    }


    /**
     * Check the allowed encoded operations and find if the 'operation' is
     * allowed.
     * @param allowedOperations
     * @param operation
     * @return true if the param 'operations' is allowed to the current
     *         operation.
     */
    public static boolean isOperationAllowed(String allowedOperations,
        char operation)
    {
        // A null string means no restriction was set, so with the flag on every operation is
        // allowed.
        if (allowedOperations == null)
        {
            if (NULL_ALLOWS_ALL)
                return true;
            else
                return false;
        }
        else
            return allowedOperations.indexOf(operation) != -1;
    }


    public static String addOperation(String allowedOperations,
        char operation)
    {
        if (allowedOperations == null)
        {
            // Null already means all operations, so adding one returns null unchanged.
            if (NULL_ALLOWS_ALL)
                return null;
            else
                allowedOperations = "";
        }

        if (allowedOperations.indexOf(operation) == -1)
            allowedOperations += operation;

        return allowedOperations;
    }


    /**
     * @param allowedOperations
     * @param operation
     * @return if the operation was not contained that return the same string
     *         else return the list without retrieved operation.
     * @deprecated use rather restrictAllowedOperations(), it is clearer.
     */
    @Deprecated
    public static String removeOperation(String allowedOperations,
        char operation)
    {
        if (allowedOperations != null)
        {
            int i = allowedOperations.indexOf(operation);
            if (i != -1)
            {
                // replaceFirst treats its first argument as a regex; with the three letters in use
                // this is a literal match.
                allowedOperations = allowedOperations.replaceFirst(
                    operation + "", "");
            }
            // else, can't remove what was not there.
        }
        else
        {
            if (NULL_ALLOWS_ALL)
            {
                // Null means all operations, so removing 'e' gives "vf".
                allowedOperations = OP_ALL.replaceFirst(operation + "", "");
            }
        }

        return allowedOperations;
    }


    public static boolean isObfuscated(IOperationsVerifier ov)
    {
        if (ov != null)
        {
            String allowed = ov.getAllowedOperations();
            // Lowercases before checking, so 'V' also counts as view.
            if (allowed != null)
                return allowed.toLowerCase().indexOf(OP_VIEW) == -1;

            // also means obfuscated but the "no permissions" should
            // have been taken in NULL_ALLOWS_ALL
            return false;
        }
        else
            return false;
    }


    public static boolean isEditable(IOperationsVerifier ov)
    {
        if (ov != null)
        {
            String allowed = ov.getAllowedOperations();
            if (allowed != null)
                return allowed.toLowerCase().indexOf(OP_EDIT) != -1;

            // else means no permissions was loaded on the bean, but
            // this has already been taken into account. However to
            // more verbose is better to use the flag
            if (NULL_ALLOWS_ALL)
                return true;
                else
                    return false;
        }
        else
            return false;
    }


    public static boolean isExportable(IOperationsVerifier ov)
    {
        //forwardable and visible are two different operations
        // but forwardable relies on visible !
        if (ov != null)
        {
            String allowed = ov.getAllowedOperations();
            if (allowed != null)
            {
                // Export needs both 'f' and 'v'; for example "fe" gives false.
                return (allowed.toLowerCase().indexOf(OP_FORWARD) != -1) &&
                       (allowed.toLowerCase().indexOf(OP_VIEW) != -1);
            }
            else
                return true;
        }
        else
            return false;
    }


    public static String restrictAllowedOperations
        (String baseOp, String restrictedOp)
    {
        // Null means unrestricted, so the other argument wins; both null gives null.
        if (baseOp == null)
            return restrictedOp;
        if (restrictedOp == null)
            return baseOp;

        // keep only the operations present in both
        HashSet<Character> op1 = new HashSet();
        HashSet<Character> op2 = new HashSet();

        for (int i = 0; i < baseOp.length(); i++)
            op1.add(baseOp.charAt(i));

        for (int i = 0; i < restrictedOp.length(); i++)
            op2.add(restrictedOp.charAt(i));

        op1.retainAll(op2);

        String restricted = "";
        // HashSet order is not defined, so the result may be "ev" rather than "ve"; compare by
        // contents, not as strings.
        for (Character ch1 : op1)
            restricted += ch1;

        return restricted;
    }


    public static void main(String[] args)
    {
        String s2 = "";
        s2 = addOperation(s2, OP_EDIT);
        s2 = addOperation(s2, OP_FORWARD);
        System.out.println("1) " + s2);
        s2 = removeOperation(s2, OP_EDIT);
        System.out.println("2) " + s2);
    }


    /**
     * Return the allowed operations, or all operations when none are set.
     * @param ov
     * @return
     */
    public static String getDisplayableRgihts(IOperationsVerifier ov)
    {
        // Throws NullPointerException when ov is null, unlike the is* methods, which return false.
        String rights = ov.getAllowedOperations();
        
        if (rights != null)
        {
            return rights;
        }
        else
            return OP_ALL;
    }
}

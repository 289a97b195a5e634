/*
 * Turns one workflow condition (variable, type, comparator code, comparison value) into a script
 * boolean expression and binds the tested variable into the workflow. The static label and arity
 * tables expose, per type, the comparator choices, whose position in the array is the numeric code
 * that createScriptComparisonValue switches on. getScriptComparison feeds the instance's fields
 * into that static builder. The remaining Bindable methods expose the variable as the bind
 * variable under the fixed name "result", while createAlwaysTrueCondition, isAlwaysTrueCondition
 * and isEmpty recognise the special unconditional case.
 */
package ch.dunes.model.workflow;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.type.Type;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.StringUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Representation of a condition.
 * 
 * 
 */
public class ConditionElement implements Bindable, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Comparator codes are decimal strings parsed to an int by createScriptComparisonValue, and a
   * code's meaning depends on the type, so "6" means "smaller or equals" for numbers but yields
   * "(true)" for booleans.
   */
  public static final String CMP_EQUAL = "0";
  public static final String CMP_NOT_EQUAL = "1";

  public static final String CMP_GREATER = "2";
  public static final String CMP_GREATER_OR_EQUAL = "5";
  public static final String CMP_SMALLER = "3";
  public static final String CMP_SMALLER_OR_EQUAL = "6";

  /**
   * createAlwaysTrueCondition pairs this code with type "boolean", where the boolean branch of
   * createScriptComparisonValue turns it into "(true)".
   */
  public static final String CMP_NO_ARG_ALWAYS_TRUE = "6";
  public static final String CMP_NO_ARG_ALWAYS_FALSE = "7";

  /**
   * Method name written into enum-type scripts, called on the variable with the comparator string
   * as its argument.
   */
  public static final String TO_FINDER_RESULT_METHOD = "_finderResultAttribute";

  private String variable;
  private String type;
  private String comparator;
  private String comparison;
  private String label;
  /**
   * Starts at Integer.MIN_VALUE until setId is called; clone copies it but apply leaves it
   * untouched.
   */
  private int id = Integer.MIN_VALUE;

  /**
   * Each label array runs parallel to the arity array after it: label i has arity i, and i is the
   * comparator code the script builder expects. Arity 1 means only the variable is used, with no
   * comparison value.
   */
  private static final String _stringComparators[] = { "equals", "contains", "match", "is defined" };
  private static final int _stringComparatorArities[] = { 2, 2, 2, 1 };
  private static final String _numberComparators[] = { "equals", "different", "greater",
      "smaller", "is defined", "greater or equals", "smaller or equals" };
  private static final int _numberComparatorArities[] = { 2, 2, 2, 2, 1, 2, 2 };

  private static final String _dateComparators[] = { "same day", "different", "before", "after",
      "is defined" };
  private static final int _dateComparatorArities[] = { 2, 2, 2, 2, 1 };

  private static final String _booleanComparators[] = { "is true", "is false" };
  private static final int _booleanComparatorArities[] = { 1, 1 };

  private static final String _objectComparators[] = { "is defined" };
  private static final int _objectComparatorArities[] = { 1 };

  private static final String _taskComparators[] = { "state is", "is defined" };
  private static final int _taskComparatorArities[] = { 2, 1 };

  /**
   * Returns the comparator labels available for the given type.
   */
  public static String[] getPossibleComparison(String type) {
    // A null type yields a single empty label, matching the single arity 0 from
    // getPossibleArities.
    if (type == null) {
      return new String[] { "" };
    }
    if (type.equalsIgnoreCase("string")) {
      return _stringComparators;
    }
    if (type.equalsIgnoreCase("path")) {
      return _stringComparators;
    }
    if (type.equalsIgnoreCase("date")) {
      return _dateComparators;
    }
    if (type.equalsIgnoreCase("number")) {
      return _numberComparators;
    }
    if (type.equalsIgnoreCase("boolean")) {
      return _booleanComparators;
    }
    if (type.equalsIgnoreCase("Task")) {
      return _taskComparators;
    }

    // Any other type, including enum types containing ':', gets only "is defined"; the shared
    // static array itself is returned, not a copy.
    return _objectComparators;
  }

  public static int[] getPossibleArities(String type) {
    if (type == null) {
      return new int[] { 0 };
    }
    if (type.equalsIgnoreCase("string")) {
      return _stringComparatorArities;
    }
    if (type.equalsIgnoreCase("path")) {
      return _stringComparatorArities;
    }
    if (type.equalsIgnoreCase("date")) {
      return _dateComparatorArities;
    }
    if (type.equalsIgnoreCase("number")) {
      return _numberComparatorArities;
    }
    if (type.equalsIgnoreCase("boolean")) {
      return _booleanComparatorArities;
    }
    if (type.equalsIgnoreCase("Task")) {
      return _taskComparatorArities;
    }
    return _objectComparatorArities;
  }



  /**
   * Builds the script text by string concatenation; variable and comparison value are inserted
   * verbatim, and string-like values are wrapped in double quotes. A null variable or null type
   * yields "true", and an unknown or missing code yields "false" for the typed branches.
   */
  public static String createScriptComparisonValue(String variable, String type,
      String strCmpType, String comparisonValue) {
    String script = null;
    if (variable != null) {
      // Stays -1 when strCmpType has no text or fails to parse, which sends each typed switch to
      // its default.
      int cmpType = -1;
      try {
        if(StringUtil.hasText( strCmpType )) {
          cmpType = Integer.parseInt(strCmpType);
        }
      } catch (Exception ex) {
        IgnoredException.ignore(ex);
      }


      String cmpValue = comparisonValue;

      if (type == null) {
        script = "true";
      } else if (type.equalsIgnoreCase("string")) {
        switch (cmpType) {
        case 0: // "equals"
          // Example: variable "name", code "0", value "abc" gives (name == "abc").
          script = "(" + variable + " " + "==" + " \"" + cmpValue + "\")";
          break;
        case 1: // "contains"
          script =
            "(" + variable + "." + "indexOf(" + " \"" + cmpValue + "\" ) != -1)";
          break;
        case 2: // "match"
          script =
            "(" + variable + "." + "match(" + " \"" + cmpValue + "\" ) != null)";
          break;
        case 3: // "is defined"
          script = "(" + variable + " " + "!= null)";
          break;

        // Arity-1 codes ignore cmpValue, so "is defined" works even when no comparison value was
        // set.
        case -1: // "no comparison type given"
        default:
          script = "false";
          break;
        }
      } else if (type.equalsIgnoreCase("path")) {
        // Path offers the string labels, so this switch uses the same indexes as the string one.
        switch (cmpType) {
        case 0: // "equals"
          script = "(" + variable + " " + "==" + " \"" + cmpValue + "\")";
          break;
        case 1: // "contains"
          script =
            "(" + variable + "." + "indexOf(" + " \"" + cmpValue + "\" ) != -1)";
          break;
        case 2: // "match"
          script =
            "(" + variable + "." + "match(" + " \"" + cmpValue + "\" ) != null)";
          break;
        case 3: // "is defined"
          script = "(" + variable + " " + "!= null)";
          break;

        case -1: // "no comparison type given"
        default:
          script = "false";
          break;
        }
      } else if (type.equalsIgnoreCase("number")) {
        switch (cmpType) {
        case 0: // "equals"
          // Example: variable "count", code "2", value "5" gives (count > 5); number values are
          // not quoted.
          script = "(" + variable + " " + "==" + " " + cmpValue + ")";
          break;
        case 1: // "different"
          script = "(" + variable + " " + "!=" + " " + cmpValue + ")";
          break;
        case 2: // "greater"
          script = "(" + variable + " " + ">" + " " + cmpValue + ")";
          break;
        case 3: // "smaller"
          script = "(" + variable + " " + "<" + " " + cmpValue + ")";
          break;
        case 4: // "is defined"
          script = "(" + variable + " " + "!= null)";
          break;
        case 5: // "greater|equals"
          script = "(" + variable + " " + ">=" + " " + cmpValue + ")";
          break;
        case 6: // "smaller|equals"
          script = "(" + variable + " " + "<=" + " " + cmpValue + ")";
          break;
        case -1: // "no comparison type given"
        default:
          script = "false";
          break;
        }

      } else if (type.equalsIgnoreCase("date")) {
        Date d;
        // If the value cannot be converted to a Date, the exception is swallowed and time stays 0,
        // so the script compares against epoch 0.
        long time = 0;
        try {
          d = (Date) TypeConverter.getSharedConverter().toObject("date", cmpValue, null);
          time = d.getTime();
        } catch (Exception e) {
          IgnoredException.ignore(e);
        }
        // Truncates the parsed instant to midnight in the default time zone; with UTC and time 0,
        // dayStart is 0 and dayEnd is 86400000.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long dayStart = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 1);
        long dayEnd = day.getTimeInMillis();

        // Only "same day" uses the day window; "different", "before" and "after" compare the exact
        // millisecond value.
        switch (cmpType) {
        case 0: // "equals"
          script = "((" + variable + "." + "getTime() >= " + dayStart + ") && (" + variable + "."
            + "getTime() < " + dayEnd + "))";
          break;
        case 1: // "different"
          script = "(" + variable + "." + "getTime() != " + time + ")";
          break;
        case 2: // "before"
          script = "(" + variable + "." + "getTime() < " + time + ")";
          break;
        case 3: // "after"
          script = "(" + variable + "." + "getTime() > " + time + ")";
          break;
        case 4: // "is defined"
          script = "(" + variable + " " + "!= null)";
          break;
        case -1: // "no comparison type given"
        default:
          script = "false";
          break;
        }

      } else if (type.equalsIgnoreCase("boolean")) {
        // Codes follow the boolean labels: 0 is "is true" and 1 is "is false".
        switch (cmpType) {
        case 0: // "true"
          script = "(" + variable + " == true)";
          break;
        case 1: // "false"
          script = "(" + variable + " == false)";
          break;
        // The always-true condition reaches here with code "6", and the variable is not referenced
        // at all.
        case 6: // "no argument"
          script = "(true)";
          break;
        case -1: // "no comparison type given"
        default:
          script = "false";
          break;
        }

      } else if (type.equalsIgnoreCase("Task")) {
        switch (cmpType) {
        case 0: // "state is"
          // The null check is placed before the state access so the script short-circuits when the
          // task variable is unset.
          script =
            "( ( " + variable + " != null ) && " + variable + "."
              + "state == \"" + cmpValue + "\")";
          break;
        case 1: // "is defined"
          script = "(" + variable + " " + " != null )";
          break;
        default:
          script = "false";
          break;
        }
      } else {
        // see if we have an enum
        if (type.indexOf(':') != -1) {
          script = "(" + variable + " " + " != null )";

          if (strCmpType != null && !strCmpType.equals("0")) {
            String cmp = "\"" + cmpValue + "\"";
            //Guard for null string.
            if (cmpValue == null || cmpValue.equals("__NULL__")) {
              cmp = "null";
            }

            script =
              "( ( " + variable + " != null ) && " + variable + "."
                + TO_FINDER_RESULT_METHOD
                + "(\"" + strCmpType + "\") == " + cmp + ")";
          }

        } else {
          // Every remaining type becomes an "is defined" test regardless of the code.
          switch (cmpType) {
          default:
            script = "(" + variable + " " + " != null )";
            break;
          }
        }
      }
    } else { // var == null means no condition defined
      // An unset variable means no condition, so it always evaluates to true.
      script = "true";
    }

    return script;
  }

  /**
   * Delegates to the static builder, so the result reflects whatever fields are set at call time.
   */
  public String getScriptComparison() {
    return createScriptComparisonValue(getVariable(), getType(), getComparator(), getComparison());
  }

  public String getComparator() {
    return comparator;
  }

  public void setComparator(String comparator) {
    this.comparator = comparator;
  }

  public String getComparison() {
    return comparison;
  }

  public void setComparison(String comparison) {
    this.comparison = comparison;
  }

  public String getVariable() {
    return variable;
  }

  public void setVariable(String localName) {
    this.variable = localName;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setConditionLabel(String label) {
    this.label = label;
  }

  public String getConditionLabel() {
    return this.label;
  }

  /**
   * Copies all six fields, including id, into a fresh instance; the strings are shared, not
   * duplicated.
   */
  @Override
  public Object clone() {
    ConditionElement c = new ConditionElement();
    c.setComparator(getComparator());
    c.setComparison(getComparison());
    c.setType(getType());
    c.setVariable(getVariable());
    c.setConditionLabel(getConditionLabel());
    c.setId(getId());
    return c;
  }

  @Override
  public void apply(Bindable bindable) {
    // Copies every field except id, so the target keeps its own identity; any other Bindable kind
    // is rejected with IllegalArgumentException.
    if (bindable instanceof ConditionElement) {
      ConditionElement c = (ConditionElement) bindable;
      setComparator(c.getComparator());
      setComparison(c.getComparison());
      setType(c.getType());
      setVariable(c.getVariable());
      setConditionLabel(c.getConditionLabel());
    } else {
      throw new IllegalArgumentException();
    }
  }

  @Override
  public String getBindName() {
    // The bind name is fixed, and setBindName does not change it.
    return "result";
  }

  @Override
  public void setBindName(String name) {

  }

  @Override
  public String getBindVariable() {
    return getVariable();
  }

  /**
   * Returns null when the variable has no text; otherwise the variable is passed as both arguments
   * of the binding element.
   */
  public BindingElement createBindingElement() {
    if (StringUtil.hasText(getBindVariable())) {
      String variable = getBindVariable();
      String type = getType();
      // A composite-type field reference is reduced to its owning variable reference, whose type
      // is not the condition's type, so "Any" is registered instead.
      if (Type.isCompositeTypeFieldReference(variable)) {
        // register the result var for the 'Any Type'
        variable = Type.varReferenceFromCompositeTypeFieldReference(variable);
        type = "Any";
      }
      return new BindingElement(variable, variable, type);
    } else {
      return null;
    }
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public void setBindVariable(String name) {
    setVariable(name);
  }

  @Override
  public void setExplicitlyNotBound(boolean flag) {

  }

  @Override
  public boolean isExplicitlyNotBound() {
    return false;
  }

  @Override
  public void setDescription(String val) {

  }

  @Override
  public String toString() {
    return "ConditionElement : [" + getType() + " - " + getBindName() + " : "
      + getBindVariable();
  }

  public boolean isIterator() {
    return false;
  }

  public void setIterator(boolean isIterator) {

  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  /**
   * Produces a condition that isAlwaysTrueCondition recognises and whose script is "(true)".
   */
  public static ConditionElement createAlwaysTrueCondition() {
    ConditionElement condition = new ConditionElement();
    condition.setType("boolean");
    // A non-null variable is required, since a null one would make createScriptComparisonValue
    // return "true" early and isEmpty report the condition as empty.
    condition.setVariable("");
    condition.setComparator(ConditionElement.CMP_NO_ARG_ALWAYS_TRUE);
    return condition;
  }

  /**
   * Checks only type and comparator; a null element causes a NullPointerException.
   */
  public static boolean isAlwaysTrueCondition(ConditionElement element) {
    return "boolean".equals(element.getType())
      && ConditionElement.CMP_NO_ARG_ALWAYS_TRUE.equals(element.getComparator());
  }

  /**
   * Returns true if the condition has no comparator set.
   * 
   * @return <code>true</code>iff the condition has no comparator set.
   */
  public boolean isEmpty() {
    if (getComparator() == null) {
      return true;
    }
    // special handling for 'true' condition
    if (!CMP_NO_ARG_ALWAYS_TRUE.equals(getComparator())) {
      if (getVariable() == null) {
        return true;
      }
    }

    return false;
  }

}

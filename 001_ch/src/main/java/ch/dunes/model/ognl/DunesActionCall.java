package ch.dunes.model.ognl;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.dunes.IDunesObjectFinder;
import ch.dunes.model.dunes.ScriptModule;

import java.util.Collection;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is the java part of the OGNL call on the
 * script module. It hold a reference on a script module
 * and provide a static method to extract the list of called
 * script module (and their parameters).
 */
public class DunesActionCall {
    public static final String OGNL_NAME = "GetAction";

    private ScriptModule scriptModule;

    public DunesActionCall(ScriptModule aScriptModule) {
	this.scriptModule = aScriptModule;
    }

    public ScriptModule getScriptModule() {
	return this.scriptModule;
    }

    public static Collection<ScriptModuleCallInfo> getUsedActionCall(String aScriptExpression,
	    IDunesObjectFinder aFactory) {
	Vector<ScriptModuleCallInfo> result = new Vector<ScriptModuleCallInfo>();
	// Scans for each textual "GetAction(" occurrence; the text is not parsed as OGNL, so nested
	// parentheses or commas inside quoted names break the match.
	int begin = aScriptExpression.indexOf(OGNL_NAME + "(");
	while (begin != -1) {
	    // The first ')' after the call start closes the argument list; with no ')' at all the scan
	    // stops.
	    int end = aScriptExpression.indexOf(')', begin);
	    if (end != -1) {
		String args = aScriptExpression.substring(begin + OGNL_NAME.length() + 1, end);
		ScriptModule scriptModule = null;
		StringTokenizer tokenizer = new StringTokenizer(args, ",");
		// Only calls with exactly two comma-separated arguments are resolved; anything else is
		// skipped silently.
		if (tokenizer.countTokens() == 2) {
		    // Quotes and surrounding whitespace are stripped, so "a", "b" yields the names a and
		    // b.
		    String module = tokenizer.nextToken().replace("\"", "").trim(); //$NON-NLS-1$
		    String action = tokenizer.nextToken().replace("\"", "").trim(); //$NON-NLS-1$
		    try {
			scriptModule = aFactory.getScriptModule(module, action);
		    } catch (Exception e) {
			// A lookup failure leaves scriptModule null, so that call is just left out of the
			// result.
			IgnoredException.ignore(e);
		    }
		}
		if (scriptModule != null) {
		    ScriptModuleCallInfo info = new ScriptModuleCallInfo(scriptModule);
		    // Assumes ".call(" follows the closing ')' directly. For
		    // GetAction("m","a").call(#a,'test'), end points at ')' and sArg lands on '#', the
		    // first call argument.
		    int sArg = end + ".call(".length() + 1;
		    int eArg = aScriptExpression.indexOf(')', sArg);
		    // An empty argument list, where eArg equals sArg, leaves the arguments unset instead
		    // of holding one empty string.
		    if (eArg > sArg) {
			String[] smArgs = aScriptExpression.substring(sArg, eArg).split(",");
			for (int i = 0; i < smArgs.length; i++) {
			    smArgs[i] = smArgs[i].trim();
			}
			info.setArguments(smArgs);
		    }

		    result.add(info);
		}
		// Resumes after the closing ')' so the same occurrence is not matched twice.
		begin = aScriptExpression.indexOf(OGNL_NAME + "(", end);
	    } else {
		break;
	    }
	}
	return result;
    }

    /**
     * @param aScriptExpression the script action.
     * @param aModuleName the name of the called module
     * @param aScriptModuleName the name of the script module being called.
     * @return true if the aModuleName + aScriptModuleName is called in the script action.
     */
    public static boolean isUsedActionCall(String aScriptExpression, String aModuleName, String aScriptModuleName) {
	int begin = aScriptExpression.indexOf(OGNL_NAME + "(");
	while (begin != -1) {
	    int end = aScriptExpression.indexOf(')', begin);
	    if (end != -1) {
		// Uses the same textual matching as getUsedActionCall but compares names without asking
		// the factory, so it needs no server access.
		String args = aScriptExpression.substring(begin + OGNL_NAME.length() + 1, end);
		StringTokenizer tokenizer = new StringTokenizer(args, ",");
		if (tokenizer.countTokens() == 2) {
		    String module = tokenizer.nextToken().replace("\"", "").trim(); //$NON-NLS-1$
		    String action = tokenizer.nextToken().replace("\"", "").trim(); //$NON-NLS-1$
		    if ((module.equals(aModuleName)) && (action.equals(aScriptModuleName))) {
			return true;
		    }
		}
		begin = aScriptExpression.indexOf(OGNL_NAME + "(", end);
	    } else {
		break;
	    }
	}
	return false;
    }

    public static void main(String[] args) {
	String ognl = "GetAction(\"ch.dunes.module\",\"myAction\").call(#a,'test')"; //$NON-NLS-1$
	getUsedActionCall(ognl, null);
    }
}

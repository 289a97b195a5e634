/*
 * Links a function name to a script module held either as the module object or only as its id. The
 * object is transient, so after deserialization only the id remains, and loadScriptModule must be
 * called to get the module back from a factory. Both setters keep the id and the object from
 * disagreeing.
 */
package ch.dunes.model;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLike;

public class ScriptModuleLink
{
    private String functionName;
    private String scriptModuleId;
    private transient ScriptModule scriptModule;


    public ScriptModuleLink(String functionName, ScriptModule module)
    {
        super();
        this.functionName = functionName;
        setScriptModule(module);
    }


    public ScriptModuleLink(String functionName, String moduleId)
    {
        super();
        this.functionName = functionName;
        this.scriptModuleId = moduleId;
    }


    public String getFunctionName()
    {
        return functionName;
    }


    public void setFunctionName(String functionName)
    {
        this.functionName = functionName;
    }


    public ScriptModule getScriptModule()
    {
        return scriptModule;
    }


    public void setScriptModule(ScriptModule scriptModule)
    {
        // The id follows the object, and a null module also clears the id.
        this.scriptModule = scriptModule;
        if (scriptModule != null)
            scriptModuleId = scriptModule.getId();
        else
            scriptModuleId = null;
    }


    public String getScriptModuleId()
    {
        return scriptModuleId;
    }


    public void setScriptModuleId(String scriptModuleId)
    {
        this.scriptModuleId = scriptModuleId;
        // Drops the cached module so that the next loadScriptModule fetches the module matching
        // the new id.
        this.scriptModule = null;
    }


    public void loadScriptModule(IVSOFactory factory)
    {
        // Queries only when an id is known and no module is loaded, so repeated calls make no
        // further queries.
        if ((scriptModuleId != null) && (scriptModule == null))
        {
            QueryExpressionLike like = new QueryExpressionLike("id",
                scriptModuleId);
            DunesQuery dq = new DunesQuery(like, 1L);
            try
            {
                DunesQueryResult result = factory.findForQuery(
                    "ScriptModule", dq);
                // With no match or a failed query, scriptModule stays null, and callers see this
                // only through getScriptModule().
                if ((result.getElements() != null) &&
                    (result.getElements().size() > 0))
                    scriptModule = (ScriptModule) result.getElements().        get(0);
            }
            catch (Exception e)
            {
                IgnoredException.ignore(e);
            }
        }
    }
}

package ch.dunes.model;

public class ScriptingConstants
{
    public static String getScriptingVersion()
    {
        // Fixed version string returned to callers.
        return "6.0.0";
    }


    /**
     * Whether switch and global error workflow items are supported.
     */
    public static boolean containsSwitchAndGlobalErrorWorkflowItems()
    {
        return true;
    }
}

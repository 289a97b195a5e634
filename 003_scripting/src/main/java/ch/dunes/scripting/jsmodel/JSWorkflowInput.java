/*
 * Exposes a workflow input, called a workflow token in its own messages, to scripts as a
 * "WorkflowInput" object. Besides simple getters, it builds web operator URLs that point at this
 * token. The three jsFunction_ entry points turn loosely typed script arguments into Java strings
 * and booleans, treating null and undefined alike as absent, and pass them to private builders.
 * The builders fill in a missing host, port and protocol from system properties with fixed
 * fallbacks, build an escaped base URL, wrap it as a JSUrl and append the token id and other query
 * parameters. The state and validity getters first reload the token from its factory, so scripts
 * see current data.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.util.network.IPHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSWorkflowInput extends JSObject
{
    public static final String JS_NAME = "WorkflowInput";
    private static final long serialVersionUID = 1L;


    /**
     * A null model gives null. Otherwise the "WorkflowInput" constructor is called in the scope
     * and the model is attached; any failure surfaces as an EvaluatorException.
     */
    public static JSObject createInstance(Scriptable scope, Object vh) throws JavaScriptException
    {
        if (vh == null) return null;

        Context ctx = Context.getCurrentContext();

        JSObject  myObject = null;
        try
        {
            Object[] args = { vh };
            myObject  = (JSObject)ctx.newObject(scope, JS_NAME, args);
            myObject.setModelObject(vh);
        }
        catch (Exception e)
        {
            throw new EvaluatorException("Cannot create " + JS_NAME + " object : " + e);
        }

        return myObject;
    }


    public String jsGet_name()
    {
        return getWorkflowInput().getName();
    }


    /**
     * getID comes from the base class. Its value is also what the URL builders send as
     * workflowTokenId.
     */
    public String jsGet_id()
    {
        return getID();
    }


    /**
     * Reloads first, so the state comes from the stored token rather than the object held since
     * wrapping. If the token is gone, the reload throws and the script gets an EvaluatorException.
     */
    public String jsGet_state()
    {
        reloadWorkflowInput();
        return getWorkflowInput().getStateAsString();
    }


    public String getClassName()
    {
        return JS_NAME;
    }


    /**
     * Builds an answer URL (cmd=answer). secure and autologon become true only when their text
     * equals "true" ignoring case, so a JS true or "TRUE" enables them while "yes" or 1 does not.
     * Absent host, port and url stay null so the builder applies its defaults. url is used as
     * returnUrl only when autologon is on.
     */
    public JSUrl jsFunction_getAnswerUrl(Object secure, Object autologon, Object host, Object port, Object url)
    {
        boolean useHTTPS = false;

        if (secure != null && !(secure instanceof Undefined))
        {
            useHTTPS = (new Boolean(secure.toString())).booleanValue();
        }
        else
        {
            useHTTPS = false;
        }

        String sHost = null;
        if (host != null && !(host instanceof Undefined))
        {
            sHost = host.toString();
        }
        else
        {
            sHost = null;
        }

        String sPort = null;
        if (port != null && !(port instanceof Undefined))
        {
            sPort = port.toString();
        }
        else
        {
            sPort = null;
        }

        String sUrl = null;
        if (url !=null && !(url instanceof Undefined))
        {
            sUrl = url.toString();
        }
        else
        {
            sUrl = null;
        }

        boolean autologon_ = false;

        if (autologon != null && !(autologon instanceof Undefined))
        {
            autologon_ = (new Boolean(autologon.toString())).booleanValue();
        }
        else
        {
        	autologon_ = false; // default value
        }

        return getWorkflowInput(true, autologon_, sHost, sPort, sUrl, useHTTPS);
    }


    /**
     * Builds a display URL (cmd=display) with no autologon and no returnUrl parameter. Arguments
     * are handled the same way as in getAnswerUrl.
     */
    public JSUrl jsFunction_getInteractionUrl(Object secure, Object host, Object port)
    {
        boolean useHTTPS = false;

        if (secure != null && !(secure instanceof Undefined))
        {
            useHTTPS = (new Boolean(secure.toString())).booleanValue();
        }
        else
        {
            useHTTPS = false;
        }

        String sHost = null;
        if (host != null && !(host instanceof Undefined))
        {
            sHost = host.toString();
        }
        else
        {
            sHost = null;
        }

        String sPort = null;
        if (port != null && !(port instanceof Undefined))
        {
            sPort = port.toString();
        }
        else
        {
            sPort = null;
        }

        return getWorkflowInput(false, false, sHost, sPort, useHTTPS);
    }


    /**
     * Builds a URL into a webview folder instead of the fixed web operator form; the folder and
     * page get defaults in the builder when absent. Unlike getAnswerUrl, a non-empty url becomes
     * returnUrl even with autologon off, and no default returnUrl is added.
     */
    public JSUrl jsFunction_getWebviewAnswerUrl(Object webviewUrlFolder, Object page, Object secure, Object autologon, Object host, Object port, Object url)
    {
        boolean useHTTPS = false;

        if (secure != null && !(secure instanceof Undefined))
        {
            useHTTPS = (new Boolean(secure.toString())).booleanValue();
        }
        else
        {
            useHTTPS = false;
        }

        String sHost = null;
        if (host != null && !(host instanceof Undefined))
        {
            sHost = host.toString();
        }
        else
        {
            sHost = null;
        }

        String sPort = null;
        if (port != null && !(port instanceof Undefined))
        {
            sPort = port.toString();
        }
        else
        {
            sPort = null;
        }

        String sUrl = null;
        if (url !=null && !(url instanceof Undefined))
        {
            sUrl = url.toString();
        }
        else
        {
            sUrl = null;
        }

        boolean autologon_ = false;

        if (autologon != null && !(autologon instanceof Undefined))
        {
            autologon_ = (new Boolean(autologon.toString())).booleanValue();
        }
        else
        {
            autologon_ = false; // default value
        }

        String sWebviewUrlFolder = null;
        if (webviewUrlFolder != null && !(webviewUrlFolder instanceof Undefined))
        {
            sWebviewUrlFolder = webviewUrlFolder.toString();
        }
        else
        {
            sWebviewUrlFolder = null;
        }

        String sPage = null;
        if (page != null && !(page instanceof Undefined))
        {
            sPage = page.toString();
        }
        else
        {
            sPage = null;
        }

        return getWebviewWorkflowToken(autologon_, sHost, sPort, sUrl, useHTTPS, sWebviewUrlFolder, sPage);
    }


    /**
     * Returns an empty string rather than null when no creation date is set. Otherwise it returns
     * text in the pattern below, in the default time zone.
     */
    public String jsGet_startDateAsString()
    {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = getWorkflowInput().getCreationDate();
        if (date != null) return dateFormatter.format(date);

        return "";
    }


    public Date jsGet_startDate()
    {
        return getWorkflowInput().getCreationDate();
    }


    /**
     * Validity is tested by reloading the token. Success means the token still exists, and it also
     * refreshes the held model; the reload's EvaluatorException becomes false.
     */
    public boolean jsGet_isStillValid()
    {
        try
        {
            reloadWorkflowInput();
        }
        catch (EvaluatorException ex)
        {
            return false;
        }
        
        return true;
    }


    private JSUrl getWorkflowInput(boolean answer, boolean autologon, String host, String port, String url, boolean secure)
    {
        JSUrl jsUrl = getWorkflowInput(answer, autologon, host, port, secure);

        if (autologon && url != null && !url.equals(""))
        {
            // use the returnUrl given in parameter from JS
            jsUrl.jsFunction_addParameter("returnUrl", url);
        }
        else
        {
            // otherwise point back to the default web operator page
            if (host == null)
            {
                // host is still null here, because the base builder resolved its own copy of the
                // parameter. The same defaults are therefore applied again, giving the same host
                // and port.
                host = System.getProperty("server.bind.address");
                if (host == null) host = "localhost";
            }

            if (port == null)
            {
                if (secure)
                {
                    port = System.getProperty("ch.dunes.https-server.port");
                }
                else
                {
                    port = System.getProperty("ch.dunes.http-server.port");
                }

                if (port == null) port = "8080";
            }

            String protocol = null;
            if (secure)
            {
                protocol = "https";
            }
            else
            {
                protocol = "http";
            }

            String returnUrl = protocol + "://" + host + ":" + port + "/" + "vmo" + "/" + "weboperator" + "/default.html";

            jsUrl.jsFunction_addParameter("returnUrl", returnUrl);
        }

        return jsUrl;
    }


    private JSUrl getWorkflowInput(boolean answer, boolean autologon, String host, String port, boolean secure)
    {
        if (host == null)
        {
            host = System.getProperty("server.bind.address");
            if (host == null) host = "localhost";
        }

        if (port == null)
        {
            if (secure)
            {
                port = System.getProperty("ch.dunes.https-server.port");
            }
            else
            {
                port = System.getProperty("ch.dunes.http-server.port");
            }

            if (port == null) port = "8080";
        }

        String protocol = null;
        if (secure)
        {
            protocol = "https";
        }
        else
        {
            protocol = "http";
        }

        String sufix;
        if (answer)
        {
            sufix = "answer";
        }
        else
        {
            sufix = "display";
        }

        String baseUrl = IPHelper.buildEscapedUrl(protocol, host, port, new String[]{"/", "vmo", "/", "weboperator", "/webform.html?cmd=", sufix});
        try
        {
            URL url = new URL(baseUrl);

            JSUrl jsUrl = (JSUrl) Definitions.newScriptableObject(this, url);
            jsUrl.jsFunction_addParameter("workflowTokenId", jsGet_id());

            // Here autologon is expressed as mode=autologin, whereas the webview builder adds
            // autologin=true.
            if (autologon) jsUrl.jsFunction_addParameter("mode", "autologin");

            return jsUrl;
        }
        catch (MalformedURLException e)
        {
            throw new EvaluatorException("Bad URL ('" + baseUrl + "')");
        }
    }
    

    /**
     * Any non-empty url becomes returnUrl, whatever autologon is. With no url, no returnUrl
     * parameter is added at all.
     */
    private JSUrl getWebviewWorkflowToken(boolean autologon, String host, String port, String url, boolean secure, String webviewUrlFolder, String page)
    {
        JSUrl jsUrl = getWebviewWorkflowToken(autologon, host, port, secure, webviewUrlFolder, page);

        if (url != null && !url.equals(""))
        {
            // use the returnUrl given in parameter from JS
            jsUrl.jsFunction_addParameter("returnUrl", url);
        }

        return jsUrl;
    }


    /**
     * Host, port and protocol defaults follow the same rules as the web operator builder. The
     * folder defaults to "weboperator" and the page to the standard form, so with no arguments the
     * path is /vmo/weboperator/system/vso/pages/form.html. An empty page string also selects the
     * default page, but an empty folder is kept as given.
     */
    private JSUrl getWebviewWorkflowToken(boolean autologon, String host, String port, boolean secure, String webviewUrlFolder, String page)
    {
        if (host == null)
        {
            host = System.getProperty("server.bind.address");
            if (host == null) host = "localhost";
        }

        if (port == null)
        {
            if (secure)
            {
                port = System.getProperty("ch.dunes.https-server.port");
            }
            else
            {
                port = System.getProperty("ch.dunes.http-server.port");
            }

            if (port == null) port = "8080";
        }

        String protocol = null;
        if (secure)
        {
            protocol = "https";
        }
        else
        {
            protocol = "http";
        }

        if (webviewUrlFolder == null) webviewUrlFolder = "weboperator";

        String sufix;
        if (page != null && page.length() != 0)
        {
            sufix = page;
        }
        else
        {
            sufix = "system/vso/pages/form.html";
        }

        String baseUrl = IPHelper.buildEscapedUrl(protocol, host, port, new String[]{"/", "vmo", "/", webviewUrlFolder, "/", sufix});
        // Only a non-null helper result is parsed; a null result skips straight to the error after
        // this block.
        if (baseUrl != null)
        {
            try
            {
            	URL url = new URL(baseUrl);

            	JSUrl jsUrl = (JSUrl) Definitions.newScriptableObject(this, url);
            	jsUrl.jsFunction_addParameter("workflowTokenId", jsGet_id());
            	if (autologon) jsUrl.jsFunction_addParameter("autologin", "true");

            	return jsUrl;
            }
            catch (MalformedURLException e)
            {
            	throw new EvaluatorException("Bad URL ('" + baseUrl + "')");
            }
        }

        // no URL could be built
        throw new EvaluatorException("Service not available");
    }


    private WorkflowInput getWorkflowInput()
    {
        return (WorkflowInput)m_dbObject;
    }


    /**
     * Fetches the token again by id through the factory of the currently held model, then replaces
     * the held model with the result so later getters read the fresh object. Any failure, such as
     * a token that no longer exists, becomes an EvaluatorException with a fixed message.
     */
    private void reloadWorkflowInput()
    {
        WorkflowInput reloadedWorkflowToken = null;

        try
        {
            reloadedWorkflowToken = ((IWorkflowFactory) getWorkflowInput().getFactory()).getWorkflowInputForId(getWorkflowInput().getId());
            m_dbObject = reloadedWorkflowToken;
        }
        catch (Exception ex)
        {
            throw new EvaluatorException("WorkflowToken has been deleted");
        }
    }
}

/*
 * Starts a consumer's linked workflow for a policy event and builds its inputs from the consumer's
 * workflow bindings. executeWorkflow checks the consumer, its workflow and its owner user, then
 * calls the runtime service under that user's security context with the parameters from
 * createWorkflowTokenParameters. That method turns each binding into an attribute through
 * createWorkflowTokenAttribute. createWorkflowTokenAttribute resolves the binding's export name
 * against event fields, the policy's first object item, the policy, the consumer's owner object or
 * a policy attribute, converting objects to strings with the shared TypeConverter.
 */
package ch.dunes.scripting.handler.util;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.event.PolicyEventGauge;
import ch.dunes.scripting.event.PolicyEventTrigger;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;
import com.vmware.o11n.service.workflow.runtime.IWorkflowRuntimeService;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowStarter
{

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The runtime service is looked up from Bootstrap each time an instance is created.
     */
    protected IWorkflowRuntimeService workflowInvoker = Bootstrap
            .getBean(IWorkflowRuntimeService.class);

    protected PolicyEventConsumer consumer;

    protected PolicyEvent event;

    /**
     * Both the event and the consumer are read later by the parameter builders and by
     * executeWorkflow.
     */
    public WorkflowStarter(PolicyEvent event, PolicyEventConsumer consumer)
    {
        this.consumer = consumer;

        this.event = event;
    }

    protected Collection<WorkflowTokenAttribute> createWorkflowTokenParameters()
    {
        Collection<WorkflowTokenAttribute> workflowTokens = new ArrayList<WorkflowTokenAttribute>();

        Collection<BindingElement> vars = consumer.getWorkflowBindings();

        // A binding that fails type lookup or conversion is logged and left out, so the workflow
        // runs without that parameter rather than failing.
        for (BindingElement be : vars) {
            try {
                WorkflowTokenAttribute wta = createWorkflowTokenAttribute(be);
                workflowTokens.add(wta);
            } catch (UnsupportedTypeException e) {
                log
                        .warn("Wrong Workflow parameter in Policy : "
                                + be.getLocalName() + "->" + be.getBindName()
                                + ", UnsupportedType", e);
            } catch (ConvertorException e) {
                log
                        .warn("Wrong Workflow parameter in Policy : "
                                + be.getLocalName() + "->" + be.getBindName()
                                + ", Convertion error", e);
            }
        }
        return workflowTokens;
    }

    protected WorkflowTokenAttribute createWorkflowTokenAttribute(
            BindingElement elm) throws UnsupportedTypeException,
            ConvertorException
    {
        // The attribute takes the binding's local name and declared type; its value stays unset
        // unless a source below resolves to a non-null string.
        WorkflowTokenAttribute result = new WorkflowTokenAttribute(elm
                .getLocalName(), elm.getType());

        String variable = elm.getExportName();

        String subVar;

        String stringValue = null;

        if (variable == null)
            return result;

        // Names after the "event." prefix are compared ignoring case, and each applies only to its
        // event subtype; for example, "event.gaugeValue" on a trigger event resolves to nothing.
        if (variable != null && variable.startsWith("event.")) {
            subVar = variable.substring("event.".length());
            if (subVar.equalsIgnoreCase("triggerName")
                    && event instanceof PolicyEventTrigger) {
                stringValue = ((PolicyEventTrigger) event).triggerName;
            } else if (subVar.equalsIgnoreCase("properties")
                    && event instanceof PolicyEventTrigger) {
                Properties properties = ((PolicyEventTrigger) event).properties;
                if (properties != null) {
                    String type = TypeConverter.getSharedConverter()
                            .getBestMatchingTypeForObject(properties);
                    
                    StringBuffer buff = new StringBuffer();                    
                    // The trigger properties are serialized as the binding's declared type.
                    TypeConverter.getSharedConverter().toString(buff,
                            elm.getType(),
                            properties,
                            new ConvertorContext());
                    stringValue = buff.toString();
                }
            } else if (subVar.equalsIgnoreCase("gaugeValue")
                    && event instanceof PolicyEventGauge) {
                // The double is formatted by string concatenation, so a gauge value of 42 arrives
                // as "42.0".
                stringValue = "" + ((PolicyEventGauge) event).value;
            } else if (subVar.equalsIgnoreCase("gaugeName")
                    && event instanceof PolicyEventGauge) {
                stringValue = ((PolicyEventGauge) event).key;
            } else if (subVar.equalsIgnoreCase("gaugeDevice")
                    && event instanceof PolicyEventGauge) {
                stringValue = ((PolicyEventGauge) event).device;
            }

            // This prefix test is case-sensitive, unlike the names above: "event.key.host" reads
            // the trigger property "host", and a missing property leaves the value unset.
            if (variable.startsWith("event.key.")) {
                subVar = variable.substring("event.key.".length());
                if (event instanceof PolicyEventTrigger) {
                    Properties properties = ((PolicyEventTrigger) event).properties;
                    if (properties != null) {
                        stringValue = properties.getProperty(subVar);
                    }
                }
            }
        } else if (variable != null && variable.startsWith("tag.")) {
            subVar = variable.substring("tag.".length());
            Policy pol = consumer.getPolicy();
            Collection items = pol.getPolicyItems();
            // The search stops at the first PolicyItemObject, even when its object is null; that
            // object is converted to the binding's declared type.
            for (Iterator iter = items.iterator(); iter.hasNext();) {
                PolicyItem pi = (PolicyItem) iter.next();

                if (pi instanceof PolicyItemObject) {
                    PolicyItemObject pio = (PolicyItemObject) pi;

                    Object obj = pio.getObject();
                    if (obj != null) {
                        String type = TypeConverter.getSharedConverter()
                                .getBestMatchingTypeForObject(obj);
                        
                        StringBuffer buff = new StringBuffer();                                                
                        TypeConverter.getSharedConverter().toString(buff,
                                elm.getType(),
                                obj, new ConvertorContext());
                        stringValue = buff.toString();
                    }
                    break;
                }
            }
        } else if (variable.equalsIgnoreCase("policy")) {
            StringBuffer buff = new StringBuffer();                    
            
            // The policy object itself is serialized as the binding's declared type.
            TypeConverter.getSharedConverter().toString(buff,
                        elm.getType(), consumer.getPolicy(),
                        new ConvertorContext());
            stringValue = buff.toString();                            
        } else if (variable.equalsIgnoreCase("self")) {
            Object self = consumer.getOwnerObject();
            String type = TypeConverter.getSharedConverter()
                    .getBestMatchingTypeForObject(self);
            
            StringBuffer buff = new StringBuffer();                    

            // Unlike the other branches, the owner object is serialized as the type that best
            // matches the object, not as the binding's type.
            TypeConverter.getSharedConverter().toString(buff,
                    type, self,
                    new ConvertorContext());
            stringValue = buff.toString();                        
        } else {
            Policy pol = consumer.getPolicy();
            Collection attributes = pol.getAttributes();
            // For any other name, the first policy attribute whose name matches, ignoring case,
            // supplies the value.
            for (Iterator iter = attributes.iterator(); iter.hasNext();) {
                Attribute att = (Attribute) iter.next();
                if (att.getName().equalsIgnoreCase(variable)) {
                    // Linked attribute ?
                    try {
                        // A linked attribute reads its value from the configuration element's
                        // attribute under the stored key; a missing element or key is logged and
                        // leaves the value unset.
                        if (att.getConfigurationElementId() != null) {
                            ConfigurationElement ce = ((IConfigurationElementFactory) pol
                                    .getFactory())
                                    .getConfigurationElementForId(att
                                            .getConfigurationElementId());
                            if (ce != null) {
                                // find linked attribute
                                Attribute linkedAtt = ce
                                        .getAttributeWithKey(att
                                                .getConfigurationElementKey());
                                if (linkedAtt != null) {
                                    stringValue = linkedAtt.getStringValue();
                                } else {
                                    log
                                            .warn("Cannot find configuration key : "
                                                    + att
                                                            .getConfigurationElementKey()
                                                    + " for policy '"
                                                    + pol.getName() + "'");
                                }
                            } else {
                                log
                                        .warn("Cannot find configuration element with ID : "
                                                + att
                                                        .getConfigurationElementId()
                                                + " for policy '"
                                                + pol.getName() + "'");
                            }
                        } else {
                            stringValue = att.getStringValue();
                        }
                    } catch (RemoteException e) {
                        // A failed lookup of the configuration element is logged, and the
                        // attribute is returned without a value.
                        IgnoredException.ignore(e);
                        log.warn("Linked attribute cannot be fetched");
                    } catch (DunesServerException e) {
                        IgnoredException.ignore(e);
                        log.warn("Linked attribute cannot be fetched");
                    }
                    break;
                }
            }
        }
        // Only resolved values are set, so unresolved bindings keep the attribute's default.
        if(stringValue != null) {
            result.setStringValue(stringValue);            
        }
        return result;
    }

    public WorkflowToken executeWorkflow() throws RemoteException,
            DunesServerException
    {
        WorkflowToken retToken;

        // no consumer, exception !
        if (consumer == null) {
            // A null consumer is reported with an explicit NullPointerException before any lookup.
            throw new NullPointerException("consumer == null");
        }

        retToken = null;
        Workflow workflow = consumer.getLinkedWorkflow();
        // A missing workflow or a missing owner user token is logged and raised as a
        // DunesServerException, so a returned token always comes from the runtime call.
        if (workflow != null) {
            IUserToken userToken = consumer.getOwnerUser();
            if (userToken != null) {
                try {
                    // The workflow runs under a security context created for the consumer's owner
                    // user; any exception here is logged in full and replaced by a
                    // DunesServerException that carries only a message.
                    retToken = workflowInvoker
                            .executeWorkflow(workflow.getId(),
                                    null,
                                    createWorkflowTokenParameters(),
                                    WorkflowExecutionSecurityContext.createNew(
                                            null, userToken));
                } catch (Exception ex) {
                    retToken = null;
                    log
                            .error(
                                    "Can't execute workflow (Exception in MBean)",
                                    ex);
                    throw new DunesServerException(
                            "Can't execute workflow (Exception in MBean, see server log for more details)");
                }
            } else {
                retToken = null;
                log.error("Can't execute workflow, no user token");
                throw new DunesServerException(
                        "Can't execute workflow, no user token");
            }
        } else {
            retToken = null;
            log.error("Can't execute workflow, no workflow found");
            throw new DunesServerException(
                    "Can't execute workflow, no workflow found");
        }
        return retToken;
    }
}

/*
 * Keeps the registry of CLI sessions by id, along with the documentation and type introspector
 * shared across them. createSession registers a session flagged as new. getSession returns a new
 * session once without any check; later lookups send a probe eval request through the session and
 * drop it if no answer comes within 10 seconds. getActiveSessions converts every registered
 * session to its Thrift form without probing. loadDocumentation must run before the first
 * getTypeIntrospector call, because the introspector is built only once from the field's value at
 * that moment.
 */
package com.vmware.o11n.plugin.vcocli.comm;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.workflow.WorkflowToken;

import com.vmware.o11n.plugin.vcocli.proto.thrift.EvalRequest;
import com.vmware.o11n.plugin.vcocli.proto.thrift.ProtoSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SessionManager {

    private final ConcurrentMap<String, Session> sessionsById = new ConcurrentHashMap<String, Session>();
    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);
    private Documentation documentation;
    private TypeIntrospector typeIntrospector;


    /**
     * A session with the same id is replaced.
     */
    public void createSession(String id, String name, String runningUser, String ipAddress, Date startDate) {
        Session s = new Session(id, name, runningUser, ipAddress, startDate, true);
        sessionsById.put(id, s);
    }

    /**
     * Example: the first call after createSession clears isNew and returns the session with no
     * probe; the second call probes and returns null if the session stays silent.
     */
    public Session getSession(String id) {
        if (sessionsById.get(id) == null) {
            return null;
        }
        if (sessionsById.get(id).isNew()) {
            sessionsById.get(id).setNew(false);
            return sessionsById.get(id);
        }
        else if (isSessionAlive(id)) {
            return sessionsById.get(id);
        }
        else {
            //The session was closed, so remove it from the id->session mapping.
            sessionsById.remove(id);
            return null;
        }
    }
    private boolean isSessionAlive(String id) {
        Session session = sessionsById.get(id);
        // The probe goes through the normal request queue, so it is answered only while the
        // consumer is still taking requests; pushRequest blocks if the queue is full.
        EvalRequest evalRequest = new EvalRequest();
        evalRequest.setCode("_");
        try {
            session.pushRequest(evalRequest);
            // The answer itself is ignored and only its arrival counts. A null returned after an
            // interruption inside getResponse also counts as alive.
            session.getResponse(evalRequest,10,TimeUnit.SECONDS);
            return true;
        } catch (TimeoutException e) {
            return false;
        }
        catch (InterruptedException e) {
            return false;
        }
    }


    public List<ProtoSession> getActiveSessions() {
        Collection<Session> sessions = sessionsById.values();
        Iterator<Session> iterator = sessions.iterator();
        List<ProtoSession> protoSessions = new ArrayList<ProtoSession>();

        while (iterator.hasNext()) {
            Session session = iterator.next();
            ProtoSession protoSession = new ProtoSession();
            protoSession.setId(session.getId());
            protoSession.setName(session.getName());
            protoSession.setRunningUser(session.getRunningUser());
            protoSession.setIpAddress(session.getIpAddress());
            // Date.toString uses its fixed default format in the JVM's time zone.
            protoSession.setStartDate((session.getStartDate()).toString());
            protoSessions.add(protoSession);
        }
        return protoSessions;
    }

    public void closeSession(String id) {
        sessionsById.remove(id);
    }

    public void loadDocumentation(WorkflowToken tk) {
        // Loads only once. If the loop fails partway, the entries gathered so far are kept and
        // there is no retry, because the field is no longer null.
        if (documentation == null) {
            documentation = new Documentation();
            try {
                ModuleInfo[] allModuleInfo = ((VSOFactoryClient) (Object) tk.getFactory()).getAllModuleInfo();
                for (ModuleInfo moduleInfo : allModuleInfo) {
                    documentation.getXmlDocumentation().add(moduleInfo.getXmlDocumentation());
                }
            } catch (Exception e) {
                log.error("Error loading documentation", e);
            }
        }
    }

    public TypeIntrospector getTypeIntrospector() {
        if (typeIntrospector == null) {
            // Built on the first call from whatever documentation holds at that moment, which is
            // null if loadDocumentation has not run.
            typeIntrospector = new TypeIntrospector(documentation);
        }
        return typeIntrospector;
    }

}

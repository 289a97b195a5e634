/*
 * Connects the Rhino interpreter to the server's workflow debugger. Rhino asks getFrame for a
 * frame per script or function call; each frame pushes itself on frameStack in onEnter, points the
 * shared debugLocation at the current workflow or action and line, checks breakpoints and step
 * flags, and blocks in waitForNext while the location is suspended, then pops itself in onExit and
 * puts the caller's position back. Requests from the debugger side, evalScript and
 * getScriptSlotEntries, do not touch a frame directly: they queue a unit on debuggersUnits, notify
 * the lock, and block until the unit reports it finished.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.scripting.common.ScriptInterruptedException;
import ch.dunes.scripting.debugger.AbstractDebugControl;
import ch.dunes.scripting.jsmodel.JSWorkflow;
import ch.dunes.scripting.jsmodel.JSWorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.helper.DebuggerWorkflowHandler;
import ch.dunes.workflow.engine.mbean.notification.jms.DunesObjectJMSNotificationHelper;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;
import com.vmware.o11n.service.workflow.runtime.IDebugger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeCall;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptingDebugControl extends AbstractDebugControl implements Debugger {
	
	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Frames of the calls now running, innermost last; the top is what inspection and evaluation
	 * requests act on, and an empty stack also ends any waitForFinished.
	 */
	private final Vector<ScriptingDebuggerFrame> frameStack = new Vector<>();
	private ScriptingDebuggerAdaptor adaptor;
	private final Hashtable<String, Object> watched = new Hashtable<>();
	private final IDebugger debugger;	
	private MainScriptingObject mainObj;
	private final DunesObjectJMSNotificationHelper notificationHelper;
	/**
	 * Monitor notified each time a unit is queued on debuggersUnits.
	 */
	private final Object lock = new Object();
	

	/**
	 * Takes the debugger service and the notification helper from the Bootstrap bean registry, so
	 * that registry must be ready before any instance is built.
	 */
	public ScriptingDebugControl() {
		debugger = Bootstrap.getBean(IDebugger.class);
		notificationHelper = Bootstrap.getBean(DunesObjectJMSNotificationHelper.class);
	}

	@Override
	public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) {
	}

	/**
	 * Rhino calls this for each script or function invocation it debugs; the frame takes no part
	 * in the stack until its onEnter pushes it.
	 */
	@Override
	public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
		ScriptingDebuggerFrame frame = new ScriptingDebuggerFrame(fnOrScript);
		return frame;
	}

	/**
	 * Writes the innermost frame's variables through the adaptor; with no frame on the stack
	 * nothing is written.
	 */
	public void dumpCurrentVariables() {
		ScriptingDebuggerFrame currFrame = this.getCurrentDebugFrame();
		if(currFrame != null) {
			currFrame.dumpCurrentVariables();
		}
	}
	
	public void pushDebugFrame(ScriptingDebuggerFrame frame) {
		frameStack.add(frame);
	}
	
	/**
	 * The size check and the removal sit under the Vector's own monitor, so another caller can't
	 * empty the stack between them; returns null on an empty stack.
	 */
	public ScriptingDebuggerFrame popDebugFrame() {
		synchronized (frameStack) {
			if (frameStack.size() > 0) {
				return frameStack.remove(frameStack.size() - 1);
			} else {
				return null;
			}
		}
	}
	
	public ScriptingDebuggerFrame getCurrentDebugFrame() {
		synchronized (frameStack) {
			if (frameStack.size() > 0) {
				return frameStack.get(frameStack.size() - 1);
			} else {
				return null;
			}
		}
	}

	private void writeInfo(String message) {
		if(adaptor != null) {
			adaptor.writeDebuggerInfo(message);
		}
	}

	public ScriptingDebuggerAdaptor getAdaptor() {
		return adaptor;
	}

	public void setAdaptor(ScriptingDebuggerAdaptor adaptor) {
		this.adaptor = adaptor;
	}
	
	/**
	 * Stores the name mapped to Undefined only when it is absent, so adding it again keeps
	 * whatever value is stored under it.
	 */
	public void addWatchedVariable(String var) {
		synchronized (watched) {
			if(watched.get(var) == null) {
				watched.put(var, Undefined.instance);
			}
		}
	}

	public void removeWatchedVariable(String var) {
		synchronized (watched) {
			if(watched.get(var) != null) {
				watched.remove(var);
			}
		}
	}
	
	/**
	 * Runs on the requesting thread: queues a unit bound to the innermost frame, notifies the lock
	 * and blocks until the unit finishes or the frame stack empties. Returns null when no frame is
	 * on the stack, when the wait is interrupted or fails, or when the unit found no entries.
	 */
	@Override
	public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId, String rootScriptSlotEntryId) {
		ScriptingDebuggerFrame currFrame = this.getCurrentDebugFrame();
		if(currFrame != null) {
			try {
				DebuggerUnitSlotEntries unit = new DebuggerUnitSlotEntries(currFrame, debugLocationId, rootScriptSlotEntryId);
				debuggersUnits.add(unit);
				synchronized (lock) {
					lock.notify();
				}
				unit.waitForFinished();
				return unit.getResult();
			} catch (Exception ex) {
				log.debug("Unable to get script slot entries", ex);
			}
		}
		return null;
	}		

	/**
	 * Same hand-off as getScriptSlotEntries: the unit evaluates the expression against the
	 * innermost frame's activation, and its display text, or null, comes back here.
	 */
	@Override
	public String evalScript(String script) {
		ScriptingDebuggerFrame currFrame = getCurrentDebugFrame();
		if(currFrame != null) {
			try {
				DebuggerUnitEvalScript unit = new DebuggerUnitEvalScript(currFrame, script);
				debuggersUnits.add(unit);
				synchronized (lock) {
					lock.notify();
				}
				unit.waitForFinished();
				return unit.getResult();
			} catch (Exception ex) {
				log.debug("Unable to eval script", ex);
			}
		}
		return null;
	}	
	
	/**
	 * Wait condition for the base class: it is met once a unit is queued or the location is no
	 * longer suspended.
	 */
	@Override
	protected boolean isConditionToWaitMet() {
		return ((debuggersUnits.size() > 0) || (!this.debugLocation.getSuspended()));
	}	
	
	/**
	 * A failed send is only logged, so the script keeps running or pausing as before.
	 */
	private void notifyDebugLocationUpdated() {
		try {
			notificationHelper.notifyDunesObjectUpdated(debugLocation, false);
		} catch (Exception ex) {
			log.debug("Unable to send notification on DebugLocation", ex);
		}
	}
	
	/**
	 * One per Rhino call; keeps the call's activation and this object for inspection, plus the
	 * object id, element and type that identify it, so a callee's onExit can restore them into
	 * debugLocation.
	 */
	private class ScriptingDebuggerFrame implements DebugFrame {
		
		public final static int FRAME_NORMAL = 0;
		public final static int FRAME_ACTION = 1;
		public final static int FRAME_FUNCTION = 2;

		private final DebuggableScript debuggableScript;

		private Scriptable _activation;
		private Scriptable _thisObj;
		private int currentLine = 0;
		private String debuggingDunesObjectId;
		private String debuggingElement;
		private String debuggingObjectType;
		/**
		 * FRAME_NORMAL for top-level code (activation not a NativeCall), FRAME_ACTION for a
		 * function carrying __dunesActionId, FRAME_FUNCTION for any other function.
		 */
		private int frameType;
		/**
		 * Set on entry when a step into is pending; lets lines of a non top-level frame pause.
		 */
		private boolean shallEnterFrame = false;

		private ScriptingDebuggerFrame(DebuggableScript ds) {
			debuggableScript = ds;
		}

		/**
		 * Reuses the location stored for the workflow token and registers this control on it, or
		 * creates one at line -1 with this control and tells listeners of the parent token. Needs
		 * mainObj set first; a DunesServerException is logged and debugLocation keeps its earlier
		 * value.
		 */
		private void initDebugLocation() {
			try {
				debugLocation = debugger.retrieveDebugLocation(mainObj.getWorkflowTokenId());
				if(debugLocation == null) {
					debugLocation = debugger.addDebugLocationWithControl(mainObj.getWorkflowTokenId(), mainObj.getDunesObjectId(), mainObj.getDunesObjectType(), mainObj.getElementName(), -1, ScriptingDebugControl.this);
					notificationHelper.notifyDunesParentObjectUpdated(debugLocation.getWorkflowTokenId(), false);
				} else {
					debugger.addDebugControl(debugLocation.getId(), ScriptingDebugControl.this);
				}
			} catch (DunesServerException ex) {
				log.warn("Unable to add debug location", ex);
			}
		}
		
		public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {

			this._activation = activation;
			this._thisObj = thisObj;
			
			// mainObj and debugLocation are shared fields, so every nested frame overwrites them
			// with the values for the same token; an action, called on a module object outside the
			// script's scope, keeps its caller's.
			MainScriptingObject inScope = MainScriptingObject.findInScope(thisObj);
			mainObj = inScope != null ? inScope : mainObj;
			// Pushed before initDebugLocation and the waits below, so requests served while paused
			// see this frame as the innermost one.
			pushDebugFrame(this);
			initDebugLocation();
			
			if(!(_activation instanceof NativeCall)) {

				frameType = ScriptingDebuggerFrame.FRAME_NORMAL;

				JSWorkflowToken currentWorkflowToken = (JSWorkflowToken) ScriptableObject.getProperty(mainObj, "workflow");
				JSWorkflow workflow = (JSWorkflow) ScriptableObject.getProperty(currentWorkflowToken, "currentWorkflow");
				debuggingDunesObjectId = workflow.jsGet_id();
				debuggingElement = mainObj.getElementName();
				debuggingObjectType = "Workflow";
				debugLocation.setDunesObjectId(debuggingDunesObjectId);
				debugLocation.setElementName(debuggingElement);
				debugLocation.setDunesObjectType(debuggingObjectType);
				debugLocation.setLineNumber(0);
				
				checkBreakpoint(cx, 0);
				
				// A pending step over becomes a plain suspend at entry of top-level code, so the
				// script stops before its first line.
				if (debugLocation.getStepOver()) {
					debugLocation.setStepOver(false);
					debugLocation.setSuspended(true);
				}				
				if (debugLocation.getSuspended()) {
					notifyDebugLocationUpdated();
					try {
						waitForNext();
					} catch (InterruptedException e) {
						throw new ScriptInterruptedException("Thread interrupted.");
					}
				}
			} else {

				// arguments.callee gives the called function object, whose __dunesActionId
				// property marks it as an action.
				Scriptable arguments = (Scriptable)ScriptableObject.getProperty(_activation, "arguments");
				Scriptable function = (Scriptable)ScriptableObject.getProperty(arguments, "callee");
				
				Object actionId = ScriptableObject.getProperty(function, "__dunesActionId");
			
				// getProperty returns NOT_FOUND for a missing property, so only functions carrying
				// the property count as actions.
				if(actionId != null && actionId != UniqueTag.NOT_FOUND) {
			
					frameType = ScriptingDebuggerFrame.FRAME_ACTION;
					debuggingDunesObjectId = actionId.toString();
					debuggingElement = null;
					debuggingObjectType = "ScriptModule";
					debugLocation.setDunesObjectId(debuggingDunesObjectId);
					debugLocation.setElementName(debuggingElement);
					debugLocation.setDunesObjectType(debuggingObjectType);
					debugLocation.setLineNumber(0);
					
					boolean hasBreakpoint = checkBreakpoint(cx, 0);
					
					if (debugLocation.getStepInto()) {
						shallEnterFrame = true;
					}
					if (isSuspended() && (hasBreakpoint || (shallEnterFrame && !debugLocation.getStepReturn()))) {
						notifyDebugLocationUpdated();					
						try {
							waitForNext();
						} catch (InterruptedException e) {
							throw new ScriptInterruptedException("Thread interrupted.");
						}					
					}
				} else {

					// Plain functions keep the workflow identity and the caller's line number and
					// never wait at entry; only their lines can pause.
					log.debug("=========== Entering function ===========");

					frameType = ScriptingDebuggerFrame.FRAME_FUNCTION;
					JSWorkflowToken currentWorkflowToken = (JSWorkflowToken) ScriptableObject.getProperty(mainObj, "workflow");
					JSWorkflow workflow = (JSWorkflow) ScriptableObject.getProperty(currentWorkflowToken, "currentWorkflow");
					debuggingDunesObjectId = workflow.jsGet_id();
					debuggingElement = mainObj.getElementName();
					debuggingObjectType = "Workflow";
					debugLocation.setDunesObjectId(debuggingDunesObjectId);
					debugLocation.setElementName(debuggingElement);
					debugLocation.setDunesObjectType(debuggingObjectType);
					
					if (debugLocation.getSuspended()) {
						notifyDebugLocationUpdated();
					}

					if (debugLocation.getStepInto()) {
						shallEnterFrame = true;
					}
				}
			}
		}

		/**
		 * Interrupting the script thread stops the script here. During a step over, breakpoints
		 * are not checked. The frame waits when suspended or stepping and it is top-level, hit a
		 * breakpoint, or was entered by a step into with no step return pending. Example: a
		 * FRAME_FUNCTION frame with only step over set never waits, so the function runs through
		 * and the caller's next line pauses.
		 */
		public void onLineChange(Context cx, int lineNumber) {
			boolean hasBreakpoint = false;
			currentLine = lineNumber;
			if (Thread.currentThread().isInterrupted()) {
				throw new ScriptInterruptedException("Thread interrupted.");
			}
			debugLocation.setLineNumber(lineNumber);
			if (!debugLocation.getStepOver()) {
				hasBreakpoint = checkBreakpoint(cx, lineNumber);
			}
			if (isSuspended() && (frameType == (ScriptingDebuggerFrame.FRAME_NORMAL) || hasBreakpoint || shallEnterFrame && !debugLocation.getStepReturn())) {
				notifyDebugLocationUpdated();
				try {
					waitForNext();
				} catch (InterruptedException e) {
					throw new ScriptInterruptedException("Thread interrupted.");
				}
			}
		}

		/**
		 * @return whether the location is suspended: the step calls clear the flag, so a pending
		 *         step counts as a suspend, as onEnter turns a step over into one
		 */
		private boolean isSuspended() {
			return debugLocation.getSuspended() || debugLocation.getStepInto() || debugLocation.getStepOver()
					|| debugLocation.getStepReturn();
		}

		/**
		 * Only logs; a thrown exception never pauses the script.
		 */
		public void onExceptionThrown(Context cx, Throwable ex) {
			log.debug("--onExceptionThrown(): " + ex);
		}

		public void onExit(Context cx, boolean byThrow, Object resultOrException) {
			// Leaving any frame ends a step return and step into, so the caller's lines use the
			// normal pause rules; a step return goes on as a step over of the caller.
			debugLocation.setStepOver(debugLocation.getStepOver() || debugLocation.getStepReturn());
			debugLocation.setStepReturn(false);
			shallEnterFrame = false;
			// Popped before reading the current frame so the caller becomes the location; after
			// the last frame nothing is restored or sent.
			popDebugFrame();
			ScriptingDebuggerFrame current = getCurrentDebugFrame();
			if(current != null) {
				debugLocation.setDunesObjectId(current.debuggingDunesObjectId);
				debugLocation.setElementName(current.debuggingElement);
				debugLocation.setLineNumber(current.currentLine);
				debugLocation.setDunesObjectType(current.debuggingObjectType);
				notifyDebugLocationUpdated();
			}
		}
		
		public void onDebuggerStatement(Context cx) {
		}

		/**
		 * Builds the children of rootScriptSlotEntryId from this frame's activation; returns null
		 * rather than an empty list when there are none.
		 */
		public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId, String rootScriptSlotEntryId) {
			ScriptEntrySlotCreator slotCreator = new ScriptEntrySlotCreator(debuggableScript, mainObj, debugLocationId);
			ScriptSlotEntry[] entries = slotCreator.getChildrenEntry(_activation, rootScriptSlotEntryId);

			Vector<ScriptSlotEntry> retEntries = null;
			if(entries != null && entries.length > 0) {
				retEntries = new Vector<>(Arrays.asList(entries));
			}
			return retEntries;
		}

		/**
		 * Returns null when the calling thread has no Rhino Context and for a null or empty
		 * script; evaluation errors come back as message text rather than an exception.
		 */
		public Object evalScript(String script) {
			Object result = null;
			Context ctx = Context.getCurrentContext();
			if(ctx == null) {
				return null;
			}
			// Detach the debugger while evaluating, then reattach it
			Debugger debugger = ctx.getDebugger();
			// With no debugger set, Rhino creates no frames for the evaluated code, so it neither
			// pushes onto frameStack nor stops at breakpoints.
			ctx.setDebugger(null, null);
			if(script != null && script.length() > 0) {
				try {
					result = ctx.evaluateString(this._activation, script, "eval-expr", 0, null);
				} catch (Exception ex) {
					result = "Evaluation error : " + ex.getMessage();
				}
			}
			// Reattaches with the workflow token id as the debugger's context data.
			ctx.setDebugger(debugger, mainObj.getWorkflowTokenId());
			return result;
		}

		public void dumpCurrentVariables() {
			StringBuffer buffer = new StringBuffer("Dump variable at line : " + currentLine + "\n-- BEGIN DUMP --\n");
			int count = debuggableScript.getParamAndVarCount();
			if(!debuggableScript.isTopLevel()) {
				buffer.append("this=" + _thisObj + "\n");
			}
			for (int i = 0; i < count; i++) {
				String var = debuggableScript.getParamOrVarName(i);
				Object val = _activation.get(var, null);
				buffer.append(var + "=" + toDisplayVariable(val) + "\n");
			}
			buffer.append("-- END DUMP --");
			writeInfo(buffer.toString());
		}
		
		/**
		 * Scriptable values show their prototype's class name, such as Array for a JS array; one
		 * with no prototype shows Prototype.
		 */
		protected String toDisplayVariable(Object val) {
			if(val == null) {
				return "NULL";
			} else if(val instanceof Undefined) {
				return "Undefined";
			} else if(val instanceof Scriptable) {
				if(((Scriptable)val).getPrototype() != null) {
					return ((Scriptable)val).getPrototype().getClassName();
				} else {
					return "Prototype";
				}
			} else {
				return val.toString();
			}
		}

		/**
		 * Breakpoints are fetched for the originating session, the object id and the element; a
		 * failed fetch counts as none. The first active breakpoint on the line suspends the
		 * location and returns true.
		 */
		protected boolean checkBreakpoint(Context ctx, int lineNumber) {
			Collection<Breakpoint> bps = null;
			try {
				bps = debugger.retrieveBreakpoints(DebuggerWorkflowHandler.getOriginatorSessionId(Bootstrap.getBean(VcoSecurityService.class),
						mainObj.getFactory().getSessionID()), debuggingDunesObjectId, debuggingElement);
			} catch (Exception ex) {
				log.debug("Unable to retrieve breakpoints", ex);
			}
			if (bps != null && bps.size() > 0) {  
				for (Breakpoint breakpoint : bps) {			
					if ((lineNumber == breakpoint.lineNumber) && (breakpoint.isActive())) {
						log.debug("========= Breakpoint on line " + lineNumber + " for item '" + mainObj.getElementName() + "'");
						debugLocation.setSuspended(true);
						return true;
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * A request run on behalf of a thread blocked in waitForFinished; state goes IDLE, RUNNING,
	 * FINISHED, and FINISHED is set under unitLock together with notifyAll.
	 */
	abstract public class ScriptingDebuggerUnit extends DebuggerExectuionUnit {

		public static final int STATE_IDLE = 0;
		public static final int STATE_RUNNING = 1;
		public static final int STATE_FINISHED = 2;
		
		protected int state = STATE_IDLE;
		protected Object unitLock = new Object();
		
		public boolean isIdle() {
			return (state == STATE_IDLE);
		}
		
		public boolean isFinished() {
			return (state == STATE_FINISHED);
		}
		
		public void waitForFinished() throws InterruptedException {
			// The one-second timed wait rechecks state, so a notify missed before waiting delays
			// at most one second. Waiting also ends once the script has left its last frame, as no
			// thread runs the unit after that.
			while(!isFinished() && !frameStack.isEmpty()) {
				synchronized (unitLock) {
					unitLock.wait(1000);
				}
			}
		}
	}

	public class DebuggerUnitSlotEntries extends ScriptingDebuggerUnit {
		
		private final ScriptingDebuggerFrame debuggerFrame;
		private final String debugLocationId;
		private final String rootScriptSlotEntryId;
		private List<ScriptSlotEntry> result = null;
		
		
		public DebuggerUnitSlotEntries(ScriptingDebuggerFrame aFrame, String aDebugLocationId, String aParentSlotEntryId) {
			super();			
			debuggerFrame = aFrame;
			debugLocationId = aDebugLocationId;
			rootScriptSlotEntryId = aParentSlotEntryId;
		}
		
		@Override
		public void executeUnit() {
			try {
				state = STATE_RUNNING;
				result = this.debuggerFrame.getScriptSlotEntries(debugLocationId, rootScriptSlotEntryId);
			} catch (Exception ex) {
				result = null;
				log.debug("Unable to get script slot entries", ex);
			} finally {
				synchronized(unitLock) {
					state = STATE_FINISHED;
					unitLock.notifyAll();
				}
			}					
		}
		
		@Override
		public List<ScriptSlotEntry> getResult() {
			return this.result;
		}
	}
	
	public class DebuggerUnitEvalScript extends ScriptingDebuggerUnit {
		private final ScriptingDebuggerFrame debuggerFrame;
		private final String script;
		private String result;	
		
		public DebuggerUnitEvalScript(ScriptingDebuggerFrame aFrame, String aScript) {
			super();
			debuggerFrame = aFrame;
			script = aScript;
		}
		
		@Override		
		public void executeUnit() {
			try {
				state = STATE_RUNNING;
				// The frame's result is turned into display text; any exception leaves result
				// null.
				Object retObj = debuggerFrame.evalScript(script);
				result = ScriptEntrySlotCreator.toDisplayVariable(retObj);
			} catch (Exception ex) {
				result = null;
				log.debug("Unable to eval expression", ex);
			} finally {
				synchronized(unitLock) {
					state = STATE_FINISHED;
					unitLock.notifyAll();
				}
			}		
		}
		
		
		@Override		
		public String getResult() {
			return this.result;
		}
	}	
}

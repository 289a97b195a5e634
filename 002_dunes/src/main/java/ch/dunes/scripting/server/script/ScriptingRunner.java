/*
 * Rhino debugger for running scripts without pausing. It keeps a stack of the frames now executing
 * so the innermost one can describe where the script is, and checks the thread's interrupt flag at
 * each line so an interrupt stops the script. getFrame creates a frame per call, onEnter pushes it
 * and onExit pops it.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.scripting.common.ScriptInterruptedException;

import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeCall;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

public class ScriptingRunner implements Debugger {
	
	private List<ScriptingDebuggerFrame> frameStack = new Vector<>();

	@Override
	public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) {
	}

	@Override
	public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
		ScriptingDebuggerFrame frame = new ScriptingDebuggerFrame(fnOrScript);
		return frame;
	}

	public void pushDebugFrame(ScriptingDebuggerFrame frame) {
		frameStack.add(frame);
	}
	
	/**
	 * Removes and returns the innermost frame, or null when the stack is empty.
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
	
	private class ScriptingDebuggerFrame implements DebugFrame {
		
		private DebuggableScript ds;
		private Object arguments;
		private Object callee;
		private int currentLine;
		private String sourceName;
		
		private ScriptingDebuggerFrame(DebuggableScript ds) {
			this.ds = ds;
			this.sourceName = ds.getSourceName();
		}

		/**
		 * For function calls, reads arguments.callee from the activation so toString can name the
		 * called function; top-level code leaves callee null.
		 */
		public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
			if(activation instanceof NativeCall ) {
				arguments = activation.get("arguments", activation);
				if(arguments instanceof Scriptable) {
					callee = ((Scriptable)arguments).get("callee",(Scriptable)arguments);
				}
			}
			pushDebugFrame(this);
		}

		/**
		 * Throws ScriptInterruptedException once the thread is interrupted, so the script ends at
		 * its next line.
		 */
		public void onLineChange(Context cx, int lineNumber) {
			currentLine = lineNumber;
			if (Thread.currentThread().isInterrupted()) {
				throw new ScriptInterruptedException("Thread interrupted.");
			}
		}

		public void onExceptionThrown(Context cx, Throwable ex) {}

		public void onExit(Context cx, boolean byThrow, Object resultOrException) {
			popDebugFrame();
		}
		
		@Override
		public String toString() {
			// Gives source:line [name], such as task.js:12 [doWork] for a call of doWork; without
			// a BaseFunction callee the script's own function name is used.
			return sourceName + ":" + currentLine + " [" + (callee instanceof BaseFunction ? ((BaseFunction)callee).getFunctionName() : ds.getFunctionName()) + "]";
		}

		public void onDebuggerStatement(Context cx) {}
	}
	
}

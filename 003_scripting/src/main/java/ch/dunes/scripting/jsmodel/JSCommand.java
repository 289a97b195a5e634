/*
 * Runs a local operating-system command for scripts as the JavaScript class "Command". The command
 * line is fixed at construction, either split on spaces from a string or taken element by element
 * from a script array, and is kept in args. Text set through the input property is written to the
 * process's standard input before that stream is closed. execute or executeAndLog then read
 * standard output into output and store the exit value in resultCode, which the output and result
 * properties expose. Both run only when a JVM system property is set to true.
 */
package ch.dunes.scripting.jsmodel;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.StringTokenizer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Model object of a Command.
 */
public class JSCommand extends JSObject {
  
  private static final long serialVersionUID = 1L;
  
  // ****************************************************************
  // Members
  // ****************************************************************
  private String[] args;
  private int resultCode;
  
  private String output;
  
  private String input;
  
  /**
   * A string is split on single spaces, so "ls -l /tmp" becomes three arguments; quotes are not
   * interpreted, so arguments that contain spaces need the array form. Any other type leaves args
   * unchanged.
   */
  private void setArgs(Object cmd) {

    if (cmd == null) {
      args = null;
    } else if (cmd instanceof String) {
      StringTokenizer tokenizer = new StringTokenizer((String) cmd, " ");
      this.args = new String[tokenizer.countTokens()];
      int pos = 0;
      while (tokenizer.hasMoreTokens()) {
        this.args[pos] = tokenizer.nextToken();
        pos++;
      }
    } else if (cmd instanceof NativeArray) {
      Object[] tokens = ((NativeArray) cmd).toArray();
      args = new String[tokens.length];
      for (int i = 0; i < tokens.length; i++) {
        args[i] = tokens[i].toString();
      }
    }
  }
  
  /**
   * Returns null for null input. The object is constructed with no arguments, and args is set
   * afterwards.
   */
  public static JSCommand createInstance(Scriptable scope, Object cmd) throws EvaluatorException {
    if (cmd == null) {
      return null;
    }
    Context ctx = Context.getCurrentContext();
    JSCommand myObject = null;
    try {
      myObject = (JSCommand) ctx.newObject(scope, "Command", null);
      myObject.setArgs(cmd);
    } catch (Exception e) {
      throw new EvaluatorException("Cannot create Date object : " + e);
    }
    return myObject;
  }
  
  public void jsConstructor(Object cmd) {
    setArgs(cmd);
  }
  
  public String getClassName() {
    return "Command";
  }
  
  /**
   * The wait flag goes through Boolean.parseBoolean on its toString, so only "true" in any letter
   * case makes the call wait. Without waiting, the call returns 0 at once, closes the output pipe
   * without reading it, and leaves output at its previous value.
   */
  public int jsFunction_execute(Object wait) throws EvaluatorException, IOException, InterruptedException {
    assertAccessRights();
    
    // The error output is discarded: left in its pipe, it would block a command that writes much
    // there while its output is read.
    Process p = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    boolean doWait = (wait != null && !(wait instanceof Undefined)) ? Boolean.parseBoolean(wait.toString()) : false;
    if (input != null) {
      // getBytes encodes the input with the platform default charset.
      p.getOutputStream().write(input.getBytes());
    }
    p.getOutputStream().close();
    if(doWait) {
      StringWriter strWriter = new StringWriter(0);
      InputStream reader = p.getInputStream();
      // Each byte becomes one char with the same code, so multi-byte text is not decoded, and NUL
      // bytes are stored as 0x20.
      for (int c = reader.read(); c != -1; c = reader.read()) {
        if(c == 0) {
          c = 0x20;
        }
        strWriter.write(c);
      }
      strWriter.flush();
      p.getInputStream().close();
      p.getErrorStream().close();
      
      output = null;
      output = strWriter.getBuffer().toString();

      // The wait comes only after standard output has been fully drained, so the process cannot
      // stall on a full pipe.
      p.waitFor();      
      resultCode = p.exitValue();
    } else {
      resultCode = 0;
      p.getInputStream().close();
      p.getErrorStream().close();
    }
    return resultCode;
  }
  
  /**
   * Works like a waiting execute, but also copies every byte to filename, which is overwritten.
   */
  public int jsFunction_executeAndLog(String filename) throws EvaluatorException, IOException, InterruptedException {
    assertAccessRights();
    
    Process p = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    
    if (input != null) 
      p.getOutputStream().write(input.getBytes());
    p.getOutputStream().close();
    
    InputStream is = p.getInputStream();
    FileWriter writer = new FileWriter(filename);
    StringWriter strWriter = new StringWriter(0);
    for (int c = is.read(); c != -1; c = is.read()) {
      if(c == 0) {
        c = 0x20;
      }
      writer.write(c);
      strWriter.write(c);
    }
    
    p.getInputStream().close();
    p.getErrorStream().close();
    writer.flush();
    writer.close();

    output = null;
    output = strWriter.getBuffer().toString();
    
    p.waitFor();
    
    resultCode = p.exitValue();
    return resultCode;
  }
  
  private void assertAccessRights() throws EvaluatorException {
    // Boolean.getBoolean is true only when the property exists and equals "true", ignoring case.
    boolean allowLocalProcess = Boolean.getBoolean("com.vmware.js.allow-local-process");
    if (!allowLocalProcess) {
      throw new EvaluatorException(
          "You are not authorized to execute local process, to enable this feature set your system property 'com.vmware.js.allow-local-process' to true");
    }
  }
  
  public String jsGet_output() {
    return output;
  }
  
  public int jsGet_result() {
    return resultCode;
  }
  
  public String toString() {
    StringBuffer buffer = new StringBuffer("Process : ");
    for (int i = 0; i < args.length; i++) {
      String s = args[i];
      buffer.append(s);
      if (i < args.length - 1) buffer.append(" ");
    }
    return buffer.toString();
  }
  
  public void jsSet_input(Object value) {
    if(value == null || value instanceof Undefined) {
      input = null;
    }
    else {
      input = value.toString();
    }
  }
  
  public String jsGet_input() {
    return input;
  }
}

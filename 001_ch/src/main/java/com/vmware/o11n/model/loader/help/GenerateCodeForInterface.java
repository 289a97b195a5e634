/*
 * Builds Java source text for a class named after an interface plus _impl, whose methods each
 * forward to a field named by proxyName. Callers set the interface, the proxy name and the null
 * policy, then call generate, then dump or writeToFile, which only emit the buffer that generate
 * filled. generate walks the interface methods by reflection and appends signatures and bodies to
 * builder. Meanwhile addClassForImport records the package of each referenced type in imports.
 * Once the class body is done, those packages are prepended as wildcard imports.
 */
package com.vmware.o11n.model.loader.help;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class GenerateCodeForInterface {

	
	/**
	 * Keys are package names collected by addClassForImport and values are unused. Because this is
	 * a hash table, a repeated package collapses to one key and enumeration order is unspecified.
	 * It is never cleared, so a second generate call on the same instance also emits packages from
	 * earlier runs.
	 */
	private Properties imports = new Properties();

	public GenerateCodeForInterface() {
	}

	private Class<?> interfaceClazz;
	private String proxyName;
	private boolean throwNull = false;
	/**
	 * Holds the output of the last generate call; dump and writeToFile print it as is, so before
	 * generate they emit an empty string.
	 */
	private final StringBuffer builder = new StringBuffer();
	
	/**
	 * @return the interfaceClazz
	 */
	public Class<?> getInterfaceClazz() {
		return interfaceClazz;
	}

	/**
	 * @param interfaceClazz the interfaceClazz to set
	 */
	public void setInterfaceClazz(Class<?> interfaceClazz) {
		this.interfaceClazz = interfaceClazz;
	}

	/**
	 * @return the proxyName
	 */
	public String getProxyName() {
		return proxyName;
	}

	/**
	 * @param proxyName the proxyName to set
	 */
	public void setProxyName(String proxyName) {
		this.proxyName = proxyName;
	}

	/**
	 * @return the throwNull
	 */
	public boolean isThrowNull() {
		return throwNull;
	}

	/**
	 * @param throwNull the throwNull to set
	 */
	public void setThrowNull(boolean throwNull) {
		this.throwNull = throwNull;
	}
	
	public void generate() {
		builder.setLength(0);
		builder.append("public class " + interfaceClazz.getSimpleName() + "_impl implements " + interfaceClazz.getSimpleName() + " {\n\n");
		
		// getMethods returns all public methods, including those inherited from superinterfaces,
		// in no guaranteed order, so the order of generated methods may vary.
		Method[] methods = interfaceClazz.getMethods();
		for ( Method method : methods ) {
			String mName = method.getName();
			boolean voidReturn = true;
			String retType = "void";
			// A method returning the Void wrapper is also emitted as void, so no return statement
			// is generated for it.
			if ( method.getReturnType() == null || method.getReturnType() == Void.class || method.getReturnType() == void.class ) {
				voidReturn = true;
			} else {
				retType = method.getReturnType().getSimpleName();
				addClassForImport(method.getReturnType());
				voidReturn = false;
			}
			builder.append("\tpublic " + retType +  " " + mName + "(");
			Class<?>[] params = method.getParameterTypes();
			Vector<String> args = new Vector<String>();
			if ( params != null ) {
				for ( int i = 0; i < params.length; i++ ) {
					Class<?> param = params[i];
					String argName = "arg_" + i;
					// Parameters are named by position: a (String, int) method gets String arg_0,
					// int arg_1, and args keeps the same names for the forwarding call.
					builder.append(param.getSimpleName() + " " + argName);
					addClassForImport(param);
					if ( i < params.length - 1 ) {
						builder.append(", ");
					}
					args.add(argName);
				}
			}
			builder.append(")");
			Class<?>[] exceptions = method.getExceptionTypes();
			if (exceptions != null && exceptions.length > 0) {
				builder.append(" throws ");
				for (int i = 0; i < exceptions.length; i++) {
					Class<?> exClass = exceptions[i];
					builder.append(exClass.getSimpleName());
					addClassForImport(exClass);
					if (i < exceptions.length - 1) {
						builder.append(",");
					}
				}
			}
			builder.append(" {\n");
			// For example, with proxyName p and String get(int), the body becomes if ( p != null )
			// { return p.get(arg_0); } else, followed by the null policy below.
			builder.append("\t\tif ( " + proxyName + " != null ) {\n");
			builder.append("\t\t\t");
			if ( !voidReturn ) {
				builder.append("return ");
			}
			builder.append(proxyName + "." + mName + "(");
			for ( int i = 0; i < args.size(); i++ ) {
				String arg = args.get(i);
				builder.append(arg);
				if ( i < args.size() - 1 ) {
					builder.append(",");
				}
			}
			builder.append(");\n");
			builder.append("\t\t} else {\n");
			builder.append("\t\t\t");
			// throwNull takes precedence, so when it is set even non-void methods throw instead of
			// returning null.
			if ( throwNull ) {
				builder.append("throw new NullPointerException(\"" + proxyName + " is null\");\n");
			} else if ( !voidReturn ) {
				builder.append("return null;\n");
			} else {
				builder.append("// nothing here\n");
			}
			builder.append("\t\t} \n");
			builder.append(" \t}\n");
		}
		
		builder.append("}\n");
		
		Enumeration<Object> en = imports.keys();
		while (en.hasMoreElements()) {
			String imp = "import " + en.nextElement().toString() + ".*;\n";
			// Each import is inserted at offset 0, so the imports end up above the class in
			// reverse enumeration order.
			builder.insert(0, imp);
		}
		
	}
	
	private void addClassForImport( Class<?> clazz ) {
		String importName = clazz.getName();
		// Types with no dot in their name, such as int or classes in the default package, record
		// no import.
		int i = importName.lastIndexOf('.');
		if ( i != -1 ) {
			importName = importName.substring(0, i);
			imports.setProperty(importName, "");
		}
		
	}
	
	public void writeToFile( File f ) throws IOException {
		FileWriter writer = new FileWriter(f);
		writer.write(builder.toString());
		writer.close();
	}
	
	public void dump( PrintStream out ) {
		out.println(builder.toString());
	}

}

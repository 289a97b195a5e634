package ch.dunes.model;

import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Wraps the platform XMLStreamWriter so that null values are left out instead of failing: an
 * attribute with a null value is not written, and null text, CDATA or comment writes nothing.
 */
public class NullSafeXmlStreamWriter implements InvocationHandler {

	private final XMLStreamWriter delegate;

	private NullSafeXmlStreamWriter(XMLStreamWriter delegate) {
		this.delegate = delegate;
	}

	public static XMLStreamWriter newNullSafeXMLStreamWriter(Writer writer) throws XMLStreamException {
		XMLStreamWriter delegate = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
		return (XMLStreamWriter) Proxy.newProxyInstance(NullSafeXmlStreamWriter.class.getClassLoader(),
				new Class<?>[] { XMLStreamWriter.class }, new NullSafeXmlStreamWriter(delegate));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		// The value is the last argument of writeAttribute, and the only one of the text writers
		// taking a string.
		if ((name.equals("writeAttribute") || name.equals("writeCData") || name.equals("writeComment")
				|| (name.equals("writeCharacters") && args.length == 1)) && args[args.length - 1] == null) {
			return null;
		}
		try {
			return method.invoke(delegate, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}

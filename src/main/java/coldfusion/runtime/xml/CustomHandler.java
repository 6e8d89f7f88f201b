/*
 * Serializes and deserializes values through an application's custom serializer component, falling
 * back to the registry's default handlers when none applies. getSerializerProxy finds the
 * serializer in the current application's settings and caches it there after first resolving it.
 * Around each serializer call, the current FusionContext's "current serialized data" marker is set
 * to the value in progress and restored afterwards. isDifferentObjectToBeSerialized compares
 * against that marker, so a serializer that calls back into this handler for the same value gets
 * the default handler instead of recursing. Deserialization picks a default handler by the
 * declared class or, lacking one, by inspecting the node text.
 */
package coldfusion.runtime.xml;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.provider.SerializerProxyWrapper;
import coldfusion.util.RB;
import coldfusion.util.XmlUtils;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This will handle the custom deserialization/serialization leveraging provider
 */

public class CustomHandler extends AbstractHandler {
	/**
	 * Format name passed to the serializer's canSerialize, serialize, canDeSerialize and
	 * deserialize calls.
	 */
	public static final String XML = "XML";

	public CustomHandler(Registry handlerRegistry) {
		super(handlerRegistry);
	}

	/**
	 * True only when a serializer resolves and o is not equal to the marker, so a re-entrant call
	 * for the value being serialized returns false.
	 */
	public boolean canSerialize(Object o) {

		SerializerProxyWrapper serializerProxyWrapper = getSerializerProxy();
		// Skip the object that is currently being serialized to avoid recursing into it
		if (null != serializerProxyWrapper
				&& isDifferentObjectToBeSerialized(o))
		{
			return true;
		}

		return false;
	}

	public void serialize(XMLGenerator xg, Object o, boolean isCustomSerializationAllowed) throws SerializationException {
		if (isCustomSerializationAllowed) {
			SerializerProxyWrapper serializerProxyWrapper = getSerializerProxy();
			FusionContext fusionContext = FusionContext.getCurrent();
			// The previous marker is kept so nested serializations restore the outer value rather
			// than clearing it.
			Object oldObject = fusionContext.getCurrentSerializedData();
			String dataObj = null;
			boolean serialized = false;

			try {
				if (serializerProxyWrapper.canSerialize(XML)) {
					// Set before the call so that a callback for o from inside the serializer sees
					// the same value and is routed to the default handler.
					fusionContext.setCurrentSerializedData(o);
					// A non-String result fails the cast, and that failure becomes a
					// SerializationException below.
					dataObj = (String) serializerProxyWrapper.serialize(o, XML);
					serialized = true;
				}
			} catch (Throwable internalException) {
				// Only the message is carried over; the cause is not attached.
				throw new SerializationException(internalException.getMessage());
			} finally {
				// Restored on success and failure alike, so a failed call leaves no stale marker
				// for later calls.
				fusionContext.setCurrentSerializedData(oldObject);
			}

			if (serialized) {
				// The serializer's string is handed to the generator as text as it stands.
				xg.addText(dataObj);
				return;
			}
		}
		// Without custom serialization, or when the serializer does not take XML, the registry's
		// default handler for o does the work.
		Handler handler = registry.getDefaultSerializer(o);
		handler.serialize(xg, o, isCustomSerializationAllowed);
	}

	public String getType(Object o) {
		return registry.getDefaultSerializer(o).getType(o);
	}

	/**
	 * Ignores s; the answer depends only on whether a serializer resolves for the current
	 * application.
	 */
	public boolean canDeSerialize(String s) {
		SerializerProxyWrapper serializerProxyWrapper = getSerializerProxy();
		if (null != serializerProxyWrapper) {
			return true;
		}

		return false;
	}

	public Object deserialize(XMLReader xmlReader, Class datatype, boolean isCustomSerializationAllowed) throws XMLParseException {
		String stringifiedData = xmlReader.getCurrentNodeStr();

		// Skip the data that is currently being deserialized to avoid recursing into it
		if (isCustomSerializationAllowed && isDifferentObjectToBeSerialized(stringifiedData)) {
			SerializerProxyWrapper serializerProxyWrapper = getSerializerProxy();
			FusionContext fusionContext = FusionContext.getCurrent();
			Object oldObject = fusionContext.getCurrentSerializedData();
			// The class name tells the serializer the expected type; with no datatype an empty
			// name is sent.
			String objClass = datatype != null ? datatype.getName() : "";
			Object dataObj = null;
			boolean deserialized = false;

			try {
				if (serializerProxyWrapper.canDeSerialize(XML)) {
					fusionContext.setCurrentSerializedData(stringifiedData);
					dataObj = serializerProxyWrapper.deserialize(stringifiedData, XML, objClass);
					deserialized = true;
				}
			} catch (Throwable internalException) {
				// Unlike serialize, the original failure is kept as the cause.
				throw new XMLParseException(RB.getString(this, "Handler.GeneralMessage"), internalException);
			} finally {
				fusionContext.setCurrentSerializedData(oldObject);
			}

			if (deserialized) {
				// Move the reader past the consumed node
				updateReaderPos(xmlReader, stringifiedData);
				return dataObj;
			}
		}
		// With a null or Object datatype, the type is guessed from the node text itself. This
		// also reads what a serializer that does not take XML leaves. Text is guessed as it was
		// written (escaped), so a string holding markup ("<p>hi</p>") stays a string.
		String type = getType(datatype, xmlReader.getCurrentNode() instanceof Element ? stringifiedData : XMLGenerator.escape(stringifiedData));
		Handler handler = registry.getDefaultDeserializer(type);
		return handler.deserialize(xmlReader, datatype, isCustomSerializationAllowed);
	}

	/**
	 * The order matters: byte[] is tested before the general array case, so byte arrays map to
	 * BINARY rather than ARRAY. Document is matched with equals, not isAssignableFrom, and any
	 * class outside the list yields null.
	 */
	private static String getType(Class x, String data) {
		if (null != x && !Object.class.equals(x)) {
			if (Map.class.isAssignableFrom(x)) {
				return "STRUCT";
			} else if (QueryBean.class.isAssignableFrom(x) || DocumentQueryBean.class.isAssignableFrom(x)) {
				return "QUERY";
			} else if (CFComponentSkeleton.class.isAssignableFrom(x)) {
				return "COMPONENT";
			} else if (Number.class.isAssignableFrom(x)) {
				return "NUMBER";
			} else if (Boolean.class.isAssignableFrom(x)) {
				return "BOOLEAN";
			} else if (Date.class.isAssignableFrom(x) || Calendar.class.isAssignableFrom(x)) {
				return "DATE";
			} else if (x == byte[].class) {
				return "BINARY";
			} else if (x.isArray()) {
				return "ARRAY";
			} else if (Document.class.equals(x)) {
				return "DOCUMENT";
			}
		} else {
			return getTypeFromXML(data);
		}

		return null;
	}

	/**
	 * Tries XML first, then number, boolean and date, and finally STRING. For "42" the XML parse
	 * throws and Cast._double succeeds, giving NUMBER. Because number is tested before boolean,
	 * "1" is reported as NUMBER.
	 */
	private static String getTypeFromXML(String content) {
		try {
			DocumentBuilderFactory dbf = XmlUtils.createSecureDocumentBuilderFactory();

			DocumentBuilder db = (DocumentBuilder) dbf.newDocumentBuilder();
			db.setErrorHandler(null);

			InputSource is = new InputSource(new StringReader(content));
			Document doc = db.parse(is);
			// The first child can be a comment or processing instruction, whose DOM name is
			// "#comment" or the target. Either falls to DOCUMENT below.
			String name = doc.getFirstChild().getNodeName();
			if (name == null) {
				return "DOCUMENT";
			}

			// Upper-cased, so <struct> and <Struct> both give STRUCT.
			name = name.toUpperCase();
			if ("STRUCT".equals(name)) {
				return "STRUCT";
			} else if ("QUERY".equals(name)) {
				return "QUERY";
			} else if ("COMPONENT".equals(name)) {
				return "COMPONENT";
			} else if ("ARRAY".equals(name)) {
				return "ARRAY";
			} else {
				return "DOCUMENT";
			}
		} catch (Exception e) {
		}

		// check Number
		String value = null;
		try {
			Cast._double(content, false, false);
			return "NUMBER";
		} catch (Exception e1) {
		}

		// check Boolean
		try {
			Cast._boolean(content);
			return "BOOLEAN";
		} catch (Exception e2) {
		}

		// check Date
		try {
			if (Cast._Date(content) != null)
				return "DATE";
		} catch (Exception e3) {
		}

		return "STRING";
	}

	/**
	 * A cached instance is used when present. Otherwise the component named by CustomSerializer is
	 * resolved, wrapped and cached under CustomSerializerInstance. A resolution failure is only
	 * logged and nothing is cached, so the next call tries again.
	 */
	public SerializerProxyWrapper getSerializerProxy() {
		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
		if (appScope != null) {
			Map appsettings = appScope.getApplicationSettingsMap();
			if (appsettings != null) {
				// Check does it contain an instance. Else, Find out based on
				// the paths.
				SerializerProxyWrapper serializerProxyWrapper = (SerializerProxyWrapper) appsettings.get("CustomSerializerInstance");

				if (null != serializerProxyWrapper) {
					return serializerProxyWrapper;
				} else {
					String cfc = (String) appsettings.get("CustomSerializer");
					if (null != cfc) {
						try {
							serializerProxyWrapper = new SerializerProxyWrapper(TemplateProxyFactory.resolveName(cfc, FusionContext.getCurrent().pageContext));

							// Set it to avoid creating the instance for every
							// conversion.
							appsettings.put("CustomSerializerInstance", serializerProxyWrapper);

							return serializerProxyWrapper;
						} catch (Throwable th) {
							logger.error(th);
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Uses equals, so a distinct but equal value or string counts as the one in progress. With no
	 * marker set, every value counts as different.
	 */
	public boolean isDifferentObjectToBeSerialized(Object o) {
		Object currentObject = FusionContext.getCurrent().getCurrentSerializedData();
		boolean isDifferentObject = false;
		if (null != currentObject) {
			if (null != currentObject) {
				if (false == currentObject.equals(o)) {
					isDifferentObject = true;
				}
			}
		} else {
			isDifferentObject = true;
		}

		return isDifferentObject;
	}

	/**
	 * When deserializing incoming data, to determine which to use custom
	 * serializer or default serializer XMLReader for reading incoming parameter
	 */
	public boolean canDeserializeUsingCustomSerializer(XMLReader xmlReader, boolean isCustomSerializationAllowed) {
		SerializerProxyWrapper serializerProxyWrapper = getSerializerProxy();
		// Compares the reader's whole XML, not its current node, against the marker.
		if (isCustomSerializationAllowed && null != serializerProxyWrapper && isDifferentObjectToBeSerialized(xmlReader.getXML())) {
			return true;
		}

		return false;
	}
}

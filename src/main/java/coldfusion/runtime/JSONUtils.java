package coldfusion.runtime;

import coldfusion.compiler.ASTliteral;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.runtime.provider.SerializerProxyWrapper;
import coldfusion.runtime.xml.DocumentQueryBeanAdapter;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.sql.QueryTable;
import coldfusion.sql.imq.Row;
import coldfusion.sql.imq.imqTable;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.DateUtils;
import coldfusion.util.Key;
import coldfusion.util.RB;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;

import java.io.File;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.w3c.dom.Document;

public class JSONUtils {
    private static final String ITEMS = "items";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String IGNORE = "ignore";
    private static final String KEYS = "keys";
    private static final String STRING = "string";
    private static final String NUMERIC = "numeric";
    private static final String INTEGER = "integer";
    private static final String BOOLEAN = "boolean";
    private static final String DATE = "date";
    private static final Set<String> primitiveMetadataKeyTypes = new HashSet<String>(Arrays.asList(STRING, BOOLEAN, NUMERIC, INTEGER, DATE));
	
    public static final char OPEN_OBJECT		= '{';
    public static final char CLOSE_OBJECT		= '}';
    public static final char OPEN_ARRAY		= '[';
    public static final char CLOSE_ARRAY		= ']';
    
    public static final char ELEMENT_SEP		= ',';
    public static final char KEYVAL_SEP		= ':';
    public static final char OPEN_STRING		= '"';
    public static final char CLOSE_STRING		= '"';
    public static final char ESCAPE			= '\\';
    public static final String NULL			= "null";
    public static final String TRUE			= "true";
    public static final String FALSE			= "false";

    public static final String QUERY_COLUMNS_STR	= "COLUMNS";
    public static final String QUERY_ROWCOUNT_STR	= "ROWCOUNT";
    public static final String QUERY_DATA_STR = "DATA";
    public static final String QUERY_COLUMNS	= '"' + QUERY_COLUMNS_STR + '"';
    public static final String QUERY_ROWCOUNT	= '"' + QUERY_ROWCOUNT_STR + '"';
    public static final String QUERY_DATA = '"' + QUERY_DATA_STR + '"';

	public static final String ROW_QUERY_FORMAT = "row";
	public static final String DEFAULY_QUERY_FORMAT = ROW_QUERY_FORMAT;
	public static final String COLUMN_QUERY_FORMAT = "column";
	public static final String STRUCT_QUERY_FORMAT = "struct";

	public static final String JS_DATE_FORMAT = "MMMMM, dd yyyy HH:mm:ss";
	private static final Logger logger = CFLogs.SERVER_LOG;
	private static Map<Integer,String> SPECIAL_CHAR_MAP = new HashMap<Integer,String>();
	static {
		SPECIAL_CHAR_MAP.put(new Integer(0), "\\u0000");
		SPECIAL_CHAR_MAP.put(new Integer(1), "\\u0001");
		SPECIAL_CHAR_MAP.put(new Integer(2), "\\u0002");
		SPECIAL_CHAR_MAP.put(new Integer(3), "\\u0003");
		SPECIAL_CHAR_MAP.put(new Integer(4), "\\u0004");
		SPECIAL_CHAR_MAP.put(new Integer(5), "\\u0005");
		SPECIAL_CHAR_MAP.put(new Integer(6), "\\u0006");
		SPECIAL_CHAR_MAP.put(new Integer(7), "\\u0007");
		SPECIAL_CHAR_MAP.put(new Integer(11), "\\u000b");
		SPECIAL_CHAR_MAP.put(new Integer(14), "\\u000e");
		SPECIAL_CHAR_MAP.put(new Integer(15), "\\u000f");
		SPECIAL_CHAR_MAP.put(new Integer(16), "\\u0010");
		SPECIAL_CHAR_MAP.put(new Integer(17), "\\u0011");
		SPECIAL_CHAR_MAP.put(new Integer(18), "\\u0012");
		SPECIAL_CHAR_MAP.put(new Integer(19), "\\u0013");
		SPECIAL_CHAR_MAP.put(new Integer(20), "\\u0014");
		SPECIAL_CHAR_MAP.put(new Integer(21), "\\u0015");
		SPECIAL_CHAR_MAP.put(new Integer(22), "\\u0016");
		SPECIAL_CHAR_MAP.put(new Integer(23), "\\u0017");
		SPECIAL_CHAR_MAP.put(new Integer(24), "\\u0018");
		SPECIAL_CHAR_MAP.put(new Integer(25), "\\u0019");
		SPECIAL_CHAR_MAP.put(new Integer(26), "\\u001a");
		SPECIAL_CHAR_MAP.put(new Integer(27), "\\u001b");
		SPECIAL_CHAR_MAP.put(new Integer(28), "\\u001c");
		SPECIAL_CHAR_MAP.put(new Integer(29), "\\u001d");
		SPECIAL_CHAR_MAP.put(new Integer(30), "\\u001e");
		SPECIAL_CHAR_MAP.put(new Integer(31), "\\u001f");
		SPECIAL_CHAR_MAP.put(new Integer(127), "\\u007f");
	}
	private static final boolean numberAsDouble;
        private static final String CASESENSITIVESTRUCT = "CaseSensitiveStruct";

	static {
		boolean asDouble = false;
		String jsonNumberAsDouble = System.getProperty("json.numberasdouble");
		if (jsonNumberAsDouble != null && 
			jsonNumberAsDouble.equalsIgnoreCase("true")) {
			asDouble = true;
		}
		numberAsDouble = asDouble;
    }

    public static String serializeJSON(Object o) {
    	ApplicationScope appScope = FusionContext.getCurrent() == null ? null : ApplicationScopeTracker
				.getApplicationScope(FusionContext.getCurrent()
						.getApplicationName());
    	String serializeQueryAs = appScope == null ? DEFAULY_QUERY_FORMAT : appScope.getApplicationSettings().getSerializeQueryFormat();
		return serializeJSON(o, serializeQueryAs);
	}
	
    public static String serializeJSON(Object o, Object serializeQueryAs) {
		boolean isSecure = false;
		FusionContext fc = FusionContext.getCurrent();
		if (fc != null && fc.isSecureJSON()) {
			isSecure = true;			
		}
		return serializeJSON(o, serializeQueryAs, isSecure);
	}
	
    public static String serializeJSON(Object o, Object serializeQueryAs, boolean secure) {
		return serializeJSON(o, serializeQueryAs, secure, true);
	}
	
	public static String serializeJSON(Object o, Object serializeQueryAs, boolean secure, boolean useCustomSerializer){
		return serializeJSON(o, serializeQueryAs, secure, useCustomSerializer, false);
	}

   public static String serializeJSON(Object o, Object serializeQueryAs, boolean secure, boolean useCustomSerializer, boolean serializeTemplateProxyMetadata) {
		SerializerProxyWrapper serializerProxy = getSerializerProxy();
		if(null == serializerProxy) {
			useCustomSerializer = false;
		}
		
		StringBuilder json = new StringBuilder();
		if (secure) json.append(FusionContext.getCurrent().getSecureJSONPrefix());
		SerializerState ss = new SerializerState();
		ss.serializeQueryAs = resolveQueryFormat(serializeQueryAs);
		ss.serializeTemplateProxyMetadata = serializeTemplateProxyMetadata;
		try {
			serializeJSONBase(o, json, ss, null, useCustomSerializer);
		} catch (JSONCyclicObjectException e) {
			// made where the stack overflowed, so its trace lacks the page's frames and line
			e.fillInStackTrace();
			throw e;
		}
		return json.toString();		
	}
	
	//serializeQueryAs can be a Boolean, CFBoolean or string("row", "column", "struct" or boolean)
	private static String resolveQueryFormat(Object serializeQueryAs) {
		String queryAs = DEFAULY_QUERY_FORMAT;
		if (serializeQueryAs instanceof Boolean) {
			boolean serializeQueryByColumns = ((Boolean)serializeQueryAs).booleanValue();
			return serializeQueryByColumns ? COLUMN_QUERY_FORMAT : ROW_QUERY_FORMAT;
		} else if (serializeQueryAs instanceof CFBoolean) {
			boolean serializeQueryByColumns = ((CFBoolean)serializeQueryAs).value;
			return serializeQueryByColumns ? COLUMN_QUERY_FORMAT : ROW_QUERY_FORMAT;
		} else if (serializeQueryAs instanceof String) {
			queryAs = (String)serializeQueryAs;
			Boolean serializeQueryByColumns = Cast._boolean(queryAs, false);
			if (serializeQueryByColumns != null )
				return serializeQueryByColumns ? COLUMN_QUERY_FORMAT
						: ROW_QUERY_FORMAT;
			else if (!queryAs.equalsIgnoreCase(ROW_QUERY_FORMAT)
					&& !queryAs.equalsIgnoreCase(COLUMN_QUERY_FORMAT)
					&& !queryAs.equalsIgnoreCase(STRUCT_QUERY_FORMAT))
				throw new InvalidSerializeQueryTypeException();
		} else {
			throw new InvalidSerializeQueryObjectException();
		}
		return queryAs;
	}

    public static Object caseSensitiveDeserializeJSON(String jsonObj) {
        return deserializeJSON(jsonObj, Boolean.valueOf(true), true, false, true);
    }

    public static Object deserializeJSON(Object jsonObj) {
		return deserializeJSON(jsonObj, Boolean.valueOf(true));
	}
	
	public static Object deserializeJSON(Object jsonObj, Object strictTypes) {
		return deserializeJSON(jsonObj, strictTypes, true);
	}
	
	public static Object deserializeJSON(Object jsonObj, Object strictTypes, boolean useCustomSerializer) {
   		return deserializeJSON(jsonObj, strictTypes,useCustomSerializer, false);
	}

	public static Object deserializeJSON(Object jsonObj, Object strictTypes, boolean useCustomSerializer, boolean deserializeToTemplateProxy){
        return deserializeJSON(jsonObj, strictTypes, useCustomSerializer, deserializeToTemplateProxy, false);
    }

    public static Object deserializeJSON(Object jsonObj, Object strictTypes,
                                         boolean useCustomSerializer, boolean deserializeToTemplateProxy, boolean preserveCaseSensitve) {
		String json;
		try {
			json = Cast._String(jsonObj).trim();
		}catch(Exception ex) {
			throw new JSONParseInvalidTypeException();
		}
		if(useCustomSerializer) {
			SerializerProxyWrapper serializerProxy = getSerializerProxy();
			if(null != serializerProxy) {
				Object currentSerializedData  = FusionContext.getCurrent().getCurrentSerializedData();
				try {
				if(null == currentSerializedData || (null != currentSerializedData && false == currentSerializedData.equals(jsonObj))){
					//if data needs to be deserialize only then perform deserialization and if currentSerializedData is passed as jsonObj no need to deserialize and should be handled by cf code.
					if (serializerProxy.canDeSerialize("JSON")) {
						return serializerProxy.deserialize(json, "JSON", "");
					}
				}
				} catch(Throwable e) {
					logger.error(e);
				}
			}
		}
		FusionContext fc = FusionContext.getCurrent();
		if (fc != null && fc.isSecureJSON() && json.startsWith(fc.getSecureJSONPrefix())) {
			json = json.substring(fc.getSecureJSONPrefix().length());			
		}
		
		boolean toQuery = false;
		boolean strictTypeVal;
		if (strictTypes instanceof String && ((String)strictTypes).equalsIgnoreCase("query")) {
			strictTypeVal = false;
			toQuery = true;
		}
		else
			strictTypeVal = Cast._boolean(strictTypes);
		
		ParserState state = new ParserState(json, true, strictTypeVal, deserializeToTemplateProxy, preserveCaseSensitve);
		// "query" also converts arrays of structs into queries
		if (toQuery)
			state.convertToQuery = true;
		try {		
			Object o = parseJSON(state);
			return o;
		} catch (JSONParseException e) {
			throw e;
		} catch (Throwable t) {
			logger.error("Error parsing JSON string", t);
			throw new JSONParseException(state, t);
		}		
	}

    public static boolean isJSON(Object o) {
        String s;
        try {
            s = Cast._String(o).trim();
        } catch(Exception ex) {
            return false;
        }
        if (s.length() == 0) return false;
        FusionContext fc = FusionContext.getCurrent();
        if (fc != null && fc.isSecureJSON() && s.startsWith(fc.getSecureJSONPrefix())) {
            s = s.substring(fc.getSecureJSONPrefix().length());
        }
        ParserState state = new ParserState(s, false, true);
        boolean isValid;
        try {
            parseJSON(state);
            isValid = true;
        } catch (JSONParseException jsonEx) {
            isValid = false;
        } catch (Throwable t) {
            logger.error("Error parsing JSON string", t);
            throw new JSONParseException(state, t);
        }
        return isValid;
    }
	
	private static void serializeJSONBase(Object o, StringBuilder json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		if (serializeUsingCustomSerializer(o, json, ss, cfcSerialized,useCustomSerializer)) {
			return;
		}
		
		if (o instanceof Throwable) {
			o = new ExceptionScope((Throwable)o);
		}
		o = o instanceof JavaProxy ? CfJspPage.columnValue(o) : o;
		
		if (o == null) {
			json.append(NULL);
		}		
		else if (o instanceof String) {
			String s = (String)o;
			if(ASTliteral.PRESERVE_LITERAL_TYPES || (!checkStringAsBoolean(s, json) && !checkStringAsNumber(s, json))) {
				json.append(OPEN_STRING).append(escape(s)).append(CLOSE_STRING);
			}
		}
		else if (o instanceof Character) {
			json.append(OPEN_STRING).append(escape(o.toString())).append(CLOSE_STRING);
		}
		else if (o instanceof Number) {
			 json.append(o.toString());
		}
		else if (o instanceof Boolean) {
			json.append(o.toString());
		}
		else if (o instanceof CFBoolean) {
			json.append(((CFBoolean) o).value);
		}
		else if (o.getClass().isArray()) {
			serializeArrayToJSON(o, json, ss, cfcSerialized, useCustomSerializer);
		}
		else if (o instanceof TemplateProxy){
			serializeJSONProxy((TemplateProxy)o, json, ss, cfcSerialized, useCustomSerializer);
		}
		else if (o instanceof Map) {
			serializeJSONMap((Map)o, json, ss, cfcSerialized, useCustomSerializer);
		}
		else if (o instanceof List) {
			serializeJSONList((List)o, json, ss, cfcSerialized, useCustomSerializer);
		}
		else if (o instanceof CFSet) {
			serializeJSONSet((CFSet) o, json, ss, cfcSerialized, useCustomSerializer);
		}
		else if (o instanceof imqTable) {
			imqTable table = (imqTable)o;
			
			if (ss.serializeQueryAs.equalsIgnoreCase(COLUMN_QUERY_FORMAT))
				serializeQueryByColumns(table, json, ss, cfcSerialized, useCustomSerializer);
			else if (ss.serializeQueryAs.equalsIgnoreCase(STRUCT_QUERY_FORMAT))
				serializeQueryByStruct(table, json, ss, cfcSerialized, useCustomSerializer);
			else
				serializeQueryByRows(table, json, ss, cfcSerialized, useCustomSerializer);
			return;
		}
		else if (o instanceof QueryBean) {
			QueryBean table = (QueryBean) o;
			serializeQueryByRows(table, json, ss, cfcSerialized, useCustomSerializer);
			return;
		} else if (o instanceof DocumentQueryBean) {
			QueryBean table = new DocumentQueryBeanAdapter((DocumentQueryBean) o);
			serializeQueryByRows(table, json, ss, cfcSerialized, useCustomSerializer);
			return;

		}
		else if (o instanceof Date) {
			SimpleDateFormat formatter = ss.getDateFormatter();
			if (o instanceof OleDateTime) {
				formatter.setTimeZone(((OleDateTime)o).getCalendar().getTimeZone());
			}
			String formattedDate = formatter.format(((Date)o));
			serializeJSONBase(formattedDate, json, ss, cfcSerialized, useCustomSerializer);
		}
		else if (o instanceof Calendar) {
			SimpleDateFormat formatter = ss.getDateFormatter();
			formatter.setTimeZone(((Calendar)o).getTimeZone());
			String formattedDate = formatter.format(((Calendar)o).getTime());			
			serializeJSONBase(formattedDate, json, ss, cfcSerialized, useCustomSerializer);
		}
		else if  (o instanceof XmlNodeList) {
			serializeJSONBase(o.toString(), json, ss, cfcSerialized, useCustomSerializer);
		}
		else if (o instanceof Document) {
			try {
				serializeJSONBase(XMLizerUtils.serializeXML(o, false), json, ss, cfcSerialized, useCustomSerializer);
			} catch (SerializationException e) {
				throw new RuntimeException (e);
			}
		}
                else if (o instanceof Key) {
                        // a coldfusion.util.Key is serialized as its string form
                        json.append(OPEN_STRING).append(escape(o.toString())).append(CLOSE_STRING);
                }
		else{
                        StructBean sb = new StructBean(o);
                        serializeJSONMap(sb, json, ss, cfcSerialized, useCustomSerializer);
		}
	}

	private static void serializeJSONList(List list, StringBuilder json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		int listSize = list.size();
		json.append(OPEN_ARRAY);
		
		Object ssArrayItemType = ss.popArrayMetadata();
		if (ssArrayItemType instanceof Map) { //struct metadata of the owning key: use its "items" entry
			ssArrayItemType = getArrayPropertyType((Map)ssArrayItemType);
		}
		//pushed metadata wins; otherwise a CF Array may carry its own metadata
		Object arrayItemMetadata = ssArrayItemType != null ? ssArrayItemType : list instanceof Array ? getArrayPropertyType(((Array)list).metadata) : null;
		
		for (int i = 0; i < listSize; ++i) {
			Object value = list.get(i);

			if (i != 0)
				json.append(ELEMENT_SEP);
			
			if (value instanceof TemplateProxy && cfcSerialized != null) {
				serializeJSONBase(value, json, ss, new ArrayList(cfcSerialized), useCustomSerializer);
				continue;
			}
			
			Object type = getArrayItemPropertyType(arrayItemMetadata, i);
			if (type instanceof String) {
				String propertyType = (String)type;
				if (propertyType.equalsIgnoreCase(STRING) && !(value instanceof List) && !(value instanceof Map)) {
					json.append(OPEN_STRING).append(escape(String.valueOf(value))).append(CLOSE_STRING);
					continue;
				}
				if (propertyType.equalsIgnoreCase(NUMERIC) && value instanceof String) {
					value = Double.parseDouble((String)value);
					json.append(value.toString());
					continue;
				}
				if (propertyType.equalsIgnoreCase(INTEGER) && value instanceof String) {
					value = Double.valueOf(value.toString()).intValue();
					json.append(value.toString());
					continue;
				}
				if (propertyType.equalsIgnoreCase(BOOLEAN) && value instanceof String) {
					if (checkStringAsBoolean((String)value, json))
						continue;
					else
						throw new IllegalBooleanValueException((String)value);
				}
				if (propertyType.equalsIgnoreCase(DATE) && value instanceof String) {
					value = DateUtils.parseDateTime((String)value);
				}
			}
			
			if (value instanceof List) {
				if (type instanceof Map || (type instanceof String && primitiveMetadataKeyTypes.contains((String)type))) //pass the item metadata on to the nested list
					ss.pushArrayMetadata(type);
				serializeJSONList((List)value, json, ss, cfcSerialized, useCustomSerializer);
			} else if (value instanceof Map && type instanceof Map) {
				ss.pushStructMetadata((Map)type);
				serializeJSONMap((Map)value, json, ss, cfcSerialized, useCustomSerializer);
			} else {
				serializeJSONBase(value, json, ss, cfcSerialized, useCustomSerializer);
			}
		}
		json.append(CLOSE_ARRAY);
	}
	
        private static void serializeJSONMap(Map map, StringBuilder json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer)
        {
		json.append(OPEN_OBJECT);
		boolean first = true;
		Iterator entries = map.entrySet().iterator();
		Map metadata = getStructMetadata(ss, map);
		
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry)entries.next();
			
			String key  = entry.getKey().toString();
			String jsonKey = key;
			Object keyMetadata = getStructKeyMetadata(key, metadata);
			if (keyMetadata instanceof Map) {
				Map keyMetadataMap = (Map)keyMetadata;
				boolean ignore = isIgnoreProperty(keyMetadataMap);
				if (ignore) continue;
				jsonKey = getStructKey(keyMetadataMap, key);
			}

			Object value = entry.getValue();
			if (!first) {
				json.append(ELEMENT_SEP);
			} else {
				first = false;
			}
			json.append(OPEN_STRING).append(escape(jsonKey)).append(CLOSE_STRING).append(KEYVAL_SEP);

			try {
				if (value instanceof TemplateProxy && cfcSerialized != null) {
					serializeJSONBase(value, json, ss, new ArrayList(cfcSerialized), useCustomSerializer);
					continue;
				}
				String propertyType = getStructPropertyType(keyMetadata);
				if (propertyType != null) {
					if (propertyType.equalsIgnoreCase(STRING) && !(value instanceof List) && !(value instanceof Map)) {
						json.append(OPEN_STRING).append(escape(String.valueOf(value))).append(CLOSE_STRING);
						continue;
					}
					if (propertyType.equalsIgnoreCase(NUMERIC) && value instanceof String) {
						value = Double.parseDouble((String)value);
						json.append(value.toString());
						continue;
					}
					if (propertyType.equalsIgnoreCase(INTEGER) && value instanceof String) {
						value = Double.valueOf(value.toString()).intValue();
						json.append(value.toString());
						continue;
					}
					if (propertyType.equalsIgnoreCase(BOOLEAN) && value instanceof String) {
						if (checkStringAsBoolean((String)value, json))
							continue;
						else
							throw new IllegalBooleanValueException((String)value);
					}
					if (propertyType.equalsIgnoreCase(DATE) && value instanceof String) {
						value = DateUtils.parseDateTime((String)value);
					}
				}
				
				
				if (keyMetadata instanceof Map) {
					if (value instanceof List) {
						Object arrayItemType = getArrayPropertyType((Map)keyMetadata);
						if (arrayItemType != null) { //if not not a valid array metadata, fallback to normal serialization
							ss.pushArrayMetadata(keyMetadata);
							serializeJSONList((List)value, json, ss, cfcSerialized, useCustomSerializer);
							continue;
						}
					} else if (value instanceof Map) {
						Map innerStructMetadata = getInnerStructMetadata((Map)keyMetadata);
						if (innerStructMetadata != null) { //if not not a valid struct metadata, fallback to normal serialization
							ss.pushStructMetadata(innerStructMetadata);
							serializeJSONMap((Map)value, json, ss, cfcSerialized, useCustomSerializer);
							continue;
						}
					}
				}
				
				//If we cannot serialize the value, fallback to normal serialization
				serializeJSONBase(value, json, ss, cfcSerialized, useCustomSerializer);
			} catch (NumberFormatException | IllegalDateArgumentException | IllegalBooleanValueException e) {
				throw e;
			} catch (Exception e) {
				// a nested Java object's failure or a cycle (a bean whose getter gives a bean like
				// it, as Point.getLocation) is wrapped once, not again at each level
				if (map instanceof StructBean && !(e instanceof JSONSerializeComplexJavaException)
						&& !(e instanceof JSONCyclicObjectException)) {
					throw new JSONSerializeComplexJavaException(e);
				} else if (e instanceof JSONUtils.JSONSerializeBinaryException) {
					throw (JSONUtils.JSONSerializeBinaryException)e;
				} else if (e instanceof NeoException) {
					throw e;
				} else {
					json.append("");
				}
			} catch (StackOverflowError e) {
				throw new JSONCyclicObjectException(e);
			}
		}
		json.append(CLOSE_OBJECT);
	}

	private static Map getStructMetadata(SerializerState ss, Map map) {
		Map metadata = ss.popStructMetadata(); //for structs that need struct metadata irrespective of the class type
		if (metadata == null) {
			if (map instanceof Struct) {
				metadata = ((Struct)map).metadata;
			} else if (map instanceof CaseSensitiveStruct) {
				metadata = ((CaseSensitiveStruct)map).metadata;
			} else
				metadata = null;
			if (metadata == null && FusionContext.getCurrent() != null) {
				ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
				if (appScope != null) {
					metadata = appScope.getApplicationSettings().getStructMetadata();
				}
			}
		}
		return metadata;
	}

	private static Object getStructKeyMetadata(String key, Map metadata) {
		if (metadata != null) {
			return metadata.get(key);
		}
		return null;
	}

	private static String getStructPropertyType(Object metadata) {
		if (metadata instanceof String) {
			return (String)metadata;
		} else if (metadata instanceof Map) {
			Object type = ((Map)metadata).get(TYPE);
			if (type instanceof String && !((String)type).trim().isEmpty())
				return (String)type;
		}
		return null;
	}

	private static Object getArrayItemPropertyType(Object metadata, int index) {
		if (metadata instanceof String) {
			return (String)metadata;
		} else if (metadata instanceof List) {
			List itemsMD = ((List)metadata);
			if (index < itemsMD.size()) {
				return itemsMD.get(index);
			}
		} 
		return null;
	}
	
	private static Object getArrayPropertyType(Map metadata) {
		if (metadata != null) {
			Object type = metadata.get(ITEMS);
			if (type instanceof String && !((String)type).trim().isEmpty())
				return (String)type;
			else if (type instanceof List )
				return (List)type;
		}
			
		return null;
	}
	
	private static boolean isIgnoreProperty(Map keyMetadata) {
		Object ignore = keyMetadata.get(IGNORE);
		if (ignore != null)
			return Cast._boolean(ignore);
		return false;
	}
	
	private static String getStructKey(Map keyMetadata, String defaultKey) {
		Object name = keyMetadata.get(NAME);
		if (name instanceof String && !((String)name).trim().isEmpty())
			return (String)name;
		return defaultKey;
	}
	
	private static Map getInnerStructMetadata(Map keyMetadata) {
		Object object = keyMetadata.get(KEYS);
		if (object instanceof Map)
			return (Map)object;
		return null;
	}
	private static String getSafeJSVarName(String varName) {
    	StringBuilder buf = new StringBuilder(20);
    	char c[] = varName.toCharArray();
    	for (int i=0; i < c.length; i++){
    		char ch = c[i];
    		if (Character.isJavaIdentifierPart(ch)) 
    			buf.append(ch);
    		else 
    			buf.append("_");
    	}
    	return buf.toString();
    }
    
    public static String getJSFileName(File pageFile){
    	
    	String fileName = pageFile.getName();
    	int index = fileName.lastIndexOf(".");
    	if(index > -1){
	    	fileName = fileName.substring(0,index);
    	}
    	
    	fileName = getSafeJSVarName(fileName);
    	StringBuffer buf = new StringBuffer(fileName.length()+20);
    	buf.append("js").append(fileName);
    	int hc = pageFile.hashCode();
		if(hc < 0) {
			hc = ~hc;
		}
    	buf.append(hc);
    	return buf.toString();
    }

	private static void serializeJSONProxy(TemplateProxy cfc, StringBuilder json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		if(cfcSerialized == null)
			cfcSerialized = new ArrayList(5);
		AttributeCollection CFCMetaData = (AttributeCollection)cfc.getRuntimeMetadata();
		String persistentStr = (String)CFCMetaData.get("PERSISTENT");
		Object[] props = (Object[])CFCMetaData.get(Key.PROPERTIES);
		Map<String,String> columnVsDataType = new HashMap<String,String>();
		if(props != null && props.length > 0){
			for(int i=0; i < props.length; i++){
				AttributeCollection attr = (AttributeCollection)props[i];
				String name = (String)(attr.get(coldfusion.util.Key.NAME));
				String type = (String)attr.get("TYPE");
				if(type != null){
					columnVsDataType.put(name.toUpperCase(), type);
				}
			}
		}
		boolean persistent = (persistentStr != null && (persistentStr.equalsIgnoreCase("true") || persistentStr.equalsIgnoreCase("yes")));
		if(persistent){
			int cfcIndex = cfcSerialized.indexOf(cfc.getCfcFullyQualifiedName());
			if(cfcIndex > -1 && cfcIndex < (cfcSerialized.size()-1)){
				json.append(OPEN_OBJECT).append(CLOSE_OBJECT);
				return;
			}
			cfcSerialized.add(cfc.getCfcFullyQualifiedName());
		}
		
		Map<String,Object> map = getCFCDataAsMap(cfc);
		boolean first = true;
		json.append(OPEN_OBJECT);

		if (ss.serializeTemplateProxyMetadata) {
			json.append(OPEN_STRING).append("_metadata").append(CLOSE_STRING).append(KEYVAL_SEP);

			json.append(OPEN_OBJECT);
			json.append(OPEN_STRING).append("name").append(CLOSE_STRING).append(KEYVAL_SEP);
			String path = JSONUtils.getJSFileName(new File((String)((Map)cfc.getMetadata()).get("PATH")));
			json.append(OPEN_STRING).append(escape(path)).append(CLOSE_STRING);

			json.append(ELEMENT_SEP);

			json.append(OPEN_STRING).append("classname").append(CLOSE_STRING).append(KEYVAL_SEP);
			StringBuilder cfcPathBuffer = new StringBuilder();
			String contextPath = FusionContext.getCurrent().getRequest().getContextPath();
			if (contextPath != null && contextPath.length() > 0) {
				cfcPathBuffer.append(contextPath);
			}
			String fullName = (String)((Map)cfc.getMetadata()).get("FULLNAME");
			cfcPathBuffer.append("/").append(fullName.replace(".", "/")).append(".cfc");
			String name = cfcPathBuffer.toString();
			json.append(OPEN_STRING).append(escape(name)).append(CLOSE_STRING);
			json.append(CLOSE_OBJECT);

			json.append(ELEMENT_SEP);

			json.append(OPEN_STRING).append("_variables").append(CLOSE_STRING).append(KEYVAL_SEP);

			json.append(OPEN_OBJECT);
		}
		for(String key: map.keySet()){
			Object value = map.get(key);
			if (!first) {
				json.append(ELEMENT_SEP);				
			}
			json.append(OPEN_STRING).append(escape(key)).append(CLOSE_STRING).append(KEYVAL_SEP);
			if (value instanceof TemplateProxy && cfcSerialized != null) {
				first = false;
				serializeJSONBase(value, json, ss, new ArrayList(cfcSerialized), useCustomSerializer);
				continue;
			}
			String propertyType = columnVsDataType.get(key.toUpperCase());
			first = false;
			if (propertyType != null) {
				if (propertyType.equalsIgnoreCase("string") || propertyType.equalsIgnoreCase("guid") || propertyType.equalsIgnoreCase("uuid")) {
					json.append(OPEN_STRING).append(escape(String.valueOf(value))).append(CLOSE_STRING);
					continue;
				}
				if (propertyType.equalsIgnoreCase("numeric") && value instanceof String) {
					if (((String)value).isEmpty())
						throw new NumberFormatException(RB.getString(JSONUtils.class, "JSON.EMPTY_STRING_TO_NUMERIC"));
					String val_String = (String)value;
					BigDecimal numeric = new BigDecimal(val_String); 
					boolean isExponential = false;
					
					for (int i = 0; i < val_String.length(); i++) {
						char ch = val_String.charAt(i);
						if (ch == 'E' || ch == 'e') {
							isExponential = true;
							break;
						}
					}
					if (isExponential) {							
						double d = numeric.doubleValue();
						if (d == Double.POSITIVE_INFINITY || d == Double.NEGATIVE_INFINITY) {
							value = val_String;
						} else { 
							value = d;
						}
					}
					json.append(value.toString());
					continue;
				}
				if (propertyType.equalsIgnoreCase("boolean") && value instanceof String) {
					if (checkStringAsBoolean((String)value, json))
						continue;
				}
				if (propertyType.equalsIgnoreCase("date") && value instanceof String) {
					value = DateUtils.parseDateTime((String)value);
				}
			}
			serializeJSONBase(value, json, ss, cfcSerialized, useCustomSerializer);
		}
		if (ss.serializeTemplateProxyMetadata) {
			json.append(CLOSE_OBJECT);
		}
		json.append(CLOSE_OBJECT);
	}
	
	public static Map<String,Object> getCFCDataAsMap(TemplateProxy cfc){
		Map<String,Object> map = new CaseInsensitiveMap();
		AttributeCollection CFCMetaData = (AttributeCollection)cfc.getMetadata();
		Iterator entries = cfc.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry)entries.next();
			Object value = entry.getValue();
			if (!(value instanceof UDFMethod))
				map.put(entry.getKey().toString(), value);
		}
		
		MetadataUtils.getAllProperties(CFCMetaData);
		Map properties = (Map)CFCMetaData.get(Key.PROPERTY_STRUCT);
		if(properties != null){
			Iterator propItr = properties.keySet().iterator();
			while(propItr.hasNext()){
				String propertyName = (String)propItr.next();
				AttributeCollection prop = (AttributeCollection)properties.get(propertyName);
				if(prop.containsKey("NAME")){
					String name = (String)prop.get("NAME");
					if (map.containsKey(name))
						continue;					
					Object val = null;
					boolean remoteFetch = isRemotingFetch(CFCMetaData, prop);
					
					if (!remoteFetch)
						continue;
					
					UDFMethod getter = findGetMethod(cfc, name);
					if (getter != null) {
						try {
							val = getter.invoke(cfc, "GET" + name.toUpperCase(), cfc.page, new Object[]{});
						} catch(NeoException ex) {
							throw ex;
						} catch (Throwable ex) {
							throw new RuntimeException(ex);
						}
					}
					else {
						String getterProp = (String)prop.get("GETTER");
						if (getterProp == null || getterProp.equalsIgnoreCase("true") || getterProp.equalsIgnoreCase("yes"))
							val = cfc.page.pageContext.getVariableScope().get(name);
						if (val instanceof UDFMethod)
							val = null;
					}
                    if (val != null)
                    {   map.put(name, val);
                    }
				}
			}
		}
		return map;
	}

	private static boolean isRemotingFetch(AttributeCollection CFCMetaData, AttributeCollection prop) {
		String persistentStr = (String)CFCMetaData.get("PERSISTENT");
		boolean persistent = (persistentStr != null && (persistentStr.equalsIgnoreCase("true") || persistentStr.equalsIgnoreCase("yes")));
		Boolean rFetchBoolean = Boolean.TRUE;
		
		if (persistent) {
			String rFetch = (String)prop.get("remotingFetch");
			if (rFetch != null) {
				rFetchBoolean = Cast._boolean(rFetch, false);
				if (rFetchBoolean == null) {
					rFetchBoolean = Boolean.FALSE;
				}
			} else {
				String fieldType = (String) prop.get("fieldType");
				if (fieldType != null &&
						(
							fieldType.equalsIgnoreCase("one-to-many") || 
							fieldType.equalsIgnoreCase("one-to-one") ||
							fieldType.equalsIgnoreCase("many-to-one") ||
							fieldType.equalsIgnoreCase("many-to-many") 
						)
				) {
					rFetchBoolean = Boolean.FALSE;
				}
			}
		}
		return rFetchBoolean;
	}
	
	private static void serializeArrayToJSON(Object o, StringBuilder json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		Class componentClass = o.getClass().getComponentType();
		if (componentClass.isPrimitive()) {
			if (componentClass == char.class) {
				serializeJSONBase(new String((char[])o), json, ss, cfcSerialized, useCustomSerializer);
			}
			else if (componentClass == byte.class) {
                throw new JSONSerializeBinaryException();
			}
			else {
				json.append(OPEN_ARRAY);
				for (int i = 0; i < java.lang.reflect.Array.getLength(o); i++) {
					Object value = java.lang.reflect.Array.get(o, i);
					if (i != 0) {
						json.append(ELEMENT_SEP);
					}
					json.append(value);
				}
				json.append(CLOSE_ARRAY);
			}
		}
		else {
			Object oArr[] = (Object[])o;
			json.append(OPEN_ARRAY);
			for (int i = 0; i < oArr.length; ++i) {
				if (i != 0)
					json.append(ELEMENT_SEP);				
				serializeJSONBase(oArr[i], json, ss, cfcSerialized, useCustomSerializer);
			}
			json.append(CLOSE_ARRAY);
		}
	}

    private static UDFMethod findGetMethod(TemplateProxy cfc, String property)
    {   return cfc.resolveMethod("GET" + property.toUpperCase(), false);
    }

    private static void serializeQueryByColumns(imqTable table, StringBuilder json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		json.append(OPEN_OBJECT);
		int rowCount = table.getRowCount();
		json.append(QUERY_ROWCOUNT).append(KEYVAL_SEP).append(rowCount).append(ELEMENT_SEP);

		String[] colNames = table.getMeta().getColumnLabels();
		int colCount = colNames.length;
		StringBuilder[] serializedColData = new StringBuilder[colCount];
		
		json.append(QUERY_COLUMNS).append(KEYVAL_SEP);
		json.append(OPEN_ARRAY);
		
    	ApplicationScope appScope = FusionContext.getCurrent() == null ? null : ApplicationScopeTracker
		.getApplicationScope(FusionContext.getCurrent()
				.getApplicationName());
    	boolean preserveColumnCase = appScope == null ? false : appScope.getApplicationSettings()
    			.getPreserveCaseForQueryColumn();

    	if(!preserveColumnCase)
    	{
	    	for(int i=0; i < colNames.length; i++)
	    	{
	    		colNames[i] = colNames[i].toUpperCase();
	    	}
    	}
				
		for (int i = 0; i < colCount; i++) {
			if (i != 0)
				json.append(ELEMENT_SEP);
			
			json.append(OPEN_STRING).append(colNames[i]).append(CLOSE_STRING);
			serializedColData[i] = new StringBuilder();
		}

		json.append(CLOSE_ARRAY);
		json.append(ELEMENT_SEP);
		json.append(QUERY_DATA).append(KEYVAL_SEP);
		json.append(OPEN_OBJECT);

		for (int i = 0; i < rowCount; i++) {
			Row row = table.getRow(i);
			for (int j = 0; j < colCount; j++) {
				if (i != 0)
					serializedColData[j].append(ELEMENT_SEP);
				
				Object colData = row.getColumn(j);
				if (!useCustomSerializer && colData instanceof String) {
					serializedColData[j].append(OPEN_STRING).append(escape((String)colData)).append(CLOSE_STRING);
				}
				else serializeJSONBase(colData, serializedColData[j], ss, cfcSerialized, useCustomSerializer);
			}
		}	
		
		//add column data to json
		for (int i = 0; i < colCount; i++) {
			if (i != 0) 
				json.append(ELEMENT_SEP);
			
			json.append(OPEN_STRING).append(colNames[i]).append(CLOSE_STRING).append(KEYVAL_SEP)
				.append(OPEN_ARRAY).append(serializedColData[i]).append(CLOSE_ARRAY);			
		}
		
		json.append(CLOSE_OBJECT);
		json.append(CLOSE_OBJECT);
	}
	
	private static void serializeQueryByRows(imqTable table, StringBuilder json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		json.append(OPEN_OBJECT);
		
		String[] colNames = table.getMeta().getColumnLabels();
		int colCount = colNames.length;
		
		json.append(QUERY_COLUMNS).append(KEYVAL_SEP);
		json.append(OPEN_ARRAY);
		
		ApplicationScope appScope = null;
		if (FusionContext.getCurrent() != null) {
			appScope = ApplicationScopeTracker
					.getApplicationScope(FusionContext.getCurrent()
							.getApplicationName());
		}
		boolean preserveColumnCase = appScope == null ? false : appScope
				.getApplicationSettings().getPreserveCaseForQueryColumn();
		if (!preserveColumnCase) {
			for (int i = 0; i < colNames.length; i++) {
				colNames[i] = colNames[i].toUpperCase();
			}
		}
		
		for (int i = 0; i < colCount; i++) {
			if (i != 0)
				json.append(ELEMENT_SEP);
			
			json.append(OPEN_STRING).append(colNames[i]).append(CLOSE_STRING);
		}
		
		json.append(CLOSE_ARRAY);
		json.append(ELEMENT_SEP);
		json.append(QUERY_DATA).append(KEYVAL_SEP);
		
		int rowCount = table.getRowCount();
		json.append(OPEN_ARRAY);

		for (int i = 0; i < rowCount; i++) {
			Row row = table.getRow(i);

			if (i != 0) 
				json.append(ELEMENT_SEP);
				
			json.append(OPEN_ARRAY);
			for (int j = 0; j < colCount; j++) {
				if (j != 0) 
					json.append(ELEMENT_SEP);
				
				Object colData = row.getColumn(j);
				if (!useCustomSerializer && colData instanceof String) {
					json.append(OPEN_STRING).append(escape((String)colData)).append(CLOSE_STRING);
				}
				else serializeJSONBase(colData, json, ss, cfcSerialized, useCustomSerializer);
			}
			json.append(CLOSE_ARRAY);
		}	
		
		json.append(CLOSE_ARRAY);
		json.append(CLOSE_OBJECT);
	}

	private static void serializeQueryByRows(QueryBean table, StringBuilder json, SerializerState ss, List cfcSerialized,
			boolean useCustomSerializer) {
		json.append(OPEN_OBJECT);

		String[] colNames = table.getColumnList();
		int colCount = colNames.length;
		
		json.append(QUERY_COLUMNS).append(KEYVAL_SEP);
		json.append(OPEN_ARRAY);
		
    	ApplicationScope appScope = FusionContext.getCurrent() == null ? null : ApplicationScopeTracker
		.getApplicationScope(FusionContext.getCurrent()
				.getApplicationName());
    	boolean preserveColumnCase = appScope == null ? false : appScope.getApplicationSettings()
    			.getPreserveCaseForQueryColumn();

    	if(!preserveColumnCase) {
	    	for(int i=0; i < colCount; i++) {
	    		colNames[i] = colNames[i].toUpperCase();
	    	}
    	}
				
		for (int i = 0; i < colCount; i++) {
			if (i != 0)
				json.append(ELEMENT_SEP);
			
			json.append(OPEN_STRING).append(colNames[i]).append(CLOSE_STRING);
		}
		
		json.append(CLOSE_ARRAY);
		json.append(ELEMENT_SEP);
		json.append(QUERY_DATA).append(KEYVAL_SEP);

		Object[][] data = table.getData();
		int rowCount = data.length;
		json.append(OPEN_ARRAY);

		for (int i = 0; i < rowCount; i++) {

			if (i != 0) 
				json.append(ELEMENT_SEP);
				
			json.append(OPEN_ARRAY);
			for (int j = 0; j < colCount; j++) {
				if (j != 0) 
					json.append(ELEMENT_SEP);
				
				Object colData = data[i][j];
				if (!useCustomSerializer && colData instanceof String) {
					json.append(OPEN_STRING).append(escape((String)colData)).append(CLOSE_STRING);
				}
				else serializeJSONBase(colData, json, ss, cfcSerialized, useCustomSerializer);
			}
			json.append(CLOSE_ARRAY);
		}	
		
		json.append(CLOSE_ARRAY);
		json.append(CLOSE_OBJECT);
	}

	private static void serializeQueryByStruct(imqTable table, StringBuilder json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		json.append(OPEN_ARRAY);
		
		String[] colNames = table.getMeta().getColumnLabels();
		int colCount = colNames.length;
		int rowCount = table.getRowCount();
					
    	ApplicationScope appScope = FusionContext.getCurrent() == null ? null : ApplicationScopeTracker
		.getApplicationScope(FusionContext.getCurrent()
				.getApplicationName());
    	boolean preserveColumnCase = appScope == null ? false : appScope.getApplicationSettings()
    			.getPreserveCaseForQueryColumn();

    	if(!preserveColumnCase)
    	{
	    	for(int i=0; i < colCount; i++)
	    	{
	    		colNames[i] = colNames[i].toUpperCase();
	    	}
    	}				

		for (int i = 0; i < rowCount; i++) {
			Row row = table.getRow(i);
			
			if (i != 0) 
				json.append(ELEMENT_SEP);
			
			json.append(OPEN_OBJECT);
			for (int j = 0; j < colCount; j++) {
				if (j != 0)
					json.append(ELEMENT_SEP);
				
				Object colData = row.getColumn(j);
				json.append(OPEN_STRING).append(colNames[j]).append(CLOSE_STRING).append(KEYVAL_SEP);
				
				if (colData instanceof String) {
					json.append(OPEN_STRING).append(escape((String)colData)).append(CLOSE_STRING);
				}
				else serializeJSONBase(colData, json, ss, cfcSerialized, useCustomSerializer);
			}
			json.append(CLOSE_OBJECT);
		}
		json.append(CLOSE_ARRAY);
	}
		
	public static boolean checkStringAsBoolean(String s, StringBuilder json) {
		if (s.trim().length() == 0)
			return false;
		switch (s.charAt(0)) {
			case 'N':
			case 'n':
				if (s.equalsIgnoreCase("no")) {
					json.append(FALSE);
					return true;
				}
				break;
			case 'Y':
			case 'y':
				if (s.equalsIgnoreCase("yes")) {
					json.append(TRUE);
					return true;
				}
				break;
			case 't':
			case 'T':
				if (s.equalsIgnoreCase("true")) {
					json.append(TRUE);
					return true;
				}
				break;
			case 'F':
			case 'f':
				if (s.equalsIgnoreCase(FALSE)) {
					json.append(FALSE);
					return true;
				}
				break;
		}
		return false;
	}
	
	public static boolean checkStringAsNumber(String s, StringBuilder json) {
		if (s.trim().length() == 0)
			return false;
		switch (s.charAt(0)) {
			case '-':
			case '.':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				try {	//if the string ends with ., it is not a number
					if (s.trim().charAt(s.trim().length()-1) == '.')
						return false;
					double d = CFDouble.parseDouble(s.trim());
					if (!numberAsDouble && 
						s.charAt(0) != '.' /* the original string is written as is; values starting with '.' are written as the parsed double */
						) {

					    if(s.length() > 1
					    			&& 	(s.startsWith("0")
					            		 || s.startsWith("+")
					            		 || (s.startsWith("-0"))
					                )
                                && !(d < 1 && d >= -1 && s.contains(".") && !s.contains("00."))
					            && !numberAsDouble)
                              {

					        json.append('"').append(s).append('"');

					    }else {
					    json.append(s);
					    }
				    }
					else {
						
						if (Double.isInfinite(d)) {
							throw new Cast.NumberConversionException(s);
						}						
						json.append(d);
					}
					
					return true;
				}
				catch (RuntimeException ex) {}
			default:
				return false;
		}
	}

    private static Object parseJSON(ParserState state) {
    	Object cfml = parseObject(state);
    	if (!state.isComplete()) {
    		throw new JSONParseException(state);
    	}
    	return cfml;
	}
    
	private static Object parseObject(ParserState state) {
		walkWhitespace(state);
		Object cfml;
		switch (state.currentChar()) {
			case OPEN_OBJECT: {
				cfml = parseStruct(state);
				FusionContext fc = FusionContext.getCurrent();
				Map cfmlStruct = (Map)cfml;
		
				if (fc != null && state.deserializeToTemplateProxy && cfmlStruct != null
						&& cfmlStruct.get("_metadata") != null) {
					cfml = convertToTemplateProxy(cfmlStruct);
					break;
				}
				else if (cfml != null && !state.strictTypes) {
					cfml = convertToQuery(cfmlStruct);
				}				
				break;
			}
			case OPEN_ARRAY:
				cfml = parseArray(state);
				if (state.convertToQuery)
					cfml = convertToQuery((Array) cfml, state.preserveCaseSensitive);
				break;
			case OPEN_STRING:
				cfml = parseString(state);
				break;
			case 't':
				cfml = parseBoolean(state, true);
				break;
			case 'f':
				cfml = parseBoolean(state, false);
				break;
			case 'n':
				cfml = parseNull(state);
				break;
			case '-':
				cfml = parseNumber(state, false);
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				cfml = parseNumber(state, true);
				break;
			default:
				throw new JSONParseException(state);
		}
		return cfml;
	}

    private static void walkWhitespace(ParserState state) {
    	boolean isWhitespace = true;
    	while (!state.isComplete() && isWhitespace) {
    		switch (state.json[state.offset]) {
				case ' ':
				case '\b':
				case '\f':
				case '\n':
				case '\r':
				case '\t':
					state.incrementOffset();
					break;
				default:
					isWhitespace = false;
			}
		}
	}

	private static Map parseStruct(ParserState state) {
		Map struct = null;
		if (state.construct) {
			if(state.preserveCaseSensitive && !state.convertToQuery) {
                struct = new CaseSensitiveStruct();
            } else {
                struct = new Struct();
            }
		}
		state.incrementOffset();
		boolean done = false;
		walkWhitespace(state);
		if (state.currentChar() == CLOSE_OBJECT) {
			done = true;
		}
		while (!done) {
			if (state.currentChar() == OPEN_STRING) {
				String key = parseString(state);
				walkWhitespace(state);
				if (state.currentChar() == KEYVAL_SEP) {
					state.incrementOffset();
					Object value = parseObject(state);
					if (state.construct) {
						struct.put(key, value);
					}
					walkWhitespace(state);
					switch (state.currentChar()) {
						case ELEMENT_SEP:
							state.incrementOffset();
							walkWhitespace(state);
							break;
						case CLOSE_OBJECT:
							//We can assume the close object at this point
							done = true;
							break;
						default:
							throw new JSONParseInvalidCharsException(state, ELEMENT_SEP, CLOSE_OBJECT);
					}
				}
				else {
					throw new JSONParseInvalidCharException(state, KEYVAL_SEP);
				}
			}
			else {
				throw new JSONParseInvalidCharException(state, OPEN_STRING);
			}
		}
		//we don't need to check the close object because we already know it is there.
		state.incrementOffset(false);
		return struct;
	}

	private static Array parseArray(ParserState state) {
		Array array = null;
		if (state.construct) {
			array = new Array();
		}
		state.incrementOffset();
		boolean done = false;
		walkWhitespace(state);
		if (state.currentChar() == CLOSE_ARRAY) {
			done = true;
		}
		while (!done) {
			Object value = parseObject(state);
			if (state.construct) {
				array.add(value);
			}
			walkWhitespace(state);
			switch (state.currentChar()) {
				case ELEMENT_SEP:
					state.incrementOffset();
					walkWhitespace(state);
					break;
				case CLOSE_ARRAY:
					//We can assume the close object at this point
					done = true;
					break;
				default:
					throw new JSONParseInvalidCharsException(state, ELEMENT_SEP, CLOSE_ARRAY);
			}
		}

		//we don't need to check the close object because we already know it is there.
		state.incrementOffset(false);
		return array;
	}
	
	//Note only the current character is checked for the escape character, not the preceding
	private static String parseString(ParserState state) {
		state.incrementOffset();
		int stringStartIndex = state.offset;
		StringBuilder s = null;

		if (state.construct) {
			s = new StringBuilder();
		}

		while (state.currentChar() != CLOSE_STRING) {
			if (state.json[state.offset] == ESCAPE) {	//Allow string to be escaped
				if (state.construct){					
					s.append(state.json, stringStartIndex, state.offset - stringStartIndex);				
				}
				state.incrementOffset();
				switch (state.json[state.offset]) {
					case 'b':
						if (state.construct) {
							s.append('\b');
						}
						break;
					case 'f':
						if (state.construct) {
							s.append('\f');
						}
						break;
					case 'n':
						if (state.construct) {
							s.append('\n');
						}
						break;
					case 'r':
						if (state.construct) {
							s.append('\r');
						}
						break;
					case 't':
						if (state.construct) {
							s.append('\t');
						}
						break;
					case ESCAPE:
						if (state.construct) {
							s.append('\\');
						}
						break;
					case CLOSE_STRING:
						if (state.construct) {
							s.append('\"');
						}
						break;
					case '\'':	//Allow the apostrophie to be escaped
						if (state.construct) {
							s.append('\'');
						}
						break;
					case '/':	//Allow the slash to be escaped
						if (state.construct) {
							s.append('/');
						}
						break;
					case 'u':
						//The four hexadecimal digits are read as two bytes into a ByteBuffer, which is then read back as one char
						state.incrementOffset();
						char c;

						try {
							byte b1 = (byte) Integer.parseInt(new String(state.json, state.offset, 2), 16);
							byte b2 = (byte) Integer.parseInt(new String(state.json, state.offset + 2, 2), 16);
							ByteBuffer bb = state.getByteBuffer();
							bb.put(b1).put(b2);
							c = bb.getChar(0);
						}
						catch (Throwable t) {
							throw new JSONParseInvalidUnicodeSequenceException(state, t);
						}

						if (state.construct) {
							s.append(c);
						}
						//Skip the remaining 3 hexadecimal characters; the loop moves past the last one
						state.incrementOffset(3);
						break;
					default:
						throw new JSONParseException(state);
				}
				stringStartIndex = state.offset+1;	//Create new location to move from

			}
			state.incrementOffset();
		}

		String str = null;
		if (state.construct) {
			int stringLength = state.offset - stringStartIndex;

			if (stringLength > 0) {
				s.append(state.json, stringStartIndex, stringLength);
			}
			str = s.toString();
		}

		//we don't need to check the close string because we already know it is there.
		state.incrementOffset(false);
		return str;
	}

	private static Number parseNumber(ParserState state, boolean foundNumber) {
		int numberStartIndex = state.offset;
		boolean isNumber = true;
		boolean foundE = false;
		boolean foundDecimal = false;
		state.incrementOffset(false);
		while(isNumber && !state.isComplete()) {
			switch (state.currentChar()) {
				case 'e':
				case 'E':
					if (!foundE && foundNumber) {
						foundE = true;
						if (state.previousChar() == '.')
							throw new JSONParseException(state);
						if (state.nextChar() == '+' || state.nextChar() == '-' )
							state.incrementOffset();
					}
					else {
						throw new JSONParseException(state);
					}
					break;
				case '.':
					if (!foundDecimal && !foundE) {
						foundDecimal = true;
					}
					else {
						throw new JSONParseException(state);
					}
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					foundNumber = true;
					break;
				case ',':
				case ']':
				case '}':
				case ' ':
				case '\b':	//whitespace ends the number
				case '\f':
				case '\n':
				case '\r':
				case '\t':
					isNumber = false;
					break;
				default:
					throw new JSONParseException(state);
			}
			if (isNumber) {
				state.incrementOffset(false);
			}
		}
		if (!foundNumber) {
			throw new JSONParseException(state);
		}
		if (foundDecimal) {
			char c = state.previousChar();
			if (c == '.') //Reject a trailing decimal point such as 123.
				throw new JSONParseException(state);
		}	
		
		//Whole numbers become Integer or Long, everything else Double; BigDecimal when a Double would overflow
		Double d = null;
		Integer i = null;
		if (state.construct) {
			String numberStr = new String(state.json, numberStartIndex, state.offset - numberStartIndex);
			if (!foundDecimal && !foundE && !numberAsDouble) {
				try { 
					i = Integer.valueOf(numberStr);
					return i;
				} catch(Exception ex) {
					try {
						long l = Long.valueOf(numberStr);
						return l;
					} catch (Exception ex2) {}
				}
			}
			d = Double.valueOf(numberStr);
			if (Double.isInfinite(d)) {
				return new CFBigDecimal(numberStr);
			}
		}
		return d;
	}
	
	private static Boolean parseBoolean(ParserState state, boolean expected) {
		String compareTo = expected ? TRUE : FALSE;
		for (int i = 1; i < compareTo.length(); ++i) {
			state.incrementOffset();
			if (state.currentChar() != compareTo.charAt(i)) {
				throw new JSONParseException(state);
			}
		}
		//We do not need to check for the next character 
		//in the array because we are assuming its correct since we just checked it.
		state.incrementOffset(false);
		Boolean b = expected ? Boolean.TRUE : Boolean.FALSE;
		return b;
	}

	private static String parseNull(ParserState state) {
		for (int i = 1; i < NULL.length(); ++i) {
			state.incrementOffset();
			if (state.currentChar() != NULL.charAt(i)) {
				throw new JSONParseException(state);
			}
		}
		//We do not need to check for the next character 
		//in the array because we are assuming its correct since we just checked it.
		state.incrementOffset(false);
		return null;
	}

	private static String escape(String s) {
		StringBuilder escaped = new StringBuilder();
		char[] chars = s.toCharArray();
		int unescapeIdx = 0;
    	int i;
		for (i = 0; i < chars.length; ++i) {
			switch (chars[i]) {
				case '\b':
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append('b');
					break;
				case '\f':
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append('f');
					break;
				case '\n':
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append('n');
					break;
				case '\r':
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append('r');
					break;
				case '\t':
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append('t');
					break;
				case CLOSE_STRING:
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append('"');
					break;
				case ESCAPE:
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append(ESCAPE);
					break;
			}
			int c = chars[i];
			String specialCharVal = SPECIAL_CHAR_MAP.get(c);
			if(specialCharVal!=null)
			{
				escaped.append(chars, unescapeIdx, i - unescapeIdx);
				escaped.append(specialCharVal);
				unescapeIdx = i + 1;
			}
		}

		if (unescapeIdx <= i) {
			escaped.append(chars, unescapeIdx, chars.length - unescapeIdx);
		}
		return escaped.toString();
	}

	private static boolean isUnicodeChar(char[] chars, int startIndex) {
		/**
		 * Lets check for four hexidecimal values, if so this will be a unicode
		 * character.
		 */
		char c;
		for (int j = 1; j < 5; j++) {
			c = chars[startIndex + j];
			if (!(c > 47 && c < 58 || c > 64 && c < 71 || c > 96 && c < 103)) {
				return false;
			}
		}
		return true;
	}
	
	private static Map convertToTemplateProxy(Map s) {
		Map ret = s;

		try {
			Object metadata = s.get("_metadata");
			FusionContext context = FusionContext.getCurrent();
	
			if (metadata == null)
				return ret;
	
			String serverClass = (String)((Map)metadata).get("classname");
	
			//check enclosing component-name
			String contextPath = context.getRequest().getContextPath();
	
			if (!serverClass.startsWith("/")) {
				serverClass = serverClass.substring(serverClass.indexOf("//") + 2);
				serverClass = serverClass.substring(serverClass.indexOf("/") + 1);
			}
			
			if (contextPath != null && !"".equals(contextPath) && serverClass.startsWith(contextPath))
				serverClass = serverClass.substring(contextPath.length());
		
			File pageFile = new File(context.getRealPath(serverClass,true));
	
			TemplateProxy tp = TemplateProxyFactory.resolveFile(context.pageContext, pageFile);
			
			Object varObj = s.get("_variables");
			Map vars = varObj instanceof Array ? null : (Map)varObj;
			if (vars != null) {
				tp.getVariableScope().putAll(vars);
			}
			return tp;
		}
		catch(Throwable e) {
			return ret;
		}
	}
	
	private static Object convertToQuery(Map s) {
		Object ret = s;
		Set keys = s.keySet();
		if(keys.size() == 2) {
			Object columnsObj = s.get(QUERY_COLUMNS_STR);
			if(columnsObj != null && columnsObj instanceof Array) {
				Object dataObj = s.get(QUERY_DATA_STR);
				if(dataObj != null && dataObj instanceof Array) {
					boolean validQuery = true;
					Array columnsArray = (Array)columnsObj;
					String[] columns = new String[columnsArray.size()];
					for(int i = 0; i < columnsArray.size(); i++) {
						try {
							columns[i] = (String)columnsArray.get(i);
						}
						catch(ClassCastException e) {
							validQuery = false;
							break;
						}
					}
					if(validQuery) {
						Array data = (Array)dataObj;
						JsonQuery jq = new JsonQuery(columns);
						if(data.size() > 0) {
							for(int i = 0; i < data.size(); i++) {
								Object rowObj = data.get(i);
								if(!(rowObj instanceof Array)) {
									validQuery = false;
									break;
								}
								Object[] row = ((Array)rowObj).toArray();
								jq.addDataRow(row);
							}
						}
						if(validQuery) {
							ret = jq;
						}
					}
				}
			}
		}
		else if(keys.size() == 3) {
			int rowCount = 0;
			Object rowCountObj = s.get(QUERY_ROWCOUNT_STR);
			if(rowCountObj != null && rowCountObj instanceof Number && (rowCount = ((Number)rowCountObj).intValue()) >= 0) {
				Object columnsObj = s.get(QUERY_COLUMNS_STR);
				if(columnsObj != null && columnsObj instanceof Array) {
					boolean validQuery = true;
					Array columnsArray = (Array)columnsObj;
					String[] columns = new String[columnsArray.size()];
					for(int i = 0; i < columnsArray.size(); i++) {
						try {
							columns[i] = (String)columnsArray.get(i);
						}
						catch(ClassCastException e) {
							validQuery = false;
							break;
						}
					}
					if(validQuery) {
						Object dataObj = s.get(QUERY_DATA_STR);
						if(dataObj != null && (dataObj instanceof Map)) {
							Map data = (Map)dataObj;
							Set dataKeys = data.keySet();
							if(dataKeys.size() != columnsArray.size() || !dataKeys.containsAll(columnsArray)) {
								return ret;
							}
							Collection dataValues = data.values();
							Iterator dataValuesItr = dataValues.iterator();
							while(dataValuesItr.hasNext()) {
								Object dataValue = dataValuesItr.next();
								if(!(dataValue instanceof Array)) {
									validQuery = false;
									break;
								}
								if(((Array)dataValue).size() != rowCount) {
									validQuery = false;
									break;
								}
							}
							if(validQuery) {
								JsonQuery jq = new JsonQuery(columns);
								for(int i = 0; i < rowCount; i++) {
									Object[] row = new Object[columns.length];
									for(int j = 0; j < columns.length; j++) {
										Array colData = (Array)data.get(columns[j]);
										row[j] = colData.get(i);
									}
									jq.addDataRow(row);
								}
								ret = jq;
							}
						}
					}
				}
			}
		}
		return ret;
	}

	private static Object convertToQuery(Array cfml, boolean caseSensitive) {
		Array array = cfml;
		Set<String> keySet = new HashSet<String>();
		for (Object obj : array) {
			if (!(obj instanceof Map)) {
				return cfml;
			}
			Map map = (Map) obj;
			if (caseSensitive) {
				keySet.addAll(map.keySet());
			} else {
				map.keySet().stream().map(x -> x.toString().toUpperCase()).forEach(x -> keySet.add((String) x));
			}
		}
		final String[] columns = keySet.toArray(new String[] {});
		JsonQuery jsonQuery = new JsonQuery(columns);
		for (Object obj : array) {
			Map map = (Map) obj;
			Object[] arr = new Object[keySet.size()];
			int j = 0;
			for (String key : columns) {
				arr[j++] = map.getOrDefault(key, null);
			}
			jsonQuery.addDataRow(arr);
		}
		return jsonQuery;
	}

	public static SerializerProxyWrapper getSerializerProxy() {
		if(FusionContext.getCurrent() == null){
			return null;
		}
		
		ApplicationScope appScope = ApplicationScopeTracker
				.getApplicationScope(FusionContext.getCurrent()
						.getApplicationName());
		
		String serializer = null;
		if (appScope != null) {
			
			Map appSettings = appScope.getApplicationSettingsMap();

			if (appSettings != null) {
				serializer = (String) appSettings.get("CustomSerializer");
			}
		}
			
		if (null != serializer && serializer.trim().length() > 0) {
			try {
				SerializerProxyWrapper serializerProxy = new SerializerProxyWrapper(
						TemplateProxyFactory.resolveName(serializer,
								FusionContext.getCurrent().pageContext));
                
				if (appScope != null) {
					Map appSettings = appScope.getApplicationSettingsMap();
					if (appSettings != null) {
						appSettings.put("CustomSerializerInstance",
								serializerProxy);
					}
				}
                				
				return serializerProxy;
			} catch (Throwable e) {
				throw new InvalidSerializerException(serializer, e);
			}
		}
		return null;
	}
	
	private static boolean serializeUsingCustomSerializer(
			Object obj, StringBuilder json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		if (useCustomSerializer) {
			SerializerProxyWrapper serializerProxy = getSerializerProxy();
			if (null != serializerProxy) {
				boolean canSerialize = false;
				try {
					canSerialize = serializerProxy.canSerialize("JSON");
				}
				catch (Throwable e1) {
					logger.error(e1);
				}
				if(canSerialize && isDifferentObjectToBeSerialized(obj)) {
					FusionContext context = FusionContext.getCurrent();
					Object olddata = context.getCurrentSerializedData();
					String result=null;
					try {
						context.setCurrentSerializedData(obj);
						result = serializerProxy.serialize(obj, "JSON");
					} catch (Throwable e) {
						throw new JSONSerializeException(e.getMessage());
					} finally{
						context.setCurrentSerializedData(olddata);
					}
					json.append(result);
					return true;
				}
			}
		}		
		return false;
	}
	
	private static boolean isDifferentObjectToBeSerialized(Object olddata){
		Object newobj = FusionContext.getCurrent().getCurrentSerializedData();
		//in case if newobj was null,olddata was also null & newobj.equals threw exception hence (newobj != null)
		if((newobj != null) && (false != newobj.equals(olddata)))
			return false;
		return true;
	}
	
	public static class JSONParseException extends ApplicationException {
		public String json;
		/**
		 * @field offset 1 based offset, meaning if it is at index 0, it will say 1.
		 */ 
		public int offset;
		public char character;

		protected JSONParseException() {}
		
		public JSONParseException(ParserState state) {
			json = new String(state.json);
			offset = state.offset + 1; //1 based index
			character = state.currentChar();
		}
		public JSONParseException(ParserState state, Throwable e) {
			super(e);
			json = new String(state.json);
			offset = state.offset + 1; //1 based index
			character = state.currentChar();
		}
	}
	
	public static class JSONParseInvalidTypeException extends JSONParseException {
	}
	
	public static class JSONParseInvalidCharException extends JSONParseException {
		public char expected;
		
		public JSONParseInvalidCharException(ParserState state, char expected) {
			super(state);
			this.expected = expected;
		}
	}

	public static class JSONParseInvalidCharsException extends JSONParseException {
		public char expectedOne;
		public char expectedTwo;
		public JSONParseInvalidCharsException(ParserState state, char expectedOne, char expectedTwo) {
			super(state);
			this.expectedOne = expectedOne;
			this.expectedTwo = expectedTwo;
		}
	}

	public static class JSONParseInvalidUnicodeSequenceException extends JSONParseException {
		public JSONParseInvalidUnicodeSequenceException(ParserState state, Throwable e) {
			super(state, e);
		}
	}

	public static class JSONParseOverflowException extends JSONParseException {}

	public static class JSONSerializeBinaryException extends ApplicationException {}

    public static class JSONSerializeException extends ApplicationException {
        public final String message;

        public JSONSerializeException(String message) {
            this.message = message;
        }
    }

    public static class JSONSerializeComplexJavaException extends ApplicationException {
        public JSONSerializeComplexJavaException(Exception e) {
            super(e);
        }
    }
    
    public static class JSONCyclicObjectException extends ApplicationException {
        public JSONCyclicObjectException(Throwable e) {
            super(e);
        }
    }
	private static class ParserState {
		char[] json;
		int offset = 0;
		boolean construct;
		boolean strictTypes;
		boolean convertToQuery;
		boolean deserializeToTemplateProxy;
		ByteBuffer bb;
	    boolean preserveCaseSensitive;

		ParserState(String s, boolean construct, boolean strictTypes) {
			json = s.toCharArray();
			this.construct = construct;
			this.strictTypes = strictTypes;
		}

        ParserState(String s, boolean construct, boolean strictTypes, boolean deserializeToTemplateProxy,
                    boolean preserveCaseSensitive) {
            this.json = s.toCharArray();
            this.construct = construct;
            this.strictTypes = strictTypes;
            this.deserializeToTemplateProxy = deserializeToTemplateProxy;
            this.preserveCaseSensitive = preserveCaseSensitive;
        }

        public char currentChar() {
			if (offset >= json.length) {
				throw new JSONParseOverflowException();
			}
			return json[offset];
		}

		public char nextChar() {
			if (offset+1 >= json.length) {
				throw new JSONParseOverflowException();
			}
			return json[offset+1];
		}

		public char previousChar() {
			if (offset-1 < 0) {
				throw new JSONParseOverflowException();
			}
			return json[offset-1];
		}

		public boolean isComplete() {
			return offset >= json.length;
		}

		public void incrementOffset() {
			incrementOffset(1, true);
		}

		public void incrementOffset(int incr) {
			incrementOffset(incr, true);
        }

        public void incrementOffset(boolean throwOnOverflow) {
            incrementOffset(1, throwOnOverflow);
        }

        public void incrementOffset(int incr, boolean throwOnOverflow) {
            offset += incr;
			if (offset >= json.length && throwOnOverflow) {
				throw new JSONParseOverflowException();
			}
		}
		
		public ByteBuffer getByteBuffer() {
			if (bb == null) {
				bb = ByteBuffer.allocate(4);
			}
			else {
				bb.clear();
			}
			return bb;
		}
	}

	private static class SerializerState {
		boolean serializeTemplateProxyMetadata;
		String serializeQueryAs = DEFAULY_QUERY_FORMAT;
		SimpleDateFormat dateFormatter;
		Stack<Map> structMetadata;
		Stack<Object> ArrayMetadata;
		public SimpleDateFormat getDateFormatter() {
			if (dateFormatter == null) {
				dateFormatter = new SimpleDateFormat(JS_DATE_FORMAT, Locale.ENGLISH);
			}
			return dateFormatter;
		}
		
		public void pushStructMetadata(Map metadata) {
			if (structMetadata == null)
				structMetadata = new Stack<Map>();
			structMetadata.push(metadata);
		}

		public Map popStructMetadata() {
			if (structMetadata != null && structMetadata.size() > 0)
				return structMetadata.pop();
			return null;
		}
		
		public void pushArrayMetadata(Object metadata) {
			if (ArrayMetadata == null)
				ArrayMetadata = new Stack<Object>();
			ArrayMetadata.push(metadata);
		}

		public Object popArrayMetadata() {
			if (ArrayMetadata != null && ArrayMetadata.size() > 0)
				return ArrayMetadata.pop();
			return null;
		}
	}
	
	private static class JsonQuery extends QueryTable {
		public JsonQuery(String[] cols) {
			super(0, cols);
		}
		
		public void addDataRow(Object[] data) {
			this.addRow(data);
		}
	}
		
  public static class InvalidSerializeQueryTypeException extends ApplicationException{

	private static final long serialVersionUID = 1L;
  	
  }
  public static class InvalidSerializeQueryObjectException extends ApplicationException{

	private static final long serialVersionUID = 1L;

  }

  public static class IllegalBooleanValueException extends ExpressionException{
  	public String value;
  	
	public IllegalBooleanValueException(String value)
    {
		super();
		this.value= value;
	}
  }

  public static class IllegalMetadataTypeException extends ExpressionException {
      public String value;

      public IllegalMetadataTypeException(String value)
      {
          super();
          this.value = value;
      }
  }


    private static void serializeJSONSet(CFSet set, StringBuilder json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
        json.append(OPEN_ARRAY);
        boolean first = true;
        for (Object value : set) {
            if (!first) {
                json.append(ELEMENT_SEP);
            } else {
                first = false;
            }
            serializeJSONBase(value, json, ss, cfcSerialized, useCustomSerializer);
        }
        json.append(CLOSE_ARRAY);
    }

}

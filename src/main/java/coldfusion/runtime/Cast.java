/*
 * Converts loosely typed runtime values (text, numbers, booleans, dates, collections, XML, images,
 * PDF data and binary) into the specific Java or runtime type a caller asks for, throwing one of
 * the nested typed exceptions when a value cannot be converted. The number, boolean and date
 * conversions trim the text (except _boolean) and dispatch on its first character: digits and
 * signs go to numeric parsing, a few letters to the words true/false/yes/no, and letters that can
 * begin a date (or '{') fall through to CFDateTimeParser, whose Date becomes a day count through
 * OleDate.days. _cast and _castForInvokeGen choose a converter by target class, while
 * findCastMethod searches a reflection-built table of this class's own single-argument "_" methods
 * for the closest match. Shared state is the two DecimalFormat instances, locked on each use, and
 * the per-thread parseDateInThread flag that lets a caller stop number conversion from trying
 * dates.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.osgi.services.PDFService;
import coldfusion.runtime.java.ClassUtility;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.io.FileStreamWrapper;
import coldfusion.util.CFDumpable;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.DateUtils;
import coldfusion.wddx.Base64Encoder;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlNodeListWrapper;
import coldfusion.xml.XmlNodeMap;
import coldfusion.xml.XmlProcessor;

import com.allaire.cfx.Query;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.jsp.PageContext;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.sql.RowSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Final with a private constructor, and every member is static, so all conversions are called as
 * Cast._xxx(value) with no instance state.
 */
public final class Cast
{
    /**
     * Scientific-notation formatter used by _String(double) for magnitudes below 1e-4 or at least
     * 1e12; the pattern is applied in the static block and each use locks on this object.
     */
    private static DecimalFormat expFormat;

    /**
     * Plain decimal formatter used by _String(double) for magnitudes from 1e-4 up to 1e12; its
     * maximum fraction digits are changed on every call, so each use must hold its lock.
     */
    private static DecimalFormat decFormat;

    private static SimpleDateFormat jsDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Per-thread switch read only by the String-to-double conversions: when false, text that does
     * not parse as a number is not tried as a date and the conversion fails instead; every thread
     * starts at true through initialValue.
     */
    public static ThreadLocal<Boolean> parseDateInThread = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
            return true;
        }
    };

    /**
     * Thrown by castAndConvertToArray when an element at a nested level of a multi-dimensional
     * list is not itself a List; type holds the element class name requested.
     */
    public static class TypeToListConversionException extends ApplicationException
    {
        public String type;
        public TypeToListConversionException(String type)
        {
            this.type = type;
        }
    }
    /**
     * Thrown by toJavaArray when the type name is neither in primitiveTypeMap nor loadable through
     * the context class loader; classtype keeps the name as given.
     */
    public static class UnknownTypeException extends ApplicationException
    {
        public String classtype;
        public UnknownTypeException(String type)
        {
            this.classtype=type;
        }
    }

    /**
     * Thrown by _boolean(String) when the text is neither a number nor one of the words true,
     * false, yes or no; value keeps the rejected text.
     */
    public static class BooleanStringConversionException extends ExpressionException
    {
        public String value;

        BooleanStringConversionException(String s)
        {
            this.value = s;
        }
    }

    /**
     * Records the class of an object that _boolean(Object) has no rule for, such as a Date or a
     * Map.
     */
    public static class BooleanConversionException extends ExpressionException
    {
        public Class sourceType;

        BooleanConversionException(Class c)
        {
            this.sourceType = c;
        }
    }

    /**
     * Thrown by the narrowing conversions when a value lies outside the target range; type chooses
     * the message and number keeps the rejected value, e.g. _byte(200.0) gives type "byte" and
     * number 200.0.
     */
    public static class OutOfBoundsException extends ExpressionException
    {
        private String type;
        public double number;

        OutOfBoundsException(String type, double d)
        {
            this.type = type; // we maintain different messages for different
            // datatypes
            this.number = d;
        }

        /**
         * Picks a per-type message key for the five known type names and falls back to the
         * superclass message for a null or any other type.
         */
        public String getMessage()
        {
            if (type == null)
                return super.getMessage();
            if (type.equals("integer"))
                return getString(this, "messageInt", locale);
            if (type.equals("short"))
                return getString(this, "messageShort", locale);
            if (type.equals("long"))
                return getString(this, "messageLong", locale);
            if (type.equals("byte"))
                return getString(this, "messageByte", locale);
            if (type.equals("float"))
                return getString(this, "messageFloat", locale);
            else
                return super.getMessage();
        }
    }

	/**
	 * source holds either the rejected text or, when the value was an unsupported object, its
	 * class name, as _double(Object) and _long(Object) pass.
	 */
	public static class NumberConversionException extends ExpressionException
	{
		public String source;

		public NumberConversionException(String source)
		{
			this.source = source;
		}
	}

	/**
	 * Thrown by _Array for values that are neither a FastArray nor a List; sourceType is the
	 * rejected class.
	 */
	public static class ArrayConversionException extends ExpressionException
	{
		public final Class sourceType;

		ArrayConversionException(Class sourceType)
		{
			this.sourceType = sourceType;
		}
	}

	/**
	 * Thrown by _Set for values that are not a CFSet, List or Array.
	 */
	public static class SetConversionException extends ExpressionException
	{
		public final Class sourceType;

		SetConversionException(Class sourceType)
		{
			this.sourceType = sourceType;
		}
	}

	/**
	 * Thrown by _String when asked to stringify a byte[] with throwError set.
	 */
	public static class ComplexByteArrayException extends CfJspPage.ComplexObjectException {}

	/**
	 * value is either the description of a class that has no date rule, or "true"/"false" when a
	 * boolean was given to _Date.
	 */
	public static class DateConversionException extends ExpressionException
	{
		public String value;

		DateConversionException(Class sourceType)
		{
			this.value = sourceType.toString();
		}

		DateConversionException(boolean value)
		{
			this.value = String.valueOf(value);
		}
	}

	/**
	 * Thrown by _Date(String) for text rejected by the first-character check or not parsed as a
	 * date.
	 */
	public static class DateStringConversionException extends ExpressionException
	{
		public String value;

		DateStringConversionException(String value)
		{
			this.value = value;
		}
	}

	/**
	 * Keeps the rejected object so getOtype can report its class name, or "null" when no object
	 * was given.
	 */
	public static class QueryCastException extends NeoException
	{
		private Object x;

		public QueryCastException(Object x)
		{
			this.x = x;
		}


		public String getOtype()
		{
			if (x != null)
				return x.getClass().getName();
			else
				return "null";
		}
	}
	
	/**
	 * Thrown by _Xml for values that are not a node list, string, DOM Document or Element;
	 * getOtype reports the class or "null".
	 */
	public static class XmlCastException extends NeoException
	{
		private Object x;

		public XmlCastException(Object x)
		{
			this.x = x;
		}


		public String getOtype()
		{
			if (x != null)
				return x.getClass().getName();
			else
				return "null";
		}
	}
	
	/**
	 * Thrown by _Image when no image service is present or the service does not accept the value.
	 */
	public static class ImageCastException extends NeoException
	{
			private Object x;

			public ImageCastException(Object x)
			{
				this.x = x;
			}


			public String getOtype()
			{
				if (x != null)
					return x.getClass().getName();
				else
					return "null";
			}
		}

	/**
	 * obj is the rejected value: a boxed Double outside the char range, or a string longer than
	 * one character.
	 */
	public static class CharCastException extends NeoException
	{
		public Object obj;

		public CharCastException(Object obj)
		{
			this.obj = obj;
		}
	}

	/**
	 * Thrown by _FileObject for anything that is not a FileStreamWrapper; getOtype reports the
	 * class or "null".
	 */
	public static class FileObjectCastException extends NeoException
	{
		public Object obj;

		public FileObjectCastException(Object obj)
		{
			this.obj = obj;
		}

		public String getOtype()
		{
			if (obj != null)
				return obj.getClass().getName();
			else
				return "null";
		}
	}

    /**
     * Converts val to class t by testing targets in a fixed order: null and already-assignable
     * values pass unchanged, then primitive and boxed numeric, char and boolean targets, then
     * Number and String, then supertype tests through t.isAssignableFrom. Because of that order a
     * target shared by several branches goes to the first one, so a java.io.Serializable target
     * with a value that is not Serializable is treated as a Date request. Any target with no
     * branch ends in ClassCastException naming the value's class.
     */
    public static Object _cast(Object val, Class t)
    {
		if (val == null || t.isAssignableFrom(val.getClass()))
			return val;
        if (t == Integer.TYPE || t == Integer.class)
            return new Integer(_int(val));
        if (t == Long.TYPE || t == Long.class)
            return new Long(_long(val));
        if (t == Short.TYPE || t == Short.class)
            return new Short(_short(val));
        if (t == Character.TYPE || t == Character.class)
            return new Character(_char(val));
        if (t == Byte.TYPE || t == Byte.class)
            return new Byte(_byte(val));
        // Going through _double then _float applies the float range check, so 1e40 throws
        // OutOfBoundsException instead of becoming infinity.
        if (t == Float.TYPE || t == Float.class)
            return new Float(_float(_double(val)));
        if (t == Double.TYPE || t == Double.class)
            return _Object(_double(val));
        if (t == BigInteger.class)
            return _BigInteger(val);
        if (t == BigDecimal.class)
            return _BigDecimal(val);
        if (t == Boolean.TYPE || t == Boolean.class)
            return _boolean(val) ? Boolean.TRUE : Boolean.FALSE;

        // A Number target always yields a Double, even for an integer input such as "5", which
        // gives 5.0.
        if (t == Number.class)
            return _Object(_double(val));
        if (t == String.class)
            return _String(val);
        if (t.isAssignableFrom(Date.class))
            return _Date(val);
		if (t.isAssignableFrom(Calendar.class))
			return _Calendar(val);
        if (t.isAssignableFrom(Map.class))
            return _Map(val);
        if (t.isAssignableFrom(List.class))
            return _List(val);
        if (t.isAssignableFrom(Array.class))
            return _Array(val);
        if (t.isAssignableFrom(Query.class))
            return _Query(val);
        // Only a node list (its first node) and a string (parsed, with the flag true) are handled
        // here; any other value falls through to the later checks and usually the final
        // ClassCastException.
        if (t.isAssignableFrom(Document.class)){
			if(val instanceof XmlNodeList){
				XmlNodeList nl = (XmlNodeList) val;
				return nl.getFirstNode();
			}else if(val instanceof String){
				XmlNodeList nl = XmlProcessor.parse((String)val,true);
				return nl.getFirstNode();
			}
		}
		if (t.isAssignableFrom(XmlNodeList.class))
			return _Xml(val);
		
		// The image service is consulted only when getImageService(false) returns one, so without
		// it image targets fall through to the file and exception steps.
		if(ServiceFactory.getImageService(false)!=null && ServiceFactory.getImageService().isImageAssignable(t))
			return _Image(val);

		if (t.isAssignableFrom(FileStreamWrapper.class))
			return _FileObject(val);

        throw new ClassCastException(val.getClass().getName());
    }

    /**
     * Reports true for a class when _cast has a branch for it; the test looks at the target only,
     * so true does not promise that every value will convert, e.g. a Map to Document still fails
     * in _cast.
     */
    public static boolean isCastable(Class t)
    {        
        // castableClasses holds the eight primitive types, their boxes, BigInteger, BigDecimal,
        // Number and String, filled in the static block at the end.
        if (castableClasses.contains(t))
        {
            return true;
        }
        if( t.isAssignableFrom(Date.class)||
            t.isAssignableFrom(Calendar.class)||
            t.isAssignableFrom(Map.class)||
            t.isAssignableFrom(List.class)||
            t.isAssignableFrom(Array.class)||
            t.isAssignableFrom(Query.class)||
            t.isAssignableFrom(Document.class)||
            t.isAssignableFrom(XmlNodeList.class)||
			t.isAssignableFrom(FileStreamWrapper.class))
        {
            return true;
        }
       	
        if(ServiceFactory.getImageService(false) != null)
        {
      	  if(ServiceFactory.getImageService().isImageAssignable(t))
      	      return true;
        }
        
        return false;
    }
    
    /**
     * Generic form of _cast limited to the date, collection, query, XML, image and file targets;
     * primitive, boxed-number, boolean and String targets have no branch here, so a value not
     * already of such a type falls to the ClassCastException unless the image service claims the
     * target.
     */
    public static <T> T _castForInvokeGen(Object val, Class<T> t)
    {
    	if (val == null || t.isAssignableFrom(val.getClass()))
    		return (T) val;
    	if(t.isAssignableFrom(Date.class))
    		   return (T) _Date(val);
    	  if(t.isAssignableFrom(Calendar.class))
    		  return (T) _Calendar(val);
    	  if(t.isAssignableFrom(Map.class))
    		  return (T) _Map(val);
    	  if(t.isAssignableFrom(List.class))
    		  return (T) _List(val);
    	  if(t.isAssignableFrom(Array.class))
    		  return (T) _Array(val);
    	  if(t.isAssignableFrom(Query.class))
    		  return (T) _Query(val);
    	  if(t.isAssignableFrom(Document.class)){
  			if(val instanceof XmlNodeList){
  				XmlNodeList nl = (XmlNodeList) val;
  				return (T) nl.getFirstNode();
  			}else if(val instanceof String){
  				XmlNodeList nl = XmlProcessor.parse((String)val,true);
  				return (T) nl.getFirstNode();
  			}
  		}
  		if(t.isAssignableFrom(XmlNodeList.class))
  			return (T) _Xml(val);
  		
  		if(ServiceFactory.getImageService(false)!=null && ServiceFactory.getImageService().isImageAssignable(t))
  			return (T) _Image(val);

  		if (t.isAssignableFrom(FileStreamWrapper.class))
  			return (T) _FileObject(val);

          throw new ClassCastException(val.getClass().getName());
    }

    /**
     * Any nonzero value is true, NaN included, since NaN != 0 holds.
     */
    public static boolean _boolean(double x)
    {
        return x != 0;
    }

	public static boolean _boolean(long x)
	{
		return x != 0;
	}

    /**
     * The text is not trimmed, so " yes" fails. Numeric text is true when nonzero: "0.0" gives
     * false and "-2" gives true. The four words match ignoring case; an empty string or any other
     * text throws BooleanStringConversionException.
     */
    public static boolean _boolean(String s)
    {
        if (s.length() != 0)
        {
            switch (s.charAt(0))
            {
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                case '.':
                case '+':
                case '-':
                    // The two-argument parseDouble returns null for text that is not a number,
                    // such as "1abc", which then breaks out to the exception.
                    Double d = CFDouble.parseDouble(s, false);
                    if (d != null)
                        return 0.0 != d.doubleValue();
                    break;
                case 't': case 'T':
                    if (s.equalsIgnoreCase("true"))
                        return true;
                    break;
                case 'f': case 'F':
                    if (s.equalsIgnoreCase("false"))
                        return false;
                    break;
                case 'y': case 'Y':
                    if (s.equalsIgnoreCase("yes"))
                        return true;
                    break;
                case 'n': case 'N':
                    if (s.equalsIgnoreCase("no"))
                        return false;
                    break;
            }
        }
        throw new BooleanStringConversionException(s);
    }
    
    // Like _boolean(String), but returns null instead of throwing when throwError is false.
    public static Boolean _boolean(String s, boolean throwError)
    {
        if (s.length() != 0)
        {
            switch (s.charAt(0))
            {
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                case '.':
                case '+':
                case '-':
                    Double d = CFDouble.parseDouble(s, false);
                    if (d != null)
                        return 0.0 != d.doubleValue();
                    break;
                case 't': case 'T':
                    if (s.equalsIgnoreCase("true"))
                        return true;
                    break;
                case 'f': case 'F':
                    if (s.equalsIgnoreCase("false"))
                        return false;
                    break;
                case 'y': case 'Y':
                    if (s.equalsIgnoreCase("yes"))
                        return true;
                    break;
                case 'n': case 'N':
                    if (s.equalsIgnoreCase("no"))
                        return false;
                    break;
            }
        }
        // Dispatch matches _boolean(String) exactly; only the failure path differs, returning null
        // so a caller can tell an unrecognized string from false.
        if(throwError)
            throw new BooleanStringConversionException(s);
        else
            return null;
    }

    /**
     * After CfJspPage.columnValue resolves the value, null becomes "" which then throws, so null
     * never counts as false. Numbers are true when nonzero, Boolean and CFBoolean give their
     * value, and strings follow _boolean(String).
     */
    public static boolean _boolean(Object x)
    {
        x = CfJspPage.columnValue(x);
        if (x == null)
            x = ""; // a function's missing return value, as in output
        if (x instanceof Number)
            return ((Number)x).doubleValue() != 0.0;
        if (x instanceof Boolean)
            return ((Boolean)x).booleanValue();
        if (x instanceof CFBoolean)
            return ((CFBoolean)x).value;
        if (x instanceof String)
            return _boolean((String)x);
        // Any other type, for instance a Date or a List, is rejected with its class.
        throw new BooleanConversionException(x.getClass());
    }

	public static boolean _boolean(CFBoolean x)
	{
		return x.value;
	}

    /**
     * Agressive boolean casting. Returns defaultValue if casting fails.
     */
    public static boolean _boolean(Object x, boolean defaultValue)
    {
        // Catching Exception maps every conversion failure, including the typed conversion
        // exceptions, to defaultValue, e.g. _boolean("maybe", true) returns true.
        try {
            return _boolean(x);
        } catch (Exception e) {
        	return defaultValue;
        }
    }

    /**
     * Read once at class load from the system property coldfusion.cfc.typecoercion;
     * Boolean.getBoolean is true only when the property equals "true" ignoring case, and later
     * changes to the property have no effect.
     */
    public static final boolean TYPE_COERCION_ENABLED = 
            Boolean.getBoolean("coldfusion.cfc.typecoercion");

    /**
     * When coercion is enabled, converts a default value to a Java type matching the declared type
     * name (compared in lower case); a disabled switch, a null type or value, an unknown name or
     * any conversion failure returns the value unchanged.
     */
    public static Object _typedDefault(Object value, String cfType) {
        if (!TYPE_COERCION_ENABLED || cfType == null || value == null) {
            return value;
        }

        try {
            switch (cfType.toLowerCase()) {
                case "numeric":
                    double d = _double(value);
                    // Whole numbers become Integer when they fit and Long otherwise: "42" gives
                    // Integer 42, 3e9 gives Long 3000000000, and 2.5 stays a Double.
                    if (d % 1 == 0.0) {
                        long l = (long) d;
                        if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                            return (int) l;
                        }
                        return l;
                    }
                    return d;
                case "integer":
                    return _int(value);
                case "boolean":
                    // Keeps the original text as the CFBoolean image alongside the parsed truth
                    // value; a value with no string form throws here and the catch returns it
                    // unchanged.
                    return new coldfusion.runtime.CFBoolean(_String(value), _boolean(value));
                case "float":
                    return _float(value);
                default:
                    return value;
            }
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * The bytes are read as a big-endian two's-complement number, so {0x01, 0x00} gives 256 and
     * {0xFF} gives -1.
     */
    public static BigInteger _BigInteger(byte[] x)
    {
        return new BigInteger(x);
    }

    /**
     * Strings go straight to the BigInteger constructor, so "12.5" or " 12" throw
     * NumberFormatException; other values pass through _long, so 2.9 becomes 2 and values outside
     * the long range throw OutOfBoundsException.
     */
    public static BigInteger _BigInteger(Object x)
    {
        String str;

        if (x instanceof String) {
            str = (String) x;
        } else {
            str = Cast._String(_long(x));
        }
        return new BigInteger(str);
    }

    public static BigDecimal _BigDecimal(BigInteger x)
    {
        return new BigDecimal(x);
    }
    public static BigDecimal _BigDecimal(Double x)
    {
        // new BigDecimal(double) keeps the exact binary value, so 0.1 gives
        // 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1.
        return new BigDecimal(x.doubleValue());
    }    

    public static BigDecimal _BigDecimal(Object x)
    {
      return _BigDecimal(x, true);
    }

    /**
     * Trying the text form first keeps the written scale, so "12.50" stays 12.50; text such as
     * "yes" or a Date, whose toString is not decimal, goes through _double instead, giving 1 or a
     * day count. A null x fails in toString and is handed to the fallback too.
     */
    public static BigDecimal _BigDecimal(Object x,boolean parseDate)
    {
        BigDecimal decimal;
        try {
            decimal = new BigDecimal(x.toString());
        // fall back to the numeric conversion when the text cannot be parsed directly
        } catch(Throwable t) {
            decimal = new BigDecimal(Cast._double(x, parseDate));
        }
        
        return decimal;
    }

    /**
     * Values below -128 or above 127 throw, so 127.9 and -128.5 are both rejected; values in range
     * truncate toward zero, e.g. -12.7 gives -12.
     */
    public static byte _byte(double d)
    {
        if (d < Byte.MIN_VALUE || d > Byte.MAX_VALUE)
            throw new OutOfBoundsException("byte", d);
        return (byte)d;
    }

    /**
     * Date parsing is off, so date text throws NumberConversionException instead of becoming a day
     * count.
     */
    public static byte _byte(String str)
    {
         return _byte(_double(str, false));
    }

    public static byte _byte(Object obj)
    {
        if (obj instanceof Byte)
            return ((Byte)obj).byteValue();
        else
            return _byte(_double(obj));
    }

    /**
     * Accepts 0 through 65535 and truncates fractions, so 65.0 gives 'A'; -1 throws
     * CharCastException carrying the boxed Double.
     */
    public static char _char(double d)
    {
        if (d < Character.MIN_VALUE || d > Character.MAX_VALUE)
        {
            Object x = new Double(d);
            throw new CharCastException(x);
        }
        return (char)d;
    }

    public static char _char(boolean b)
    {
        return b ? 'Y' : 'N';
    }

	public static char _char(CFBoolean b)
	{
		return b.value ? 'Y' : 'N';
	}

    /**
     * Strings use the single-character rule; other values are taken as a numeric code point
     * through _double.
     */
    public static char _char(Object obj)
    {
        if (obj instanceof Character)
            return ((Character)obj).charValue();
		if (obj instanceof String)
			return _char((String)obj);
        else
            return _char(_double(obj));
    }

    /**
     * Null and empty text give a space; a string of two or more characters such as "ab" throws.
     */
    public static char _char(String str)
    {
		if (str == null || str.length() == 0)
			return ' ';
		if (str.length() > 1)
			throw new CharCastException(str);
        return str.charAt(0);
    }

    /**
     * Range -32768 to 32767; in-range values truncate toward zero.
     */
    public static short _short(double d)
    {
        if (d < Short.MIN_VALUE || d > Short.MAX_VALUE)
            throw new OutOfBoundsException("short", d);
        return (short)d;
    }

	public static short _short(long l)
	{
		if (l < Short.MIN_VALUE || l > Short.MAX_VALUE)
			throw new OutOfBoundsException("short", l);
		return (short)l;
	}

    /**
     * The upper bound is the unsigned 32-bit maximum, not Integer.MAX_VALUE, so values above it
     * throw while 2147483648L becomes Integer.MIN_VALUE and 4294967295L becomes -1.
     */
    public static int _int(long l)
    {
        if (l < Integer.MIN_VALUE || l > 0xFFFFFFFFL)
            throw new OutOfBoundsException("integer", l);
        return (int)l;
    }

    public static double _double(long l)
    {
        return (double)l;
    }

    public static short _short(String s)
    {
         return _short(_double(s, false));
    }

    public static short _short(Object obj)
    {
        if (obj instanceof Short)
            return ((Short)obj).shortValue();
        else
            return _short(_double(obj));
    }

    public static short _short(Object obj, boolean parseDate)
    {
        if (obj instanceof Short)
            return ((Short)obj).shortValue();
        else
            return _short(_double(obj, parseDate));
    }

    /**
     * Largest value accepted by the int conversions, 4294967295; results above Integer.MAX_VALUE
     * wrap to negatives.
     */
    private static final long MAX_UNSIGNED_INT_VALUE = 0xFFFFFFFFL;

    /**
     * NaN and infinity are rejected first because every comparison with NaN is false and it would
     * otherwise slip past the range test. For example 3000000000.0 passes the range check, becomes
     * long 3000000000 and then int -1294967296; -2.7 truncates to -2.
     */
    public static int _int(double d)
    {
        if (Double.isNaN(d) || Double.isInfinite(d))
            throw new OutOfBoundsException("integer", d);
        if (d < Integer.MIN_VALUE || d > MAX_UNSIGNED_INT_VALUE)
            throw new OutOfBoundsException("integer", d);
        // through long, so values above Integer.MAX_VALUE wrap like unsigned ints
        return (int)(long)d;
    }

    public static int _int(boolean b)
    {
        return b ? 1 : 0;
    }

	public static int _int(CFBoolean b)
	{
		return b.value ? 1 : 0;
	}

    /**
     * An Integer is returned directly; everything else goes through _double, so "7.9" gives 7 and
     * date text gives a whole day count when parseDate is true.
     */
    public static int _int(Object x, boolean parseDate)
    {
        if (x instanceof Integer)
            return ((Integer)x).intValue();
        else
            return _int(_double(x, parseDate));
    }

    public static int _int(Object x)
    {
      return _int(x, true);
    }

    /**
     * Unlike the String forms of _byte and _short, this one allows date parsing.
     */
    public static int _int(String s)
    {
        return _int(_double(s));
    }

    /**
     * Fractions truncate toward zero after the range check.
     */
    public static long _long(double d)
    {
        if (d < Long.MIN_VALUE || d > Long.MAX_VALUE)
            throw new OutOfBoundsException("long", d);
        return (long)d;
    }

	public static long _long(boolean b)
	{
		return b ? 1L : 0L;
	}

	public static long _long(CFBoolean b)
	{
		return b.value ? 1L : 0L;
	}

    /**
     * Milliseconds since the epoch from Date.getTime.
     */
    public static Long _Long(Date val)
    {
        return Long.valueOf(val.getTime());
    }

    public static long _long(Object x)
    {
      return _long(x, true);
    }

    /**
     * Double goes through the range check of _long(double), while other Number types use longValue
     * directly. Booleans give 1 or 0, a Date gives its OleDate day count truncated to whole days,
     * a Character gives its code point, and any other type throws with its class name.
     */
    public static long _long(Object x, boolean parseDate)
    {
        if (x instanceof Number)
        {
            if( x instanceof Double )
            {
                return _long(((Double)x).doubleValue());
            }
            return ((Number)x).longValue();
        }
        if (x instanceof Boolean)
            return ((Boolean)x).booleanValue() ? 1L : 0L;
        if (x instanceof CFBoolean)
            return ((CFBoolean)x).value ? 1L : 0L;
        if (x instanceof Date)
            return(Cast._long(OleDate.days(((Date)x).getTime())));
        if (x instanceof String)
            return _long((String)x, parseDate);
        if (x instanceof Character)
            return ((Character)x).charValue();
        throw new NumberConversionException(x.getClass().getName());
    }

    public static long _long(String s)
    {
        return _long(s, true);
    }

    /**
     * Integer text is parsed exactly with Long.parseLong, and text it rejects falls back to the
     * double path, so "12.5" gives 12 and "1e3" gives 1000. Digit-leading text uses the given
     * parseDate in that fallback, while text starting with '.', '+' or '-' never parses dates.
     * "true" and "yes" give 1 and other t/y words throw at once; "false" and "no" give 0 while
     * other f/n words, and text starting with the listed date letters or '{', go on to date
     * parsing.
     */
    public static long _long(String s, boolean parseDate)
    {
        s = s.trim();
        int len = s.length();
        if (len == 0)
            throw new NumberConversionException(s);
        switch (s.charAt(0))
        {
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
                if (len == 1)
                    return s.charAt(0) - '0';
                try
                {
                    return Long.parseLong(s);
                }
                catch (RuntimeException ex)
                {
                    return _long(_double(s, parseDate));
                }
            case '.':
            case '+':
            case '-':
                try
                {
                    return Long.parseLong(s);
                }
                catch (RuntimeException ex)
                {
                    return _long(_double(s, false));
                }
            case 't':
            case 'T':
                if (s.equalsIgnoreCase("true"))
                    return 1;
                throw new NumberConversionException(s);
            case 'f':
            case 'F':
                if (s.equalsIgnoreCase("false"))
                    return 0;
                break;
            case 'y':
            case 'Y':
                if (s.equalsIgnoreCase("yes"))
                    return 1;
                throw new NumberConversionException(s);
            case 'n':
            case 'N':
                if (s.equalsIgnoreCase("no"))
                    return 0;
                break;
            case 'D':
            case 'd':
            case 'O':
            case 'o':
            case 'M':
            case 'm':
            case 'J':
            case 'j':
            case 'A':
            case 'a':
            case 'S':
            case 's':
            case '{' :
                break;
            default:
                throw new NumberConversionException(s);
        }
        // A parsed date becomes its day count through OleDate.days, then is truncated to whole
        // days by _long(double).
        final Date d = CFDateTimeParser.parseDateTime(s);
        if (d != null)
            return _long(OleDate.days(d.getTime()));
        throw new NumberConversionException(s);
    }

    public static float _float(Object obj)
    {
        if (obj instanceof Float)
            return ((Float)obj).floatValue();
        else
            return _float(_double(obj));
    }

    public static float _float(Object obj, boolean parseDate)
    {
        if (obj instanceof Float)
            return ((Float)obj).floatValue();
        else
            return _float(_double(obj, parseDate));
    }

    /**
     * Range is symmetric at plus or minus Float.MAX_VALUE; magnitudes too small for a float still
     * pass and round toward zero.
     */
    public static float _float(double d)
    {
        if (d < -Float.MAX_VALUE || d > Float.MAX_VALUE)
            throw new OutOfBoundsException("float", d);
        return (float)d;
    }

    public static double _double(String s)
    {
      return _double(s, true);
    }

	public static double _double(String s, boolean parseDate)
	{
		return _double(s, parseDate, true);
	}

    /**
     * The text is trimmed first and empty text throws. Text starting with '.', '+' or '-' must be
     * a finite number or it throws, so "-5" gives -5.0 and "-abc" never reaches date parsing.
     * Digit-leading text that fails numeric parsing, such as "1/2/2020", is tried as a date. The
     * boolean words count only when parseBoolean is true; when it is false they fall through to
     * date parsing. Overflowing text such as "1e400" throws instead of returning infinity.
     */
    public static double _double(String s, boolean parseDate, boolean parseBoolean)
    {
         s = s.trim();
         int len = s.length();
         if (len == 0)
             throw new NumberConversionException(s);
         switch (s.charAt(0))
         {
             case '.':
             case '+':
             case '-':
                 try
                 {
                     // The one-argument parseDouble throws on bad text, and the catch turns that
                     // into NumberConversionException.
                     double d = CFDouble.parseDouble(s);
                     if (Double.isInfinite(d))
                         throw new NumberConversionException(s);
                     else
                         return d;
                 }
                 catch (RuntimeException ex)
                 {
                     throw new NumberConversionException(s);
                 }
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
                 if (len == 1)
                     return s.charAt(0) - '0';
                 try
                 {
                     double d = CFDouble.parseDouble(s);
                     if (Double.isInfinite(d))
                         throw new NumberConversionException(s);
                     else
                         return d;
                 }
                 catch (RuntimeException ex) {}
                 // A digit-leading string that is not a number leaves the switch here and is tried
                 // as a date below.
                 break;
             case 'f':
             case 'F':
	         if (!parseBoolean)
		     break;
                 if (s.equalsIgnoreCase("false"))
                     return 0;
                 break;
             case 'y':
             case 'Y':
	         if (!parseBoolean)
		     break;
                 if (s.equalsIgnoreCase("yes"))
                     return 1;
                 // Any other word starting with y, and likewise t below, throws at once, while f
                 // and n words that are not "false" or "no" go on to date parsing.
                 throw new NumberConversionException(s);
             case 'n':
             case 'N':
	         if (!parseBoolean)
	             break;
                 if (s.equalsIgnoreCase("no"))
                     return 0;
                 break;
             case 't':
             case 'T':
		 if (!parseBoolean)
		     break;
                 if (s.equalsIgnoreCase("true"))
                     return 1;
                 throw new NumberConversionException(s);
             case 'D':
             case 'd':
             case 'O':
             case 'o':
             case 'M':
             case 'm':
             case 'J':
             case 'j':
             case 'A':
             case 'a':
             case 'S':
             case 's':
             case '{' :
                  break;
             default:
                  throw new NumberConversionException(s);
         }
         // anything not taken as a number may still be a date
         if (parseDate && parseDateInThread.get()) {
             // A null from parseDateTime means the text is not a date either, so it ends in the
             // exception below.
             final Date d = CFDateTimeParser.parseDateTime(s);
             if (d != null)
                 return OleDate.days(d.getTime());
         }
         throw new NumberConversionException(s);
     }
    
    /**
     * Same dispatch as the three-flag version but returns a boxed Double, and when throwError is
     * false each failure returns null instead of throwing; it uses the null-returning parseDouble
     * instead of catching exceptions.
     */
    public static Double _double(String s, boolean parseDate, boolean parseBoolean, boolean throwError)
    {
         s = s.trim();
         int len = s.length();
         if (len == 0){
             if(throwError)
            	 throw new NumberConversionException(s);
             else
            	 return null;
         }
         switch (s.charAt(0))
         {
             case '.':
             case '+':
             case '-':
            	 Double d = CFDouble.parseDouble(s, false);
              if (d != null && !d.isInfinite())
                  return d;
              if (throwError)
                  throw new NumberConversionException(s);
              else
                  return null;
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
                 // The cast binds to the char before the subtraction, so '7' gives 55.0 - 48 =
                 // 7.0.
                 if (len == 1)
                	 return (double)s.charAt(0) - '0';
                 final Double d1 = CFDouble.parseDouble(s, false);
                 if (d1 != null)
                 {
                     if (d1.isInfinite())
                     {
                         if (throwError)
                             throw new NumberConversionException(s);
                         else
                             return null;
                     }
                     return d1;
                 }
                 break;
             case 'f':
             case 'F':
	         if (!parseBoolean)
		     break;
                 if (s.equalsIgnoreCase("false"))
                     return 0.0;
                 break;
             case 'y':
             case 'Y':
	         if (!parseBoolean)
		     break;
                 if (s.equalsIgnoreCase("yes"))
                     return 1.0;
                 if (throwError)
                     throw new NumberConversionException(s);
                 else
                     return null;
             case 'n':
             case 'N':
	         if (!parseBoolean)
	             break;
                 if (s.equalsIgnoreCase("no"))
                     return 0.0;
                 break;
             case 't':
             case 'T':
		 if (!parseBoolean)
		     break;
                 if (s.equalsIgnoreCase("true"))
                     return 1.0;
                 if (throwError)
                     throw new NumberConversionException(s);
                 else
                     return null;
             case 'D':
             case 'd':
             case 'O':
             case 'o':
             case 'M':
             case 'm':
             case 'J':
             case 'j':
             case 'A':
             case 'a':
             case 'S':
             case 's':
             case '{' :
                  break;
             default : {
            	 if (throwError)
                     throw new NumberConversionException(s);
                 else
                     return null;
             }
         }
         // anything not taken as a number may still be a date
         if (parseDate && parseDateInThread.get()) {
             final Date dd = CFDateTimeParser.parseDateTime(s);
             if (dd != null)
                 return OleDate.days(dd.getTime());
         }
         if (throwError)
             throw new NumberConversionException(s);
         else
             return null;
     }

    /**
     * After columnValue, null becomes "" and then throws, so null never counts as zero. Booleans
     * give 1 or 0, a Date gives its fractional OleDate day count, a Character gives its code point
     * ('A' gives 65.0), and other types throw with their class name.
     */
    public static double _double(Object x, boolean parseDate)
    {
        x = CfJspPage.columnValue(x);
        if (x == null)
            x = ""; // a function's missing return value, as in output
        if (x instanceof Number)
            return ((Number)x).doubleValue();
        if (x instanceof String)
            return _double((String)x, parseDate);
        if (x instanceof Boolean)
            return ((Boolean)x).booleanValue() ? 1 : 0;
        if (x instanceof CFBoolean)
            return ((CFBoolean)x).value ? 1.0 : 0.0;
        if (x instanceof Date)
            return(OleDate.days(((Date)x).getTime()));
        if( x instanceof Character )
        {
            return ((Character)x).charValue();
        }
        throw new NumberConversionException(x.getClass().getName());
    }

    public static double _double(Object x)
    {
      return _double(x, true);
    }
    
    /**
     * Boxed form that returns null on failure when throwError is false; strings are parsed with
     * boolean words enabled. There is no null-to-empty step here, unlike the two-argument version.
     */
    public static Double _double(Object x, boolean parseDate, boolean throwError) {
        x = CfJspPage.columnValue(x);
    	if (x instanceof Number)
            return ((Number)x).doubleValue();
        if (x instanceof String)
            return _double((String)x, parseDate, true, throwError);
        if (x instanceof Boolean)
            return ((Boolean)x).booleanValue() ? 1D : 0D;
        if (x instanceof CFBoolean)
            return ((CFBoolean)x).value ? 1.0 : 0.0;
        if (x instanceof Date)
            return OleDate.days(((Date)x).getTime());
        if (x instanceof Character)
            return (double) ((Character)x).charValue();
        if(throwError)
        	throw new NumberConversionException(x.getClass().getName());
        else
        	return null;
	}

    public static double _double(boolean b)
    {
      return b ? 1.0 : 0.0;
    }

	public static double _double(CFBoolean b)
	{
		return b.value ? 1.0 : 0.0;
	}

    public static Object _Object(int x)
    {
        return Integer.valueOf(x);
    }

    public static Object _Object(long x)
    {
        return Long.valueOf(x);
    }

    public static Object _Object(double x)
    {
        return Double.valueOf(x);
    }

    public static Object _Object(boolean x)
	{
		return (x ? Boolean.TRUE : Boolean.FALSE);
	}

	public static Object _Object(CFBoolean x)
	{
		return (x.value ? Boolean.TRUE : Boolean.FALSE);
	}

    /**
     * Unwraps the runtime number types to the standard Java boxes; any other CFNumber subclass is
     * returned unchanged.
     */
    public static Object _Object(CFNumber obj)
	{
        if( obj instanceof CFInteger )
		{
            return Integer.valueOf( ((CFInteger)obj).intValue() );
        }
        else if( obj instanceof CFDouble )
		{
            return Double.valueOf( ((CFDouble)obj).doubleValue() );
        }
        else if( obj instanceof CFLong )
		{
            return Long.valueOf( ((CFLong)obj).longValue() );
        }
        else
		{
            return obj;
        }
    }

    public static String _String(int x)
    {
        return String.valueOf(x);
    }

	public static String _String(long x)
	{
		return String.valueOf(x);
	}

    public static String _String(float x)
    {
        return String.valueOf(x);
    }

    /**
     * Whole numbers with magnitude under 1e12 print without a fraction, so 42.0 gives "42";
     * infinities give "1.#INF" or "-1.#INF"; other values use the decimal or exponent formatter by
     * magnitude.
     */
    public static String _String(double x)
    {
        long ix = (long)x;
        if (ix == x && x > -1e12 && x < 1e12)
            return String.valueOf(ix);
        if (Double.isInfinite(x))
            return x < 0.0 ? "-1.#INF" : "1.#INF";
        else
        {
            StringBuffer b;
            double a = x < 0.0 ? 0 - x : x;
            // The constant is log10(e), so pow is floor(log10(a)), and 11 - pow fraction digits
            // keep about twelve significant digits: 3.14159265358979 has pow 0 and prints
            // "3.14159265359", 0.001234 has pow -3 and prints "0.001234", and 1234.5 has pow 3 and
            // prints "1234.5".
            if (a >= 1e-4 && a < 1e12)
            {
                int pow = (int)Math.floor(0.4342944819032518D * Math.log(a));
                // DecimalFormat is not thread-safe and the fraction-digit setting is changed per
                // call, so format and setting must happen under the same lock.
                synchronized (decFormat)
                {
                    decFormat.setMaximumFractionDigits(11 - pow);
                    return decFormat.format(x);
                }
            }
            else
            {
                // The exponent pattern writes at least three exponent digits; for magnitudes above
                // 1 a '+' is inserted three characters from the end, just ahead of those digits,
                // so the exponent reads as signed; small magnitudes already carry a '-'.
                b = new StringBuffer(20);
                synchronized (expFormat)
                {
                    b = expFormat.format(x, b, new FieldPosition(0));
                }
                if (a > 1.0D)
                    b.insert(b.length() - 3, '+');
                return b.toString();
            }
        }
    }

    public static String _String(boolean x)
    {
        // Booleans print as the words YES and NO, which _boolean(String) reads back.
        return x ? "YES" : "NO";
    }

	public static String _String(CFBoolean x)
	{
		return x.image;
	}

    public static String _String(Object x)
    {
        return _String(x, true);    
    }

    /**
     * Null gives "" unless the context preserves null values, in which case null is returned.
     * Integer-like Numbers go through _String(double), so Integer 5 gives "5"; when the default
     * long integer format setting is on, a Long such as 1234567890123 also goes through double
     * and, being at least 1e12, prints in exponent form, while with the setting off it prints
     * exactly.
     */
    public static String _String(Object x, boolean throwError)
    {
        x = CfJspPage.columnValue(x);
        if (x == null)
	{
            if (!FusionContext.isPreserveNullValues())
	    {
	        return "";
            }
	    return null;
        }

        if (x instanceof String) {
            return (String) x;
        } else if (! RuntimeServiceImpl.getDefaultLongIntegerFormat()) {
            // If the server config "DefaultLongIntegerFormat" is false and
            // data type is Long, then output as long and don't round it off.
            if (x instanceof Long)
                return x.toString();
        }

        // These types print with their own toString, which keeps the full digits of a BigDecimal
        // such as 0.10.
        if( x instanceof Float ||
            x instanceof CFNumber ||
            x instanceof BigDecimal )
            return x.toString();
        if (x instanceof Number)
            return _String(((Number)x).doubleValue());
        if (x instanceof Boolean)
            return _String(((Boolean)x).booleanValue());
        if (x instanceof CFBoolean)
            return ((CFBoolean)x).image;
	    if (x instanceof Timestamp)
		return x.toString();
        if (x instanceof OleDate)
	        return x.toString();
        if (x instanceof OleTime)
	        return x.toString();
		if (x instanceof OleDateTime)
	        return x.toString();
        if (x instanceof Time)
	        return x.toString();
        if (x instanceof java.sql.Date)
	        return x.toString();
        if (x instanceof Date)//As all the different types are instance of date..check is put later.
            return new OleDateTime((Date)x).toString();
        // A Calendar prints through OleDateTime, the same as a plain Date.
        if (x instanceof Calendar)
            return new OleDateTime( ((Calendar)x).getTime() ).toString();
        // A byte[] and the collection and wrapper types below have no text form: they throw a
        // complex-object exception when throwError is set and give null otherwise.
        if (x instanceof byte[]) {
			if (throwError)
                throw new ComplexByteArrayException();
			else return null;
        }
        if( x instanceof Map ||
            x instanceof Query ||
            x instanceof RowSet ||
            x instanceof Array ||
            x instanceof List ||
            x instanceof JavaProxy||
            x instanceof FileStreamWrapper )
        {
           if(throwError) throw new CfJspPage.ComplexObjectException();
           else return null;
        }
        // Any other object uses its own toString.
        return x.toString();
    }

    public static Date _Date(String s)
    {
      return _Date(s,true);
    }

    /**
     * Trimmed empty text returns null whatever throwError says. Digit-leading text that is a
     * number is read as an OleDateTime day count, so "1.5" gives a date-time and not a parse. Text
     * starting with '.', '+' or '-' must be a number. "no" and "false" are rejected explicitly,
     * other words starting with the listed letters go to the parser, and any other first character
     * is rejected; each rejection throws or returns null according to throwError.
     */
    public static Date _Date(String s, boolean throwError)
    {
        s = s.trim();
        if (s.length() == 0)
            return null;
        switch (s.charAt(0))
        {
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
                Double number = CFDouble.parseDouble(s, false);
                if (number != null)
	                return new OleDateTime(number.doubleValue());
                break;
            case '.':
            case '-':
            case '+':
                try
                {
                    return new OleDateTime(CFDouble.parseDouble(s));
                }
                catch (RuntimeException ex)
                {
                    if (throwError)
                        throw new DateStringConversionException(s);
                    else
                        return null;
                }
            case 'n': case 'N':
                if (s.equalsIgnoreCase("no"))
                {
                    if (throwError)
                        throw new DateStringConversionException(s);
                    else
                        return null;
                }
                break;
            case 'f': case 'F':
                if (s.equalsIgnoreCase("false"))
                {
                    if (throwError)
                        throw new DateStringConversionException(s);
                    else
                        return null;
                }
                break;
            case 'd': case 'D':
            case 'j': case 'J':
            case 'm': case 'M':
            case 's': case 'S':
            case 'a': case 'A':
            case 't': case 'T':
            case 'w': case 'W':
            case 'o': case 'O':
            case '{':
                break;
            default:
                if (throwError)
                    throw new DateStringConversionException(s);
                else
                    return null;
        }
        // If the standard parser fails and the default locale is not English, a locale-aware parse
        // with the default locale is tried; with an English default locale and throwError set,
        // InvalidDateTimeException is thrown instead.
        Date d = CFDateTimeParser.parseDateTime(s);
        if (d == null)
        {
            if (!DateUtils.IS_ENGLISH_DEFAULT_LOCALE)
            {
                try
                {
                    d = CFPage.internal_LSParseDateTime(s, Locale.getDefault());
                }
                catch (CFLocaleBase.InvalidDateTimeException e)
                {
                    if (throwError)
                        throw e;
                    else
                        return null;
                }
                catch (Exception e)
                {
                    if (throwError)
                        throw new DateStringConversionException(s);
                    else
                        return null;
                }
            }
            else
            {
                if (throwError)
                    throw new CFLocaleBase.InvalidDateTimeException(s);
            }
            if (d == null && throwError)
                throw new DateStringConversionException(s);

        }
        return d;
    }

    /**
     * Null gives null, Date and Calendar are unwrapped, a Number is an OleDateTime day count, a
     * String is parsed with throwError set, and an Instant converts directly; other types throw
     * DateConversionException.
     */
    public static Date _Date(Object x)
    {
        if (x == null)
            return null;
        if (x instanceof Date)
            return (Date)x;
	    if( x instanceof Calendar )
			return ((Calendar)x).getTime();
        if (x instanceof Number)
            return _Date(((Number)x).doubleValue());
        if (x instanceof String)
            return _Date((String)x);
        if (x instanceof Instant) {
            return Date.from((Instant)x);
        }
        throw new DateConversionException(x.getClass());
    }

    /**
     * The fractional day count goes through OleDateTime and is returned as a plain java.util.Date
     * with the same millisecond time.
     */
    public static Date _Date(double x)
    {
		return new Date(new OleDateTime(x).getTime());
    }

    /**
     * Booleans never convert to dates; both boolean overloads always throw.
     */
    public static Date _Date(boolean b)
    {
        throw new DateConversionException(b);
    }

	public static Date _Date(CFBoolean b)
	{
		throw new DateConversionException(b.value);
	}

    /**
     * Builds a new Calendar in the default time zone and locale for a Date, Number or String,
     * returns a Calendar unchanged, and gives null for null; other types throw
     * DateConversionException.
     */
    public static Object _Calendar(Object x)
	{
		if (x == null)
			return null;
		if (x instanceof Date)
		{
			Calendar c = Calendar.getInstance();
			c.setTime((Date)x);
			return c;
		}
		else
		if (x instanceof Calendar)
		{
			return (Calendar)x;
		}
		else
		if (x instanceof Number)
		{
			Calendar c = Calendar.getInstance();
			c.setTime(_Date(((Number)x).doubleValue()));
			return c;
		}
		else
		if (x instanceof String)
		{
			Calendar c = Calendar.getInstance();
			c.setTime(_Date((String)x));
			return c;
		}
		else
			throw new DateConversionException(x.getClass());
	}

    /**
     * Checks run in this order: null gives null, a Map or a JavaProxy holding a Map is returned as
     * is, and exceptions, page contexts, requests, query tables, pages and XML node lists are
     * wrapped in their scope or view classes. A ServletRequest yields a new RequestScope without
     * using the given request, and a page converts through its pageContext. Anything
     * CfJspPage.isNotMap rejects throws ScopeCastException; any other object is wrapped as a
     * StructBean.
     */
    public static Map _Map(Object x)
    {
        if (x == null)
            return null;
        if (x instanceof Map)
            return (Map)x;
        if (x instanceof JavaProxy && ((JavaProxy)x).getObject() instanceof Map)
            return (Map)((JavaProxy)x).getObject();
        if (x instanceof Throwable)
            return new ExceptionScope((Throwable)x);
        if (x instanceof PageContext)
            return new PageScope((PageContext)x);
        if (x instanceof ServletRequest)
            return new RequestScope();
        if (x instanceof QueryTable)
        {
            QueryTable qt = (QueryTable)x;
            return new QueryVector("", qt);
        }
        if (x instanceof CfJspPage)
            return _Map(((CfJspPage)x).pageContext);
        if (x instanceof XmlNodeList)
            return new XmlNodeMap((XmlNodeList)x);
        if (x instanceof CFDumpable)
        {
            return((Map)((CFDumpable) x).getMetadata());
        }
        if( CfJspPage.isNotMap(x) )
        {
            throw new ScopeCastException(x);
        }

        return new StructBean(x);
    }

    public static Map _Map(Throwable ex)
    {
        return new ExceptionScope(ex);
    }

    /**
     * A FastArray is returned as is, while a List is copied element by element, so later changes
     * to the result do not reach the source list.
     */
    public static FastArray _Array(Object x)
    {
        if (x instanceof FastArray)
            return (FastArray)x;
        if (x instanceof List)
        {
            List src = (List)x;
            Array result = new Array();
            int srcSize = src.size();
            for (int i = 0; i < srcSize; i++)
                result.addElement(src.get(i));
            return result;
        }
        throw new ArrayConversionException(x.getClass());
    }

	/**
	 * Converts a CFSet, a List or an Array to a CFSet.
	 */
	public static CFSet _Set(Object value)
	{
		if (value instanceof CFSet)
		{
			return (CFSet)value;
		}
		if (value instanceof List)
		{
			return new CFSet((List)value);
		}
		if (value instanceof Array)
		{
			Array arr = (Array)value;
			CFSet set = new CFSet(arr.size());
			// Elements that CFSet.add rejects are skipped without error, so the set can hold fewer
			// elements than the array.
			for (int i = 0; i < arr.size(); i++)
			{
				try
				{
					set.add(arr.get(i));
				}
				catch (Exception e) {}
			}
			return set;
		}
		throw new SetConversionException(value.getClass());
	}
	
	/**
	 * Arrays are wrapped, not copied: the AbstractList views read through to the array, so changes
	 * to the array show in the list, and the views take no add or set since AbstractList's
	 * defaults throw UnsupportedOperationException.
	 */
	public static List _List(final Object x) {
		if (x instanceof List)
			return (List) x;
		if (x instanceof JavaProxy && ((JavaProxy) x).getObject() instanceof List)
			return (List) ((JavaProxy) x).getObject();
		if(x instanceof Object[]){
			final Object[] array = (Object[])x;
			return new AbstractList() {
				public Object get(int i) {
					return array[i];
				}

				public int size() {
					return array.length;
				}
			};
		}
		// Each get boxes the primitive through reflection, so an int[] {1, 2} yields Integer 1 at
		// index 0.
		if(x instanceof int[] || x instanceof boolean[] || x instanceof double[] || x instanceof char[] || x instanceof byte[]
				|| x instanceof short[] || x instanceof long[] || x instanceof float[]){
			return new AbstractList() {
				public Object get(int i) {
					return java.lang.reflect.Array.get(x, i);
				}

				public int size() {
					return java.lang.reflect.Array.getLength(x);
				}
			};
		}
		if (x instanceof XmlNodeList) 
			return new XmlNodeListWrapper((XmlNodeList) x);
		if (x instanceof ArgumentCollection) {
			return new ArgumentList((ArgumentCollection)x);
		}
		if(x instanceof CFObjectIterable) {
			// copy the iterated elements into a new list
			List iterList = new ArrayList();
			// The iterable is walked to its end and its elements are copied into a new ArrayList.
			CFObjectIterable cfObjectIterableClone = new CFObjectIterable(x);
			while(cfObjectIterableClone.hasNext()) {
				iterList.add(cfObjectIterableClone.next());
			}
			return iterList;
		}
		// Any other type, such as a Map or a String, is rejected with its class.
		throw new NonArrayException (x.getClass());
	}

    public static Query _Query(Object x)
    {
        if (x instanceof Query)
            return (Query)x;
        throw new QueryCastException(x);
    }

    /**
     * Only values the image service recognizes convert; without the service every value throws
     * ImageCastException.
     */
    public static Object _Image(Object x)
    {
        if(ServiceFactory.getImageService(false)!=null && ServiceFactory.getImageService().isImage(x))
            return ServiceFactory.getImageService().castImage(x);
        throw new ImageCastException(x);
    }
    
	/**
	 * Strings are parsed with the flag set to false, unlike the Document branches of _cast, which
	 * pass true.
	 */
	public static XmlNodeList _Xml(Object x)
	{
		if (x instanceof XmlNodeList)
			return (XmlNodeList)x;

		if (x instanceof String) {
			XmlNodeList nl = XmlProcessor.parse((String)x, false);
			return nl;
		}

		// DOM documents and elements are wrapped in a node list
		if (x instanceof Document) {
			return new XmlNodeList((Document)x, false);
		}

		if (x instanceof Element) {
			return new XmlNodeList((Element)x, false);
		}

		throw new XmlCastException(x);
	}

	public static FileStreamWrapper _FileObject(Object x)
	{
		if (x instanceof FileStreamWrapper)
			return (FileStreamWrapper)x;
		throw new FileObjectCastException(x);
	}

    /**
     * Scans the cast-method table for methods whose result fits to and whose parameter accepts
     * from, using the widening rules in assignable. A match replaces the current candidate only
     * when its return type can hold the candidate's and its parameter is no wider, so results
     * closest to to and the narrowest parameter win. For to = int and from = String,
     * _byte(String), _short(String) and _int(String) all match and _int(String) is kept in either
     * scan order, while _int(Object) loses on its wider parameter. Null means no method fits.
     */
    public static Method findCastMethod(Class to, Class from)
    {
        Method[] m = castMethods;
        Method candidate = null;
        Class candidateTo = null;
        Class candidateFrom = null;
        for (int i = 0; i < m.length; i++)
        {
            if (m[i] != null)
            {
                Class returnType = m[i].getReturnType();
                Class paramType = castParamTypes[i];
                if (assignable(to, returnType) && assignable(paramType, from))
                {
                    if (candidate == null
                    || assignable(returnType, candidateTo) &&
                       assignable(candidateFrom, paramType))
                    {
                        candidate = m[i];
                        candidateTo = returnType;
                        candidateFrom = paramType;
                    }
                }
            }
        }
        return candidate;
    }

    /**
     * Adds a subset of Java's primitive widening to isAssignableFrom: int, short and byte to
     * double; short and byte to float; int, short and byte to long; short and byte to int; and
     * byte to short. Char sources, long to double and int to float are not included.
     */
    public static boolean assignable(Class to, Class from)
    {
        if (to.isAssignableFrom(from))
            return true;
        if (to == Double.TYPE
            && (   from == Float.TYPE
                || from == Integer.TYPE
                || from == Short.TYPE
                || from == Byte.TYPE))
            return true;
        if (to == Float.TYPE
            && (   from == Short.TYPE
                || from == Byte.TYPE))
            return true;
        if (to == Long.TYPE
            && (   from == Integer.TYPE
                || from == Short.TYPE
                || from == Byte.TYPE))
            return true;
        if (to == Integer.TYPE
            && (   from == Short.TYPE
                || from == Byte.TYPE))
            return true;
        if (to == Short.TYPE && from == Byte.TYPE)
            return true;
        return false;
    }



    public static byte[] _Binary(Object x)
    {
        return _Binary(x,null);
    }

    /**
     * PDF objects give their source bytes, and a byte[] is returned as is. With an image service
     * present, images are re-encoded in their source format; every other path handles String,
     * Number, char[] and CFBoolean the same way with or without the service. A failure while
     * reading a PDF or encoding an image yields null instead of an exception, and unsupported
     * types throw BinaryConversionException.
     */
    public static byte[] _Binary(Object binObj,String charset)
    {
        byte[] attachBin = null;

        PDFService pdfService = ServiceFactory.getPDFService(false);

        if (pdfService != null && pdfService.isPDFCoreObject(binObj))
        {
             try {
                 attachBin = pdfService.getSourceAsByte(binObj);
             } catch (Exception ex) {
                 attachBin = null;
             }
        }
        else if (binObj instanceof byte[])
        {
            attachBin = (byte[]) binObj;
        }
        else if ((ServiceFactory.getImageService(false) != null))
        {
          if(ServiceFactory.getImageService().isImage(binObj))
          {
            try {
                String srcFormat = ServiceFactory.getImageService().getSrcFormat(binObj);
                // An image with no known source format is written as JPEG.
                if (srcFormat == null)
                    srcFormat = "jpeg";
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(ServiceFactory.getImageService().getBufferedImage(binObj), srcFormat, baos);
                attachBin = baos.toByteArray();
            } catch (Exception ex) {
                attachBin = null;
            }
          }
          else if(binObj instanceof String)
          {
              // A null charset uses the platform default encoding, and an unsupported charset name
              // falls back to it as well.
              if (charset == null)
                return ((String) binObj).getBytes();
              else
              {
                try
                {
                  return ((String) binObj).getBytes(charset);
                } catch (Exception ex)
                {
                  attachBin = ((String) binObj).getBytes();
                  return attachBin;
                }
              }
          }
          else
              if(binObj instanceof Number)
          {
              try
              {
                // A null charset makes getBytes(charset) throw, so the catch produces
                // platform-default bytes; the same holds for the CFBoolean branch.
                attachBin = (((Number) binObj).toString()).getBytes(charset);
              } catch (Exception ex)
              {
                attachBin = (((Number) binObj).toString()).getBytes();
              }
          }
          else
              if(binObj instanceof char[])
          {
              attachBin = new byte[((char[])binObj).length];
             for (int i = 0; i < attachBin.length; i++)
                 attachBin[i] = (byte) ((char[]) binObj)[i];
          }
          else if (binObj instanceof CFBoolean)
          {
            try {
                attachBin = ((CFBoolean)binObj).image.getBytes(charset);
            } catch (Exception ex) {
                attachBin = ((CFBoolean) binObj).image.getBytes();
            }
          }
          else
          {
                throw new CfJspPage.BinaryConversionException(binObj.getClass());
          }
        }
        else if(binObj instanceof String)
        {
          if (charset == null)
            return ((String) binObj).getBytes();
          else
          {
            try
            {
              return ((String) binObj).getBytes(charset);
            } catch (Exception ex)
            {
              attachBin = ((String) binObj).getBytes();
              return attachBin;
            }
          }
        }
          else
              if(binObj instanceof Number)
          {
              try
              {
                attachBin = (((Number) binObj).toString()).getBytes(charset);
              } catch (Exception ex)
              {
                attachBin = (((Number) binObj).toString()).getBytes();
              }
          }
          else
              if(binObj instanceof char[])
          {
              attachBin = new byte[((char[])binObj).length];
             for (int i = 0; i < attachBin.length; i++)
                 attachBin[i] = (byte) ((char[]) binObj)[i];
          }
          else if (binObj instanceof CFBoolean)
          {
            try {
                attachBin = ((CFBoolean)binObj).image.getBytes(charset);
            } catch (Exception ex) {
                attachBin = ((CFBoolean) binObj).image.getBytes();
            }
          }
          else
          {
                throw new CfJspPage.BinaryConversionException(binObj.getClass());
          }
        // May be null when a PDF or image could not be read or encoded.
        return attachBin;
    }

    /**
	 * Converts the passed value to a byte[]. PDF and spreadsheet objects are
	 * copied out; any other value is decoded as a Base64 string.
	 */
	public static byte[] ToBinary( Object data )
	{
		if( data instanceof byte[] )
		{
			return (byte[]) data;
		}

		PDFService pdfService;
		// Unlike _Binary, this calls getPDFService without the false argument.
		if( ( pdfService = ServiceFactory.getPDFService() ) != null && pdfService.isPDFObject(data) )
		{
			return pdfService.deepCopyByte(data);
		}

		if( ServiceFactory.getExcelService( false ) != null )
		{
			if( ServiceFactory.getExcelService().isExcelObject(data) )
			{
				return ServiceFactory.getExcelService().readBinary(data);
			}
		}

		// Any other value is turned into text and decoded as Base64; a failure at either step,
		// including a value with no text form, becomes InvalidBinaryValueException carrying the
		// value's toString.
		try
		{
			String val = Cast._String( data );
			return Base64Encoder.decode( val );
		}
		catch( Exception iaex )
		{
			throw new CFPage.InvalidBinaryValueException( data.toString() );
		}
    }
    
    /**
     * Case-insensitive, so "INT" and "int" both give int.class; apart from the eight primitives
     * only "String" and "bigdecimal" are listed, and other names are loaded as classes by
     * toJavaArray.
     */
    private static final Map primitiveTypeMap = new CaseInsensitiveMap();
    static
	{
		primitiveTypeMap.put("byte", byte.class);
		primitiveTypeMap.put("char", char.class);
		primitiveTypeMap.put("short", short.class);
		primitiveTypeMap.put("int", int.class);
		primitiveTypeMap.put("long", long.class);
		primitiveTypeMap.put("float", float.class);
		primitiveTypeMap.put("double", double.class);
		primitiveTypeMap.put("boolean", boolean.class);
		primitiveTypeMap.put("String", String.class);
		primitiveTypeMap.put("bigdecimal", BigDecimal.class);

	}	
	        
	public static Object toJavaArray(String type, List list) {
	    return toJavaArray(type, 1, list);
	}
	/**
	 * dimension says how many levels of nested lists to expect; a class-loading failure is
	 * swallowed and becomes UnknownTypeException naming the type.
	 */
	public static Object toJavaArray(String type, int dimension, List list) {
		//converts list to java array and casts types accordingly.
		//nested lists are converted to multi-dementional array
		//if types don't match, raise error msg.
		Class clazz = (Class)primitiveTypeMap.get(type);
		if(clazz == null){
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			try{
				if(loader != null)
					clazz = loader.loadClass(type);			
			}catch(Throwable t){
			}
			if(clazz == null){
				throw new UnknownTypeException(type);
			}
		}
		return castAndConvertToArray (list, clazz, dimension);
		
	}
	/**
	 * At dimension 1 each element is converted with ClassUtility.cast into a new array of clazz.
	 * At higher dimensions each child list is converted one level down, so int with [[1,2],[3]]
	 * and dimension 2 gives a jagged int[][] holding an int[2] and an int[1]. An empty list at
	 * dimension above 1 returns a zero-length one-dimensional array of clazz, and a child that is
	 * not a List throws TypeToListConversionException.
	 */
	private static Object castAndConvertToArray (List list, Class clazz, int dimension) {
		if (dimension==1){
			Object oneDArray = java.lang.reflect.Array.newInstance(clazz, list.size());
			for(int i=0 ; i<list.size() ; i++){
				java.lang.reflect.Array.set(oneDArray, i, ClassUtility.cast(list.get(i), clazz));
			}
			return oneDArray;
		}
		if (list.size()==0) return java.lang.reflect.Array.newInstance(clazz,0);
		List<Object> nestedList = new ArrayList<Object>(list.size());
		for (Object child : list) {
			try{
				nestedList.add (castAndConvertToArray((List)child, clazz, dimension-1));
			}catch (ClassCastException exception){
				throw new TypeToListConversionException(clazz.getName());				
			}
		}
		// The outer array's component type comes from the first child, so every child must produce
		// the same array class for the sets below to succeed.
		Object multiDArray = java.lang.reflect.Array.newInstance( nestedList.get(0).getClass() , nestedList.size()  );
		for (int i = 0; i<nestedList.size(); i++){
			java.lang.reflect.Array.set(multiDArray, i, nestedList.get(i));
		}
		return multiDArray;
	}
	
	/**
	 * Converts a value to a declared type name matched ignoring case. A null type or value, "any",
	 * "query" and unknown names return the value unchanged. For "boolean" and "numeric" an empty
	 * string gives null, so translate("", "numeric") is null while translate("3", "numeric") is
	 * Double 3.0. "guid", "uuid" and "string" only stringify the value without checking its form,
	 * and "xml" returns the first node of the converted node list.
	 */
	public static Object translate(Object suppliedObject, String type)
	{
		if(type == null || suppliedObject == null)
			return suppliedObject;
		
		if (type.equalsIgnoreCase("any"))
		{
			return suppliedObject;
		}
		else if (type.equalsIgnoreCase("array"))
		{
			return _Array(suppliedObject);
		}
		else if (type.equalsIgnoreCase("binary"))
		{
			return _Binary(suppliedObject);
		}
		else if (type.equalsIgnoreCase("boolean"))
		{
			if (suppliedObject == null)
				return null;			
			if (suppliedObject instanceof String)
			{
				if (((String) suppliedObject).length() == 0)
					return null;
		    }
			return _boolean(suppliedObject);
		}
		else if (type.equalsIgnoreCase("date"))
		{
			try
			{
				return Cast._Date(suppliedObject);
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		else if (type.equalsIgnoreCase("guid"))
		{
			return _String(suppliedObject);
		}
		else if (type.equalsIgnoreCase("numeric"))
		{
			if (suppliedObject instanceof String)
			{
				if (((String) suppliedObject).length() == 0)
					return null;
		    }
			return _double(suppliedObject);
		}
		else if (type.equalsIgnoreCase("query"))
		{
			return suppliedObject;
		}
		else if (type.equalsIgnoreCase("string"))
		{
			return _String(suppliedObject);
		}
		else if (type.equalsIgnoreCase("struct"))
		{
			return _Map(suppliedObject);
		}
		else if (type.equalsIgnoreCase("uuid"))
		{
			return _String(suppliedObject);
		}
		else if (type.equalsIgnoreCase("xml"))
		{
			XmlNodeList x = Cast._Xml(suppliedObject);
			return x.getFirstNode();
		}
		else
		{
			return suppliedObject;
		}
	}


    /**
     * Private so the class cannot be instantiated; all access is through its static members.
     */
    private Cast() {}

    /**
     * Parallel arrays as long as Cast.class.getMethods(): entries that are not cast methods are
     * null in castMethods, and castParamTypes holds the single parameter type at the same index.
     */
    private static Method[] castMethods;
    private static Class[] castParamTypes;

    private static final Set<Class<?>> castableClasses = new HashSet<Class<?>>();

    /**
     * Static initializers run in textual order, so primitiveTypeMap is already filled when this
     * block runs; setting parseDateInThread here affects only the initializing thread, and other
     * threads get true from initialValue.
     */
    static
    {
        parseDateInThread.set(true);

        // Locale.US fixes '.' as the decimal separator whatever the default locale; "0.#" always
        // shows the integer part and drops trailing fraction zeros.
        decFormat = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        decFormat.applyPattern("0.#");

        expFormat = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        expFormat.applyPattern("#.###########E000");

        // keep only the single-argument, non-void "_" methods as cast methods
        int i;
        // getMethods also lists Object's public methods, so the filter is needed: it keeps
        // _int(String) and _Binary(Object), but drops _int(Object, boolean) and _cast, which take
        // two parameters, and findCastMethod, whose name does not start with "_".
        Method[] methods = Cast.class.getMethods();
        castParamTypes = new Class[methods.length];
        for (i = 0; i < methods.length; i++)
        {
            Method method = methods[i];
            Class[] params = method.getParameterTypes();
            Class returnType = method.getReturnType();
            String name = method.getName();
            if (returnType.equals(Void.TYPE)
                || params.length != 1 || !name.startsWith("_"))
                methods[i] = null;
            else
                castParamTypes[i] = method.getParameterTypes()[0];
        }
        castMethods = methods;
        
        castableClasses.add(Integer.TYPE);
        castableClasses.add(Integer.class);
        castableClasses.add(Long.TYPE);
        castableClasses.add(Long.class);
        castableClasses.add(Short.TYPE);
        castableClasses.add(Short.class);
        castableClasses.add(Character.TYPE);
        castableClasses.add(Character.class);
        castableClasses.add(Byte.TYPE);
        castableClasses.add(Byte.class);
        castableClasses.add(Float.TYPE);
        castableClasses.add(Float.class);
        castableClasses.add(Double.TYPE);
        castableClasses.add(Double.class);
        castableClasses.add(Boolean.TYPE);
        castableClasses.add(Boolean.class);
        castableClasses.add(BigInteger.class);
        castableClasses.add(BigDecimal.class);
        castableClasses.add(Number.class);
        castableClasses.add(String.class);  
    }
}

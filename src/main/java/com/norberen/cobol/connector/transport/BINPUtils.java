/*
 * Encodes Java call parameters into the binary format of a COBOL connector and decodes serialized
 * replies, with array-conversion, hex-dump and cloning helpers alongside. writeParameter emits an
 * optional passing-mode byte, a four-byte type code and the value. For arrays and records it
 * writes a count and recurses, handing element bytes to writeParameterData, which unwraps Cobol
 * wrapper values and then calls writeActualParameterData for the untagged layout. Strings travel
 * as a four-byte byte count followed by UTF-8 bytes, and other Serializable values are
 * Java-serialized behind their class name and byte count. readBINPSerialObject reads that last
 * layout back, limiting which classes the stream may name.
 */
package com.norberen.cobol.connector.transport;

import com.norberen.cobol.lang.CobolBigDecimal;
import com.norberen.cobol.lang.CobolBigInteger;
import com.norberen.cobol.lang.CustomRecord;
import com.norberen.cobol.lang.CustomRecordArray;
import com.norberen.cobol.lang.DataType;
import com.norberen.cobol.lang.DataTypeArray;
import com.norberen.cobol.lang.ParameterList;
import com.norberen.cobol.lang.Pointer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ResourceBundle;

public class BINPUtils {

   /**
    * Loaded once when the class initializes and supplies the Unknown_parameter and
    * Unknown_parameter1 message prefixes; a missing bundle makes class initialization fail with
    * MissingResourceException.
    */
   static ResourceBundle res =
         ResourceBundle.getBundle("com.norberen.cobol.connector.transport.Resources");

   private static final boolean debug = false;
   /**
    * Platform line separator appended after each line of dumpBufferToString output.
    */
   public static final String lineSeperator = System.getProperty("line.separator");
   /**
    * Type codes are written as a four-byte int before each value; codes up to 16 tag single
    * values, and the two codes above BF_TYPE_MAX_PRIMITIVE_TYPE tag composite values whose
    * elements are written after them.
    */
   public static final int BF_TYPE_SHORT = 1; // java signed 16 bit
   public static final int BF_TYPE_INT = 2; // java signed 32 bit
   public static final int BF_TYPE_LONG = 3; // java signed 64 bit
   public static final int BF_TYPE_IEEE_DOUBLE = 4; // IEEE
   public static final int BF_TYPE_IEEE_FLOAT = 5; // IEEE
   public static final int BF_TYPE_BYTE = 6;
   public static final int BF_TYPE_BOOLEAN = 7;
   public static final int BF_TYPE_UNICHAR = 8;
   public static final int BF_TYPE_UTF8 = 10; // UTF-8
   public static final int BF_TYPE_OPAQUE_DATA = 11; // byte array
   public static final int BF_TYPE_JAVA_SERIALIZED_OBJECT = 12; // byte array
   public static final int BF_TYPE_SERIALIZED_XML_OBJECT = 13; // byte array
   public static final int BF_TYPE_DECIMAL_NUMBER = 14; // BigDecimal
   public static final int BF_TYPE_BIG_NUMBER = 15; // BigInteger
   public static final int BF_TYPE_UTF8_CONSTANT = 16; // UTF-8
   public static final int BF_TYPE_MAX_PRIMITIVE_TYPE = 99;

   public static final int BF_TYPE_STRUCTURE = 100; // java class implementing CustomRecord
   public static final int BF_TYPE_ARRAY = 101; // java type []

   public static final int BF_STATUS_OK = 0;
   public static final int BF_STATUS_ERROR = 1;
   public static final int BF_STATUS_OK_NO_RETURN_CODE = 2;

   public static final int BF_MESSAGE_HEADER_VERSION = 1;

   /**
    * Message kinds: 0 through 4 cover program calls and their lifecycle, and 50 through 56 the
    * transaction verbs.
    */
   public static final int BF_MESSAGE_HELLO = 0;
   public static final int BF_MESSAGE_COBCALL = 1;
   public static final int BF_MESSAGE_COBLOAD = 2;
   public static final int BF_MESSAGE_DISPOSE = 3;
   public static final int BF_MESSAGE_CANCEL = 4;

   public static final int BF_MESSAGE_COMMIT = 50;
   public static final int BF_MESSAGE_END = 51;
   public static final int BF_MESSAGE_FORGET = 52;
   public static final int BF_MESSAGE_PREPARE = 53;
   public static final int BF_MESSAGE_RECOVER = 54;
   public static final int BF_MESSAGE_ROLLBACK = 55;
   public static final int BF_MESSAGE_START = 56;

   public static final int BF_MESSAGE_TRAN_TYPE_LOCAL = 0;
   public static final int BF_MESSAGE_TRAN_TYPE_XA = 1;

   public static final int BF_MESSAGE_TRAN_INFO_XID = 1;
   public static final int BF_MESSAGE_TRAN_INFO_JAVA_XARES = 2;
   public static final int BF_MESSAGE_TRAN_INFO_JAVA_XID = 3;

   public static final int BF_MESSAGE_TRAN_ISO_LEVEL_NONE = 0;
   public static final int BF_MESSAGE_TRAN_ISO_LEVEL_SERIAL = 1;
   public static final int BF_MESSAGE_TRAN_ISO_LEVEL_REP_READ = 2;
   public static final int BF_MESSAGE_TRAN_ISO_LEVEL_READ_COMMIT = 3;
   public static final int BF_MESSAGE_TRAN_ISO_LEVEL_READ_UNCOMMIT = 4;

   public static final int BF_MESSAGE_TRAN_FLAG_NONE = 0;
   public static final int BF_MESSAGE_TRAN_FLAG_NEW_LOCAL = 1; // start local transaction
   public static final int BF_MESSAGE_TRAN_FLAG_PART_OF_LOCAL = 2; // part of local transaction
   public static final int BF_MESSAGE_TRAN_FLAG_TM_FAIL = 3;
   public static final int BF_MESSAGE_TRAN_FLAG_TM_JOIN = 4;
   public static final int BF_MESSAGE_TRAN_FLAG_TM_ONEPHASE = 5;
   public static final int BF_MESSAGE_TRAN_FLAG_TM_RESUME = 6;
   public static final int BF_MESSAGE_TRAN_FLAG_TM_STARTSCAN = 7;
   public static final int BF_MESSAGE_TRAN_FLAG_TM_SUCCESS = 8;
   public static final int BF_MESSAGE_TRAN_FLAG_TM_SUSPEND = 9;

   /**
    * Authentication flags are distinct single bits.
    */
   public static final int BF_AUTH_NONE = 0x0000;
   public static final int BF_AUTH_SIMPLE = 0x0001;
   public static final int BF_AUTH_JAAS_SUBJECT = 0x0002;
   public static final int BF_AUTH_TOKENS = 0x0004;

   /**
    * Passing modes; writeParameter writes the chosen one as a single byte before the type code,
    * and nested record fields are written with -1 so they carry none.
    */
   public static final int BY_VALUE = 0;
   public static final int BY_REFERENCE = 1;
   public static final int BY_CONTENT = 2;
   public static final int OUTPUT_ONLY = 3;

   public static final int BF_COBOL_PROGRAM_UNKNOWN = 0;
   public static final int BF_COBOL_PROGRAM_STATEFULL = 1;
   public static final int BF_COBOL_PROGRAM_STATELESS = 2;

   public static final String BF_ERROR_MESSAGE_TYPES[] = {"Recoverable", "Fatal",
         "COBOL Server environment is dirty"};

   /**
    * Null Class and Object arrays passed to getMethod, getConstructor and invoke in cloneObject;
    * reflection treats a null argument array as no arguments.
    */
   static Class CLASS_NULL[] = null;
   static Object OBJECT_NULL[] = null;

   /**
    * Writes a four-byte big-endian byte count followed by the UTF-8 bytes, so the count is of
    * bytes, not characters: "héllo" has five characters but goes out as count 6 and six bytes.
    */
   public static void writeUTF8Constant(DataOutputStream os, String str) throws IOException {
      byte[] data = str.getBytes("UTF-8");
      os.writeInt(data.length);
      os.write(data);
   }

   /**
    * Writes a mutable string as three parts: six times the buffer's capacity, the UTF-8 byte
    * count, and the bytes. readUTF8data takes the first value as the capacity to rebuild with, so
    * a default StringBuffer of capacity 16 holding "abc" goes out as 96, 3 and three bytes, and
    * comes back with capacity 96.
    */
   public static void writeUTF8data(DataOutputStream os, StringBuffer sb) throws IOException {
      os.writeInt(sb.capacity() * 6);
      String str = new String(sb);
      byte[] data = str.getBytes("UTF-8");
      os.writeInt(data.length);
      os.write(data);
   }

   /**
    * Reverses writeUTF8Constant; a zero count yields the empty string without reading, and a
    * negative count throws NegativeArraySizeException before any bytes are consumed.
    */
   public static String readUTF8Constant(DataInputStream is) throws IOException {
      int length;

      length = is.readInt();
      byte[] data = new byte[length];
      if (length != 0) {
         is.readFully(data);
      }
      return new String(data, "UTF-8");
   }

   /**
    * Reads the writeUTF8data layout: the first int sizes both the scratch array and the returned
    * buffer's capacity, and only the second int's worth of bytes is read and decoded, so that byte
    * count must not exceed the first int or readFully throws IndexOutOfBoundsException.
    */
   public static StringBuffer readUTF8data(DataInputStream is) throws IOException {
      StringBuffer sb = null;
      String str = null;
      byte[] data = null;
      int length;
      int capacity;

      capacity = is.readInt();
      length = is.readInt();
      data = new byte[capacity];
      is.readFully(data, 0, length);
      str = new String(data, 0, length, "UTF-8");
      sb = new StringBuffer(capacity);
      sb.append(str);
      return (sb);
   }

   /**
    * Writes one parameter as an optional mode byte, a type code and the value. The order of the
    * instanceof chain matters: DataType[] is tested before DataType, CustomRecord before
    * CustomRecord[], and Serializable comes last because String, the wrapper classes and the
    * big-number classes are all Serializable and would otherwise be written as serialized objects.
    * enterData is passed on to writeParameterData for array elements.
    */
   public static void writeParameter(DataOutputStream os, Object param, int BY, boolean enterData)
         throws IOException {
      // Null is refused outright because no type code can be chosen for it.
      if (param == null)
         throw new IOException(
               "Sorry cannot write a null parameter. " + "Please use nullSearch utility "
                     + "to find the null value being passed.");

      // -1 marks a nested value that has no passing mode of its own.
      if (BY != -1)
         os.writeByte(BY);

      if (param instanceof Short) {
         Short s = (Short) param;
         os.writeInt(BF_TYPE_SHORT);
         os.writeShort(s.shortValue());

      } else if (param instanceof Integer) {
         Integer i = (Integer) param;
         os.writeInt(BF_TYPE_INT);
         os.writeInt(i.intValue());
      } else if (param instanceof Long) {
         Long l = (Long) param;
         os.writeInt(BF_TYPE_LONG);
         os.writeLong(l.longValue());
      } else if (param instanceof Double) {
         Double d = (Double) param;
         os.writeInt(BF_TYPE_IEEE_DOUBLE); // IEEE
         os.writeDouble(d.doubleValue());
      } else if (param instanceof Float) {
         Float f = (Float) param;
         os.writeInt(BF_TYPE_IEEE_FLOAT); // IEEE
         os.writeFloat(f.floatValue());
      } else if (param instanceof Boolean) {
         Boolean b = (Boolean) param;
         os.writeInt(BF_TYPE_BOOLEAN);
         os.writeBoolean(b.booleanValue());
      } else if (param instanceof Byte) {
         Byte b = (Byte) param;
         os.writeInt(BF_TYPE_BYTE);
         os.writeByte(b.byteValue());
      } else if (param instanceof Character) {
         Character c = (Character) param;
         os.writeInt(BF_TYPE_UNICHAR);
         os.writeChar(c.charValue());
      } else if (param instanceof String) {
         os.writeInt(BF_TYPE_UTF8_CONSTANT);
         writeUTF8Constant(os, (String) param);
      } else if (param instanceof StringBuffer) {
         os.writeInt(BF_TYPE_UTF8);
         writeUTF8data(os, (StringBuffer) param);
      } else if ((param instanceof BigDecimal)) {
         // BigDecimal is sent as its toString text, whose characters are all ASCII, so writeBytes'
         // one byte per char matches the written length: 12.50 goes as 5 and then the bytes of
         // "12.50", and a value such as 1E+3 keeps its exponent form.
         BigDecimal bd = (BigDecimal) param;
         String bs = bd.toString();
         os.writeInt(BF_TYPE_DECIMAL_NUMBER);
         os.writeInt(bs.length());
         os.writeBytes(bs);
      } else if ((param instanceof BigInteger)) {
         BigInteger bn = (BigInteger) param;
         String bs = bn.toString();
         os.writeInt(BF_TYPE_BIG_NUMBER);
         os.writeInt(bs.length());
         os.writeBytes(bs);
      } else if ((param instanceof int[])) {
         int intArray[] = (int[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(intArray.length);
         for (int j = 0; j < intArray.length; j++) {
            os.writeInt(BF_TYPE_INT);
            writeParameterData(os, new Integer(intArray[j]), enterData);
         }
      } else if ((param instanceof boolean[])) {
         boolean boolArray[] = (boolean[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(boolArray.length);
         for (int j = 0; j < boolArray.length; j++) {
            os.writeInt(BF_TYPE_BOOLEAN);
            writeParameterData(os, new Boolean(boolArray[j]), enterData);
         }
      } else if ((param instanceof float[])) {
         float floatArray[] = (float[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(floatArray.length);
         for (int j = 0; j < floatArray.length; j++) {
            os.writeInt(BF_TYPE_IEEE_FLOAT);
            writeParameterData(os, new Float(floatArray[j]), enterData);
         }
      } else if ((param instanceof double[])) {
         double doubleArray[] = (double[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(doubleArray.length);
         for (int j = 0; j < doubleArray.length; j++) {
            os.writeInt(BF_TYPE_IEEE_DOUBLE);
            writeParameterData(os, new Double(doubleArray[j]), enterData);
         }
      } else if ((param instanceof short[])) {
         short shortArray[] = (short[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(shortArray.length);
         for (int j = 0; j < shortArray.length; j++) {
            os.writeInt(BF_TYPE_SHORT);
            writeParameterData(os, new Short(shortArray[j]), enterData);
         }
      } else if ((param instanceof long[])) {
         long longArray[] = (long[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(longArray.length);
         for (int j = 0; j < longArray.length; j++) {
            os.writeInt(BF_TYPE_LONG);
            writeParameterData(os, new Long(longArray[j]), enterData);
         }
      } else if ((param instanceof byte[])) {
         byte byteArray[] = (byte[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(byteArray.length);
         for (int j = 0; j < byteArray.length; j++) {
            os.writeInt(BF_TYPE_BYTE);
            writeParameterData(os, new Byte(byteArray[j]), enterData);
         }
      } else if ((param instanceof char[])) {
         char charArray[] = (char[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(charArray.length);
         for (int j = 0; j < charArray.length; j++) {
            os.writeInt(BF_TYPE_UNICHAR);
            writeParameterData(os, new Character(charArray[j]), enterData);
         }
      } else if ((param instanceof String[])) {
         String stringArray[] = (String[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(stringArray.length);
         for (int j = 0; j < stringArray.length; j++) {
            os.writeInt(BF_TYPE_UTF8_CONSTANT);
            writeParameterData(os, stringArray[j], enterData);
         }
      } else if ((param instanceof BigDecimal[])) {
         BigDecimal bigDecimalArray[] = (BigDecimal[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(bigDecimalArray.length);
         for (int j = 0; j < bigDecimalArray.length; j++) {
            os.writeInt(BF_TYPE_DECIMAL_NUMBER);
            writeParameterData(os, bigDecimalArray[j], enterData);
         }
      } else if ((param instanceof BigInteger[])) {
         BigInteger bigNumberArray[] = (BigInteger[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(bigNumberArray.length);
         for (int j = 0; j < bigNumberArray.length; j++) {
            os.writeInt(BF_TYPE_BIG_NUMBER);
            writeParameterData(os, bigNumberArray[j], enterData);
         }

      } else if ((param instanceof DataType[])) {
         DataType dataTypeValue[] = (DataType[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(dataTypeValue.length);
         for (int j = 0; j < dataTypeValue.length; j++) {
            os.writeInt(BF_TYPE_OPAQUE_DATA);
            writeParameterData(os, dataTypeValue[j], enterData);
         }
      } else if ((param instanceof DataType)) {
         // Any failure from getBytes is rethrown as an IOException carrying only the message, so
         // the original exception is not attached.
         try {
            DataType dataTypeValue = (DataType) param;
            byte byteRep[] = dataTypeValue.getBytes();
            os.writeInt(BF_TYPE_OPAQUE_DATA);
            // The byte count is written as an eight-byte long here, unlike the four-byte counts
            // used for strings and arrays.
            os.writeLong(byteRep.length);
            for (int i = 0; i < byteRep.length; i++) {
               os.writeByte(byteRep[i]);
            }
         } catch (Exception e) {
            throw new IOException(e.getMessage());
         }
      } else if ((param instanceof CustomRecord)) {
         os.writeInt(BF_TYPE_STRUCTURE);
         Object cParms[] = ((CustomRecord) param).getParameters();
         os.writeInt(cParms.length);
         for (int k = 0; k < cParms.length; k++) {
            BINPUtils.writeParameter(os, cParms[k], -1, true);
         }
      } else if ((param instanceof CustomRecord[])) {
         // Unlike primitive arrays, each record element goes through writeParameter, so it carries
         // its own structure code and field count rather than a bare element code.
         CustomRecord customRecordArray[] = (CustomRecord[]) param;
         os.writeInt(BF_TYPE_ARRAY);
         os.writeInt(customRecordArray.length);
         for (int j = 0; j < customRecordArray.length; j++) {
            BINPUtils.writeParameter(os, customRecordArray[j], -1, true);
         }
      } else if ((param instanceof Serializable)) {
         os.writeInt(BF_TYPE_JAVA_SERIALIZED_OBJECT);
         writeBINPSerialObjectData(os, param);

      } else {
         // Reached for values that are neither one of the listed types nor Serializable.
         throw new IOException(
               res.getString("Unknown_parameter") + param.getClass().getName());
      }
   }

   /**
    * The object is serialized into memory first because its byte count must precede its bytes; the
    * layout is the class name in writeUTF8Constant form, a four-byte count, then the serialization
    * stream.
    */
   public static void writeBINPSerialObjectData(DataOutputStream os, Object obj)
         throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream aos = new ObjectOutputStream(baos);
      aos.writeObject(obj);
      // Flushing before baos.size() is read makes sure block data buffered inside
      // ObjectOutputStream has reached the byte array.
      aos.flush();
      aos.close();
      baos.close();

      writeUTF8Constant(os, obj.getClass().getName());
      os.writeInt(baos.size());
      baos.writeTo(os);
   }

   /**
    * Reads a serialized object sent by the server. Only primitives, the java packages and the
    * expected class (the class that was sent, with its superclasses and its package) may be named
    * in the stream; expected may be null when no object was sent.
    */
   public static Object readBINPSerialObject(DataInputStream is, final Class expected) throws IOException {
      // The sent class name is read only to advance the stream; the class check below works on the
      // classes named inside the serialization stream itself.
      readUTF8Constant(is);

      int length = is.readInt();
      byte[] data = new byte[length];
      is.readFully(data);

      ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, length);
      // resolveClass runs for every class descriptor in the stream, including those of nested
      // fields, so the rule applies to the whole object graph and not only to the top-level
      // object.
      ObjectInputStream ois = new ObjectInputStream(bais) {
         protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            Class cl = super.resolveClass(desc);
            // Arrays are judged by their innermost component type, so int[][] counts as primitive
            // and Foo[][] is judged as Foo.
            Class base = cl;
            while (base.isArray()) {
               base = base.getComponentType();
            }
            // Example with expected p.q.Reply: java.lang.String passes by prefix, p.q.Part passes
            // by package, an interface that Reply implements passes through isAssignableFrom, and
            // r.s.X is refused; with expected null only primitives and java. classes pass.
            if (base.isPrimitive() || base.getName().startsWith("java.") || ((expected != null)
                  && (base.isAssignableFrom(expected) || packageOf(base).equals(packageOf(expected))))) {
               return cl;
            }
            // InvalidClassException is an IOException, so a refused class reaches the caller as
            // is.
            throw new InvalidClassException(desc.getName(), "not expected in a reply");
         }
      };

      Object obj = null;
      try {
         obj = ois.readObject();
      } catch (ClassNotFoundException e) {
         // Both a missing class and a failed class definition become an IOException with the cause
         // kept, giving callers a single exception type.
         throw new IOException("Class of serialized object not found: " + e.getMessage(), e);
      } catch (NoClassDefFoundError ncdfe) {
         throw new IOException("Class of serialized object not found: " + ncdfe.getMessage(), ncdfe);
      }
      return obj;
   }

   /**
    * Returns the name up to and including the last dot, for example "p.q." for p.q.Reply; a class
    * in the default package gives the empty string, so such classes match each other.
    */
   private static String packageOf(Class c) {
      return c.getName().substring(0, c.getName().lastIndexOf('.') + 1);
   }

   /**
    * With enterData set, COBOL wrapper values are replaced by the plain values they hold before
    * writing; without it, or for any other value, the value goes straight to
    * writeActualParameterData. Each unwrapping branch returns so that the value is not written a
    * second time.
    */
   public static void writeParameterData(DataOutputStream os, Object value, boolean enterData)
         throws IOException {
      if (enterData) {
         if (value instanceof CobolBigDecimal) {
            writeParameterData(os, ((CobolBigDecimal) value).getValue(), enterData);
            return;
         }

         if (value instanceof CobolBigInteger) {
            writeParameterData(os, ((CobolBigInteger) value).getValue(), enterData);
            return;
         }

         if (value instanceof CustomRecordArray) {
            writeParameterData(os, ((CustomRecordArray) value).getRecordArray(), enterData);
            return;
         }

         // The element kind is taken from the first element alone: if it is a CobolBigDecimal
         // every element is cast to CobolBigDecimal, otherwise every element to CobolBigInteger,
         // so the array must be non-empty and of one kind or an exception is thrown.
         if (value instanceof DataTypeArray) {
            Object[] objArray = ((DataTypeArray) value).getArguments();
            if (objArray[0] instanceof CobolBigDecimal) {
               BigDecimal[] bdArray = new BigDecimal[objArray.length];
               for (int j = 0; j < bdArray.length; j++) {
                  bdArray[j] = ((CobolBigDecimal) objArray[j]).getValue();
               }
               writeParameterData(os, bdArray, enterData);
            } else {
               BigInteger[] biArray = new BigInteger[objArray.length];
               for (int j = 0; j < biArray.length; j++) {
                  biArray[j] = ((CobolBigInteger) objArray[j]).getValue();
               }
               writeParameterData(os, biArray, enterData);
            }
            return;
         }
      }

      writeActualParameterData(os, value);
   }

   /**
    * Writes the value with no type code: scalars in their DataOutputStream form, strings and big
    * numbers behind a length, and arrays and records as a four-byte count followed by each
    * element's untagged data. This is the layout writeParameter places after each type code.
    */
   public static void writeActualParameterData(DataOutputStream os, Object value)
         throws IOException {
      if (value instanceof Short) {
         Short s = (Short) value;
         os.writeShort(s.shortValue());
      } else if (value instanceof Integer) {
         Integer s = (Integer) value;
         os.writeInt(s.intValue());
      } else if (value instanceof Long) {
         Long s = (Long) value;
         os.writeLong(s.longValue());
      } else if (value instanceof Double) {
         Double s = (Double) value;
         os.writeDouble(s.doubleValue());
      } else if (value instanceof Float) {
         Float s = (Float) value;
         os.writeFloat(s.floatValue());
      } else if (value instanceof Boolean) {
         Boolean s = (Boolean) value;
         os.writeBoolean(s.booleanValue());
      } else if (value instanceof Byte) {
         Byte s = (Byte) value;
         os.writeByte(s.byteValue());
      } else if (value instanceof Character) {
         Character s = (Character) value;
         os.writeChar(s.charValue());
      } else if (value instanceof String) {
         String str = (String) value;
         writeUTF8Constant(os, str);
      } else if (value instanceof StringBuffer) {
         writeUTF8data(os, (StringBuffer) value);
      } else if ((value instanceof BigDecimal)) {
         BigDecimal bd = (BigDecimal) value;
         String bs = bd.toString();
         os.writeInt(bs.length());
         os.writeBytes(bs);
      } else if ((value instanceof BigInteger)) {
         BigInteger bi = (BigInteger) value;
         String bs = bi.toString();
         os.writeInt(bs.length());
         os.writeBytes(bs);
      } else if ((value instanceof int[])) {
         int intArray[] = (int[]) value;
         os.writeInt(intArray.length);
         for (int i = 0; i < intArray.length; i++) {
            os.writeInt(intArray[i]);
         }
      } else if ((value instanceof boolean[])) {
         boolean booleanArray[] = (boolean[]) value;
         os.writeInt(booleanArray.length);
         for (int i = 0; i < booleanArray.length; i++) {
            os.writeBoolean(booleanArray[i]);
         }
      } else if ((value instanceof float[])) {
         float floatArray[] = (float[]) value;
         os.writeInt(floatArray.length);
         for (int i = 0; i < floatArray.length; i++) {
            os.writeFloat(floatArray[i]);
         }
      } else if ((value instanceof double[])) {
         double doubleArray[] = (double[]) value;
         os.writeInt(doubleArray.length);
         for (int i = 0; i < doubleArray.length; i++) {
            os.writeDouble(doubleArray[i]);
         }
      } else if ((value instanceof short[])) {
         short shortArray[] = (short[]) value;
         os.writeInt(shortArray.length);
         for (int i = 0; i < shortArray.length; i++) {
            os.writeShort(shortArray[i]);
         }
      } else if ((value instanceof long[])) {
         long longArray[] = (long[]) value;
         os.writeInt(longArray.length);
         for (int i = 0; i < longArray.length; i++) {
            os.writeLong(longArray[i]);
         }
      } else if ((value instanceof byte[])) {
         byte byteArray[] = (byte[]) value;
         os.writeInt(byteArray.length);
         for (int i = 0; i < byteArray.length; i++) {
            os.writeByte(byteArray[i]);
         }
      } else if ((value instanceof char[])) {
         char charArray[] = (char[]) value;
         os.writeInt(charArray.length);
         for (int i = 0; i < charArray.length; i++) {
            os.writeChar(charArray[i]);
         }
      } else if ((value instanceof String[])) {
         String stringArray[] = (String[]) value;
         os.writeInt(stringArray.length);
         for (int i = 0; i < stringArray.length; i++) {
            String str;
            // A null entry is written as the empty string, count 0 with no bytes, so the receiver
            // sees it as "".
            if (stringArray[i] != null)
               str = stringArray[i];
            else
               str = "";
            writeUTF8Constant(os, str);
         }
      } else if ((value instanceof BigDecimal[])) {
         BigDecimal bdArray[] = (BigDecimal[]) value;
         os.writeInt(bdArray.length);
         for (int i = 0; i < bdArray.length; i++) {
            // Each element goes through writeParameterData, which for a BigDecimal ends in the
            // length-and-text layout above.
            writeParameterData(os, bdArray[i], true);
         }
      } else if ((value instanceof BigInteger[])) {
         BigInteger biArray[] = (BigInteger[]) value;
         os.writeInt(biArray.length);
         for (int i = 0; i < biArray.length; i++) {
            writeParameterData(os, biArray[i], true);
         }
      } else if ((value instanceof DataType)) {
         Pointer dataLocation = (Pointer) value;
         byte byteRep[] = dataLocation.getBytes();
         os.writeLong(byteRep.length);
         for (int i = 0; i < byteRep.length; i++) {
            os.writeByte(byteRep[i]);
         }
      } else if ((value instanceof CustomRecord)) {
         Object cParms[] = ((CustomRecord) value).getParameters();
         os.writeInt(cParms.length);
         for (int k = 0; k < cParms.length; k++) {
            writeParameterData(os, cParms[k], true);
         }
      } else if ((value instanceof CustomRecord[])) {
         CustomRecord customRecordArray[] = (CustomRecord[]) value;
         os.writeInt(customRecordArray.length);
         for (int j = 0; j < customRecordArray.length; j++) {
            writeParameterData(os, customRecordArray[j], true);
         }
      } else if ((value instanceof Serializable)) {
         writeBINPSerialObjectData(os, value);

      } else {
         throw new IOException(
               res.getString("Unknown_parameter1") + value.getClass().getName());
      }
   }

   /**
    * Maps a value, or a Class when only the declared type is known, to its type code, returning -1
    * for null and for anything unmatched. The Class branch matches wrapper classes by identity, so
    * int.class, StringBuffer.class and other unlisted classes fall through to -1.
    */
   public static int getBINPObjectType(Object p) {
      int type = -1;
      if (p == null) {
         return type;
      }
      if (p instanceof Class) {
         // guess from class
         Class param = (Class) p;
         if (param == Integer.class) {
            type = BF_TYPE_INT;
         } else if (param == Boolean.class) {
            type = BF_TYPE_BOOLEAN;
         } else if (param == Float.class) {
            type = BF_TYPE_IEEE_FLOAT;
         } else if (param == Double.class) {
            type = BF_TYPE_IEEE_DOUBLE;
         } else if (param == Long.class) {
            type = BF_TYPE_LONG;
         } else if (param == Short.class) {
            type = BF_TYPE_SHORT;
         } else if (param == Byte.class) {
            type = BF_TYPE_BYTE;
         } else if (param == Character.class) {
            type = BF_TYPE_UNICHAR;
         } else if (param == BigDecimal.class) {
            type = BF_TYPE_DECIMAL_NUMBER;
         } else if (param == BigInteger.class) {
            type = BF_TYPE_BIG_NUMBER;
         } else if (param == String.class) {
            type = BF_TYPE_UTF8_CONSTANT;
         } else if (param.getSuperclass() != null && param.getSuperclass().getName()
               .compareTo("com.norberen.cobol.connector.cci.CustomRecord") == 0) {
            // Reached when the direct superclass has the name tested above; only the direct
            // superclass is examined.
            type = BF_TYPE_STRUCTURE;
         } else {
            // getInterfaces lists only the interfaces the class declares itself, so a class that
            // gets CustomRecord through a superclass or a sub-interface is not matched here.
            Class[] interfaces = param.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
               if (interfaces[i] == CustomRecord.class) {
                  type = BF_TYPE_STRUCTURE;
                  break;
               }
            }

            // Reached only when no interface matched; Pointer is matched by identity, so its
            // subclasses are not, and array classes are recognized by their names starting with
            // '['.
            if (type == -1) {
               if ((param == Pointer.class)) {
                  type = BF_TYPE_OPAQUE_DATA;
               } else if ((param.getName().startsWith("["))) {
                  // array - if it starts with a '[' then we might have custom records
                  // no way to find the underlying class
                  type = BF_TYPE_ARRAY;
               }
            }
         }
      } else {
         // guess from object
         if (p instanceof Short) {
            type = BF_TYPE_SHORT;
         } else if ((p instanceof Integer)) {
            type = BF_TYPE_INT;
         } else if (p instanceof Long) {
            type = BF_TYPE_LONG;
         } else if ((p instanceof Double)) {
            type = BF_TYPE_IEEE_DOUBLE;
         } else if (p instanceof Float) {
            type = BF_TYPE_IEEE_FLOAT;
         } else if (p instanceof String) {
            type = BF_TYPE_UTF8_CONSTANT;
         } else if (p instanceof StringBuffer) {
            type = BF_TYPE_UTF8;
         } else if ((p instanceof Boolean)) {
            type = BF_TYPE_BOOLEAN;
         } else if (p instanceof Byte) {
            type = BF_TYPE_BYTE;
         } else if (p instanceof Character) {
            type = BF_TYPE_UNICHAR;
         } else if (p instanceof BigDecimal) {
            type = BF_TYPE_DECIMAL_NUMBER;
         } else if ((p instanceof BigInteger)) {
            type = BF_TYPE_BIG_NUMBER;
         } else if (p.getClass().getName().startsWith("[")) {
            type = BF_TYPE_ARRAY;
         } else if (p instanceof CustomRecord) {
            type = BF_TYPE_STRUCTURE;
         } else if (p instanceof DataType) {
            type = BF_TYPE_OPAQUE_DATA;
         } else if (p instanceof Serializable) {
            type = BF_TYPE_JAVA_SERIALIZED_OBJECT;
         } else {
            type = -1;
         }
      }

      return (type);
   }

   /**
    * Delegates to convertObjectArray2IntArray, so every argument must be a non-null Integer.
    */
   public static int[] convertParameterList2IntArray(ParameterList pList) {
      return (convertObjectArray2IntArray(pList.getArguments()));
   }

   /**
    * Each element is cast and unboxed, so a null element throws NullPointerException and an
    * element of another type throws ClassCastException; the boolean, float, double, short, long,
    * byte and char variants below behave the same way.
    */
   public static int[] convertObjectArray2IntArray(Object objArray[]) {
      int intArray[] = new int[objArray.length];
      for (int i = 0; i < intArray.length; i++) {
         intArray[i] = ((Integer) objArray[i]).intValue();
      }
      return (intArray);
   }

   /**
    * Casts each element without unboxing, so null entries are kept as null; the BigDecimal,
    * BigInteger, String and CustomRecord variants behave the same way.
    */
   public static com.norberen.cobol.lang.Pointer[] convertObjectArray2PointerArray(
         Object objArray[]) {
      Pointer pointerArray[] = new Pointer[objArray.length];
      for (int i = 0; i < pointerArray.length; i++) {
         pointerArray[i] = (Pointer) objArray[i];
      }
      return (pointerArray);
   }

   public static boolean[] convertParameterList2BooleanArray(ParameterList pList) {
      return (convertObjectArray2BooleanArray(pList.getArguments()));
   }

   public static boolean[] convertObjectArray2BooleanArray(Object objArray[]) {
      boolean booleanArray[] = new boolean[objArray.length];
      for (int i = 0; i < booleanArray.length; i++) {
         booleanArray[i] = ((Boolean) objArray[i]).booleanValue();
      }
      return (booleanArray);
   }

   public static float[] convertParameterList2FloatArray(ParameterList pList) {
      return (convertObjectArray2FloatArray(pList.getArguments()));
   }

   public static float[] convertObjectArray2FloatArray(Object objArray[]) {
      float floatArray[] = new float[objArray.length];
      for (int i = 0; i < floatArray.length; i++) {
         floatArray[i] = ((Float) objArray[i]).floatValue();
      }
      return (floatArray);
   }

   public static double[] convertParameterList2DoubleArray(ParameterList pList) {
      return (convertObjectArray2DoubleArray(pList.getArguments()));
   }

   public static double[] convertObjectArray2DoubleArray(Object objArray[]) {
      double doubleArray[] = new double[objArray.length];
      for (int i = 0; i < doubleArray.length; i++) {
         doubleArray[i] = ((Double) objArray[i]).doubleValue();
      }
      return (doubleArray);
   }

   public static short[] convertParameterList2ShortArray(ParameterList pList) {
      return (convertObjectArray2ShortArray(pList.getArguments()));
   }

   public static short[] convertObjectArray2ShortArray(Object objArray[]) {
      short shortArray[] = new short[objArray.length];
      for (int i = 0; i < shortArray.length; i++) {
         shortArray[i] = ((Short) objArray[i]).shortValue();
      }
      return (shortArray);
   }

   public static long[] convertParameterList2LongArray(ParameterList pList) {
      return (convertObjectArray2LongArray(pList.getArguments()));
   }

   public static long[] convertObjectArray2LongArray(Object objArray[]) {
      long longArray[] = new long[objArray.length];
      for (int i = 0; i < longArray.length; i++) {
         longArray[i] = ((Long) objArray[i]).longValue();
      }
      return (longArray);
   }

   public static byte[] convertParameterList2ByteArray(ParameterList pList) {
      return (convertObjectArray2ByteArray(pList.getArguments()));
   }

   public static byte[] convertObjectArray2ByteArray(Object objArray[]) {
      byte byteArray[] = new byte[objArray.length];
      for (int i = 0; i < byteArray.length; i++) {
         byteArray[i] = ((Byte) objArray[i]).byteValue();
      }
      return (byteArray);
   }

   public static char[] convertParameterList2CharArray(ParameterList pList) {
      return (convertObjectArray2CharArray(pList.getArguments()));
   }

   public static char[] convertObjectArray2CharArray(Object objArray[]) {
      char charArray[] = new char[objArray.length];
      for (int i = 0; i < charArray.length; i++) {
         charArray[i] = ((Character) objArray[i]).charValue();
      }
      return (charArray);
   }

   public static BigDecimal[] convertObjectArray2BigDecimalArray(Object objArray[]) {
      BigDecimal bigDecimalArray[] = new BigDecimal[objArray.length];
      for (int i = 0; i < bigDecimalArray.length; i++) {
         bigDecimalArray[i] = (BigDecimal) objArray[i];
      }
      return (bigDecimalArray);
   }

   public static BigInteger[] convertObjectArray2BigIntegerArray(Object objArray[]) {
      BigInteger bigNumberArray[] = new BigInteger[objArray.length];
      for (int i = 0; i < bigNumberArray.length; i++) {
         bigNumberArray[i] = (BigInteger) objArray[i];
      }
      return (bigNumberArray);
   }

   public static String[] convertObjectArray2StringArray(Object objArray[]) {
      String stringArray[] = new String[objArray.length];
      for (int i = 0; i < stringArray.length; i++) {
         stringArray[i] = (String) objArray[i];
      }
      return (stringArray);
   }

   public static CustomRecord[] convertObjectArray2CustomRecordArray(Object objArray[]) {
      CustomRecord customRecordArray[] = new CustomRecord[objArray.length];
      for (int j = 0; j < objArray.length; j++) {
         customRecordArray[j] = (CustomRecord) objArray[j];
      }

      return (customRecordArray);

   }

   /**
    * Convenience overloads that print the dumpBufferToString text to standard output or to the
    * given stream, with or without a comment prefix.
    */
   public static void dumpBuffer(byte[] buffer) {
      dumpBuffer(buffer, System.out);
   }

   public static void dumpBuffer(byte[] buffer, PrintStream pw) {
      pw.print(dumpBufferToString("", buffer));
   }

   public static void dumpBuffer(String comment, byte[] buf, PrintStream pw) {
      pw.print(dumpBufferToString(comment, buf));
   }

   public static void dumpBuffer(String comment, byte[] buf) {
      System.out.print(dumpBufferToString(comment, buf));
   }

   public static String dumpBufferToString(byte[] buf) {
      return dumpBufferToString("", buf);
   }

   /**
    * Builds a hex dump of 16 bytes per line: comment, eight-digit hex offset, " - ", each byte as
    * two hex digits and a space, "- ", then the bytes as text with codes 32 to 127 shown as
    * characters and others as dots. The comment also prefixes the header line giving the size in
    * decimal and hex; an empty buffer yields only that header.
    */
   public static String dumpBufferToString(String comment, byte[] buf) {
      int count = 0;

      StringBuffer out = new StringBuffer(80);
      StringBuffer strbuf = new StringBuffer(80);
      int ctr = buf.length;
      int xx = 0;

      out.append(comment);
      out.append("Buffer size = " + buf.length + " (0x" + Integer.toHexString(buf.length) + ")"
            + lineSeperator);
      while (ctr-- > 0) {

         // toHexString sign-extends negative bytes, so -1 gives "ffffffff" and is cut below to its
         // last two digits, "ff"; a small byte such as 5 gives "5" and is padded to "05".
         String hex = Integer.toHexString(buf[xx]);

         if (count == 0) {
            out.append(comment);
            out.append(getZeroPaddedHexString(xx, 8) + " - ");
         }

         if (hex.length() == 1)
            hex = "0" + hex;
         if (hex.length() != 2) {
            hex = hex.substring(hex.length() - 2);
         }
         out.append(hex + " ");

         if (buf[xx] >= 32 && buf[xx] <= 127) {
            strbuf.append((char) buf[xx]);
         } else {
            strbuf.append(".");
         }
         xx++;
         count++;

         if (count == 16) {
            out.append("- " + strbuf.toString());
            out.append(lineSeperator);
            strbuf = new StringBuffer(80);
            count = 0;
         }
      }
      // A short last line is padded with three spaces per missing byte so its text column lines
      // up: with 20 bytes the second line holds 4 bytes and 12 pads.
      if (count != 0) {
         while (count++ != 16) {
            out.append("   ");
         }
         out.append("- " + strbuf.toString()); // write the remaining ascii string
         out.append(lineSeperator);
      }
      return (out.toString());
   }

   /**
    * Left-pads with zeros until the string is exactly toPad digits long; an int has at most eight
    * hex digits, so the call with 8 always ends, and offset 16 gives "00000010".
    */
   private static String getZeroPaddedHexString(int number, int toPad) {
      String nString = Integer.toHexString(number);
      while (nString.length() != toPad) {
         nString = "0" + nString;
      }
      return (nString);
   }

   /**
    * Returns a copy through a public clone() when the object is Cloneable and that call succeeds;
    * otherwise a new instance from the public no-argument constructor, which carries none of the
    * original's state; if both fail it prints the stack traces and returns null. A null obj fails
    * inside the second try with a caught NullPointerException and also yields null.
    */
   public static Object cloneObject(Object obj) {
      Object o = null;
      if (obj instanceof Cloneable) {
         try {
            // getMethod finds only public methods, so a Cloneable class that leaves clone
            // protected fails here and falls through to the constructor.
            o = obj.getClass().getMethod("clone", CLASS_NULL).invoke(obj, OBJECT_NULL);
            return (o);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      // fall back to a new instance built with the no-argument constructor
      Class c[] = {};
      try {
         o = obj.getClass().getConstructor(c).newInstance(OBJECT_NULL);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return (o);
   }
}

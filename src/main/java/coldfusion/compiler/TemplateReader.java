/*
 * Wraps a template byte stream in a character reader for the compiler. The constructors check the
 * leading bytes. CAFEBABE input is only flagged through isClasses and gets no reader. CFR_HEADER
 * input has its header skipped up to a byte of value 26, and the rest is decoded by ReportDecoder
 * into a new stream. The other known headers are rejected. The encoding comes from a BOM if one is
 * present. Otherwise the first constructor uses the caller's value and the second uses
 * EncodingDetector or the platform default. The stream is marked so resetEncoding can rewind and
 * rebuild the reader with another charset.
 */
package coldfusion.compiler;

import coldfusion.util.BOMReader;
import coldfusion.util.EncodingDetector;
import coldfusion.util.IOUtils;
import coldfusion.util.RB;
import coldfusion.util.ReportDecoder;
import coldfusion.vfs.VFSFileFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class TemplateReader extends BOMReader {
 private static final byte[] ID_HEADER = toBytes("Allaire Cold Fusion Template\nHeader Size: ");
 private static final byte[] NEW_HEADER = toBytes("Allaire Cold Fusion Template\nHeader Size: New Version");
 private static final byte[] CFENCODE_HEADER = toBytes("Adobe Cold Fusion Template\nHeader Size: New Version2");
 private static final byte[] CFR_HEADER = toBytes("ColdFusion Report Template");
 private static final byte[] CAFEBABE = {-54, -2, -70, -66};
 private static final int BUFSIZE = 8192;
 private boolean isClasses = false;
 private boolean isReport = false;
 /**
  * Set once at class load. Only a non-empty property whose trimmed value is "true" turns it on.
  */
 private static Boolean readFullyForEncodingDetection;
 private static final String READ_FULLY_FOR_ENCODING_DETECTION = "coldfusion.compile.encoding.detect.readfully";

 static {
  readFullyForEncodingDetection = Boolean.FALSE;
  String propertyValue = System.getProperty(READ_FULLY_FOR_ENCODING_DETECTION);
  if (propertyValue != null && propertyValue.length() > 0) {
   readFullyForEncodingDetection = Boolean.valueOf(propertyValue.trim());
  }
 }

 public TemplateReader(InputStream in) throws IOException {
  this(new BufferedInputStream(in, BUFSIZE));
 }

 public TemplateReader(InputStream in, String preDetectedEncoding)
   throws IOException {
  this(new BufferedInputStream(in, BUFSIZE), preDetectedEncoding);
 }
 
 public TemplateReader(BufferedInputStream in, String preDetectedEncoding)
   throws IOException {
  String encoding;

  if (startsWith(in, CAFEBABE)) {
   isClasses = true;
   // Class data is rewound and no reader is built; this.in is not assigned either.
   in.reset();
   return;
  } else if (startsWith(in, CFR_HEADER)) {
   removeHeader(in);
   in = getReport(in);
   isReport = true;
  } else if (startsWith(in, CFENCODE_HEADER) || startsWith(in, ID_HEADER)
    || startsWith(in, NEW_HEADER)) {
   // Templates with these headers are refused with a localized invalid-encoding message instead of
   // being read as text.
   throw new UnsupportedEncodingException(RB.getString(
     TemplateReader.class, "TemplateReader.invalidEncoding"));
  }
  
  encoding = getBOMEncoding(in);
  if (encoding != null) {
      // A BOM fixes the encoding, so it is marked explicit and the caller's encoding is ignored.
      explicitEncodingSet = true;
      reader = new InputStreamReader(in, encoding);
  } else {
      // No BOM: use the encoding supplied by the caller.
      reader = new InputStreamReader(in, preDetectedEncoding);
  }
  
  
  // resetEncoding rewinds to this mark. Once more than BUFSIZE bytes have been read,
  // BufferedInputStream rejects the reset as an invalid mark.
  in.mark(BUFSIZE);
  this.in = in;
 }
  
 public TemplateReader(BufferedInputStream in) throws IOException {
  String encoding;

  if (startsWith(in, CAFEBABE)) {
   isClasses = true;
   in.reset();
   return;
  } else if (startsWith(in, CFR_HEADER)) {
   removeHeader(in);
   in = getReport(in);
   isReport = true;
  } else if (startsWith(in, CFENCODE_HEADER) || startsWith(in, ID_HEADER)
    || startsWith(in, NEW_HEADER)) {
   throw new UnsupportedEncodingException(RB.getString(
     TemplateReader.class, "TemplateReader.invalidEncoding"));
  }
  
  encoding = getBOMEncoding(in); 
  if (encoding != null) {
   explicitEncodingSet = true;
  } else {
   EncodingDetector detector = new EncodingDetector(true);
   if (readFullyForEncodingDetection) {
    // Reading everything lets the detector see the whole template. The bytes are then rewrapped,
    // so the reader still starts at the beginning.
    byte bytes[] = IOUtils.toByteArray(in);
    encoding = detector.detectEncoding(bytes);
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    in = new BufferedInputStream(bais);
   } else {
    encoding = detector.detectEncoding(in);
   }
   String isDetectEncode = System.getProperty("file.usesystemencoding");
   // A "true" value drops the detected encoding, so the reader below uses the platform default
   // charset.
   if (isDetectEncode!=null && isDetectEncode.equals("true")) {
    encoding = null;
   } 

  }
  
  if (encoding != null) {
   reader = new InputStreamReader(in, encoding);
  } else {
   reader = new InputStreamReader(in);
  }
  
  in.mark(BUFSIZE);
  this.in = in;
 }

 private void removeHeader(InputStream in) throws IOException {
  // Consumes bytes up to and including the first byte of value 26. Reaching end of stream first is
  // an error.
  for (int c = in.read();; c = in.read())
   if (c == 26)
    return;
   else if (c == -1)
    throw new EOFException("Header end character not found");
 }

 protected static byte[] toBytes(String s) {
  byte bytes[] = new byte[s.length()];
  // The deprecated overload keeps the low eight bits of each char, so the ASCII header texts
  // become one byte per character.
  s.getBytes(0, bytes.length, bytes, 0);
  return bytes;
 }

 private BufferedInputStream getReport(InputStream in) throws IOException {
  int count = 0;
  byte buffer[] = new byte[in.available()];
  for (int b = in.read(); b != -1; b = in.read()) {
   // The buffer starts at in.available() and doubles when full; a first size of 4096 grows to 8192
   // and then 16384.
   if (count == buffer.length) {
    byte grown[] = new byte[2 * count];
    System.arraycopy(buffer, 0, grown, 0, count);
    buffer = grown;
   }
   buffer[count++] = (byte) b;
  }

  in.close();
  try {
   buffer = ReportDecoder.getReport(buffer);
   return new BufferedInputStream(new ByteArrayInputStream(buffer));
  } catch (Throwable exception) {
   throw new IOException((new StringBuilder()).append(
     "Unable to execute report decoding function: ").append(
     exception.toString()).toString());
  }
 }

 public void resetEncoding(String desiredEncoding) {
  resetEncoding(desiredEncoding, null);
 }
 
 public void resetEncoding(String desiredEncoding, NeoTranslationContext tc) {
  explicitEncodingSet = true;
  try {
   in.reset();
  } catch (IOException ex) {
   // When the mark is no longer valid, the template is reopened from the page file path instead.
   // If that file is missing, the old stream is kept.
   if (ex.getMessage().endsWith("invalid mark")) {
    try {
     in = new BufferedInputStream(
       VFSFileFactory.getInputStream(tc.getPageFile()
         .getAbsolutePath()), BUFSIZE);
    } catch (FileNotFoundException ex2) {
    }
   } else {
    throw new InvalidInputStateException(ex);
   }
  }
  try {
   // An unknown charset name is an IOException here and is treated as an internal compiler error.
   reader = new InputStreamReader(in, desiredEncoding);
  } catch (IOException ex) {
   throw new CompilerInternalException(ex);
  }
 }

 public boolean isClasses() {
  return isClasses;
 }

 public boolean isReport() {
  return isReport;
 }

 public class InvalidInputStateException extends ParseException {
  public Exception rootCause;

  public InvalidInputStateException(Exception rootCause) {
   this.rootCause = rootCause;
  }
 }

}

/*
 * Wraps one file opened in a named mode as a handle that scripts can read, write, seek and dump.
 * The constructor normalizes the mode and checks the file through validate. It then opens one
 * backing resource: a RandomAccessFile when seekable, otherwise a character reader, a byte input
 * stream or an output stream obtained through VFSFileFactory. Read, write and positioning
 * operations check the mode or seekability and that the handle is open, use whichever resource is
 * non-null, and wrap IOException in GeneralIOException. Line reads share a counter of lines
 * consumed since the last rewind, so readLines rewinds and skips forward before collecting; after
 * close, each operation that calls ensureOpen throws FileClosedException.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.util.CFDumpable;
import coldfusion.vfs.VFSFileFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements CFDumpable through getLabel and getMetadata, so a dump shows the file name, path,
 * size, last modified date, mode and open status.
 */
public class FileStreamWrapper implements CFDumpable {
   private static final int DEFAULT_BUFF_SIZE = 2048;
   public static final String READ = "read";
   public static final String READ_BINARY = "readbinary";
   public static final String WRITE = "write";
   public static final String APPEND = "append";
   public static final String READ_WRITE = "readwrite";
   private File file;
   private String mode;
   private String charset;
   private BufferedReader reader;
   private InputStream inputStream;
   private OutputStream outputStream;
   private RandomAccessFile raf;
   /**
    * Scratch buffers of 2048 units reused by small reads; charBuf exists only for a non-seekable
    * read handle and byteBuf only for seekable or non-seekable readbinary handles, while larger
    * reads allocate their own array.
    */
   private char[] charBuf;
   private byte[] byteBuf;
   private boolean closed;
   private boolean seekable;
   /**
    * Lines consumed since the last rewind, which is also the zero-based index of the next line to
    * be read; only line reads and rewinds change it.
    */
   private volatile long currentLineNumber = 0;
   /**
    * Upper bound on an explicit positive count and on the lines readLinesTillEOF will collect.
    */
   private static final long MAX_LINES_TO_READ = 1000000;

   /**
    * Resolves the path to a File through VFSFileFactory, then delegates to the File constructor.
    */
   public FileStreamWrapper(String file, String mode, String charset, boolean seekable) {
      this(VFSFileFactory.getFileObject(file), mode, charset, seekable);
   }

   public FileStreamWrapper(File file, String mode, String charset, boolean seekable) {
      this.file = file;
      if (charset == null || charset.length() == 0) {
         charset = FileUtils.DEFAULT_CHARSET;
      }

      this.charset = charset;
      // Trimming and lowercasing lets " Read " match the lowercase mode strings; a null mode
      // throws NullPointerException here.
      mode = mode.trim().toLowerCase();
      this.mode = mode;
      this.seekable = seekable;
      // validate runs before any stream opens, so a missing or unreadable file fails with a file
      // error rather than an IOException; an unknown mode passes validate and is rejected below.
      this.validate();

      try {
         if (seekable) {
            // Seekable read modes open the file read-only, write and readwrite open it for reading
            // and writing, and append does the same but moves the pointer to the current length so
            // writes land at the end.
            if (!mode.equals("read") && !mode.equals("readbinary")) {
               if (!mode.equals("write") && !mode.equals("readwrite")) {
                  if (!mode.equals("append")) {
                     throw new InvalidModeException(mode, true);
                  }

                  this.raf = new RandomAccessFile(file, "rw");
                  this.raf.seek(file.length());
               } else {
                  this.raf = new RandomAccessFile(file, "rw");
               }
            } else {
               this.raf = new RandomAccessFile(file, "r");
            }

            // Every seekable mode gets byteBuf, because text reads on a RandomAccessFile also go
            // through bytes.
            this.byteBuf = new byte[2048];
         } else if (mode.equals("read")) {
            this.reader = new BufferedReader(new InputStreamReader(VFSFileFactory.getInputStream(file.getPath()), charset));
            this.charBuf = new char[2048];
         } else if (mode.equals("readbinary")) {
            this.inputStream = new BufferedInputStream(VFSFileFactory.getInputStream(file.getPath()));
            this.byteBuf = new byte[2048];
         } else if (mode.equals("write")) {
            this.outputStream = VFSFileFactory.getOutputStream(file.getPath());
         } else {
            if (!mode.equals("append")) {
               throw new InvalidModeException(mode, false);
            }

            this.outputStream = VFSFileFactory.getOutputStream(file.getPath(), true);
         }

      } catch (IOException e) {
         // Any IOException while opening is reported as a fileopen GeneralIOException.
         throw new GeneralIOException("fileopen", e);
      }
   }

   /**
    * Checks only what the mode needs: read modes need an existing, readable, non-directory file;
    * write and append need an existing parent and, if the file exists, write permission; readwrite
    * gets no check here.
    */
   private void validate() {
      if (!this.mode.equals("read") && !this.mode.equals("readbinary")) {
         if (this.mode.equals("write") || this.mode.equals("append")) {
            File parent = this.file.getParentFile();
            if (parent != null && !parent.exists()) {
               throw new FileUtils.FileNotFoundException(parent.getAbsolutePath());
            }

            if (!this.file.canWrite() && this.file.exists()) {
               throw new FileUtils.InvalidFileException(this.file.getAbsolutePath());
            }
         }
      } else {
         if (!this.file.exists()) {
            throw new FileUtils.FileNotFoundException(this.file.getAbsolutePath());
         }

         if (this.file.isDirectory() || !this.file.canRead()) {
            throw new FileUtils.InvalidFileException(this.file.getAbsolutePath());
         }
      }

   }

   /**
    * Allowed for any seekable handle or a non-seekable read handle; end of file throws
    * EndOfFileException instead of returning null, and each line read advances currentLineNumber.
    */
   public synchronized String readLine() {
      if (!this.seekable && !this.mode.equals("read")) {
         throw new InvalidFileOperationException("readline", this.mode);
      } else {
         this.ensureOpen();

         try {
            String line = this.readNextLine();
            if (line == null) {
               throw new FileUtils.EndOfFileException();
            } else {
               ++this.currentLineNumber;
               return line;
            }
         } catch (IOException e) {
            throw new GeneralIOException("readline", e);
         }
      }
   }

   /**
    * startLine is the number of lines skipped from the start, so 0 reads the whole file until end
    * of file.
    */
   public List<String> readLines(long startLine) {
      return this.readLines(startLine, 0L, true);
   }

   /**
    * A positive count reads forward from startLine, zero returns an empty list, and a negative
    * count reads up to that many lines before startLine.
    */
   public List<String> readLines(long startLine, long count) {
      return this.readLines(startLine, count, false);
   }

   private synchronized List<String> readLines(long startLine, long count, boolean readTillEOF) {
      if (!this.seekable && !this.mode.equals("read")) {
         throw new InvalidFileOperationException("readlines", this.mode);
      } else if (startLine < 0) {
         throw new IllegalArgumentException("Start line must be non-negative");
      } else if (!readTillEOF && count > MAX_LINES_TO_READ) {
         throw new IllegalArgumentException("Count value too large. Maximum allowed: " + MAX_LINES_TO_READ + " lines. Use smaller chunks for large files.");
      } else if (count == 0L && !readTillEOF) {
         return new ArrayList<>();
      } else {
         this.ensureOpen();

         try {
            if (readTillEOF) {
               return this.readLinesTillEOF(startLine);
            } else if (count > 0L) {
               return this.readLinesForward(startLine, count);
            } else {
               // a negative count reads the lines before startLine
               long linesBack = Math.abs(count);
               return this.readLinesBackward(startLine, linesBack);
            }
         } catch (IOException e) {
            throw new GeneralIOException("readlines", e);
         }
      }
   }

   /**
    * Each call rewinds first, so the result does not depend on earlier reads. Exactly 1,000,000
    * lines may be collected; reading one more throws and discards the list.
    */
   private List<String> readLinesTillEOF(long startLine) throws IOException {
      List<String> lines = new ArrayList<>();
      this.positionToLine(startLine);
      long linesRead = 0L;

      String line;
      while((line = this.readNextLine()) != null) {
         if (linesRead >= MAX_LINES_TO_READ) {
            throw new IllegalArgumentException("File contains more than " + MAX_LINES_TO_READ + " lines. Use smaller chunks to read large files.");
         }

         lines.add(line);
         ++this.currentLineNumber;
         ++linesRead;
      }

      return lines;
   }

   private List<String> readLinesForward(long startLine, long count) throws IOException {
      List<String> lines = new ArrayList<>();
      this.positionToLine(startLine);

      // Stops early at end of file, so the list can be shorter than count; for example, startLine
      // 8 and count 5 on a 10-line file return only the lines at index 8 and 9.
      for(long i = 0L; i < count; ++i) {
         String line = this.readNextLine();
         if (line == null) {
            break;
         }

         lines.add(line);
         ++this.currentLineNumber;
      }

      return lines;
   }

   private List<String> readLinesBackward(long startLine, long count) throws IOException {
      long targetLine = Math.max(0L, startLine - count);
      if (targetLine == 0L) {
         return this.readLinesForward(0L, startLine);
      } else {
         List<String> lines = new ArrayList<>();
         this.resetToBeginning();

         while(this.currentLineNumber < targetLine) {
            String skippedLine = this.readNextLine();
            // A file shorter than targetLine yields an empty list.
            if (skippedLine == null) {
               return lines;
            }

            ++this.currentLineNumber;
         }

         while(this.currentLineNumber < startLine) {
            String line = this.readNextLine();
            if (line == null) {
               break;
            }

            lines.add(line);
            ++this.currentLineNumber;
         }

         return lines;
      }
   }

   /**
    * Rewinds, since read, seek and skip move the stream without changing the counter, then skips
    * forward line by line. A target past the end leaves the counter at the last line.
    */
   private void positionToLine(long lineNumber) throws IOException {
      this.resetToBeginning();

      while(this.currentLineNumber < lineNumber) {
         String line = this.readNextLine();
         if (line == null) {
            break;
         }

         ++this.currentLineNumber;
      }

   }

   private String readNextLine() throws IOException {
      // Callers reach this only for a seekable handle or a non-seekable read handle, so the reader
      // is set whenever raf is null.
      if (this.raf == null) {
         return this.reader.readLine();
      }
      // RandomAccessFile.readLine turns each byte into one char: the bytes are decoded again with
      // the configured charset.
      String line = this.raf.readLine();
      return line == null ? null : new String(line.getBytes(StandardCharsets.ISO_8859_1), this.charset);
   }

   private void resetToBeginning() throws IOException {
      if (this.raf != null) {
         this.raf.seek(0L);
      } else {
         this.resetReaderToBeginning();
      }

      // Position and counter are reset together, keeping currentLineNumber equal to the lines
      // actually consumed.
      this.currentLineNumber = 0L;
   }

   private void resetReaderToBeginning() throws IOException {
      // The reader is closed and reopened, because a plain stream cannot seek back (read may
      // have consumed text without counting a line).
      if (this.reader != null) {
         this.reader.close();
      }

      this.reader = new BufferedReader(new InputStreamReader(VFSFileFactory.getInputStream(this.file.getPath()), this.charset));

   }

   /**
    * Dispatch is by mode, not seekability: read returns a String, readbinary and readwrite return
    * a byte[], and write or append throw. A non-positive size throws before the open check.
    */
   public Object read(int size) {
      if (size <= 0) {
         throw new IllegalBufferSizeException(size);
      } else if (this.mode.equals("read")) {
         return this.readChars(size);
      } else if (this.mode.equals("readbinary") || this.mode.equals("readwrite")) {
         return this.readBytes(size);
      } else {
         throw new InvalidFileOperationException("read", this.mode);
      }
   }

   private String readChars(int size) {
      this.ensureOpen();

      try {
         int read;
         if (this.reader != null) {
            // Up to 2048 characters reuse charBuf; the returned String copies the chars, so the
            // next call can overwrite the buffer. The reader may return fewer than size
            // characters.
            char[] buff = size <= 2048 ? this.charBuf : new char[size];
            read = this.reader.read(buff, 0, size);
            if (read == -1) {
               throw new FileUtils.EndOfFileException();
            } else {
               return new String(buff, 0, read);
            }
         } else if (this.raf == null) {
            throw new IllegalStateException();
         } else {
            // For a seekable read handle, size counts bytes, which are then decoded with the
            // charset; for example, size 4 over UTF-8 text of two-byte characters yields two
            // characters.
            byte[] buff = size <= 2048 ? this.byteBuf : new byte[size];
            read = this.raf.read(buff, 0, size);
            if (read == -1) {
               throw new FileUtils.EndOfFileException();
            } else {
               return new String(buff, 0, read, this.charset);
            }
         }
      } catch (IOException e) {
         throw new GeneralIOException("read", e);
      }
   }

   private byte[] readBytes(int size) {
      this.ensureOpen();
      // The result is copied into an array of exactly the bytes read, so callers never hold the
      // shared byteBuf; for example, size 100 with 40 bytes left returns 40 bytes, and the next
      // call throws EndOfFileException.
      byte[] buff = size <= 2048 ? this.byteBuf : new byte[size];

      try {
         int read = this.raf == null ? this.inputStream.read(buff, 0, size) : this.raf.read(buff, 0, size);
         if (read == -1) {
            throw new FileUtils.EndOfFileException();
         } else {
            byte[] returnBytes = new byte[read];
            System.arraycopy(buff, 0, returnBytes, 0, read);
            return returnBytes;
         }
      } catch (IOException e) {
         throw new GeneralIOException("read", e);
      }
   }

   public boolean isEndOfFile() {
      this.ensureOpen();

      try {
         // Peeks one byte and seeks back, so the pointer is unchanged when data remains.
         if (this.raf != null && (this.mode.equals("read") || this.mode.equals("readbinary") || this.mode.equals("readwrite"))) {
            long filePointer = this.raf.getFilePointer();
            if (this.raf.read() == -1) {
               return true;
            } else {
               this.raf.seek(filePointer);
               return false;
            }
         } else if (this.mode.equals("read")) {
            // mark and reset put back the one peeked character; the 1024 limit only has to cover
            // that single read.
            this.reader.mark(1024);
            int read = this.reader.read();
            if (read == -1) {
               return true;
            } else {
               this.reader.reset();
               return false;
            }
         } else if (!this.mode.equals("readbinary")) {
            return false;
         } else {
            this.inputStream.mark(1024);
            int read = this.inputStream.read();
            if (read != -1) {
               this.inputStream.reset();
               return false;
            } else {
               return true;
            }
         }
      } catch (IOException e) {
         throw new GeneralIOException("isEndOfFile", e);
      }
   }

   public void write(Object content) {
      if (!this.mode.equals("write") && !this.mode.equals("append") && !this.mode.equals("readwrite")) {
         throw new InvalidFileOperationException("write", this.mode);
      } else {
         this.ensureOpen();

         try {
            byte[] bytes;
            // byte[] content is written unchanged; anything else is converted with Cast._String
            // and encoded with the handle's charset, so "é" becomes two bytes under UTF-8.
            if (content instanceof byte[]) {
               bytes = (byte[]) content;
            } else {
               bytes = Cast._String(content).getBytes(this.charset);
            }

            // Nothing is flushed here; getSize syncs a FileOutputStream before measuring.
            if (this.raf != null) {
               this.raf.write(bytes, 0, bytes.length);
            } else {
               this.outputStream.write(bytes, 0, bytes.length);
            }

         } catch (IOException e) {
            throw new GeneralIOException("write", e);
         }
      }
   }

   public void seek(long pos) {
      this.ensureOpen();
      if (this.raf == null) {
         // A null mode selects the messageSeekable text of InvalidFileOperationException.
         throw new InvalidFileOperationException("seek", null);
      } else {
         try {
            this.raf.seek(pos);
         } catch (IOException e) {
            throw new GeneralIOException("seek", e);
         }
      }
   }

   public void skip(int n) {
      this.ensureOpen();
      if (this.raf == null) {
         throw new InvalidFileOperationException("skip", null);
      } else {
         try {
            // skipBytes may skip fewer than n bytes, for example at end of file, and the number
            // actually skipped is not reported.
            this.raf.skipBytes(n);
         } catch (IOException e) {
            throw new GeneralIOException("skip", e);
         }
      }
   }

   private void ensureOpen() {
      if (this.closed) {
         throw new FileClosedException();
      }
   }

   /**
    * Closes the resource that matches the mode. closed is set only after a successful close, so a
    * failing close leaves the status open and lets finalize try again.
    */
   public void close() {
      try {
         if (this.raf != null) {
            this.raf.close();
         } else if (this.mode.equals("read")) {
            this.reader.close();
         } else if (this.mode.equals("readbinary")) {
            this.inputStream.close();
         } else {
            this.outputStream.close();
         }

      } catch (IOException e) {
         throw new GeneralIOException("close", e);
      }

      this.closed = true;
   }

   @Override
   public String getLabel() {
      return "File : " + this.file.getName();
   }

   @Override
   public Object getMetadata() {
      Struct map = new Struct();
      map.put("name", this.file.getName());
      map.put("path", this.file.getAbsolutePath());
      map.put("size", String.valueOf(this.getSize()));
      map.put("lastmodified", this.getLastmodified());
      map.put("mode", this.mode);
      map.put("status", this.getStatus());
      return map;
   }

   public long getSize() {
      try {
         if (this.raf != null) {
            return this.raf.length();
         }

         // flush pending writes to disk so the reported length is current
         if (this.outputStream != null && !this.closed && this.outputStream instanceof FileOutputStream) {
            ((FileOutputStream)this.outputStream).getFD().sync();
         }
      } catch (IOException ignored) {
      }

      // Also reached when the sync fails, since that IOException is ignored; read handles and
      // output streams that are not FileOutputStream measure the file directly.
      return this.file.length();
   }

   public Date getLastmodified() {
      return new OleDateTime(this.file.lastModified());
   }

   public String getFilename() {
      return this.file.getName();
   }

   public String getFilepath() {
      return this.file.getAbsolutePath();
   }

   public String getMode() {
      return this.mode;
   }

   public String getStatus() {
      return this.closed ? "closed" : "open";
   }

   /**
    * Shares the lock with readLine and readLines, so it waits for a running line read to finish
    * before reporting the counter.
    */
   public synchronized long getCurrentLineNumber() {
      return this.currentLineNumber;
   }

   @Override
   protected void finalize() throws Throwable {
      try {
         // Releases a file that was never closed; errors are swallowed so that super.finalize
         // still runs.
         if (!this.closed) {
            this.close();
         }
      } catch (Throwable ignored) {
      }

      super.finalize();
   }

   /**
    * @message The {operation} operation is not allowed on a file opened in {mode} mode.
    * @messageSeekable The {operation} operation needs a file opened with seekable set to true.
    * @detail Open the file in a mode that allows the operation.
    */
   public static class InvalidFileOperationException extends ApplicationException {
      public String operation;
      public String mode;

      public InvalidFileOperationException(String operation, String mode) {
         this.operation = operation;
         this.mode = mode;
      }

      @Override
      public String getMessage() {
         // The message is built once and cached in msg; a null mode marks a missing seekable
         // handle and selects messageSeekable.
         if (super.msg == null) {
            if (this.mode != null) {
               super.msg = getString(this, "message", super.locale);
            } else {
               super.msg = getString(this, "messageSeekable", super.locale);
            }
         }

         return super.msg;
      }
   }

   /**
    * An I/O error occurred during the file {operation} operation. The cause: {rootCause}
    */
   public static class GeneralIOException extends ApplicationException {
      public String operation;

      /**
       * operation names the failing step, such as fileopen or readline, for the message; the
       * IOException is kept as the cause.
       */
      public GeneralIOException(String operation, IOException th) {
         super(th);
         this.operation = operation;
      }
   }

   /**
    * The file has been closed. Open it again with FileOpen to use it.
    */
   public static class FileClosedException extends ApplicationException {
   }

   /**
    * @message {mode} is not a valid mode for opening a file.
    * @detail The valid modes are read, readbinary, write and append.
    * @detailRAF The valid modes for a seekable file are read, readbinary, write, append and readwrite.
    */
   public static class InvalidModeException extends ApplicationException {
      public String mode;
      private boolean seekable;

      /**
       * random records whether the handle was seekable; getDetail uses it to choose detailRAF,
       * which also lists readwrite.
       */
      public InvalidModeException(String mode, boolean random) {
         this.mode = mode;
         this.seekable = random;
      }

      @Override
      public String getDetail() {
         if (super.detail == null) {
            super.detail = this.seekable ? getString(this, "detailRAF", super.locale) : getString(this, "detail", super.locale);
         }

         return super.detail;
      }
   }

   /**
    * The number of characters or bytes to read must be greater than 0. The value given was {size}.
    */
   public static class IllegalBufferSizeException extends ApplicationException {
      /**
       * The rejected size, which is zero or negative whenever read throws this exception.
       */
      public int size;

      public IllegalBufferSizeException(int size) {
         this.size = size;
      }
   }
}

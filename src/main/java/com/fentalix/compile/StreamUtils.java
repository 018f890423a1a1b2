/*
 * Static helpers that move bytes between streams, byte arrays, strings and files, all built on
 * copyStream's buffered read-write loop. The caller decides whether copyStream closes both
 * streams: the copy overloads without a flag and readBytes leave them open, while writeBytes
 * closes its file stream.
 */
package com.fentalix.compile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
  public static final int BUFFER_SIZE = 8192;

  public static int copy(InputStream input, OutputStream output) throws IOException {
    return copyStream(input, output, BUFFER_SIZE, false);
  }

  public static int copy(InputStream input, OutputStream output, boolean shouldClose) throws IOException {
    return copyStream(input, output, BUFFER_SIZE, shouldClose);
  }

  public static int copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
    return copyStream(input, output, bufferSize, false);
  }

  /**
   * Returns the number of bytes copied as an int, which wraps past Integer.MAX_VALUE; when
   * shouldClose is set, both streams are closed in finally, even after a failure.
   */
  public static int copyStream(InputStream input, OutputStream output, int bufferSize, boolean shouldClose) throws IOException {
    int n;

    try {
      byte[] buffer = new byte[bufferSize];
      int totalBytes = 0;

      while (-1 != (n = input.read(buffer))) {
        output.write(buffer, 0, n);
        totalBytes += n;
      }

      return totalBytes;
    } finally {
      if (shouldClose) {
        input.close();
        output.close();
      }

    }
  }

  public static byte[] readBytes(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    try {
      copyStream(input, output, BUFFER_SIZE, false);
      output.flush();
      return output.toByteArray();
    } finally {
      output.close();
    }
  }

  /**
   * encoding names a charset; an unknown name throws UnsupportedEncodingException.
   */
  public static String readString(InputStream input, String encoding) throws IOException {
    String str = new String(readBytes(input), encoding);
    return str;
  }

  public static void writeBytes(File f, byte[] data) throws IOException {
    ByteArrayInputStream input = new ByteArrayInputStream(data);
    OutputStream output = new FileOutputStream(f);

    try {
      // copyStream closes the file stream itself here, and the later close calls repeat that
      // close.
      copyStream(input, output, BUFFER_SIZE, true);
    } catch (Throwable e) {
      output.close();
      throw e;
    }

    output.close();
  }
}

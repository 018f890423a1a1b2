/*
 * Copies streams in chunks and builds byte-array, string and file helpers on that one copy loop.
 * The shorter copy overloads default to an 8192-byte buffer and to leaving both streams open.
 * toByteArray collects a stream into memory, toString decodes those bytes with a named charset,
 * and write streams a byte array into a file.
 */
package com.fentalix.compile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils2
{
	public static final int BUFFER_SIZE = 8192;
	
	
    public static int copy(final InputStream input, final OutputStream output) throws IOException
    {
        return copy(input, output, BUFFER_SIZE, false);
    }

    public static int copy(final InputStream input, final OutputStream output, boolean close)
      throws IOException
    {
        return copy(input, output, BUFFER_SIZE, close);
    }

    public static int copy(final InputStream input, final OutputStream output, int bufferSize) throws IOException
    {
        return copy(input, output, bufferSize, false);
    }

    public static int copy(final InputStream input, final OutputStream output, int bufferSize, boolean close)
        throws IOException {
        try {
			final byte[] buffer = new byte[bufferSize];
            int n = 0;
            int count = 0; 
            // read returns -1 only at end of stream, so a zero-length read writes nothing and the
            // loop continues. count is an int, so totals past Integer.MAX_VALUE wrap around.
            while ( -1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
                count += n;
            }
            return count;
        } finally {
            // Because the close is in finally, setting close shuts both streams even when a read
            // or write throws.
            if(close) {
                input.close();
                output.close();
            }
        }
    }
   public static byte[] toByteArray(InputStream input)  throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			copy(input, output, BUFFER_SIZE, false);
			output.flush();
			return output.toByteArray();
		} finally {
			output.close();
		}
	}
    public static String toString(InputStream input, String encoding)throws IOException {
		byte[] buffer = toByteArray(input);
		// An unknown encoding name throws UnsupportedEncodingException, which is an IOException.
		return new String(buffer,encoding);
	}
    public static void write(File file, byte[] bytes) throws IOException 
	{
		OutputStream output  = new FileOutputStream(file);
		try {
			// Passing true makes copy close the file stream itself, so the later close calls act
			// on a stream that is already closed.
			copy(new ByteArrayInputStream(bytes), output, BUFFER_SIZE, true);
		}
		catch(Throwable throwable)
		{
			output.close();
			throw throwable;
		}
		output.close();
	}
	
	
}

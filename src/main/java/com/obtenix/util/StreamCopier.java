package com.obtenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier {
	private StreamCopier() {
		// Not instantiable
	}

	static public final int DEFAULT_BUFFER = 8192;

	public static void copy( InputStream in, OutputStream out ) throws IOException {
		copy( in, out, DEFAULT_BUFFER, null );
	}

	public static void copy( InputStream in, OutputStream out, int bufferSize ) throws IOException {
		copy( in, out, bufferSize, null );
	}
	
	public enum Feedback {
		Continue,
		Cancel,
	}
	
	/**
		Reads from in and writes to out until in.read() returns 0 or less.
		Buffer size is configurable.
		An optional progress listener can be provided that will receive
		update notifications on bytes copied progress.
		Both streams are closed unless the copy is canceled.
		@param bufferSize The buffer size available to the copy process.
		@param pl May be null.
	*/
	public static void copy( InputStream in, OutputStream out, int bufferSize, CopyProgressListener pl ) throws IOException {
		
		DebugTiming t = new DebugTiming( "stream copy" );
		boolean canceled = false;
		
		int totalCopied = 0;
		byte[] buffer = new byte[bufferSize];
		try {
			int len;
			// A single read of 0 ends the copy just like -1 does.
			while ( ( len = in.read(buffer) ) > 0 ) {
				out.write( buffer, 0, len );
				totalCopied += len;
				// Cancel is checked after each chunk is written, so the bytes of that chunk are
				// already in out.
				if ( pl != null && pl.onProgress( totalCopied ) == Feedback.Cancel ) {
					canceled = true;
					break;
				}
			}
		} catch (IOException e) {
			Logb.e( "Copy failed", e );
			throw e;
		} finally {
			t.addSplit( canceled ? "canceled" : "finished" );
			Logb.v.format( "%d bytes copied", totalCopied );
			// On cancel neither stream is closed, and the caller still owns both. After an
			// IOException both are still closed.
			if( !canceled ){
				try {
					in.close();
				} finally {
					// The nested finally closes out even when in.close() throws.
					out.close();
				}
			}
			t.dumpToLog();
		}
	}

	/**
		Returns a runnable task that, when run, will execute a standard copy operation
		from InputStream in to OutputStream out.
		The runnable suppresses any exceptions that may be thrown.
	 */
	public static Runnable createCopyTask( final InputStream in, final OutputStream out ) {
		
		// Only IOException is swallowed; copy has already logged it. Unchecked exceptions still
		// leave run().
		return new Runnable() {

			InputStream _in = in;
			OutputStream _out = out;

			@Override
			public void run() {
				try {
					StreamCopier.copy( _in, _out );
				} catch (IOException e) {
					/* swallowed */
				}
			}
		};
	}

	public interface CopyProgressListener {

		/**
			@param n totalNumBytesCopied
			@return Cancel to stop the copy, Continue otherwise.
		 */
		public Feedback onProgress( int n );
	}
}

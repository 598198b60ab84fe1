/*
 * Runs an external command in a checked working directory and returns its exit code. The
 * constructor sets up a ProcessBuilder; environment() may be changed before execute() starts the
 * process. execute() merges stderr into stdout, copies that output to the caller's log stream on a
 * background thread, optionally feeds stdin, then waits for the exit, joins the thread and closes
 * the process streams.
 */
package com.ibm.maestro.common.utils;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandInvoker {

	private static final String CLASS_NAME = CommandInvoker.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.common.i18n.commonmessages");
	
	private ProcessBuilder	processBuilder;
	private Process process;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public CommandInvoker(List<String> command, File workingDir) {
		// The directory is rejected both when it is missing and when it is a plain file, so the
		// builder only ever gets an existing directory.
		if (!workingDir.exists()) {
			throw new IllegalArgumentException(new StringBuilder().append("directory does not exist: '").append(workingDir).append("'").toString());
		}
		if (!workingDir.isDirectory()) {
			throw new IllegalArgumentException(new StringBuilder().append("expected directory is a file: '").append(workingDir).append("'").toString());
		}

		processBuilder = new ProcessBuilder(command);
		processBuilder.directory(workingDir);
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Map<String, String> environment() {
		// This is the builder's own map, so edits only reach the child if made before execute
		// starts it.
		return processBuilder.environment();
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public int execute(OutputStream log) throws IOException {
		return execute(null, log);
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public int execute(InputStream stdin, OutputStream log) throws IOException {
		if (logger.isLoggable(Level.FINE)) {
			StringBuilder sb = new StringBuilder();
			for (String string : processBuilder.command()) {
				sb.append('"').append(string).append("\" ");
			}
			sb.append(new StringBuilder().append("\nWorking Directory: ").append(processBuilder.directory().getAbsolutePath()).toString());
			
			if (logger.isLoggable(Level.FINER)){
				sb.append("\nEnvironment:");
				for (Map.Entry<String, String> envVar : 
								processBuilder.environment().entrySet()) {
					sb.append("\n\t").append(envVar.getKey()).append(':').append(envVar.getValue());
				}
			}
			logger.logp(Level.FINE, CLASS_NAME, "run", sb.toString());
		}
		
		// With stderr merged into stdout, one reader thread drains all output, and no unread error
		// pipe is left to fill and stall the child.
		processBuilder.redirectErrorStream(true);
		
		process = processBuilder.start();
		// The reader starts before stdin is written, so output keeps draining while input goes in;
		// closeOutput is false, so the caller's log stream is flushed, never closed.
		Thread stdoutThread = runInputStreamProcessor(process.getInputStream(), log, false);
		if (stdin != null) {
			OutputStream os = process.getOutputStream();
			
			int size;
			byte[] data = new byte[8192];
			while ((size = stdin.read(data)) != -1) {
				os.write(data, 0, size);
			}
			// Closing the pipe sends end of input to the child.
			os.close();
		}
		
		try {
			int rc = process.waitFor();
			if (stdoutThread != null) {
				// Joining makes sure every output byte has reached the log before the exit code is
				// returned.
				stdoutThread.join();
			}
			
			// Stream and destroy failures are ignored, since the process has already exited and
			// only cleanup is left.
			if (process != null) {
				try {
					process.getErrorStream().close();
				} catch (Exception e) {}
				try {
					process.getInputStream().close();
				} catch (Exception e) {}
				try {
					process.getOutputStream().close();
				} catch (Exception e) {}
				try {
					process.destroy();
				} catch (Exception e) {}
				process = null;
			}
			return rc;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private Thread runInputStreamProcessor(final InputStream iStream, final OutputStream outputFile, final boolean closeOutput) {
		
		Runnable runnable = new Runnable() {
			@Override
			@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
			public void run() {
				OutputStream os = null;
				try {
					// With a null log stream the output is still read to the end and dropped,
					// which keeps the pipe from filling.
					if (outputFile != null) {
						os = new BufferedOutputStream(outputFile);
					}
					
					int len;
					byte[] buffer = new byte[4096];
					while ((len = iStream.read(buffer)) != -1) {
						if (os != null) {
							os.write(buffer, 0, len);
						}
					}
				} catch (IOException e) {
					// A read failure is logged under a message key with the command, and the
					// thread then ends.
					logger.logp(Level.SEVERE, CLASS_NAME, "readInputStream", "ERROR_EXECUTING_COMMAND", new Object[]{processBuilder.command(), e});
				} finally {
					if (os != null) {
						try {
							if (closeOutput) {
								os.close();
							} else {
								os.flush();
							}
						} catch (IOException e) {}
					}
				}
			}
		};
		
		Thread t = new Thread(runnable, new StringBuilder().append(getClass().getName()).append(" stream processor").toString());
		t.start();
		return t;
	}

	
}

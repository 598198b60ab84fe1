package com.ibm.maestro.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import zero.core.context.GlobalContext;

/**
 * Reads the zip from the raw request body instead of a multipart field. An empty or unreadable
 * body gives a null stream.
 */
public class ZipPersister extends MultiPartPersister {

	public ZipPersister() {

		super();
	}

	@Override
	protected InputStream getInputStream() {

		InputStream requestIn = (InputStream) GlobalContext.zget("/request/input");
		try {
			if (requestIn == null) {
				return null;
			}

			// available() may be 0 before a body is read (chunked), so look at its first byte
			PushbackInputStream in = new PushbackInputStream(requestIn);
			int first = in.read();
			if (first < 0) {
				return null;
			}
			in.unread(first);
			return in;
		} catch (IOException e) {

			// unreadable input is treated as no input
		}

		return null;

	}
}

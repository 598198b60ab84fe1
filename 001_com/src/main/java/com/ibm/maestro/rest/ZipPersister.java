/*
 * MultiPartPersister variant for application/zip or binary bodies: it reads the archive straight
 * from the request input, and returns null when the body is absent, empty or unreadable.
 */
package com.ibm.maestro.rest;

import java.io.IOException;
import java.io.InputStream;

import zero.core.context.GlobalContext;

public class ZipPersister extends MultiPartPersister {

	public ZipPersister() {

		super();
	}

	@Override
	protected InputStream getInputStream() {

		InputStream requestIn = (InputStream) GlobalContext.zget("/request/input");
		try {
			if (requestIn == null || requestIn.available() <= 0) {
				return null;
			}

			return requestIn;
		} catch (IOException e) {

			// unreadable input is treated as no input
		}

		return null;

	}
}

/*
 * Stand-in for the platform's FFDC instrumenter: only its name, used by @InjectedTrace.
 */
package com.ibm.ws.ras.instrument.internal.bci;

public class FFDCMethodAdapter {
	public static final String instrumenterName = "com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter";
}

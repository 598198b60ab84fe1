/*
 * Holds the column names read for each metric, grouped by CPU, memory, disk and network. Each
 * metric has a plain name and a UX_-prefixed alternative for the same value. For memory, total and
 * used have the same column name in both sets, and the UX_ set has no cache entry. PREFIX is a
 * separate string not tied to any one metric.
 */
package com.ibm.maestro.monitor.collector.itmosagent.parser;

public interface ITMOSAgentConstants{

	public static final String PREFIX = "ITMOS";
	
	public static final String CPU_IDLECPU = "IDLECPU";
	public static final String CPU_BUSYCPU =  "BUSYCPU";
	
	public static final String UX_IDLECPU = "UNIXIDLCPU";
	public static final String UX_BUSYCPU =  "CPUBUSY";
	
	
	public static final String MEMORY_MEMTOTAL   = "MEMTOT";
	public static final String MEMORY_MEMUSEDPCT = "MEMUSEDPCT";
	public static final String MEMORY_MEMFREE    = "MEMFREE";
	public static final String MEMORY_MEMCACHE   = "MEMCACHE";
	public static final String MEMORY_MEMUSED    = "MEMUSED";
	
	public static final String UX_MEMORY_MEMTOTAL   = "MEMTOT";
	public static final String UX_MEMORY_MEMUSEDPCT = "RMUSDP";
	public static final String UX_MEMORY_MEMFREE    = "MEMAVAIL";
	public static final String UX_MEMORY_MEMUSED = "MEMUSED";
	
	public static final String DISK_BLKRDSSEC  = "BLKRDSSEC";
	public static final String DISK_BLKWRTNSEC = "BLKWRTNSEC";
	
	public static final String UX_DISK_BLKRDSSEC  = "BREAD";
	public static final String UX_DISK_BLKWRTNSEC = "BWRITE";
	
	public static final String NETWORK_RECBPS   = "RECBPS";
	public static final String NETWORK_TRANSBPS = "TRANSBPS";
	
	public static final String UX_NETWORK_RECBPS   = "INMB";
	public static final String UX_NETWORK_TRANSBPS = "OUTMB";
}

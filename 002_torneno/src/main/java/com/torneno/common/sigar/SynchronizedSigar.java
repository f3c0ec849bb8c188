/*
 * Wraps a single Sigar object so that every SigarProxy call made through one wrapper runs one at a
 * time. Each method takes this wrapper's monitor and forwards its arguments unchanged to the held
 * Sigar, returning its result or letting its SigarException through. The lock belongs to each
 * wrapper object, and SigarLoader builds a new wrapper, with its own Sigar, on every successful
 * getSigarInstance call. So calls through different wrappers are not serialized against each
 * other.
 */
package com.torneno.common.sigar;

import java.util.List;
import java.util.Map;

import org.hyperic.sigar.Cpu;
import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.DirStat;
import org.hyperic.sigar.DirUsage;
import org.hyperic.sigar.DiskUsage;
import org.hyperic.sigar.FileInfo;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemMap;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.MultiProcCpu;
import org.hyperic.sigar.NetConnection;
import org.hyperic.sigar.NetInfo;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.NetRoute;
import org.hyperic.sigar.NetStat;
import org.hyperic.sigar.NfsClientV2;
import org.hyperic.sigar.NfsClientV3;
import org.hyperic.sigar.NfsServerV2;
import org.hyperic.sigar.NfsServerV3;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcCred;
import org.hyperic.sigar.ProcCredName;
import org.hyperic.sigar.ProcExe;
import org.hyperic.sigar.ProcFd;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.ProcStat;
import org.hyperic.sigar.ProcState;
import org.hyperic.sigar.ProcTime;
import org.hyperic.sigar.ResourceLimit;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.Swap;
import org.hyperic.sigar.Tcp;
import org.hyperic.sigar.Uptime;
import org.hyperic.sigar.Who;

/**
 * Implementing SigarProxy lets this class be passed wherever that interface is accepted, while
 * callers still get the per-object locking on every forwarded method.
 */
public class SynchronizedSigar implements SigarProxy {

  /**
   * Assigned once in the constructor and never replaced; every read of it happens inside a
   * synchronized method, so no two threads use it at once through the same wrapper.
   */
  private Sigar sigar;

  /**
   * Protected, so only classes in this package or subclasses can create one. SigarLoader does so
   * both to probe for the native library and to hand out instances. Constructing the Sigar here
   * does not by itself run a native call.
   */
  protected SynchronizedSigar() {
    this.sigar = new Sigar();
  }

  /**
   * Synchronized like the getters, so it waits for any call already running on this wrapper to
   * finish before the Sigar is closed. The wrapper keeps no closed flag, so later calls still go
   * straight to the closed Sigar.
   */
  public synchronized void close() {
    sigar.close();
  }

  /**
   * Every forwarding method follows this pattern: the monitor is held only for the delegate call,
   * and the returned object is used by the caller after the lock has been released.
   */
  @Override
  public synchronized Cpu getCpu() throws SigarException {
    return sigar.getCpu();
  }

  @Override
  public synchronized CpuInfo[] getCpuInfoList() throws SigarException {
    return sigar.getCpuInfoList();
  }

  @Override
  public synchronized Cpu[] getCpuList() throws SigarException {
    return sigar.getCpuList();
  }

  @Override
  public synchronized CpuPerc getCpuPerc() throws SigarException {
    return sigar.getCpuPerc();
  }

  @Override
  public synchronized CpuPerc[] getCpuPercList() throws SigarException {
    return sigar.getCpuPercList();
  }

  /**
   * The directory path goes to Sigar as given; nothing here checks for null or empty strings.
   */
  @Override
  public synchronized DirStat getDirStat(String dir) throws SigarException {
    return sigar.getDirStat(dir);
  }

  @Override
  public synchronized DirUsage getDirUsage(String dir) throws SigarException {
    return sigar.getDirUsage(dir);
  }

  @Override
  public synchronized DiskUsage getDiskUsage(String name) throws SigarException {
    return sigar.getDiskUsage(name);
  }

  @Override
  public synchronized String getFQDN() throws SigarException {
    return sigar.getFQDN();
  }

  @Override
  public synchronized FileInfo getFileInfo(String file) throws SigarException {
    return sigar.getFileInfo(file);
  }

  @Override
  public synchronized FileSystem[] getFileSystemList() throws SigarException {
    return sigar.getFileSystemList();
  }

  @Override
  public synchronized FileSystemMap getFileSystemMap() throws SigarException {
    return sigar.getFileSystemMap();
  }

  @Override
  public synchronized FileSystemUsage getFileSystemUsage(String name) throws SigarException {
    return sigar.getFileSystemUsage(name);
  }

  @Override
  public synchronized FileInfo getLinkInfo(String file) throws SigarException {
    return sigar.getLinkInfo(file);
  }

  /**
   * Returns Sigar's array directly; the wrapper neither copies it nor checks its length.
   */
  @Override
  public synchronized double[] getLoadAverage() throws SigarException {
    return sigar.getLoadAverage();
  }

  /**
   * SigarLoader.initializeSigar calls this on a fresh wrapper as its availability check. If it
   * throws there, sigarAvailable becomes false and getSigarInstance keeps throwing
   * SigarUnavailableException until resetSigar is called.
   */
  @Override
  public synchronized Mem getMem() throws SigarException {
    return sigar.getMem();
  }

  @Override
  public synchronized FileSystemUsage getMountedFileSystemUsage(String name) throws SigarException {
    return sigar.getMountedFileSystemUsage(name);
  }

  /**
   * The query string is passed through untouched, so parsing and matching of the query are left
   * entirely to Sigar. The same holds for every String query overload below.
   */
  @Override
  public synchronized MultiProcCpu getMultiProcCpu(String query) throws SigarException {
    return sigar.getMultiProcCpu(query);
  }

  @Override
  public synchronized ProcMem getMultiProcMem(String query) throws SigarException {
    return sigar.getMultiProcMem(query);
  }

  /**
   * The flags value goes to Sigar unchanged; this wrapper does not validate which bits are set.
   */
  @Override
  public synchronized NetConnection[] getNetConnectionList(int flags) throws SigarException {
    return sigar.getNetConnectionList(flags);
  }

  @Override
  public synchronized NetInfo getNetInfo() throws SigarException {
    return sigar.getNetInfo();
  }

  @Override
  public synchronized NetInterfaceConfig getNetInterfaceConfig() throws SigarException {
    return sigar.getNetInterfaceConfig();
  }

  @Override
  public synchronized NetInterfaceConfig getNetInterfaceConfig(String name) throws SigarException {
    return sigar.getNetInterfaceConfig(name);
  }

  @Override
  public synchronized String[] getNetInterfaceList() throws SigarException {
    return sigar.getNetInterfaceList();
  }

  @Override
  public synchronized NetInterfaceStat getNetInterfaceStat(String name) throws SigarException {
    return sigar.getNetInterfaceStat(name);
  }

  @Override
  public synchronized String getNetListenAddress(long port) throws SigarException {
    return sigar.getNetListenAddress(port);
  }

  @Override
  public synchronized String getNetListenAddress(String destination) throws SigarException {
    return sigar.getNetListenAddress(destination);
  }

  @Override
  public synchronized NetRoute[] getNetRouteList() throws SigarException {
    return sigar.getNetRouteList();
  }

  /**
   * Unlike most methods here, this one declares no SigarException, matching the checked exceptions
   * of the delegate call it forwards.
   */
  @Override
  public synchronized String getNetServicesName(int protocol, long port) {
    return sigar.getNetServicesName(protocol, port);
  }

  @Override
  public synchronized NetStat getNetStat() throws SigarException {
    return sigar.getNetStat();
  }

  @Override
  public synchronized NfsClientV2 getNfsClientV2() throws SigarException {
    return sigar.getNfsClientV2();
  }

  @Override
  public synchronized NfsClientV3 getNfsClientV3() throws SigarException {
    return sigar.getNfsClientV3();
  }

  @Override
  public synchronized NfsServerV2 getNfsServerV2() throws SigarException {
    return sigar.getNfsServerV2();
  }

  @Override
  public synchronized NfsServerV3 getNfsServerV3() throws SigarException {
    return sigar.getNfsServerV3();
  }

  /**
   * Declares no checked exception, so callers need no try block for it, but the synchronized lock
   * is still taken.
   */
  @Override
  public synchronized long getPid() {
    return sigar.getPid();
  }

  /**
   * The long pid and String query overloads take the same lock and differ only in which Sigar
   * overload receives the argument.
   */
  @Override
  public synchronized String[] getProcArgs(long pid) throws SigarException {
    return sigar.getProcArgs(pid);
  }

  @Override
  public synchronized String[] getProcArgs(String query) throws SigarException {
    return sigar.getProcArgs(query);
  }

  @Override
  public synchronized ProcCpu getProcCpu(long pid) throws SigarException {
    return sigar.getProcCpu(pid);
  }

  @Override
  public synchronized ProcCpu getProcCpu(String query) throws SigarException {
    return sigar.getProcCpu(query);
  }

  @Override
  public synchronized ProcCred getProcCred(long pid) throws SigarException {
    return sigar.getProcCred(pid);
  }

  @Override
  public synchronized ProcCred getProcCred(String query) throws SigarException {
    return sigar.getProcCred(query);
  }

  @Override
  public synchronized ProcCredName getProcCredName(long pid) throws SigarException {
    return sigar.getProcCredName(pid);
  }

  @Override
  public synchronized ProcCredName getProcCredName(String query) throws SigarException {
    return sigar.getProcCredName(query);
  }

  /**
   * The raw Map from Sigar is returned as received; the annotation only silences the compiler's
   * raw-type warning for this return type.
   */
  @SuppressWarnings("rawtypes")
  @Override
  public synchronized Map getProcEnv(long pid) throws SigarException {
    return sigar.getProcEnv(pid);
  }

  @SuppressWarnings("rawtypes")
  @Override
  public synchronized Map getProcEnv(String query) throws SigarException {
    return sigar.getProcEnv(query);
  }

  /**
   * Looks up one environment entry by key for the given process instead of returning the whole
   * map, still under the wrapper's lock.
   */
  @Override
  public synchronized String getProcEnv(long pid, String key) throws SigarException {
    return sigar.getProcEnv(pid, key);
  }

  @Override
  public synchronized String getProcEnv(String query, String key) throws SigarException {
    return sigar.getProcEnv(query, key);
  }

  @Override
  public synchronized ProcExe getProcExe(long pid) throws SigarException {
    return sigar.getProcExe(pid);
  }

  @Override
  public synchronized ProcExe getProcExe(String query) throws SigarException {
    return sigar.getProcExe(query);
  }

  @Override
  public synchronized ProcFd getProcFd(long pid) throws SigarException {
    return sigar.getProcFd(pid);
  }

  @Override
  public synchronized ProcFd getProcFd(String query) throws SigarException {
    return sigar.getProcFd(query);
  }

  @Override
  public synchronized long[] getProcList() throws SigarException {
    return sigar.getProcList();
  }

  @Override
  public synchronized ProcMem getProcMem(long pid) throws SigarException {
    return sigar.getProcMem(pid);
  }

  @Override
  public synchronized ProcMem getProcMem(String query) throws SigarException {
    return sigar.getProcMem(query);
  }

  /**
   * As with getProcEnv, the raw List is returned unchanged and the annotation only quiets the
   * raw-type warning.
   */
  @SuppressWarnings("rawtypes")
  @Override
  public synchronized List getProcModules(long pid) throws SigarException {
    return sigar.getProcModules(pid);
  }

  @SuppressWarnings("rawtypes")
  @Override
  public synchronized List getProcModules(String query) throws SigarException {
    return sigar.getProcModules(query);
  }

  /**
   * Both the numeric and the String form of protocol and port are forwarded without conversion, so
   * any parsing of the String form happens inside Sigar.
   */
  @Override
  public synchronized long getProcPort(int protocol, long port) throws SigarException {
    return sigar.getProcPort(protocol, port);
  }

  @Override
  public synchronized long getProcPort(String protocol, String port) throws SigarException {
    return sigar.getProcPort(protocol, port);
  }

  @Override
  public synchronized ProcStat getProcStat() throws SigarException {
    return sigar.getProcStat();
  }

  @Override
  public synchronized ProcState getProcState(long pid) throws SigarException {
    return sigar.getProcState(pid);
  }

  @Override
  public synchronized ProcState getProcState(String query) throws SigarException {
    return sigar.getProcState(query);
  }

  @Override
  public synchronized ProcTime getProcTime(long pid) throws SigarException {
    return sigar.getProcTime(pid);
  }

  @Override
  public synchronized ProcTime getProcTime(String query) throws SigarException {
    return sigar.getProcTime(query);
  }

  @Override
  public synchronized ResourceLimit getResourceLimit() throws SigarException {
    return sigar.getResourceLimit();
  }

  /**
   * The service name is forwarded as given; Sigar decides what a missing service yields.
   */
  @Override
  public synchronized long getServicePid(String name) throws SigarException {
    return sigar.getServicePid(name);
  }

  @Override
  public synchronized Swap getSwap() throws SigarException {
    return sigar.getSwap();
  }

  @Override
  public synchronized Tcp getTcp() throws SigarException {
    return sigar.getTcp();
  }

  @Override
  public synchronized Uptime getUptime() throws SigarException {
    return sigar.getUptime();
  }

  /**
   * Last forwarded call; like the rest it holds the lock only until Sigar returns the array.
   */
  @Override
  public synchronized Who[] getWhoList() throws SigarException {
    return sigar.getWhoList();
  }
}

/*
 * Thread whose run totals call times under CallSiteProfile.ROOT, then prints that tree to standard
 * output starting at depth 0.
 */
package com.obnefen.p4.runtime;

public class ReportDumpThread extends Thread {
  private final ProfilerImpl profiler;
  
  public ReportDumpThread(ProfilerImpl profiler) {
    this.profiler = profiler;
  }
  
  public void run() {
    CallSiteProfile.ROOT.updateTotalTime();
    CallSiteProfile.ROOT.dump(System.out, 0);
  }
}

/*
 * A background thread that waits half a second, then pushes a formatted label and counts to the
 * query panel once a second until halt or finish sets the finished flag. Labels may hold
 * placeholders such as {t}, {et}, {cv} or {cmv}, which formatLabel replaces with durations,
 * counts, byte sizes or data rates. The constructor starts the thread itself, so the factory
 * methods only override getCount or getBaseTotal to read live values from a progress stream.
 * finish is synchronized with the update step in run, which keeps a final message from being
 * overwritten.
 */
package com.britelin.gui;

import com.britelin.util.TextUtils;
import com.britelin.util.io.ProgressFileOutput;
import com.britelin.util.io.ProgressFileStream;

class ProgressUpdater extends Thread {
  public ProgressUpdater(WorkbenchFrame wb, String label, long count, long baseTotal){
    this.sink = wb.queryPanel;
    this.label = label;
    this.baseCount = count;
    this.baseTotal = baseTotal;
    startTime = System.currentTimeMillis();
    start();
  }
  /**
   * Each placeholder is replaced only at its first occurrence. {t} uses elapsedMillis, which stays
   * 1 until finish sets it, while {et} measures the time since start.
   */
  private String formatLabel(String pattern){
    if(pattern.indexOf('{')<0)return pattern;

    int t = pattern.indexOf("{t}");
    if(t>=0){
      pattern = TextUtils.replaceAt(pattern,"{t}",FormatUtil.formatDuration(elapsedMillis),t);
    }
    t = pattern.indexOf("{et}");
    if(t>=0){
      pattern = TextUtils.replaceAt(pattern,"{et}",FormatUtil.formatDuration(System.currentTimeMillis()-startTime),t);
    }
    t = pattern.indexOf("{cv}");
    if(t>=0){
      pattern = TextUtils.replaceAt(pattern,"{cv}",FormatUtil.formatCount(getCount(),""),t);
    }
    t = pattern.indexOf("{cmv}");
    if(t>=0){
      pattern = TextUtils.replaceAt(pattern,"{cmv}",FormatUtil.formatBytes(getCount()),t);
    }
    t = pattern.indexOf("{mv/et}");
    if(t>=0){
      // Adding 1 to the elapsed time avoids dividing by zero; 5,000,000 bytes after 2,499 ms gives
      // 5,000,000*1000/2,500 = 2,000,000/sec.
      long dataRate = (getBaseTotal()*1000)/(1+System.currentTimeMillis()-startTime);
      pattern = TextUtils.replaceAt(pattern,"{mv/et}",FormatUtil.formatCount(dataRate,"")+"/sec",t);
    }
    t = pattern.indexOf("{mmv/et}");
    if(t>=0){
      long dataRate = (getBaseTotal()*1000)/(1+System.currentTimeMillis()-startTime);
      pattern = TextUtils.replaceAt(pattern,"{mmv/et}",FormatUtil.formatBytes(dataRate)+"/sec",t);
    }
    t = pattern.indexOf("{mv/t}");
    if(t>=0){
      // elapsedMillis starts at 1 and finish sets it to the elapsed time plus one, so the divisor
      // is never zero.
      long dataRate = (getBaseTotal()*1000)/elapsedMillis;
      pattern = TextUtils.replaceAt(pattern,"{mv/t}",FormatUtil.formatCount(dataRate,"")+"/sec",t);
    }
    t = pattern.indexOf("{mmv/t}");
    if(t>=0){
      long dataRate = (getBaseTotal()*1000)/elapsedMillis;
      pattern = TextUtils.replaceAt(pattern,"{mmv/t}",FormatUtil.formatBytes(dataRate)+"/sec",t);
    }
    return pattern;
  }
  public void run(){
    // An operation that finishes within this first 500 ms never shows intermediate progress.
    while(System.currentTimeMillis()-startTime < 500){
      try{ Thread.sleep(100);}catch(Exception e){}
    }
    while(!finished){
      // Checked again under the lock that finish holds, so a late update never covers its message.
      synchronized(this){
        if(!finished) sink.showProgress(formatLabel(label), getCount(), getBaseCount(), getBaseTotal());
      }
      sink.repaintStatus();
      try{ Thread.sleep(1000);}catch(Exception e){}
    }
  }
  public String getLabel(){
    return label;
  }
  public void setLabel(String label){
    this.label = label;
  }
  public long getCount(){
    return count;
  }
  public void setCount(long count){
    this.count = count;
  }
  public long getBaseCount(){
    return baseCount;
  }
  public void setBaseCount(long val){
    baseCount = val;
  }
  public long getBaseTotal(){
    return baseTotal;
  }
  public void setBaseTotal(long val){
    baseTotal = val;
  }
  public void halt(){
    finished = true;
  }
  public synchronized long finish(boolean ok, String msg){
    finished = true;
    // The extra millisecond keeps the rate placeholders from dividing by zero; the return value
    // subtracts it again.
    elapsedMillis = System.currentTimeMillis()-startTime+1;
    if(msg==null) msg="";
    else
      msg = formatLabel(msg);
    if(ok)
      sink.showDone(msg);
    else
      sink.showError(msg);
    return elapsedMillis-1;
  }

  static ProgressUpdater createReaderUpdater(WorkbenchFrame wb, String label, long baseTotal, final ProgressFileStream stream){
    return new ProgressUpdater(wb,label,0, baseTotal){
      public long getCount(){
        return stream.getCount();
      }
    };
  }
  static ProgressUpdater createWriterUpdater(WorkbenchFrame wb, String label, final ProgressFileOutput stream){
    return new ProgressUpdater(wb,label,0, 0){
      public long getCount(){
        return stream.getCount();
      }
      // A writer has no known total, so the rate placeholders use the bytes written so far.
      public long getBaseTotal(){
        return getCount();
      }
    };
  }
  static ProgressUpdater createUpdater(WorkbenchFrame wb, String label){
    return new ProgressUpdater(wb,label,0, 0);
  }

  QueryPanel sink;
  String label;
  long count, baseCount, baseTotal, startTime, elapsedMillis=1;
  volatile boolean finished;
}

/*
 * Runs tasks on a small pool of low-priority daemon threads plus one timer thread. execute hands a
 * task to an idle pooled worker or, when none is idle, to a new thread; after its task a worker
 * rejoins the pool if there is room and ends otherwise. The timer thread keeps a single slot:
 * executeAfter replaces any pending task and its due time, and cancel clears it. Exceptions from
 * tasks are printed, and the thread keeps looping.
 */
package com.britelin.gui;

public class WorkerThread extends Thread {
  private WorkerThread(Runnable operation){
    this();
    task = operation;
    start();
  }
  private WorkerThread(){
    setPriority(Thread.NORM_PRIORITY-1);
    setDaemon(true);
  }
  public synchronized void assign(Runnable operation){
    task = operation;
    notify();
  }
  public void run() {
    while (!retired) {
      try {
      synchronized(this) {
        // The timer waits for a scheduled task, then polls every 10 ms until its due time; an
        // executeAfter during that wait moves the time and replaces the task.
        if(this==timerWorker){
          running = null;
          while(schedule==null){
            try{
              wait();
            }catch(Exception e){}
          }
          while(System.currentTimeMillis()<scheduleTime){
            try{
              wait(10);
            }catch(Exception e){}
          }
          running = schedule;
          schedule = null;
        }else{
          while(task==null){
            try{
              wait();
            }catch(Exception e){}
          }
        }
      }
      if(this==timerWorker){
        // running is null when cancel cleared the slot while the timer waited out the delay.
        if(running!=null)
          running.run();
      }else{
        try{
          task.run();
        }finally{
          // Clearing task before rejoining the pool lets the wait loop see the next assign.
          task = null;
          synchronized(workers){
            // A finished worker returns to the pool only if the pool has room; otherwise its thread
            // ends.
            if(numWorkers < workers.length)
              workers[numWorkers++] = this;
            else
              retired = true;
          }
        }
      }
      } catch (ThreadDeath death) {
        throw death;
      }catch(Throwable e){
        System.err.println("Exception in Worker:");

        e.printStackTrace(System.err);
      }
    }
  }
  public static void execute(Runnable operation) {
    synchronized (workers) {
      // With no idle worker a fresh thread starts, so the number of concurrent tasks is not capped
      // at the pool size.
      if (numWorkers == 0) {
        new WorkerThread(operation);
      } else {
        workers[--numWorkers].assign(operation);
      }
    }
  }
  public static void schedule(Runnable operation) {
    executeAfter(operation, 0);
  }
  public static void cancel(){
    synchronized(timerWorker){
      schedule = null;
    }
  }
  public static void executeAfter(Runnable operation, int delay) {
    synchronized (timerWorker) {
      schedule = operation;
      scheduleTime = System.currentTimeMillis()+delay;
      // A timer thread that is running a task is not waiting, so it only needs a wake-up while
      // running is null.
      if(running==null)
        timerWorker.notify();
    }
  }
  Runnable task = null;
  private boolean retired;
  private static final int NUM_WORKERS = 4;
  private static WorkerThread[] workers = new WorkerThread[NUM_WORKERS];
  /**
   * Count of idle workers; entries below this index are idle, and every pooled thread starts out
   * idle.
   */
  private static int numWorkers = NUM_WORKERS;
  private static Runnable schedule, running;
  private static long scheduleTime;
  private static final WorkerThread timerWorker;
  static{
    timerWorker = new WorkerThread();
    timerWorker.start();
    for (int i=0; i<workers.length; i++){
      (workers[i] = new WorkerThread()).start();
    }
  }
}

/*
 * Appends log messages to dir/log.log and rotates that file by day. init opens the writer and
 * registers close with X.onStop. It gives an XSchedule a flush delayed by a second, plus a cleanup
 * delayed by an hour, or by a second in test mode. The first line of log.log holds the date the
 * file was started. log compares that date with today under lockLog, and when they differ it
 * renames the file to <date>.log and opens a fresh one.
 */
package org.fenvelio.xcommon.system;

import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.concurrent.XSchedule;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.file.XText;
import org.fenvelio.xcommon.file.XTextWriter;
import org.fenvelio.xcommon.struct.XStr;

public final class XLog implements AutoCloseable {
  @Getter
  @lombok.Builder
  public static final class Param {
    String dir;
    Boolean isTest;
  }
  void init(@NonNull Param param) {
    this.dir = param.dir;
    this.isTest = param.isTest;
    if (dir == null) this.dir = "";
    this.dir = XFile.abspath(dir);
    if (isTest == null) this.isTest = false;

    // -- XSchedule
    this.path = dir + "/log.log";
    this.schedule = new XSchedule();
    this.schedule.delay(XTime.MS_SEC, this::flush);
    long msClean = XTime.MS_HR;
    if (isTest) msClean = XTime.MS_SEC;
    this.clean();
    this.schedule.delay(msClean, this::clean);

    // -- Writer
    XFile.mkdir(dir);
    this.lockLog = new Object();
    this.initWriter();

    // -- Stop
    X.onStop(this::close);
  }
  public XLog(@NonNull Param param) {
    init(param);
  }
  public XLog(@NonNull String dir) {
    init(Param.builder().dir(dir).build());
  }
  
  @Getter
  String dir;
  Boolean isTest;
  String path;
  String date;
  Object lockLog;
  XTextWriter writer;
  XSchedule schedule;

  String date() {
    return XTime.date();
  }
  /**
   * An existing file keeps the date already at its top, so a restart on a later day still rotates
   * it; only an empty file gets today's date.
   */
  void initWriter() {
    writer = new XTextWriter(path, "a");
    date = XText.first(path);
    if (XStr.isEmpty(date)) {
      date = this.date();
      writer.line(date);
    }
    writer.line("\n---------------------------------\n");
    writer.line(XTime.time());
  }
  void closeWriter() {
    if (writer != null) {
      writer.close();
    }
  }
  /**
   * The candidates are files named <yyyy-MM-dd>.log other than the live file, and one older than
   * 14 days (14 × MS_DAY ms) is deleted. A name that fails to parse as a date is skipped by
   * matching the ParseException message, and any other error propagates.
   */
  void clean() {
    Long timeCur = XTime.ms();
    if (!XFile.isdir(dir)) return;
    XFile.ls(dir).forEach(name -> {
      String path = dir + "/" + name;
      if (path.equals(this.path)) return;
      if (!name.endsWith(".log")) return;
      String nameNoExt = name.substring(0, name.length() - 4);
      Long time = null;
      try {
        time = XTime.fromStrMs(nameNoExt, "yyyy-MM-dd");
      } catch (XError e) {
        if (e.getMessage()
          .startsWith("java.text.ParseException: Unparseable date:")
        ) {
          if (isTest) X.console("Log not mine " + path);
          return;
        }
        throw e;
      }
      if (timeCur - time > 14L * XTime.MS_DAY) {
        if (isTest) X.console("Log remove " + path);
        XFile.rm(path);
      }
    });
  }
  /**
   * A scheduled flush can race close, so the Stream closed error is ignored here and any other
   * error is rethrown.
   */
  void flush() {
    if (this.writer == null) return;
    try {
      this.writer.flush();
    } catch (XError e) {
      if (e.getMessage().equals("java.io.IOException: Stream closed")) return;
      throw e;
    }
  }
  public void log(Object object) {
    this.log(object, new XTrace(1));
  }
  /**
   * The writer is closed before mv, so the old file is finished before it takes its dated name;
   * initWriter then reopens log.log at the same path.
   */
  public void log(Object object, @NonNull XTrace trace) {
    synchronized (lockLog) {
      String message = X.buildLog(object, trace);
      if (!this.date().equals(date)) {
        this.closeWriter();
        XFile.mv(path, dir + "/" + date + ".log");
        this.initWriter();
      }
      writer.line(message);
    }
  }

  @Override
  public void close() {
    schedule.close();
    this.closeWriter();
  }

}

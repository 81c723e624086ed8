/*
 * Drives a ci.sh script in one directory: each action becomes a single shell command line, and the
 * command's output is either passed line by line to the log or parsed as a number. A Process
 * starts the script and is kept in a shared queue until its close kills it. close() kills any that
 * are still in the queue, and init registers close with X.onStop. prometheusAlert is optional: it
 * registers gauges, samples the cpu, ram, read and write readings into max accumulators, and
 * publishes maxima, current values and fixed alert thresholds from two scheduled tasks.
 */
package org.fenvelio.xcommon.system;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.LongAccumulator;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.concurrent.XSchedule;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.struct.XSeq;
import org.fenvelio.xcommon.system.XPrometheus.Gauge.Metric;
import org.fenvelio.xcommon.system.XPrometheus.Profile;
import org.fenvelio.xcommon.system.XShell.Result;

public final class XCi implements AutoCloseable {
	@NonNull String dir; 
	@NonNull XLog log;
	@NonNull Boolean isTest;
	
	Queue<Process> lsProcess; 
	
	/**
	 * Alert thresholds read from config, each 0 when its key is absent; they are published once as
	 * gauges and are otherwise only readable through the getters.
	 */
	Long cpuMaxAlert;
	Long ramMaxAlert;
	Long readMaxAlert;
	Long writeMaxAlert;
	Long diskAlert;
		
	/**
	 * These are set only by prometheusAlert and stay null until then, which is why close tests
	 * schedule and profile before closing them.
	 */
	transient Profile profile;
	transient LongAccumulator accCpuMax;
	transient LongAccumulator accRamMax;
	transient LongAccumulator accReadMax;
	transient LongAccumulator accWriteMax;
	transient Metric metricCpu;
	transient Metric metricRam;
	transient Metric metricRead;
	transient Metric metricWrite;
	transient Metric metricDisk;
	transient Metric metricCpuMax;
	transient Metric metricRamMax;
	transient Metric metricReadMax;
	transient Metric metricWriteMax;
	transient Metric metricCpuMaxAlert;
	transient Metric metricRamMaxAlert;
	transient Metric metricReadMaxAlert;
	transient Metric metricWriteMaxAlert;
	transient Metric metricDiskAlert;
	transient XSchedule schedule;

	/**
	 * Both constructors go through here, so the same defaults apply: a null dir becomes "" before
	 * abspath, a null log becomes X.log and a null isTest becomes false. Registering close with
	 * X.onStop means any started Process is killed at shutdown, even if the caller never closes
	 * this object.
	 */
	void init(@NonNull Param param) {
		dir = param.dir;
		log = param.log;
		isTest = param.isTest;
		
		if (dir == null) { dir = ""; }
		dir = XFile.abspath(dir);
		
		if (log == null) { log = X.log; }
		if (isTest == null) { isTest = false; }
		
		this.lsProcess = new LinkedBlockingQueue<>();
		X.onStop(this::close);
	}
	
	public XCi(@NonNull Param param) {
		init(param);
	}
	
	public XCi(@NonNull String dir) {
		init(Param.builder().dir(dir).build());
	}
	
	Result shellLog(@NonNull XTrace trace, @NonNull String... arrCommand) {
		return XShell.runLine(arrCommand, l -> { log.log(l, trace); });
	}
	
	/**
	 * Joins all actions into one command string, so "build publish" and ("build", "publish") give
	 * the same line; for dir /srv/app the single element is /srv/app/ci.sh build publish.
	 */
	String[] buildArrCommand(@NonNull String... arrAction) {
		return XSeq.newArr(dir + "/ci.sh " + String.join(" ", arrAction));
	}
	
	Result runLog(@NonNull XTrace trace, @NonNull String... arrAction) {
		return shellLog(trace, buildArrCommand(arrAction));
	}
	
	Result runLog(@NonNull String... arrAction) {
		return runLog(new XTrace(2), arrAction);
	}
	
	/**
	 * Runs without logging, calls check() on the Result and converts the whole output text with
	 * XClas.toLong; prometheusAlert still guards each metric reading with get0IfNull.
	 */
	Long getLong(String... arrAction) {
		Long data = XClas.toLong(XShell.run(buildArrCommand(arrAction)).check().getOutput());
		if (isTest) {
			X.console(data, new XTrace(2));
		}
		return data;
	}
	
	/**
	 * Does not go through ci.sh: the shell gets two strings, the first passed as it stands and the
	 * second naming the template and this directory.
	 */
	public Result template(@NonNull String name) {
		return shellLog(new XTrace(1), "$IMPORT_DASH", 
				String.format("xtemplate %s %s", name, dir));
	}
	
	public Result build() {
		return runLog("build");
	}
	
	public Result publish() {
		return runLog("publish");
	}
	
	public Result buildPublish() {
		return runLog("build publish");
	}
	
	public Result run() {
		return runLog("run");
	}
	
	Result kill(XTrace trace) {
		return runLog(trace, "kill");
	}
	
	public Result kill() {
		return kill(new XTrace(1));
	}
	
	Result start(XTrace trace) {
		return runLog(trace, "start");
	}
	
	public Result start() {
		return start(new XTrace(1));
	}
	
	public Result killStart() {
		return runLog("kill start");
	}
	
	public Result info() {
		return runLog("info");
	}
	
	public Long pid() {
		return getLong("pid");
	}
	
	public Long cpu() {
		return getLong("cpu");
	}
	
	public Long ram() {
		return getLong("ram");
	}
	
	public Long read() {
		return getLong("read");
	}
	
	public Long write() {
		return getLong("write");
	}
	
	public Long disk() {
		return getLong("disk");
	}
	
	public Result rmlog() {
		return runLog("rmlog");
	}
	
	public Result rmtmp() {
		return runLog("rmtmp");
	}
	
	/**
	 * The constructor runs start right away; closing the returned object runs kill.
	 */
	public Process process() {
		return new Process();
	}

	/**
	 * LongAccumulator.accumulate takes a primitive long, and unboxing a null Long there would
	 * throw NullPointerException.
	 */
	long get0IfNull(Long value) {
		if (value == null) { return 0; }
		return value;
	}

	/**
	 * The config name must begin with xci_, and its section may hold only the five alert keys,
	 * each of them optional. The slower task, on XTime.MS_MIN or 3 seconds in test mode, publishes
	 * each maximum with getThenReset, so every window starts again from 0, and then publishes a
	 * fresh current reading. Example: cpu samples 20, 75 and 40 in one window publish cpu_max 75.
	 */
	public void prometheusAlert(@NonNull XConfig config) {
		String name = config.checkNamePrefix("xci_");
		config.checkKeyValid("cpu_max_alert", "ram_max_alert",
				"read_max_alert", "write_max_alert", "disk_alert");

		cpuMaxAlert = config.getLong("cpu_max_alert", 0L);
		ramMaxAlert = config.getLong("ram_max_alert", 0L);
		readMaxAlert = config.getLong("read_max_alert", 0L);
		writeMaxAlert = config.getLong("write_max_alert", 0L);
		diskAlert = config.getLong("disk_alert", 0L);
		
		// With identity 0, an empty window, or one whose readings were all null, publishes 0.
		accCpuMax = new LongAccumulator(Long::max, 0L);
		accRamMax = new LongAccumulator(Long::max, 0L);
		accReadMax = new LongAccumulator(Long::max, 0L);
		accWriteMax = new LongAccumulator(Long::max, 0L);
		
		profile = X.prometheus.profile(name);
		metricCpu = profile.register("cpu");
		metricRam = profile.register("ram");
		metricRead = profile.register("read");
		metricWrite = profile.register("write");
		metricDisk = profile.register("disk");
		
		metricCpuMax = profile.register("cpu_max");
		metricRamMax = profile.register("ram_max");
		metricReadMax = profile.register("read_max");
		metricWriteMax = profile.register("write_max");
		
		metricCpuMaxAlert = profile.register("cpu_max_alert");
		metricRamMaxAlert = profile.register("ram_max_alert");
		metricReadMaxAlert = profile.register("read_max_alert");
		metricWriteMaxAlert = profile.register("write_max_alert");
		metricDiskAlert = profile.register("disk_alert");
			
		metricCpuMaxAlert.set(cpuMaxAlert);
		metricRamMaxAlert.set(ramMaxAlert);
		metricReadMaxAlert.set(readMaxAlert);
		metricWriteMaxAlert.set(writeMaxAlert);
		metricDiskAlert.set(diskAlert);
		
		schedule = new XSchedule();
		// sample every second to track the maximum
		schedule.delay(XTime.MS_SEC, () -> {
			accCpuMax.accumulate(get0IfNull(cpu()));
			accRamMax.accumulate(get0IfNull(ram()));
			accReadMax.accumulate(get0IfNull(read()));
			accWriteMax.accumulate(get0IfNull(write()));
		});
		long msMin = XTime.MS_MIN;
		if (isTest) { msMin = 3L * XTime.MS_SEC; }
		schedule.delay(msMin, () -> {
			metricCpuMax.set(accCpuMax.getThenReset());
			metricRamMax.set(accRamMax.getThenReset());
			metricReadMax.set(accReadMax.getThenReset());
			metricWriteMax.set(accWriteMax.getThenReset());

			metricCpu.set(get0IfNull(cpu()));
			metricRam.set(get0IfNull(ram()));
			metricRead.set(get0IfNull(read()));
			metricWrite.set(get0IfNull(write()));
			metricDisk.set(get0IfNull(disk()));

			if (isTest) {
				X.console();
				
				X.console("Current");
				X.console(metricCpu);
				X.console(metricRam);
				X.console(metricRead);
				X.console(metricWrite);
				X.console(metricDisk);
				
				X.console("Maximum");
				X.console(metricCpuMax);
				X.console(metricRamMax);
				X.console(metricReadMax);
				X.console(metricWriteMax);
				
				X.console("Alert");
				X.console(metricCpuMaxAlert);
				X.console(metricRamMaxAlert);
				X.console(metricReadMaxAlert);
				X.console(metricWriteMaxAlert);
				X.console(metricDiskAlert);
			}
		});
	}
	
	/**
	 * Loads the section xci_<name> through XConfig's constructor, which throws when that section
	 * is absent.
	 */
	public void prometheusAlert(@NonNull String name) {
		prometheusAlert(new XConfig("xci_" + name));
	}
	
	/**
	 * Uses an empty config, so every threshold is 0; the xci_ prefix is added here so
	 * checkNamePrefix passes.
	 */
	public void prometheus(@NonNull String name) {
		prometheusAlert(new XConfig()
				.setName("xci_" + name));
	}
	
	@Override
	public void close() {
		XTrace trace = new XTrace(1);
		// lsProcess is a java.util.concurrent queue with a weakly consistent iterator, so each
		// Process removing itself during this forEach does not throw
		// ConcurrentModificationException.
		lsProcess.forEach(p -> p.close(trace));
		
		if (schedule != null) { schedule.close(); }
		if (profile != null) { profile.close(); }
	}
	
	public String getDir() { return dir; }
	public XLog getLog() { return log; }
	public Boolean getIsTest() { return isTest; }
	public Long getCpuMaxAlert() { return cpuMaxAlert; }
	public Long getRamMaxAlert() { return ramMaxAlert; }
	public Long getReadMaxAlert() { return readMaxAlert; }
	public Long getWriteMaxAlert() { return writeMaxAlert; }
	public Long getDiskAlert() { return diskAlert; }
	
	public final class Process implements AutoCloseable {
		Process() {
			// The object is added to lsProcess only after check() returns on the start result.
			start(new XTrace(2)).check();
			lsProcess.add(this);
		}
		
		void close(@NonNull XTrace trace) {
			kill(trace).check();
			lsProcess.remove(this);
		}
		
		@Override
		public void close() {
			this.close(new XTrace(1));
		}
	}

	/**
	* dir: Directory containing ci.sh
	*/
	@Getter
	@Builder
	public static final class Param {
		String dir;
		XLog log;
		Boolean isTest;
	}
}

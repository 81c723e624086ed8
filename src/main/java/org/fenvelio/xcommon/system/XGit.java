/*
 * Drives the git command-line client through the shell in one working directory. Each public
 * operation hands one or more git commands to buildArrCommand, which prefixes an export of
 * GIT_SSH_COMMAND and a cd into dir and chains the git commands with &&. runLog then streams
 * output to the XLog, while run collects it for the query methods. init(Param) runs from every
 * constructor: it resolves dir to an absolute path, picks the default log and tightens the key
 * file's permissions.
 */
package org.fenvelio.xcommon.system;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.struct.XSeq;

@Getter
public final class XGit {

  @Getter
  @lombok.Builder
  public static final class Param {
    String dir;
    XLog log;
    String pathKey;
  }
  /**
   * The constructor taking dir and pathKey sets no log, so X.log is filled in here. The chmod 600
   * matters because ssh refuses a private key file that others can read.
   */
  void init(@NonNull Param param) {
    this.dir = param.dir;
    this.log = param.log;
    this.pathKey = param.pathKey;
    if (dir == null) this.dir = "";
    this.dir = XFile.abspath(dir);
    if (log == null) this.log = X.log;
    if (pathKey != null) {
      this.pathKey = XFile.abspath(pathKey);
      XTrace trace = new XTrace(1);
      XShell.runLine("chmod 600 " + quote(pathKey), l -> log.log(l, trace));
    }
  }
  public XGit(@NonNull Param param) {
    init(param);
  }
  public XGit(@NonNull String dir) {
    init(Param.builder().dir(dir).log(X.log).build());
  }
  public XGit(@NonNull String dir, @NonNull String pathKey) {
    init(Param.builder().dir(dir).pathKey(pathKey).build());
  }

  String dir;
  String pathKey;
  XLog log;

  /**
   * Wraps a value in single quotes for a POSIX shell, closing and reopening the quoting around
   * each embedded quote, so it's becomes 'it'\''s'.
   */
  private static String quote(@NonNull String value) {
    return "'" + value.replace("'", "'\\''") + "'";
  }
  XShell.Result shellLog(XTrace trace, @NonNull String... arrCommand) {
    return XShell.runLine(arrCommand, l -> log.log(l, trace));
  }
  /**
   * Joining with && stops the chain at the first failing command. The SSH options keep host keys
   * in tmp/known_hosts and accept a host the first time it is seen. When a key is set,
   * IdentitiesOnly makes ssh offer only that file. For example, pull() with no branch passes git
   * fetch && git pull as the last element.
   */
  String[] buildArrCommand(@NonNull String... arrCommand) {
    // cmd
    String command = String.join(" && ", arrCommand);
    // sshCommand
    final String pathKnownHost = XFile.abspath("tmp/known_hosts");
    XFile.mkdir(XFile.dirname(pathKnownHost));
    String commandSsh = String.format("ssh -o UserKnownHostsFile=%s -o StrictHostKeyChecking=accept-new", pathKnownHost);
    if (pathKey != null) {
      commandSsh += String.format(" -i %s -o IdentitiesOnly=yes", quote(pathKey));
    }
    return XSeq.newArr(
      "export GIT_SSH_COMMAND=" + quote(commandSsh),
      "cd " + quote(dir), 
      command
    );
  }
  XShell.Result runLog(@NonNull XTrace trace, @NonNull String... arrCommand) {
    arrCommand = buildArrCommand(arrCommand);
    return shellLog(trace, arrCommand);
  }
  XShell.Result runLog(@NonNull String... arrCommand) {
    return this.runLog(new XTrace(2), arrCommand);
  }
  /**
   * Unlike runLog, nothing goes to the log here; the result passes through check() before the
   * query methods read its output.
   */
  XShell.Result run(@NonNull String... arrCommand) {
    arrCommand = buildArrCommand(arrCommand);
    return XShell.run(arrCommand).check();
  }

  static final String cmdFetch = "git fetch";

  static final String cmdSwitch = "git switch -C ";
  public String getBranch() {
    return run("git rev-parse --abbrev-ref HEAD").getOutput().trim();
  }
  String getCommit(@NonNull String... arrCommand) {
    return run(arrCommand).getOutput().trim();
  }
  /**
   * Fetches first so origin/<branch> reflects the remote, then resolves that ref for the branch
   * currently checked out.
   */
  public String getCommitRemote() {
    return (getCommit(cmdFetch, "git rev-parse origin/" + quote(getBranch())));
  }
  public String getCommitLocal() {
    return (getCommit("git rev-parse " + quote(getBranch())));
  }

  public XShell.Result init() {
    XFile.mkdir(dir);
    return runLog("git init");
  }
  public XShell.Result add() {
    return runLog("git add .");
  }
  public XShell.Result commit(@NonNull String message) {
    return runLog("git commit -m " + quote(message));
  }
  public XShell.Result addOrigin(@NonNull String url) {
    return runLog("git remote add -- origin " + quote(url));
  }
  public XShell.Result push() {
    return runLog("git push -u origin " + quote(getBranch()));
  }
  public XShell.Result fetch() {
    return runLog(cmdFetch);
  }
  /**
   * git switch -C creates the branch, or resets it if it already exists; the fetch runs first so
   * remote branches are known.
   */
  public XShell.Result switc(@NonNull String branch) {
    return runLog(cmdFetch, cmdSwitch + quote(branch));
  }
  /**
   * Commands are built in the order switch, fetch, pull, so branch "dev" gives git switch -C 'dev'
   * && git fetch && git pull.
   */
  XShell.Result pull(@NonNull XTrace trace, String branch) {
    List<String> lsCommand = new ArrayList<>();
    if (branch != null) {
      lsCommand.add(cmdSwitch + quote(branch));
    }
    {
      lsCommand.add(cmdFetch);
    }
    lsCommand.add("git pull");
    return runLog(trace, XSeq.newArr(lsCommand));
  }
  public XShell.Result pull() {
    return pull(new XTrace(1), null);
  }
  /**
   * dir is deleted and recreated first so git can clone into "." as an empty directory; the --
   * keeps a url that starts with a dash from being read as an option.
   */
  XShell.Result clone(
    @NonNull XTrace trace, 
    @NonNull String url,
    String branch
  ) {
    XFile.rm(dir);
    XFile.mkdir(dir);
    StringJoiner joiner = new StringJoiner(" ");
    joiner.add("git clone");
    if (branch != null) {
      joiner.add("-b " + quote(branch));
    }
    joiner.add("--");
    joiner.add(quote(url));
    joiner.add(".");
    return runLog(trace, joiner.toString());
  }
  /**
   * Whether dir/.git exists decides between a fresh clone and a pull into the existing checkout.
   */
  XShell.Result pull(
    @NonNull XTrace trace,
    @NonNull String url,
    String branch
  ) {
    if (!XFile.isdir(dir + "/.git")) {
      return clone(trace, url, branch);
    } else {
      return pull(trace, branch);
    }
  }
  public XShell.Result pull(@NonNull String url) {
    return pull(new XTrace(1), url, null);
  }
  public XShell.Result pull(@NonNull String url, String branch) {
    return pull(new XTrace(1), url, branch);
  }
  public XShell.Result clone(@NonNull String url) {
    return clone(new XTrace(1), url, null);
  }
  public XShell.Result clone(@NonNull String url, @NonNull String branch) {
    return clone(new XTrace(1), url, branch);
  }

}

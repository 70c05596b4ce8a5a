// Stand-in for the maker's test helper com.galvitor.fs.utils.ssh.RunCommand: the outcome of a
// command run by TestCluster.
package com.galvitor.fs.utils.ssh;

public class RunCommand {
  private final int exitCode;
  private final String stdOut;
  private final String stdErr;

  public RunCommand(int exitCode, String stdOut, String stdErr) {
    this.exitCode = exitCode;
    this.stdOut = stdOut;
    this.stdErr = stdErr;
  }

  public int getExitCode() {
    return exitCode;
  }

  public String getStdOut() {
    return stdOut;
  }

  public String getStdErr() {
    return stdErr;
  }

  public String getOutput() {
    return stdOut + stdErr;
  }
}

/*
 * Drives XGit against a real git binary inside a temporary folder. One repository commits and
 * pushes to a local bare origin, and a second folder pulls from it and must track commits and
 * branch. A second test checks that a key file is made private and passed to ssh through the
 * command environment.
 */
package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.file.XText;
import org.fenvelio.xcommon.file.XTextWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XGitTest {

    /**
     * Commits need a committer identity, so each working folder is given a local one.
     */
    static void identity(String dir) {
        XShell.run("cd " + dir, "git config user.name t", "git config user.email t@t").check();
    }

    @Test
    void initCommitPushAndPullIntoAnotherFolder(@TempDir Path tmp) {
        // A bare repository has no working tree, so pushes to it are accepted.
        String origin = tmp + "/origin.git";
        XShell.run("git init -q --bare " + origin).check();

        XGit git = new XGit(tmp + "/work");
        git.init().check();
        identity(tmp + "/work");
        XTextWriter.overwrite(tmp + "/work/a.txt", "one");
        git.add().check();
        git.commit("first").check();
        git.addOrigin(origin).check();
        git.push().check();
        // The branch is read after the first push, and the copy must end up on the same branch.
        String branch = git.getBranch();
        assertEquals(git.getCommitLocal(), git.getCommitRemote());

        // The copy folder holds no repository yet, and the test expects pull from the origin to
        // produce a.txt in it.
        XGit copy = new XGit(tmp + "/copy");
        copy.pull(origin).check();
        assertEquals("one", XText.all(tmp + "/copy/a.txt"));
        assertEquals(branch, copy.getBranch());

        XTextWriter.overwrite(tmp + "/work/a.txt", "two");
        git.add().check();
        git.commit("second").check();
        git.push().check();
        // The work repository is now one commit ahead, so the copy's commit differs until it pulls
        // again.
        assertNotEquals(git.getCommitLocal(), copy.getCommitLocal());
        copy.pull(origin).check();
        assertEquals("two", XText.all(tmp + "/copy/a.txt"));
        assertEquals(git.getCommitLocal(), copy.getCommitLocal());

        identity(tmp + "/copy");
        copy.switc("feature").check();
        assertEquals("feature", copy.getBranch());
        // Only the exit code of fetch is checked, not check().
        assertTrue(copy.fetch().getCode() == 0);
        // A folder without a repository makes getBranch throw XError.
        assertThrows(XError.class, () -> new XGit(tmp + "/none").getBranch());
    }

    @Test
    void keyPathIsMadePrivateAndUsedBySsh(@TempDir Path tmp) {
        XFile.touch(tmp + "/key");
        // Passing a key path makes the constructor set the file to mode 600; ssh refuses private
        // keys that others can read.
        XGit git = new XGit(tmp.toString(), tmp + "/key");
        assertEquals(tmp + "/key", git.getPathKey());
        assertEquals("600", XShell.run("stat -c %a " + tmp + "/key").getOutput().trim());
        // buildArrCommand runs the command in the environment XGit prepares, so echoing
        // GIT_SSH_COMMAND exposes the ssh options it sets.
        String ssh = XShell.run(git.buildArrCommand("echo \"$GIT_SSH_COMMAND\"")).check().getOutput();
        assertTrue(ssh.contains(" -i '" + tmp + "/key' -o IdentitiesOnly=yes"), ssh);
        // A host is taken on first use only; a changed host key is refused.
        assertTrue(ssh.contains("-o StrictHostKeyChecking=accept-new"), ssh);
    }
}

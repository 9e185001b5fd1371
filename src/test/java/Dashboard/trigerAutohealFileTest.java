/*
 * Tests drive trigerAutohealFile.main from a temporary folder set as user.dir and check the
 * messages it prints on stdout and stderr. Each test prepares that folder first: it may turn it
 * into a git repository through checkout and git, and it may place a linuxAlgoAI executable there,
 * either copied from stubs or written as a shell script. capture and restore save and put back
 * System.out, System.err, user.dir, os.name and the QA log, because these are shared by the whole
 * JVM or the file system.
 */
package Dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs the tool through main() in git checkouts of its own, with stubs/ first on PATH (see pom.xml). */
class trigerAutohealFileTest {
    /**
     * Sits outside the temporary folder, so its previous contents are kept in oldLog and written
     * back after every test.
     */
    private static final Path QA_LOG = Paths.get("/tmp", "algoQALog.log");
    private static final Path TOOL_STAND_IN = Paths.get("stubs", "linuxAlgoAI").toAbsolutePath();

    @TempDir
    Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final PrintStream oldOut = System.out;
    private final PrintStream oldErr = System.err;
    /**
     * Read when the instance is built, which JUnit does for each test, so this holds the value
     * from before capture changes it.
     */
    private final String oldUserDir = System.getProperty("user.dir");
    private final String oldOsName = System.getProperty("os.name");
    private byte[] oldLog;

    @BeforeEach
    void capture() throws IOException {
        // A null here means no log existed, so restore deletes the file instead of rewriting it.
        oldLog = Files.exists(QA_LOG) ? Files.readAllBytes(QA_LOG) : null;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        System.setProperty("user.dir", dir.toString());
    }

    @AfterEach
    void restore() throws IOException {
        System.setOut(oldOut);
        System.setErr(oldErr);
        System.setProperty("user.dir", oldUserDir);
        // Put back because reportsMissingWindowsExecutable changes it, and later tests in the same
        // JVM would otherwise see Windows.
        System.setProperty("os.name", oldOsName);
        if (oldLog == null) {
            Files.deleteIfExists(QA_LOG);
        } else {
            Files.write(QA_LOG, oldLog);
        }
    }

    @Test
    void healsAndRaisesPullRequestFromBranch() throws Exception {
        checkout("autoheal-fix");
        Files.copy(TOOL_STAND_IN, dir.resolve("linuxAlgoAI"));
        Files.writeString(QA_LOG, "known QA line\n");

        String output = run();

        assertInOrder(output, "known QA line", "Autoheal Completed !!", "Current branch: autoheal-fix",
                "Pull request created successfully!");
    }

    @Test
    void reportsMissingTool() {
        assertTrue(run().contains("linuxAlgoAI file not found: " + dir.resolve("linuxAlgoAI")));
    }

    @Test
    @Timeout(30)
    void reportsFailingToolWithoutRaisingPullRequest() throws Exception {
        checkout("autoheal-fix");
        // More output than a pipe holds, on both streams: the run must not hang on it.
        Files.writeString(dir.resolve("linuxAlgoAI"), "#!/bin/sh\nseq 20000\nseq 20000 >&2\nexit 3\n");

        String output = run();

        assertTrue(output.contains("Autoheal failed with exit code: 3"), output);
        assertFalse(output.contains("Attempting to create PR"), output);
    }

    @Test
    void reportsFolderThatIsNoGitCheckout() throws Exception {
        Files.copy(TOOL_STAND_IN, dir.resolve("linuxAlgoAI"));

        assertInOrder(run(), "Autoheal Completed !!", "Error: Not in a Git repository or no branch detected");
    }

    @Test
    void reportsRefusedPullRequestOnMainWithNothingBeyondIt() throws Exception {
        // With no branch, only main with its single commit exists, so nothing lies beyond main.
        checkout(null);
        Files.copy(TOOL_STAND_IN, dir.resolve("linuxAlgoAI"));

        assertInOrder(run(), "Current branch: main", "Failed to create PR. Exit code: 1");
    }

    @Test
    void reportsMissingWindowsExecutable() {
        System.setProperty("os.name", "Windows 10");

        assertTrue(run().contains("Executable file not found in resources."));
    }

    private String run() {
        trigerAutohealFile.main(new String[0]);
        // stdout always comes before stderr here, so assertInOrder can only match a stderr message
        // after every stdout message.
        return out + "\n" + err;
    }

    /** A checkout with one commit on main and, when branch is given, one commit beyond it there. */
    private void checkout(String branch) throws Exception {
        git("init", "-b", "main");
        // The commit is empty because the folder holds no files to commit.
        git("commit", "--allow-empty", "-m", "first");
        if (branch != null) {
            git("checkout", "-b", branch);
            git("commit", "--allow-empty", "-m", "healed");
        }
    }

    private void git(String... args) throws Exception {
        // Passing the identity with -c lets the commits succeed without any global git
        // configuration.
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=Test", "-c", "user.email=test@example.com"));
        command.addAll(List.of(args));
        // Output is discarded, so the child cannot block on a full pipe before waitFor returns its
        // exit code.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor(), String.join(" ", command));
    }

    private static void assertInOrder(String output, String... parts) {
        int at = 0;
        for (String part : parts) {
            // The search starts at the previous match's start, not its end, so for "ab" with parts
            // "ab" then "b", "b" is found at 1 and passes.
            at = output.indexOf(part, at);
            assertTrue(at >= 0, "missing in order: " + part + "\n" + output);
        }
    }
}

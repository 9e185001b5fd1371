/*
 * Extracts or locates a platform-specific autoheal binary, copies it into the system temp
 * directory, runs it there and, if it exits with 0, asks the GitHub CLI to open a pull request
 * from the current Git branch. The Windows path loads the binary from the class path and
 * afterwards deletes the AutoHeal folder under LOCALAPPDATA. The Linux path copies the binary from
 * the working directory and prints a fixed log file first. Every child process has its stdout and
 * stderr drained by two StreamGobbler threads while the caller waits for its exit code.
 */
package Dashboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class trigerAutohealFile {
    /**
     * Only Windows and Linux are handled;
     * on any other OS it does nothing.
     */
    public static void main(String[] args) {
        // The OS name is lowercased so that values such as "Windows 11" or "Linux" match the
        // lowercase checks below.
        String os = System.getProperty("os.name").toLowerCase();
        String exeName=null;

        if (os.contains("windows")) {
            exeName = "algoAI.exe";
            String tempDir = System.getProperty("java.io.tmpdir");
	    String localAppData = System.getenv("LOCALAPPDATA");
	    // This folder is removed after the binary finishes, whatever its exit code, unless an
	    // exception skips the rest of the try block.
	    String autoHealPath = Paths.get(localAppData, "AlgoAF", "AutoHeal").toString();
            // The leading slash makes the lookup start at the class-path root rather than at this
            // class's package. Try-with-resources closes the resource stream once the copy is
            // done.
            try (InputStream in = trigerAutohealFile.class.getResourceAsStream("/" + exeName)) {
                if (in == null) {
                    System.err.println("Executable file not found in resources.");
                    return;
                }
                    System.out.println("Autoheal Running...");
                    Path tempExePath = Paths.get(tempDir, exeName);
                    // REPLACE_EXISTING lets a copy left in the temp directory by an earlier run be
                    // overwritten instead of failing the copy.
                    Files.copy(in, tempExePath, StandardCopyOption.REPLACE_EXISTING);
                    ProcessBuilder pb = new ProcessBuilder(tempExePath.toString());
                    pb.directory(new File(tempDir));
                    Process p = pb.start();
                    // Both pipes are read on their own threads while this thread waits, so the
                    // child cannot stall on a full output buffer.
                    StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(), "OUTPUT");
                    StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(), "ERROR");
                    outputGobbler.start();
                    errorGobbler.start();
                    int exitCode = p.waitFor();
                    // Joining after waitFor ensures all child output is printed before the
                    // completion or failure message.
                    outputGobbler.join();
                    errorGobbler.join();
                    
                    if (exitCode == 0) {
                        System.out.println("Autoheal Completed !!");
			raisePullRequest();
                    } else {
                        System.err.println("Autoheal failed with exit code: " + exitCode);
                    }
		    File directory = new File(autoHealPath);
        	    deleteDirectoryRecursively(directory);
            } catch (IOException | InterruptedException e) {
                handleException(e);
            }
        }else if (os.contains("linux")) {
            // On Linux the binary is taken from the working directory, not from the class path,
            // and the run stops early if it is not there.
            exeName = "linuxAlgoAI";
            String currentDir = System.getProperty("user.dir");
            Path exePath = Paths.get(currentDir, exeName);

            if (!Files.exists(exePath)) {
                System.err.println("linuxAlgoAI file not found: " + exePath);
                return;
            }

            try {
                String tempDir = System.getProperty("java.io.tmpdir");
                Path tempExePath = Paths.get(tempDir, exeName);

                Files.copy(exePath, tempExePath, StandardCopyOption.REPLACE_EXISTING);
                File exeFile = tempExePath.toFile();

                // setExecutable returns false when the permission could not be changed. In that
                // case chmod is run as a fallback and its exit code is not checked.
                if(!exeFile.setExecutable(true)){
                    ProcessBuilder chmodPb = new ProcessBuilder("chmod", "+x", exeFile.getAbsolutePath());
                    chmodPb.start().waitFor();
                }

                ProcessBuilder pb = new ProcessBuilder(tempExePath.toString());
                pb.directory(new File(tempDir));
		// The log lives at a fixed /tmp path and is created empty if absent. Its current contents
		// are printed before the binary starts, so the output shows what the file held at that
		// moment.
		Path logFilePath = Paths.get("/tmp", "algoQALog.log");
        	if (!Files.exists(logFilePath)) {
            		Files.createFile(logFilePath);
        	}
		 // Read the log file and print
        	List<String> lines = Files.readAllLines(logFilePath);
        	for (String line : lines) {
           		 System.out.println(line);
       		}
                Process p = pb.start();
                StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(), "OUTPUT");
                StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(), "ERROR");
                outputGobbler.start();
                errorGobbler.start();
                int exitCode = p.waitFor();
                outputGobbler.join();
                errorGobbler.join();

                if (exitCode == 0) {
                    System.out.println("Autoheal Completed !!");
		    raisePullRequest();

                } else {
                    System.err.println("Autoheal failed with exit code: " + exitCode);
                }
            } catch (IOException | InterruptedException e) {
                handleException(e);
            }
        }
    }
	/**
	 * Uses the working directory as the repository, stops if no branch name comes back, then runs
	 * "gh pr create" against base "main". An IOException from starting gh is reported as the CLI
	 * being unavailable. Any other exception is printed with its stack trace.
	 */
	private static void raisePullRequest() {
    try {
        String repoPath = System.getProperty("user.dir");
	System.out.println("repoPath:::::::::::::::::::::::"+repoPath);
        String branchName = getCurrentBranchName(repoPath);
        
        if (branchName == null || branchName.isEmpty()) {
            System.err.println("Error: Not in a Git repository or no branch detected");
            return;
        }
        
        System.out.println("Current branch: " + branchName);

        try {
            System.out.println("Attempting to create PR...");
            ProcessBuilder ghPrCreatePb = new ProcessBuilder(
                "gh", "pr", "create",
                "--title", "Autoheal Changes",
                "--body", "This PR contains changes from the autohealing process",
                "--base", "main"
            );
	    ghPrCreatePb.directory(new File(repoPath));
            Process process = ghPrCreatePb.start();

            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT");
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
            outputGobbler.start();
            errorGobbler.start();

            int exitCode = process.waitFor();
            if (exitCode == 0) {
                System.out.println("Pull request created successfully!");
            } else {
                System.err.println("Failed to create PR. Exit code: " + exitCode);
            }
        } catch (IOException e) {
            System.out.println("GitHub CLI not found. Please create PR manually for branch: " + branchName);
        }
    } catch (Exception e) {
        System.err.println("Error raising pull request: " + e.getMessage());
        e.printStackTrace();
    }
}

/**
 * Returns the trimmed first line printed by "git rev-parse --abbrev-ref HEAD", for example
 * "feature/login" on that branch or "HEAD" when detached. It returns null on a non-zero exit, on
 * empty output or on an exception.
 */
private static String getCurrentBranchName(String repoPath) {
    try {
        ProcessBuilder gitBranchPb = new ProcessBuilder("git", "rev-parse", "--abbrev-ref", "HEAD");
        gitBranchPb.directory(new File(repoPath));
        Process process = gitBranchPb.start();
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                String branchName = reader.readLine();
                return branchName != null ? branchName.trim() : null;
            }
        }
        return null;
    } catch (IOException | InterruptedException e) {
        System.err.println("Error getting branch name: " + e.getMessage());
        // Restores the interrupt flag that was cleared when InterruptedException was thrown.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}	 
    /**
     * A thread that copies a stream line by line to the console. The type "ERROR" sends lines to
     * stderr and any other value sends them to stdout. The type also labels read-error messages.
     */
    private static class StreamGobbler extends Thread {
        private InputStream inputStream;
        private String type;

        public StreamGobbler(InputStream inputStream, String type) {
            this.inputStream = inputStream;
            this.type = type;
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (type.equals("ERROR")) {
                        System.err.println(line);
                    } else {
                        System.out.println(line);
                    }
                }
            } catch (IOException e) {
                System.err.println("Error reading " + type + " stream: " + e.getMessage());
            }
        }
    }

    /**
     * For an InterruptedException the thread's interrupt flag is set again before the message is
     * printed.
     */
    private static void handleException(Exception e) {
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        System.err.println("Error: " + e.getMessage());
    }
	
	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. listFiles returns
	 * null for a plain file or a missing path, which ends the recursion there. Each delete result
	 * is ignored.
	 */
	private static void deleteDirectoryRecursively(File file) {
        	File[] contents = file.listFiles();
        	if (contents != null) {
            		for (File f : contents) {
                		deleteDirectoryRecursively(f);
            			}
        		}
       	 	file.delete();
    	}
}

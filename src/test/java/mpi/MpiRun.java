package mpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a test class's main on two ranks under mpiexec, as a user runs a program, and checks inside
 * a rank. MPI starts once per process, so every test goes through here.
 */
final class MpiRun {

	interface Action {
		void run() throws Exception;
	}

	final int exitCode;
	final String output;

	private MpiRun(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	static MpiRun run(Class<?> main, String... args) throws Exception {
		// Uses the running JVM's java and class path. Native libraries come from the
		// mpi.native.dir property, and the test arguments follow the class name.
		List<String> command = new ArrayList<String>(Arrays.asList("mpiexec", "-n", "2",
				System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("mpi.native.dir"), main.getName()));
		command.addAll(Arrays.asList(args));
		File log = File.createTempFile("mpirun", ".log");
		// Output and errors go to one file, read only after the run, so no unread pipe can stall
		// the ranks.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(log);
		// UCX would take the JVM's own signals (see the README).
		builder.environment().put("UCX_ERROR_SIGNALS", "");
		Process process = builder.start();
		// Gives 60 seconds, then a polite kill, then a forced one after 5 more.
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		if (!ended) {
			process.destroy();
			if (!process.waitFor(5, TimeUnit.SECONDS))
				process.destroyForcibly();
		}
		// Read before failing on a timeout, so the failure message shows what the ranks printed.
		String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		log.delete();
		if (!ended)
			fail("timed out:\n" + output);
		return new MpiRun(process.exitValue(), output);
	}

	/** Runs main and fails unless both ranks end well; gives back what they printed. */
	static String passes(Class<?> main, String... args) throws Exception {
		MpiRun run = run(main, args);
		assertEquals(run.output, 0, run.exitCode);
		return run.output;
	}

	/** In a rank: ends the rank with an error unless ok. */
	static void check(boolean ok, String what) {
		// The uncaught AssertionError ends the rank's JVM with a nonzero status.
		if (!ok)
			throw new AssertionError(what);
	}

	/** In a rank: the MPIException that action throws; ends the rank with an error if none. */
	static MPIException fails(Action action) throws Exception {
		// Only an MPIException counts; any other exception propagates.
		try {
			action.run();
		} catch (MPIException e) {
			return e;
		}
		throw new AssertionError("no MPIException");
	}
}

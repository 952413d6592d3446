/*
 * Checks that wall time does not go backwards and that the processor name and page size are set.
 * Each rank then prints one line. With any argument, the ranks abort with code 3 before printing,
 * and the second test requires a nonzero exit and none of the printed lines.
 */
package mpi;

import static mpi.MpiRun.check;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class EnvironmentTest {

	public static void main(String[] args) throws Exception {
		MPI.Init(args);
		int rank = Comm.WORLD.getRank();
		double before = MPI.wTime();
		check(MPI.wTime() >= before, "wTime goes back");
		check(!MPI.getProcessorName().isEmpty(), "processor name");
		check(MPI.getPageSize() > 0, "page size");
		if (args.length > 0)
			MPI.abort(Comm.WORLD, 3);
		MPI.println("printed by rank " + rank);
		MPI.Finalize();
	}

	@Test
	public void eachRankPrintsOnce() throws Exception {
		String output = MpiRun.passes(EnvironmentTest.class);
		for (String line : new String[] { "printed by rank 0\n", "printed by rank 1\n" })
			assertEquals(output, 1, output.split(line, -1).length - 1);
	}

	@Test
	public void abortEndsTheRunWithAnError() throws Exception {
		MpiRun run = MpiRun.run(EnvironmentTest.class, "abort");
		assertNotEquals(run.output, 0, run.exitCode);
		assertFalse(run.output, run.output.contains("printed by"));
	}
}

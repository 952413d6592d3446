/*
 * Requires that Finalize before Init, and a second Init, each throw MPIException, with Init giving
 * a two-rank WORLD between them.
 */
package mpi;

import static mpi.MpiRun.check;
import static mpi.MpiRun.fails;

import org.junit.Test;

public class LifecycleTest {

	public static void main(final String[] args) throws Exception {
		fails(MPI::Finalize);
		MPI.Init(args);
		check(Comm.WORLD.getSize() == 2, "two ranks");
		fails(() -> MPI.Init(args));
		MPI.Finalize();
	}

	@Test
	public void initOnceThenFinalize() throws Exception {
		MpiRun.passes(LifecycleTest.class);
	}
}

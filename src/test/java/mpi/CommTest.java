/*
 * Checks sizes and ranks of WORLD, SELF, a duplicate, and splits by key and by colour on two
 * ranks. It also requires that an undefined-colour split and freeing WORLD each lead to an
 * MPIException.
 */
package mpi;

import static mpi.MpiRun.check;
import static mpi.MpiRun.fails;

import org.junit.Test;

public class CommTest {

	public static void main(String[] args) throws Exception {
		MPI.Init(args);
		int rank = Comm.WORLD.getRank();
		check(Comm.WORLD.getSize() == 2 && (rank == 0 || rank == 1), "WORLD");
		check(Comm.SELF.getSize() == 1 && Comm.SELF.getRank() == 0, "SELF");

		Comm dup = Comm.WORLD.dup();
		check(dup.getSize() == 2 && dup.getRank() == rank, "dup");

		// With one colour and key -rank, rank 1 sorts first, so the two ranks swap.
		Comm reversed = Comm.WORLD.split(0, -rank);
		check(reversed.getSize() == 2 && reversed.getRank() == 1 - rank, "split by key");
		Comm own = Comm.WORLD.split(rank, 0);
		check(own.getSize() == 1 && own.getRank() == 0, "split by colour");
		final Comm none = Comm.WORLD.split(Comm.MPI_UNDEFINED, 0);
		fails(none::getSize);

		fails(() -> Comm.WORLD.free());
		MPI.Finalize();
	}

	@Test
	public void communicatorsOfTwoRanks() throws Exception {
		MpiRun.passes(CommTest.class);
	}
}

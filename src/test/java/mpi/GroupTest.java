/*
 * Builds groups over the two-rank world by include, exclude, union, intersection and difference,
 * and checks their sizes and this rank's rank in them. It also compares groups, translates ranks
 * between them, and makes a communicator from a group that holds only world rank 1. The JUnit
 * method runs it through MpiRun.
 */
package mpi;

import static mpi.MpiRun.check;
import static mpi.MpiRun.fails;

import java.util.Arrays;

import org.junit.Test;

public class GroupTest {

	static Group incl(int... ranks) {
		Group group = new Group();
		group.MPI_Group_incl(Group.WORLD, ranks.length, ranks);
		return group;
	}

	public static void main(String[] args) throws Exception {
		MPI.Init(args);
		int rank = Comm.WORLD.getRank();
		// World rank 1 is rank 0 in a group of only itself. Rank 0 is outside that group and gets
		// MPI_UNDEFINED.
		int rankInOne = rank == 1 ? 0 : Comm.MPI_UNDEFINED;
		check(Group.WORLD.getSize() == 2 && Group.WORLD.getRank() == rank, "WORLD");

		Group one = incl(1);
		Group notZero = new Group();
		notZero.MPI_Group_excl(Group.WORLD, 1, new int[] { 0 });
		check(one.getSize() == 1 && one.getRank() == rankInOne, "incl");
		check(notZero.getSize() == 1 && notZero.getRank() == rankInOne, "excl");

		Group zero = incl(0), union = new Group(), both = new Group(), rest = new Group();
		union.MPI_Group_union(zero, one);
		both.MPI_Group_intersection(zero, one);
		rest.MPI_Group_difference(Group.WORLD, zero);
		check(union.getSize() == 2 && both.getSize() == 0 && rest.getSize() == 1, "set sizes");

		Group reordered = incl(1, 0);
		// Both groups hold only world rank 1, so they are IDENT. reordered has the same members in
		// a different order, so it is SIMILAR.
		check(one.MPI_Group_compare(notZero) == Group.MPI_IDENT, "ident");
		check(Group.WORLD.MPI_Group_compare(reordered) == Group.MPI_SIMILAR, "similar");
		check(zero.MPI_Group_compare(one) == Group.MPI_UNEQUAL, "unequal");

		int[] ranks = new int[2];
		// World ranks 0 and 1 are ranks 1 and 0 in reordered. In one, world rank 0 has no rank.
		Group.WORLD.MPI_Group_translate_ranks(new int[] { 0, 1 }, reordered, ranks);
		check(Arrays.equals(ranks, new int[] { 1, 0 }), "translate reordered");
		Group.MPI_Group_translate_ranks(Group.WORLD, new int[] { 0, 1 }, one, ranks);
		check(Arrays.equals(ranks, new int[] { Comm.MPI_UNDEFINED, 0 }), "translate outside");

		final Comm created = Comm.WORLD.create(one);
		Comm createdFrom = Comm.create(Comm.WORLD, one);
		if (rank == 1)
			check(created.getSize() == 1 && createdFrom.getSize() == 1, "create");
		else
			fails(created::getSize);
		MPI.Finalize();
	}

	@Test
	public void groupsAndCommCreate() throws Exception {
		MpiRun.passes(GroupTest.class);
	}
}

/*
 * Builds derived datatypes from INT and DOUBLE and checks their size, extent, true extent and
 * contents against the values MPI defines. It then sends a committed strided vector from rank 0 to
 * rank 1. Committing an empty Datatype must throw MPIException. The JUnit method runs it on two
 * ranks through MpiRun.
 */
package mpi;

import static mpi.MpiRun.check;
import static mpi.MpiRun.fails;

import java.util.Arrays;

import org.junit.Test;

public class DatatypeTest {

	static Aint address(long location) {
		Aint address = new Aint();
		Aint.getAddress(location, address);
		return address;
	}

	/** Size and extent of type, which must be as MPI defines them. */
	static void measure(Datatype type, int size, int extent, String what) {
		Aint lowerBound = new Aint(), got = new Aint();
		Aint.getExtent(type, lowerBound, got);
		check(type.getTypeSize() == size && got.getLongValue() == extent, what);
	}

	public static void main(String[] args) throws Exception {
		MPI.Init(args);
		int rank = Comm.WORLD.getRank();

		Datatype contiguous = new Datatype(), vector = new Datatype(), hvector = new Datatype();
		contiguous.contiguous(4, Datatype.INT);
		// Vector has three blocks of 2 ints, each starting 4 ints apart: size 6*4 = 24 and extent
		// (2*4+2)*4 = 40. The hvector stride is 20 bytes, so its extent is 2*20+8 = 48.
		vector.vector(3, 2, 4, Datatype.INT);
		hvector.hvector(3, 2, 20, Datatype.INT);
		Aint extent = new Aint();
		check(Aint.extent(contiguous, extent) == 0 && extent.getLongValue() == 16, "extent");
		measure(vector, 24, 40, "vector");
		measure(hvector, 24, 48, "hvector");

		Datatype indexed = new Datatype(), hindexed = new Datatype(), struct = new Datatype();
		// Blocks of 1 and 2 ints at 0 and 3 ints: size 12 and extent (3+2)*4 = 20. The hindexed
		// byte displacements 0 and 12 match this, and the struct of an int at 0 and a double at 8
		// ends at 16.
		indexed.indexed(2, new int[] { 1, 2 }, new int[] { 0, 3 }, Datatype.INT);
		hindexed.hindexed(2, new int[] { 1, 2 }, new Aint[] { address(0), address(12) },
				Datatype.INT);
		Aint doubleAt = new Aint();
		Aint.address(8, doubleAt);
		struct.struct(2, new int[] { 1, 1 }, new Aint[] { address(0), doubleAt },
				new Datatype[] { Datatype.INT, Datatype.DOUBLE });
		measure(indexed, 12, 20, "indexed");
		measure(hindexed, 12, 20, "hindexed");
		measure(struct, 12, 16, "struct");

		Datatype gap = new Datatype();
		// Two ints starting one int in: the data runs from byte 4 to byte 12.
		gap.indexed(1, new int[] { 2 }, new int[] { 1 }, Datatype.INT);
		Aint trueLowerBound = new Aint(), trueExtent = new Aint();
		Aint.getTrueExtent(gap, trueLowerBound, trueExtent);
		check(trueLowerBound.getLongValue() == 4 && trueExtent.getLongValue() == 8, "true extent");

		int[] integers = new int[3];
		Datatype[] inner = { new Datatype() };
		// For a vector the integers are count, blocklength and stride, and the one inner type is
		// INT.
		Aint.getContents(vector, 3, 0, 1, integers, new Aint[0], inner);
		check(Arrays.equals(integers, new int[] { 3, 2, 4 }) && inner[0].getTypeSize() == 4,
				"getContents");

		Datatype everyOther = new Datatype();
		// Takes elements 0, 2 and 4, so on receipt the odd slots keep their -1. One whole type is
		// received, which is 3 basic elements.
		everyOther.vector(3, 1, 2, Datatype.INT);
		everyOther.commit();
		if (rank == 0) {
			PTP.send(new int[] { 1, 2, 3, 4, 5, 6 }, 1, everyOther, 1, 0, Comm.WORLD);
		} else {
			int[] got = { -1, -1, -1, -1, -1, -1 };
			Status status = PTP.recv(got, 1, everyOther, 0, 0, Comm.WORLD);
			check(Arrays.equals(got, new int[] { 1, -1, 3, -1, 5, -1 }), "vector data");
			check(status.getCount(everyOther) == 1 && status.getElements(everyOther) == 3,
					"vector count");
		}

		fails(new Datatype()::commit);
		MPI.Finalize();
	}

	@Test
	public void derivedTypes() throws Exception {
		MpiRun.passes(DatatypeTest.class);
	}
}

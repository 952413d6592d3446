/*
 * Each JUnit method launches this class's main on two ranks through MpiRun, and args[0] picks the
 * mode: data movement, predefined reductions, or a user-defined reduction. Every rank builds its
 * inputs from its rank r and checks its results with check, whose AssertionError ends the rank
 * with an error and fails the run. Each collective is tried on plain arrays, on direct buffers,
 * and on heap views that begin at index 1 of their backing array, so offsets are tested too. In
 * custom mode, Combine is wrapped in an Op, used by three collectives, and freed before the
 * checks.
 */
package mpi;

import static mpi.MpiRun.check;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

import org.junit.Test;

public class CollectiveTest {

	static final Comm WORLD = Comm.WORLD;

	/**
	 * Four bytes per int in native byte order. After put, the position is at the end, so readers
	 * such as holds use absolute indexes.
	 */
	static IntBuffer direct(int... values) {
		IntBuffer buffer = ByteBuffer.allocateDirect(4 * values.length)
				.order(ByteOrder.nativeOrder()).asIntBuffer();
		return buffer.put(values);
	}

	/** A heap buffer over values from index 1 of its backing array, so arrayOffset is 1. */
	static IntBuffer heap(int[] backing) {
		// For example, backing {0, 5, 6} gives the view {5, 6}, so a collective that writes
		// through the view must leave backing[0] alone.
		return IntBuffer.wrap(backing, 1, backing.length - 1).slice();
	}

	/**
	 * Compares by absolute index, so the position is ignored, and only the first values.length
	 * elements are looked at.
	 */
	static boolean holds(IntBuffer buffer, int... values) {
		for (int i = 0; i < values.length; i++)
			if (buffer.get(i) != values[i])
				return false;
		return true;
	}

	/** A combination of two ints that no predefined op gives: (1 + a)(1 + b) - 1. */
	static class Combine extends UserFunction {
		Combine() throws MPIException {
			super(Datatype.INT, 4);
		}

		@Override
		public void call(int len, int type) {
			// Both vectors are read as ints, and the result is written back into inout element by
			// element. For example, a = 1 and b = 2 gives 1*2 + 1 + 2 = 5.
			IntBuffer in = getInvec().asIntBuffer(), inout = getInoutvec().asIntBuffer();
			for (int i = 0; i < len; i++)
				inout.put(i, in.get(i) * inout.get(i) + in.get(i) + inout.get(i));
		}
	}

	public static void main(String[] args) throws Exception {
		MPI.Init(args);
		int r = WORLD.getRank();
		boolean root = r == 0;
		// args[0] must be present. Any value other than data or reduce runs the custom branch.
		if (args[0].equals("data"))
			moveData(r, root);
		else if (args[0].equals("reduce"))
			reduce(r);
		else {
			Op op = new Op(new Combine());
			op.createOP(true);
			int[] result = new int[2];
			// Only the root, rank 1, passes a receive array. Ranks send {1, 2} and {2, 3}, and
			// Combine gives 1*2+1+2 = 5 and 2*3+2+3 = 11.
			Collective.reduce(new int[] { r + 1, r + 2 }, r == 1 ? result : null, 2,
					Datatype.INT, op, 1, WORLD);
			IntBuffer all = direct(0, 0);
			Collective.allReduce(direct(r + 1, r + 2), all, 2, Datatype.INT, op, WORLD);
			int[] part = new int[1];
			// Counts {1, 1} split the combined {5, 11}, so rank 0 gets 5 and rank 1 gets 11.
			Collective.reduceScatter(new int[] { r + 1, r + 2 }, part, new int[] { 1, 1 },
					Datatype.INT, op, WORLD);
			op.free();
			// Rank 0 is skipped because its result array is never filled.
			check(r == 0 || Arrays.equals(result, new int[] { 5, 11 }), "custom reduce");
			check(holds(all, 5, 11) && part[0] == (r == 0 ? 5 : 11), "custom allReduce, reduceScatter");
		}
		MPI.Finalize();
	}

	static void moveData(int r, boolean root) throws Exception {
		// Rank 1 is the root, so only its array starts filled. Afterwards every rank must hold {7,
		// 8}.
		int[] a = r == 1 ? new int[] { 7, 8 } : new int[2];
		Collective.bcast(a, 2, Datatype.INT, 1, WORLD);
		Collective.barrier(WORLD);
		check(Arrays.equals(a, new int[] { 7, 8 }), "bcast");
		IntBuffer d = direct(r == 1 ? 3 : 0, r == 1 ? 4 : 0);
		Collective.bcast(d, 2, Datatype.INT, 1, WORLD);
		// The root's 5 and 6 go through the view into backing[1] and backing[2], so on rank 0
		// backing[0] must stay 0.
		int[] backing = r == 1 ? new int[] { 0, 5, 6 } : new int[3];
		Collective.bcast(heap(backing), 2, Datatype.INT, 1, WORLD);
		check(holds(d, 3, 4) && Arrays.equals(backing, new int[] { 0, 5, 6 }), "bcast buffers");

		int[] gathered = new int[2], gatheredV = new int[4];
		Collective.gather(new int[] { 10 + r }, 1, Datatype.INT, root ? gathered : null, 1,
				Datatype.INT, 0, WORLD);
		// Rank r sends r+1 copies of 20+r: rank 0 sends {20} and rank 1 sends {21, 21}. With
		// counts {1, 2} and displacements {0, 2}, the root gets {20, 0, 21, 21}, and index 1 is
		// never written.
		int[] mine = new int[r + 1];
		Arrays.fill(mine, 20 + r);
		Collective.gatherv(mine, r + 1, Datatype.INT, root ? gatheredV : null,
				root ? new int[] { 1, 2 } : null, root ? new int[] { 0, 2 } : null, Datatype.INT,
				0, WORLD);
		// && binds tighter than ||, so non-roots, whose receive side is null or unused, pass
		// without checking.
		check(!root || Arrays.equals(gathered, new int[] { 10, 11 })
				&& Arrays.equals(gatheredV, new int[] { 20, 0, 21, 21 }), "gather, gatherv");
		IntBuffer gd = root ? direct(0, 0) : null;
		Collective.gather(direct(100 + r), 1, Datatype.INT, gd, 1, Datatype.INT, 0, WORLD);
		int[] gh = new int[3];
		// Each source view sends only 110+r, and the root's view of gh receives into gh[1] and
		// gh[2].
		Collective.gather(heap(new int[] { 0, 110 + r }), 1, Datatype.INT, root ? heap(gh) : null,
				1, Datatype.INT, 0, WORLD);
		check(!root || holds(gd, 100, 101) && Arrays.equals(gh, new int[] { 0, 110, 111 }),
				"gather buffers");

		int[] s = new int[1], sv = new int[r + 1];
		Collective.scatter(root ? new int[] { 30, 31 } : null, 1, Datatype.INT, s, 1,
				Datatype.INT, 0, WORLD);
		// Counts {1, 2} at displacements {0, 1} give rank 0 {40} and rank 1 {41, 42}. Each rank's
		// receive count r+1 matches its share.
		Collective.scatterv(root ? new int[] { 40, 41, 42 } : null,
				root ? new int[] { 1, 2 } : null, root ? new int[] { 0, 1 } : null, Datatype.INT,
				sv, r + 1, Datatype.INT, 0, WORLD);
		check(s[0] == 30 + r && Arrays.equals(sv, r == 0 ? new int[] { 40 } : new int[] { 41, 42 }),
				"scatter, scatterv");
		IntBuffer sd = direct(0);
		Collective.scatter(root ? direct(120, 121) : null, 1, Datatype.INT, sd, 1, Datatype.INT,
				0, WORLD);
		int[] sh = new int[2];
		Collective.scatter(root ? heap(new int[] { 0, 130, 131 }) : null, 1, Datatype.INT,
				heap(sh), 1, Datatype.INT, 0, WORLD);
		check(holds(sd, 120 + r) && Arrays.equals(sh, new int[] { 0, 130 + r }),
				"scatter buffers");

		int[] all = new int[2], allV = new int[3];
		Collective.allGather(new int[] { 50 + r }, 1, Datatype.INT, all, 1, Datatype.INT, WORLD);
		// Every rank receives rank 0's single 20 at index 0 and rank 1's two 21s at index 1,
		// giving {20, 21, 21}.
		Collective.allGatherv(Arrays.copyOf(mine, r + 1), r + 1, Datatype.INT, allV,
				new int[] { 1, 2 }, new int[] { 0, 1 }, Datatype.INT, WORLD);
		check(Arrays.equals(all, new int[] { 50, 51 }) && Arrays.equals(allV, new int[] { 20, 21, 21 }),
				"allGather, allGatherv");

		int[] exchanged = new int[2], exchangedV = new int[2 * (r + 1)];
		// Element j of each send array goes to rank j. Rank r therefore gets 70+r from rank 0 and
		// 80+r from rank 1.
		Collective.allToAll(new int[] { 70 + 10 * r, 71 + 10 * r }, 1, Datatype.INT, exchanged, 1,
				Datatype.INT, WORLD);
		// Each rank sends one 90+r to rank 0 and two 95+r to rank 1. Rank 0 gets {90, 91}. Rank 1
		// gets 95, 95 at offset 0 and 96, 96 at offset r+1 = 2.
		Collective.allToAllv(new int[] { 90 + r, 95 + r, 95 + r }, new int[] { 1, 2 },
				new int[] { 0, 1 }, Datatype.INT, exchangedV, new int[] { r + 1, r + 1 },
				new int[] { 0, r + 1 }, Datatype.INT, WORLD);
		check(Arrays.equals(exchanged, new int[] { 70 + r, 80 + r }), "allToAll");
		check(Arrays.equals(exchangedV, r == 0 ? new int[] { 90, 91 } : new int[] { 95, 95, 96, 96 }),
				"allToAllv");
	}

	static void reduce(int r) throws Exception {
		int[] sum = new int[2], max = new int[2], allSum = new int[1];
		// Sums {1, 10} and {2, 20} at root 1, giving {3, 30}. The max of {0, 5} and {1, 4} is {1,
		// 5}.
		Collective.reduce(new int[] { r + 1, 10 * (r + 1) }, r == 1 ? sum : null, 2, Datatype.INT,
				Op.MPI_SUM, 1, WORLD);
		Collective.reduce(new int[] { r, 5 - r }, r == 1 ? max : null, 2, Datatype.INT, Op.MPI_MAX,
				1, WORLD);
		check(r == 0 || Arrays.equals(sum, new int[] { 3, 30 })
				&& Arrays.equals(max, new int[] { 1, 5 }), "reduce");
		double[] allDoubles = new double[1];
		Collective.allReduce(new int[] { r + 1 }, allSum, 1, Datatype.INT, Op.MPI_SUM, WORLD);
		// 0.5 + 1.5 is exact in binary, so == 2.0 is a sound comparison.
		Collective.allReduce(new double[] { 0.5 + r }, allDoubles, 1, Datatype.DOUBLE, Op.MPI_SUM,
				WORLD);
		check(allSum[0] == 3 && allDoubles[0] == 2.0, "allReduce");
		int[] part = new int[r + 1];
		// The sum is {3, 5, 7}. Counts {1, 2} give rank 0 {3} and rank 1 {5, 7}, which is why part
		// has r+1 elements.
		Collective.reduceScatter(new int[] { 1 + r, 2 + r, 3 + r }, part, new int[] { 1, 2 },
				Datatype.INT, Op.MPI_SUM, WORLD);
		check(Arrays.equals(part, r == 0 ? new int[] { 3 } : new int[] { 5, 7 }), "reduceScatter");
	}

	@Test
	public void dataMovement() throws Exception {
		MpiRun.passes(CollectiveTest.class, "data");
	}

	@Test
	public void predefinedReductions() throws Exception {
		MpiRun.passes(CollectiveTest.class, "reduce");
	}

	@Test
	public void customReduction() throws Exception {
		MpiRun.passes(CollectiveTest.class, "custom");
	}
}

/*
 * Runs in one of three modes chosen by args[0] on two ranks: blocking sends, errors turned into
 * MPIException, and nonblocking completion. In blocking mode, rank 0 sends arrays, offset heap
 * views and a direct buffer to rank 1, each on its own tag so every receive matches one send, and
 * then both ranks swap data with sendRecv. In nonblocking mode, rank 1 completes its receives with
 * Wait, waitAll, waitAny, waitSome and a polling test. Rank 0 completes its first sends with Wait
 * and waitAll and sends the rest blocking.
 */
package mpi;

import static mpi.MpiRun.check;
import static mpi.MpiRun.fails;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import org.junit.Test;

public class PTPTest {

	/** MPICH's error class for an invalid rank. */
	static final int MPI_ERR_RANK = 6;

	public static void main(String[] args) throws Exception {
		MPI.Init(args);
		int rank = Comm.WORLD.getRank();
		if (args[0].equals("blocking"))
			blocking(rank);
		else if (args[0].equals("errors"))
			errors();
		else
			nonblocking(rank);
		MPI.Finalize();
	}

	static void blocking(int rank) throws Exception {
		Comm world = Comm.WORLD;
		ByteBuffer direct = ByteBuffer.allocateDirect(4);
		if (rank == 0) {
			PTP.send(new int[] { 1, 2, 3 }, 3, Datatype.INT, 1, 1, world);
			PTP.send(new double[] { 0.5, 1.5 }, 2, Datatype.DOUBLE, 1, 2, world);
			// The view starts at index 1, so 10, 11 and 12 are sent.
			PTP.send(IntBuffer.wrap(new int[] { 9, 10, 11, 12 }, 1, 3).slice(), 3, Datatype.INT,
					1, 3, world);
			direct.put(new byte[] { 4, 5, 6, 7 });
			PTP.send(direct, 4, Datatype.BYTE, 1, 4, world);
			PTP.send(new long[7], 7, Datatype.LONG, 1, 5, world);
		} else {
			int[] ints = new int[3];
			Status status = PTP.recv(ints, 3, Datatype.INT, 0, 1, world);
			check(Arrays.equals(ints, new int[] { 1, 2, 3 }), "int[]");
			check(status.getCount(Datatype.INT) == 3 && status.getElements(Datatype.INT) == 3,
					"int count");
			double[] doubles = new double[2];
			status = PTP.recv(doubles, 2, Datatype.DOUBLE, 0, 2, world);
			check(Arrays.equals(doubles, new double[] { 0.5, 1.5 }), "double[]");
			check(status.getCount(Datatype.DOUBLE) == 2, "double count");
			int[] backing = new int[5];
			// The view starts at backing[2], so 10, 11 and 12 land at indexes 2 to 4 and the first
			// two stay 0.
			PTP.recv(IntBuffer.wrap(backing, 2, 3).slice(), 3, Datatype.INT, 0, 3, world);
			check(Arrays.equals(backing, new int[] { 0, 0, 10, 11, 12 }), "heap buffer offset");
			PTP.recv(direct, 4, Datatype.BYTE, 0, 4, world);
			check(direct.get(0) == 4 && direct.get(3) == 7, "direct buffer");
			// Probe reads the count before receiving, so the array is sized exactly at 7 longs.
			int count = new Status().probe(0, 5, world).getCount(Datatype.LONG);
			check(count == 7, "probe count");
			PTP.recv(new long[count], count, Datatype.LONG, 0, 5, world);
		}
		int[] mine = { rank, rank + 10 }, theirs = new int[2];
		// Each rank sends to and receives from the other on tag 6: rank 0 gets {1, 11} and rank 1
		// gets {0, 10}.
		PTP.sendRecv(IntBuffer.wrap(mine), 2, Datatype.INT, 1 - rank, 6, IntBuffer.wrap(theirs),
				2, Datatype.INT, 1 - rank, 6, world);
		check(theirs[0] == 1 - rank && theirs[1] == 11 - rank, "sendRecv");
	}

	static void errors() throws Exception {
		// A String is not a supported buffer, and the send must end in MPIException.
		fails(() -> PTP.send("text", 4, Datatype.CHAR, 0, 0, Comm.WORLD));
		// Rank 5 does not exist among two ranks, so the error class must be the invalid-rank one
		// and the code must be nonzero.
		MPIException e = fails(() -> PTP.send(new int[1], 1, Datatype.INT, 5, 0, Comm.WORLD));
		check(e.getErrorClass() == MPI_ERR_RANK && e.getErrorCode() != 0, "rank error");
	}

	static void nonblocking(int rank) throws Exception {
		Comm world = Comm.WORLD;
		if (rank == 0) {
			PTP.isend(new int[] { 1, 2, 3 }, 3, Datatype.INT, 1, 1, world).Wait();
			Request.waitAll(2, new Request[] {
					PTP.isend(new int[] { 4 }, 1, Datatype.INT, 1, 2, world),
					PTP.isend(new double[] { 2.5 }, 1, Datatype.DOUBLE, 1, 3, world) });
			PTP.send(new int[] { 5, 6 }, 2, Datatype.INT, 1, 4, world);
			PTP.send(new int[] { 7, 8, 9, 10 }, 4, Datatype.INT, 1, 5, world);
			PTP.send(new int[] { 11 }, 1, Datatype.INT, 1, 6, world);
			// Returns to main, which finalizes after all six messages have been sent.
			return;
		}
		int[] a = new int[3];
		Status status = PTP.irecv(a, 3, Datatype.INT, 0, 1, world).Wait();
		check(Arrays.equals(a, new int[] { 1, 2, 3 }) && status.getCount(Datatype.INT) == 3,
				"Wait");

		int[] b = new int[1];
		double[] c = new double[1];
		Request.waitAll(2, new Request[] { PTP.irecv(b, 1, Datatype.INT, 0, 2, world),
				PTP.irecv(c, 1, Datatype.DOUBLE, 0, 3, world) });
		check(b[0] == 4 && c[0] == 2.5, "waitAll");

		int[][] data = { new int[2], new int[4] };
		Request[] reqs = { PTP.irecv(data[0], 2, Datatype.INT, 0, 4, world),
				PTP.irecv(data[1], 4, Datatype.INT, 0, 5, world) };
		int[] index = new int[1], outCount = new int[1], indices = new int[2];
		// Tags 4 and 5 may complete in either order, and index reports which one finished.
		// waitSome must then finish exactly the other.
		status = Request.waitAny(2, reqs, index);
		int first = index[0];
		check(status.getCount(Datatype.INT) == data[first].length, "waitAny count");
		Status[] statuses = Request.waitSome(2, reqs, outCount, indices);
		check(outCount[0] == 1 && indices[0] == 1 - first, "waitSome index");
		check(statuses[0].getCount(Datatype.INT) == data[1 - first].length, "waitSome count");
		check(Arrays.equals(data[0], new int[] { 5, 6 })
				&& Arrays.equals(data[1], new int[] { 7, 8, 9, 10 }), "waitAny/waitSome data");

		int[] d = new int[1];
		Request request = PTP.irecv(d, 1, Datatype.INT, 0, 6, world);
		// Polls until done, and the check relies on test filling the reused status.
		while (!request.test(status))
			Thread.yield();
		check(d[0] == 11 && status.getCount(Datatype.INT) == 1, "test");
	}

	@Test
	public void blockingSendAndReceive() throws Exception {
		MpiRun.passes(PTPTest.class, "blocking");
	}

	@Test
	public void errorsBecomeMPIException() throws Exception {
		MpiRun.passes(PTPTest.class, "errors");
	}

	@Test
	public void nonblockingCompletion() throws Exception {
		MpiRun.passes(PTPTest.class, "nonblocking");
	}
}

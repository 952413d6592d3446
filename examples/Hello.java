import mpi.Comm;
import mpi.MPI;

/** Each rank says who and where it is, then MPI stops. */
public class Hello {
	public static void main(String[] args) throws Exception {
		// Init comes before any other MPI call, and only once per process.
		MPI.Init(args);
		int rank = Comm.WORLD.getRank();
		int size = Comm.WORLD.getSize();
		MPI.println("Hello from rank " + rank + " of " + size + " on " + MPI.getProcessorName());
		MPI.Finalize();
	}
}

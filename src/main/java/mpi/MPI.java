package mpi;

public class MPI {

	static {
		// Loaded when the MPI class is first initialized, before any of its native methods run.
		System.loadLibrary("mpijava");
	}

	private static boolean initialized = false;
	private static boolean finalized = false;

	/**
	 * Initialize the MPI execution environment This method must be called
	 * before any other java.mpi routines are called
	 * 
	 * @param args
	 *            arguments to main method
	 * @exception MPIException
	 *                if java.mpi is already initialized
	 * @return exit code
	 */

	public static int Init(String[] args) throws MPIException {
		// initialized is never reset, so a second Init throws even after Finalize.
		if (initialized) {
			throw new MPIException("java.mpi.MPI is already initialized.");
		}
		// The flag is set before the native call, so if MPI_Init fails, a later Init still throws.
		initCommon();
		return MPI_Init(args);
	}

	private static void initCommon() throws MPIException {
		initialized = true;
	}

	/**
	 * Checks if java.mpi is initialized and doesn't finalized.
	 * 
	 * @exception MPIException
	 */

	protected static void check() throws MPIException {
		// Only Finalize calls this check here; wTime, print and the other helpers do not.
		if (!initialized) {
			throw new MPIException("java.mpi.MPI is not initialized.");
		}
		if (finalized) {
			throw new MPIException("java.mpi.MPI is finalized.");
		}
	}

	/**
	 * Finalize java.mpi. Note that call to this method doesn't guaranty that
	 * all java.mpi's processes will terminate. Each process that must terminate
	 * must call this method. Clears pool of {@link mpi.Allocable} objects.
	 * 
	 * @exception MPIException
	 */

	public static void Finalize() throws MPIException {
		// Checking first makes a second Finalize throw. It also makes Finalize before Init throw.
		check();
		// Pooled native objects are released while MPI is still active, before MPI_Finalize.
		AllocablePool.cleanUp();
		MPI_Finalize();
		// Set only after MPI_Finalize returns, so if that call throws, finalized stays false.
		finalized = true;
	}

	/**
	 * Return the current time in seconds since an arbitrary time in the past.
	 * 
	 * @return time in seconds
	 */
	public static double wTime() {
		return MPI_Wtime();
	}

	/**
	 * Return the name of the processor on which it was called at the moment of
	 * the call
	 * 
	 * @return name of the processor
	 */
	public static String getProcessorName() {
		return MPI_getprocessorname();
	}

	/**
	 * Prints characters in C-printf() manner without arguments
	 * 
	 * @param s
	 *            string to print
	 * @throws MPIException
	 */
	public static void print(String s) throws MPIException {
		printf_MPI(s);
	}

	/**
	 * Analog of MPI.print followed by "\n"
	 * 
	 * @param s
	 *            string to print
	 * @throws MPIException
	 */
	public static void println(String s) throws MPIException {
		printf_MPI(s + "\n");
	}

	/**
	 * Returns real page size on nodes used in native MPI library
	 * 
	 * @return page size in bytes
	 */
	public static int getPageSize() {
		return getpagesize();
	}

	// //////////////////////////////////////////////////////////////////////
	// native functions
	private native static int MPI_Init(String[] args);

	private native static void MPI_Finalize() throws MPIException;

	private native static void printf_MPI(String s) throws MPIException;

	private native static double MPI_Wtime();

	private native static String MPI_getprocessorname();

	private native static int getpagesize();
	
	
	/**
	 * MPI_Abort - Terminates MPI execution environment
	 * @param comm
	 * @param errCode
	 */
	public static void abort(Comm comm, int errCode){
		MPI_Abort(comm.getHandle(), errCode);
	}
	public static native void MPI_Abort(long comm, int errCode);

};

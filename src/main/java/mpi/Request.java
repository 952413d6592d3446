package mpi;

/**
 * Wraps a native request handle. Each instance joins AllocablePool until free() is called or
 * MPI.Finalize runs.
 */
public class Request implements Allocable{

	private long handle;

	public long getHandle() {
		return handle;
	}
	
	void setHandle(long handle) {
		this.handle = handle;
	}

	public Request() {
		init();
		AllocablePool.add(this);
	}
	
	/**
	 * Used for the handles returned by isend and irecv.
	 */
	public Request(long handle) {
		init_with_handle(handle);
		AllocablePool.add(this);
	}

	private native void init();
	private native void init_with_handle(long req);
	
	@Override
	public void free() {
		AllocablePool.remove(this);
		// The instance leaves the pool first, then the native request is released by its handle.
		free(handle);
	}

	private native void free(long request);
	
	/**
	 * MPI_Wait -Waits for an MPI send or receive to complete
	 * @return Info about received message.
	 */
	public Status Wait() {
		// A new pooled Status is made on each call, and the caller owns it.
		Status status = new Status();
		MPI_Wait(status.getHandle());
		return status;
	}

	private native void MPI_Wait(long handle);

	/**
	 * MPI_Waitall -Waits for all given MPI Requests to complete
	 * @param count
	 * @param reqs
	 * @return Info about received message.
	 */
	public static Status[] waitAll(int count, Request[] reqs) {
		// Arrays are sized by reqs.length and count is passed through unchanged, so count must not
		// exceed reqs.length. status[i] belongs to reqs[i].
		long[] reqHandles = new long[reqs.length];
		for (int i = 0; i < reqs.length; i++) {
			reqHandles[i] = reqs[i].getHandle();
		}

		Status[] status = new Status[reqs.length];
		for (int i = 0; i < status.length; i++) {
			// One pooled Status per request, including requests that are already complete.
			status[i] = new Status();
		}

		long[] handles = new long[status.length];
		for (int i = 0; i < status.length; i++) {
			handles[i] = status[i].getHandle();
		}

		MPI_Waitall(count, reqHandles, handles);
		return status;
	}

	private native static void MPI_Waitall(int count, long[] reqs,
			long[] status);

	/**
	 * MPI_Waitany - Waits for any specified send or receive to complete
	 * @param count
	 * @param reqs
	 * @param index
	 * @return Info about received message.
	 */
	public static Status waitAny(int count, Request[] reqs, int[] index) {
		// index is an out-parameter that the native call fills; it needs at least one slot.
		Status status = new Status();
		long[] reqsHandles = new long[reqs.length];
		for (int i = 0; i < reqs.length; i++) {
			reqsHandles[i] = reqs[i].getHandle();
		}
		MPI_Waitany(count, reqsHandles, index, status.getHandle());
		return status;
	}

	private native static void MPI_Waitany(int count, long[] reqs,
			int[] index, long status);

	/**
	 * MPI_Waitsome - Waits for some given MPI Request to complete.
	 * @param count
	 * @param reqs
	 * @param outCount
	 * @param indices
	 * @return Info about received message.
	 */
	public static Status[] waitSome(int count, Request[] reqs, int[] outCount,
			int[] indices) {
		// outCount and indices are out-parameters. indices needs room for up to reqs.length
		// entries.
		long[] reqsHandles = new long[reqs.length];
		for (int i = 0; i < reqs.length; i++) {
			reqsHandles[i] = reqs[i].getHandle();
		}
		// A Status is made for every request, not only the completed ones; all of them join the
		// pool.
		Status[] status = new Status[reqs.length];
		for (int i = 0; i < status.length; ++i) {
			status[i] = new Status();
		}

		long[] handles = new long[status.length];
		for (int i = 0; i < reqs.length; i++) {
			handles[i] = status[i].getHandle();
		}
		MPI_Waitsome(count, reqsHandles, outCount, indices, handles);
		return status;
	}

	private native static void MPI_Waitsome(int count, long[] reqs,
			int[] outCount, int[] indices, long[] status);

	/**
	 * MPI_Test -Tests for the completion of a send or receive
	 * @param status
	 * @return true if operation was completed, false otherwise
	 */
	public boolean test(Status status) {
		// Unlike Wait, the caller supplies the Status to fill, so no new Status is made.
		return MPI_Test(status.getHandle());
	}
	
	private native boolean MPI_Test(long status);
	
}

package mpi;

/**
 * Wraps a native status handle. It joins AllocablePool on construction and leaves it in free().
 */
public class Status implements Allocable {

	private long handle;

	public Status() {
		init();
		AllocablePool.add(this);
	}

	public long getHandle() {
		return handle;
	}

	void setHandle(long handle) {
		this.handle = handle;
	}

	
	/**
	 * MPI_Get_count -Gets the number of "top level" elements
	 * @param type
	 * @return number of "top level" elements
	 */
	public int getCount(Datatype type) {
		// Reads the message this status describes. Under the MPI standard the result is
		// MPI_UNDEFINED when the byte count is not a whole number of type.
		return MPI_Get_Count(type.getId());
	}
	
	/**
	 * MPI_Probe -Blocking test for a message
	 * @param source
	 * @param tag
	 * @param comm
	 * @return this status, filled with info about the incoming message
	 */
	public Status probe(int source, int tag, Comm comm){
		// Blocks until a matching message is available. It then fills this status in place and
		// returns it for chaining.
		MPI_Probe(source, tag, comm.getHandle(), handle);
		return this;
	}
	
	/**
	 * MPI_Get_elements -Returns the number of basic elements in a datatype
	 * @param type
	 * @return Number of elements
	 */
	public int getElements(Datatype type) {
		return MPI_Get_elements(type.getId());
	}

	@Override
	public void free() {
		// The status leaves the pool before the native release.
		AllocablePool.remove(this);
		free(handle);
	}

	private native void init();

	private native int MPI_Get_Count(int type);

	private native int MPI_Probe(int source, int tag, long comm, long status);
	
	private native int MPI_Get_elements(int type);

	private native void free(long handle);

}

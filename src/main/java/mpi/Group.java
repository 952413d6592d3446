package mpi;

/**
 * Wraps a native MPI group handle. Every instance joins AllocablePool on construction and leaves
 * it in free(), so groups not freed by hand are released by MPI.Finalize.
 */
public class Group implements Allocable {

	public static final int MPI_PROC_NULL = -1;

	public static final int MPI_IDENT = 0;
	public static final int MPI_CONGRUENT = 1;
	public static final int MPI_SIMILAR = 2;
	public static final int MPI_UNEQUAL = 3;

	public static final Group WORLD = new Group();

	private long handle;

	static{
		// Field initializers run in textual order, so WORLD already exists when this binds it to
		// the group of Comm.WORLD. Nothing here calls MPI.check(), so this can run before
		// MPI.Init.
		WORLD.group(Comm.WORLD);
	}

	public long getHandle() {
		return handle;
	}

	void setHandle(long handle) {
		this.handle = handle;
	}
	
	public Group() {
		// The native init runs before registration, so if it throws, the pool never holds the
		// half-built instance.
		init();
		AllocablePool.add(this);
	}

	private native void init();

	@Override
	public void free() {
		// The instance leaves the pool before the native release, so the pool no longer holds it.
		AllocablePool.remove(this);
		MPI_Group_free();
	}

	private native void MPI_Group_free();

	/**
	 * Set group to the one associated with a given context id.
	 * @param comm Target communicator.
	 */
	public void group(Comm comm) {
		// The current handle is passed as the output slot. This object becomes the result; no new
		// Group is made.
		MPI_Comm_group(comm.getHandle(), getHandle());
	}

	private native void MPI_Comm_group(long commHandle, long groupHandle);

	/**
	 * MPI_Group_size - Returns the size of a group
	 * 
	 * @return Number of processes in the group.
	 * @throws MPIException
	 */
	public int getSize() throws MPIException {
		return MPI_Group_size(getHandle());
	}

	/**
	 * MPI_Group_rank - Return the rank of this process in the given group
	 * 
	 * @return Rank of the calling proces in the group.
	 * @throws MPIException
	 */
	public int getRank() throws MPIException {
		// Under the MPI standard, a process that is not a member gets MPI_UNDEFINED.
		return MPI_Group_rank(handle);
	}

	private native int MPI_Group_size(long groupHandle);
	private native int MPI_Group_rank(long groupHandle);
	
	/**
	 * MPI_Group_translate_ranks -Translates the ranks of processes in one group
	 * to those in another group
	 * 
	 * @param ranks1
	 * @param group2
	 * @param ranks2
	 * @return
	 */
	public int MPI_Group_translate_ranks(int[] ranks1, Group group2,
			int[] ranks2) {
		// The count is always ranks1.length, so ranks2 needs at least that many slots.
		return MPI_Group_translate_ranks(handle, ranks1.length, ranks1,
				group2.getHandle(), ranks2);
	}

	/**
	 * Same as the instance method, with group1 given explicitly.
	 */
	public static int MPI_Group_translate_ranks(Group group1, int[] ranks1,
			Group group2, int[] ranks2) {
		return MPI_Group_translate_ranks(group1.getHandle(), ranks1.length,
				ranks1, group2.getHandle(), ranks2);
	}

	private static native int MPI_Group_translate_ranks(long group1,
			int n, int[] ranks1, long group2, int[] ranks2);

	/**
	 * MPI_Group_compare -Compares two groups
	 * 
	 * @param group2
	 * @return
	 */
	public int MPI_Group_compare(Group group2) {
		return MPI_Group_compare(handle, group2.getHandle());
	}

	private native int MPI_Group_compare(long group1, long group2);

	/**
	 * MPI_Group_union -Produces a group by combining two groups
	 * 
	 * @param group1
	 * @param group2
	 * @return
	 */
	public int MPI_Group_union(Group group1, Group group2) {
		// The result is written into this group's handle, not into group1 or group2. The standard
		// orders group1's members first, then the new members of group2.
		return MPI_Group_union(group1.getHandle(), group2.getHandle(), handle);
	}

	private native int MPI_Group_union(long group1, long group2, long newgroup);

	private native int MPI_Group_intersection(long group1,
			long group2, long newgroup);

	/**
	 * MPI_Group_intersection -Produces a group as the intersection of two
	 * existing groups
	 * 
	 * @param group1
	 * @param group2
	 * @return
	 */
	public int MPI_Group_intersection(Group group1, Group group2) {
		// The result is written into this group's handle. Ranks follow their order in group1.
		return MPI_Group_intersection(group1.getHandle(), group2.getHandle(),
				handle);
	}

	/**
	 * MPI_Group_difference - Makes a group from the difference of two groups
	 * 
	 * @param group1
	 * @param group2
	 * @return
	 */
	public int MPI_Group_difference(Group group1, Group group2) {
		// The result is written into this group's handle: members of group1 not in group2, in
		// group1's order.
		return MPI_Group_difference(group1.getHandle(), group2.getHandle(),
				handle);
	}

	private native int MPI_Group_difference(long group1,
			long group2, long newgroup);

	/**
	 * MPI_Group_incl - Produces a group by reordering an existing group and
	 * taking only listed members
	 * 
	 * @param group
	 * @param n
	 * @param ranks
	 * @return
	 */
	public int MPI_Group_incl(Group group, int n, int[] ranks) {
		// The n argument is not used; the count passed on is always ranks.length.
		return MPI_Group_incl(group.getHandle(), ranks.length, ranks, handle);
	}

	private native int MPI_Group_incl(long group, int n, int[] ranks,
			long newgroup);

	/**
	 * MPI_Group_excl -Produces a group by reordering an existing group and
	 * taking only unlisted members
	 * 
	 * @param group
	 * @param n
	 * @param ranks
	 * @return
	 */
	public int MPI_Group_excl(Group group, int n, int[] ranks) {
		// The n argument is not used; the count passed on is always ranks.length.
		return MPI_Group_excl(group.getHandle(), ranks.length, ranks, handle);
	}

	private native int MPI_Group_excl(long group, int n, int[] ranks,
			long newgroup);

}

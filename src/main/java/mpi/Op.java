package mpi;

public class Op implements Allocable {

	/**
	 * Predefined operators carry only an id. Their handle stays 0 and they never join
	 * AllocablePool.
	 */
	public static Op MPI_OP_NULL = new Op(0);
	public static Op MPI_MAX = new Op(1);
	public static Op MPI_MIN = new Op(2);
	public static Op MPI_SUM = new Op(3);
	public static Op MPI_PROD = new Op(4);
	public static Op MPI_LAND = new Op(5);
	public static Op MPI_BAND = new Op(6);
	public static Op MPI_LOR = new Op(7);
	public static Op MPI_BOR = new Op(8);
	public static Op MPI_LXOR = new Op(9);
	public static Op MPI_BXOR = new Op(10);
	public static Op MPI_MINLOC = new Op(11);
	public static Op MPI_MAXLOC = new Op(12);

	private int id;
	private long handle;
	private boolean isCustom = false;
	private UserFunction userFunction;

	private Op(int id) {
		this.id = id;
	}

	/**
	 * This does not create a native operator or register it. createOP must be called before use.
	 */
	public Op(UserFunction userFunc) {
		this.userFunction = userFunc;
	}

	/**
	 * Gets an associated user function. Used in native part of library.
	 * @return user function
	 */
	public UserFunction getUserFunction() {
		return userFunction;
	}

	/**
	 * Sets an associated user function. Used in native part of library.
	 * @param userFunction
	 */
	public void setUserFunction(UserFunction userFunction) {
		this.userFunction = userFunction;
	}

	/**
	 * Returns an MPI operator identifier.
	 * @return id;
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns a native handle. Used in native part of library.
	 * @return handle
	 */
	public long getHandle() {
		return handle;
	}

	void setHandle(long handle) {
		this.handle = handle;
	}

	/**
	 * Returns a flag witch indicates if operator is user's (custom).
	 * @return isCustom flag
	 */
	public boolean isCustom() {
		return isCustom;
	}

	public void setIsCustom(boolean isCustom) {
		this.isCustom = isCustom;
	}

	/**
	 * Creates an MPI operator from a user function. Adds itself to {@link AllocablePool} pool.
	 * @param commute true if operation is commute
	 */
	public void createOP(boolean commute) {
		isCustom = true;
		// This Op is passed to native code together with its user function.
		handle = MPI_Op_Create(commute, this);
		// The Op joins the pool only after the native call returns a handle, so a throwing create
		// registers nothing.
		AllocablePool.add(this);
	}

	private native long MPI_Op_Create(boolean commute, Op op);

	private native void jniFree();

	@Override
	public void free() {
		// The Op leaves the pool before the native release, so the pool no longer holds it.
		AllocablePool.remove(this);
		jniFree();
	}
}

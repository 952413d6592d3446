package mpi;

/**
 * Class MPIException represents errors occures on native MPI level. Each
 * <code>MPIException</code> has at least a <code>String<code> explaining thrown exception reason.
 */
public class MPIException extends Exception {

	private int errorCode;
	private int errorClass;

	/**
	 * Only this constructor sets the codes. The others leave both at zero, which the getters
	 * report as not defined.
	 */
	protected MPIException(int errorCode, int errorClass, String s) {
		super(s);
		this.errorCode = errorCode;
		this.errorClass = errorClass;
	}

	public MPIException(String s) {
		super(s);
	}
	
	public MPIException(Throwable t) {
		super(t);
		// Copies the cause's trace, so the trace points at where t was thrown, not at this
		// wrapper.
		setStackTrace(t.getStackTrace());
	}

	/**
	 * Returns error code on native MPI level, if available.
	 * 
	 * @return return zero if error code is not defined, none-zero otherwise
	 */
	public int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Returns error code's class on native MPI level, if available.
	 * 
	 * @return return zero if error class is not defined, none-zero otherwise
	 */
	public int getErrorClass() {
		return this.errorClass;
	}

};

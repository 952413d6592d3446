/*
 * Base class for user reduction functions: the constructor allocates two equally sized direct
 * buffers, and subclasses implement call and reach the buffers through the protected accessors.
 */
package mpi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class UserFunction {

	private ByteBuffer invec = null;
	private ByteBuffer inoutvec = null;

	public UserFunction(Datatype type, int numberOfElements) throws MPIException {
		allocBuffers(type, numberOfElements);
	}

	/**
	 * Allocates proper size of buffer <code>invec</code> and <code>inoutvec</code> taking 
	 * into account type sort. Byte order is extending from platform.
	 * @param type
	 * @param n
	 * @throws MPIException
	 */
	private void allocBuffers(Datatype type, int n) throws MPIException {
		int bufferSize = 0;
		// Bytes per element follow the Java primitive width for each id, so n = 10 with id 5 gives
		// 10*32/8 = 40 bytes.
		switch (type.getId()) {
		case 1:
			bufferSize = n*Byte.SIZE/Byte.SIZE;
			break;
		case 2:
			bufferSize = n*Character.SIZE/Byte.SIZE;
			break;
		case 3:
			bufferSize = n*Short.SIZE/Byte.SIZE;
			break;
		case 5:
			bufferSize = n*Integer.SIZE/Byte.SIZE;
			break;
		case 6:
			bufferSize = n*Long.SIZE/Byte.SIZE;
			break;
		case 7:
			bufferSize = n*Float.SIZE/Byte.SIZE;
			break;
		case 8:
			bufferSize = n*Double.SIZE/Byte.SIZE;
			break;
		// Any other id, including 4, throws, so construction fails before either buffer exists.
		default:
			throw new MPIException("Cannot allocate buffer. You can use byte representation.");
		}
		// Both buffers share one capacity and the platform byte order.
		inoutvec = ByteBuffer.allocateDirect(bufferSize)
				.order(ByteOrder.nativeOrder());
		invec = ByteBuffer.allocateDirect(bufferSize).order(
				ByteOrder.nativeOrder());
	}

	protected ByteBuffer getInvec() {
		return invec;
	}

	protected ByteBuffer getInoutvec() {
		return inoutvec;
	}

	protected void setInoutvec(ByteBuffer inoutvec) {
		this.inoutvec = inoutvec;
	}

	protected void setInvec(ByteBuffer invec) {
		this.invec = invec;
	}

	public abstract void call(int len, int type);

}

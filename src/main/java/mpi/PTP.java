package mpi;

import java.nio.Buffer;

/**
 * Static point-to-point wrappers. Buffer overloads pass the buffer with an offset into its backing
 * array. Object overloads need a Java array and always start at index 0.
 */
public class PTP {

	/**
	 * MPI_Send -Performs a standard mode blocking send
	 * 
	 * @param buffer
	 *            initial address of send buffer
	 * @param count
	 *            number of elements in send buffer
	 * @param datatype
	 *            datatype of each item in send buffer
	 * @param dest
	 *            rank of destination
	 * @param tag
	 *            message tag
	 * @param comm
	 *            Communicator
	 * @throws MPIException
	 */
	public static void send(Buffer buffer, int count, Datatype datatype,
			int dest, int tag, Comm comm) throws MPIException {
		// Heap buffers pass arrayOffset: the start of the buffer within its backing array. Direct
		// buffers have no accessible array, so their offset stays 0. The buffer's position is not
		// added. Example: ByteBuffer.wrap(arr, 4, 8).slice() has arrayOffset 4, so sending starts
		// at arr[4].
		int offset = 0;
		boolean isDirect = buffer.isDirect();
		if (!isDirect) {
			// A read-only heap buffer makes arrayOffset throw ReadOnlyBufferException before any
			// send.
			offset = buffer.arrayOffset();
		}
		MPI_Send(buffer, offset, isDirect, count, datatype.getId(), dest, tag,
				comm.getHandle());
	}

	/**
	 * MPI_Send -Performs a standard mode blocking send
	 * 
	 * @param buf
	 *            initial address of send buffer
	 * @param count
	 *            number of elements in send buffer
	 * @param type
	 *            datatype of each item in send buffer
	 * @param dest
	 *            rank of destination
	 * @param tag
	 *            message tag
	 * @param comm
	 *            Communicator
	 * @throws MPIException
	 */
	public static void send(Object buf, int count, Datatype type, int dest,
			int tag, Comm comm) throws MPIException {
		// Rejects non-array objects before the native call. A null buf is not rejected here.
		MPIJHelper.checkIfArray(buf);
		MPI_Send(buf, 0, false, count, type.getId(), dest, tag, comm.getHandle());

	}

	private native static void MPI_Send(Object buf, int offset,
			boolean isDirect, int count, int type, int dest, int tag, long comm)
			throws MPIException;

	/**
	 * MPI_Recv -Receives a message
	 * 
	 * @param buffer
	 *            initial address of receive buffer
	 * @param count
	 *            number of elements in receive buffer
	 * @param datatype
	 *            datatype of each item in receive buffer
	 * @param source
	 *            rank of source
	 * @param tag
	 *            message tag
	 * @param comm
	 *            communicator
	 * @return info about an incoming message
	 * @throws MPIException
	 */
	public static Status recv(Buffer buffer, int count, Datatype datatype,
			int source, int tag, Comm comm) throws MPIException {
		int offset = 0;
		boolean isDirect = buffer.isDirect();
		if (!isDirect) {
			offset = buffer.arrayOffset();
		}
		// The Status joins AllocablePool. The caller frees it, or MPI.Finalize does.
		Status status = new Status();
		MPI_Recv(buffer, offset, isDirect, count, datatype.getId(), source,
				tag, comm.getHandle(), status.getHandle());
		return status;
	}

	/**
	 * MPI_Recv -Receives a message
	 * 
	 * @param buf
	 *            initial address of receive buffer
	 * @param count
	 *            number of elements in receive buffer
	 * @param type
	 *            datatype of each item in receive buffer
	 * @param source
	 *            rank of source
	 * @param tag
	 *            message tag
	 * @param comm
	 *            communicator
	 * @return info about an incoming message
	 * @throws MPIException
	 */
	public static Status recv(Object buf, int count, Datatype type, int source,
			int tag, Comm comm) throws MPIException {
		MPIJHelper.checkIfArray(buf);
		Status status = new Status();
		MPI_Recv(buf, 0, false, count, type.getId(), source, tag,
				comm.getHandle(), status.getHandle());
		return status;
	}

	private native static void MPI_Recv(Object buf, int offset,
			boolean isDirect, int count, long type, int source, int tag,
			long comm, long status);
	
	public static Request irecv(Buffer buffer, int count, Datatype datatype,
			int source, int tag, Comm comm) throws MPIException {
		int offset = 0;
		boolean isDirect = buffer.isDirect();
		if (!isDirect) {
			offset = buffer.arrayOffset();
		}
		// Nonblocking under the MPI standard: the buffer must not be read or reused until the
		// returned Request completes.
		long req = MPI_Irecv(buffer, offset, isDirect, count, datatype.getId(),
				source, tag, comm.getHandle());
		// The Request wraps the native handle and joins AllocablePool.
		return new Request(req);
	}

	/**
	 * @param buf
	 *            initial address of receive buffer
	 * @param count
	 *            number of elements in receive buffer
	 * @param type
	 *            datatype of each item in receive buffer
	 * @param source
	 *            rank of source
	 * @param tag
	 *            message tag
	 * @param comm
	 *            communicator
	 * @return Request handle
	 * @throws MPIException
	 */
	public static Request irecv(Object buf, int count, Datatype type,
			int source, int tag, Comm comm) throws MPIException {
		MPIJHelper.checkIfArray(buf);
		long req = MPI_Irecv(buf, 0, false, count, type.getId(), source, tag,
				comm.getHandle());
		return new Request(req);
	}

	private native static long MPI_Irecv(Object buf, int offset,
			boolean isDirect, int count, long type, int source, int tag,
			long comm);

	public static Request isend(Buffer buffer, int count, Datatype datatype,
			int dest, int tag, Comm comm) throws MPIException {
		int offset = 0;
		boolean isDirect = buffer.isDirect();
		if (!isDirect) {
			offset = buffer.arrayOffset();
		}
		// Nonblocking under the MPI standard: the buffer must not be changed until the returned
		// Request completes.
		long req = MPI_Isend(buffer, offset, isDirect, count, datatype.getId(),
				dest, tag, comm.getHandle());
		return new Request(req);
	}

	public static Request isend(Object buf, int count, Datatype type, int dest,
			int tag, Comm comm) throws MPIException {
		MPIJHelper.checkIfArray(buf);
		long req = MPI_Isend(buf, 0, false, count, type.getId(), dest, tag,
				comm.getHandle());
		return new Request(req);
	}

	private native static long MPI_Isend(Object buf, int offset,
			boolean isDirect, int count, int type, int dest, int tag, long comm)
			throws MPIException;
	
	/**
	 * This function sends data to send buffer to destination and receives data
	 * from source and put into receive buffer
	 * 
	 * @param sendBuffer
	 *            initial address of send buffer
	 * @param sendCount
	 *            number of elements in sends buffert
	 * @param sendDatatype
	 *            datatype of each item in send buffer
	 * @param dest
	 *            rank of destination
	 * @param sendTag
	 *            send tag
	 * @param recvBuffer
	 *            initial address of receive buffer
	 * @param recvCount
	 *            number of elements in receive buffer
	 * @param recvDatatype
	 *            datatype of each item in receive buffer
	 * @param source
	 *            rank of source
	 * @param recvTag
	 *            receive tag
	 * @param comm
	 *            Communicator
	 * @return infoa bout incoming messages
	 * @throws MPIException
	 */
	
	public static Status sendRecv(Buffer sendBuffer, int sendCount,
			Datatype sendDatatype, int dest, int sendTag, Buffer recvBuffer,
			int recvCount, Datatype recvDatatype, int source, int recvTag,
			Comm comm) throws MPIException {
		// Each buffer gets its own offset by the same rule as send and recv; direct and heap
		// buffers may be mixed.
		int sendOffset = 0;
		boolean sendIsDirect = sendBuffer.isDirect();
		if (!sendIsDirect) {
			sendOffset = sendBuffer.arrayOffset();
		}
		int recvOffset = 0;
		boolean recvIsDirect = recvBuffer.isDirect();
		if (!recvIsDirect) {
			recvOffset = recvBuffer.arrayOffset();
		}

		Status status = new Status();
		MPI_Sendrecv(sendBuffer, sendOffset, sendIsDirect, sendCount,
				sendDatatype.getId(), dest, sendTag, recvBuffer, recvOffset,
				recvIsDirect, recvCount, recvDatatype.getId(), source, recvTag,
				comm.getHandle(), status.getHandle());
		return status;
	}

	private native static void MPI_Sendrecv(Object sendbuf, int sendoffset,
			boolean sendIsDirect, int sendcount, int sendtype, int dest,
			int sendtag, Object recvbuf, int recvoffset, boolean recvIsDirect,
			int recvcount, int recvtype, int source, int recvtag, long comm,
			long status) throws MPIException;
}

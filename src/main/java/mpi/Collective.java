package mpi;

public class Collective {

   /**
    * Sends data from all to all processes (data is taken from a Buffer).
    * 
    * @param sendbuf send buffer.
    * @param sendcount number of elements to send to each process.
    * @param sendtype send datatype.
    * @param recvbuf receive buffer.
    * @param recvcount number of elements received from any process.
    * @param recvtype receive datatype.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void allToAll(java.nio.Buffer sendbuf, int sendcount,
         Datatype sendtype, java.nio.Buffer recvbuf, int recvcount,
         Datatype recvtype, Comm comm) throws MPIException {
      // Direct buffers are addressed natively at offset 0. Heap buffers need arrayOffset so the
      // native side starts at the buffer's position within its backing array. For example, a slice
      // starting at array index 4 passes offset 4.
      int sendOffset = 0, recvOffset = 0;

      boolean sendIsDirect = sendbuf.isDirect(), recvIsDirect = recvbuf
            .isDirect();

      if (!sendIsDirect) {
         // arrayOffset throws for read-only heap buffers, so read-only non-direct buffers cannot
         // be sent through this overload.
         sendOffset = sendbuf.arrayOffset();
      }

      if (!recvIsDirect) {
         recvOffset = recvbuf.arrayOffset();
      }

      MPI_Alltoall(sendbuf, sendOffset, sendIsDirect, sendcount, sendtype
            .getId(), recvbuf, recvOffset, recvIsDirect, recvcount, recvtype.getId(),
            comm.getHandle());
   }

   /**
    * Sends data from all to all processes (data is taken from an array).
    * 
    * @param sendbuf send buffer.
    * @param sendcount number of elements to send to each process.
    * @param sendtype send datatype.
    * @param recvbuf receive buffer.
    * @param recvcount number of elements received from any process.
    * @param recvtype receive datatype.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void allToAll(Object sendbuf, int sendcount, Datatype sendtype,
         Object recvbuf, int recvcount, Datatype recvtype, Comm comm)
         throws MPIException {
      // Arrays are passed with offset 0 and isDirect false. The native side reads them as Java
      // arrays from index 0.
      MPIJHelper.checkIfArray(sendbuf, recvbuf);

      MPI_Alltoall(sendbuf, 0, false, sendcount, sendtype.getId(), recvbuf, 0, 
            false, recvcount, recvtype.getId(), comm.getHandle());
   }

   private static native void MPI_Alltoall(Object sendbuf, int sendoffset,
         boolean sendIsDirect, int sendcount, int sendtype, Object recvbuf,
         int recvoffset, boolean recvIsDirect, int recvcount, int recvtype, 
         long comm);

   /**
    * Reduces values on all processes to a single value on the root process.
    * 
    * @param sendbuf send buffer.
    * @param recvbuf receive buffer.
    * @param count number of elements to send.
    * @param datatype data type of each element in send buffer; handles are 
    * predefined constants, i.e. {@link Datatype#BOOLEAN}. 
    * @param op reduce operation.
    * @param root rank of root process.
    * @param comm a communicator.
    */
   public static void reduce(java.nio.Buffer sendbuf, java.nio.Buffer recvbuf,
         int count, Datatype datatype, Op op, int root, Comm comm) {
      // recvbuf may be null on non-root ranks, because only the root receives a result. In that
      // case it inherits sendbuf's directness, and no arrayOffset is taken.
      int sendOffset = 0, recvOffset = 0;

      // sendbuf must be non-null here: it is dereferenced immediately, unlike recvbuf.
      boolean sendIsDirect = sendbuf.isDirect(), recvIsDirect = sendIsDirect;

      if (recvbuf != null) {
         recvIsDirect = recvbuf.isDirect();
      }

      // sendbuf

      if (!sendIsDirect) {
         sendOffset = sendbuf.arrayOffset();
      }

      // recvbuf

      if (!recvIsDirect && recvbuf != null) {
         recvOffset = recvbuf.arrayOffset();
      }

      // custom operations are passed by handle, predefined ones by id
      long opHandle = op.isCustom() ? op.getHandle() : op.getId(); 

      // The native side uses the opIsCustom flag to decide how to read opHandle.
      MPI_Reduce(sendbuf, sendOffset, sendIsDirect, recvbuf, recvOffset, recvIsDirect,
            count, datatype.getId(), opHandle, op.isCustom(), root, comm.getHandle());
   }

   /**
    * Reduces values on all processes to a single value on the root process.
    * 
    * @param sendbuf send buffer.
    * @param recvbuf receive buffer.
    * @param count number of elements to send.
    * @param datatype data type of each element in send buffer; handles are 
    * predefined constants, i.e. {@link Datatype#BOOLEAN}. 
    * @param op reduce operation.
    * @param root rank of root process.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void reduce(Object sendbuf, Object recvbuf, int count,
         Datatype datatype, Op op, int root, Comm comm) throws MPIException {
      MPIJHelper.checkIfArray(sendbuf, recvbuf);

      // custom operations are passed by handle, predefined ones by id
      long opHandle = op.isCustom() ? op.getHandle() : op.getId(); 
      
      MPI_Reduce(sendbuf, 0, false, recvbuf, 0, false, count, datatype.getId(), opHandle, 
            op.isCustom(), root, comm.getHandle());
   }

   private static native void MPI_Reduce(Object sendbuf, int sendoffset,
         boolean sendIsDirect, Object recvbuf, int recvoffset, boolean recvIsDirect, 
         int count, int datatype, long op, boolean opIsCustom, int root, long comm);

   /**
    * Broadcasts data from one process to all other processes (data is taken 
    * from a Buffer).
    * 
    * @param buf the buffer.
    * @param count number of elements.
    * @param datatype data type of each element; handles are defined a
    * constants, i.e. {@link Datatype#BOOLEAN}. 
    * @param root rank of sending process.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void bcast(java.nio.Buffer buf, int count,
         Datatype datatype, int root, Comm comm) throws MPIException {
      int offset = 0;

      boolean isDirect = buf.isDirect();

      if (!isDirect) {
         offset = buf.arrayOffset();
      }

      // count is in units of datatype, not bytes.
      MPI_Bcast(buf, offset, isDirect, count, datatype.getId(), root, 
            comm.getHandle());
   }
   
   /**
    * Broadcasts data from one process to all other processes.
    * 
    * @param buf the buffer.
    * @param count number of elements.
    * @param datatype data type of each element; handles are defined a
    * constants, i.e. {@link Datatype#BOOLEAN}. 
    * @param root rank of sending process.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void bcast(Object buf, int count,
         Datatype datatype, int root, Comm comm) throws MPIException {
      MPIJHelper.checkIfArray(buf);
      
      MPI_Bcast(buf, 0, false, count, datatype.getId(), root, comm.getHandle());
   }   

   private static native void MPI_Bcast(Object buf, int offset,
         boolean isDirect, int count, int datatype, int root, long comm);

   /**
    * Each process send data to the root process.
    * 
    * @param sendbuf send buffer.
    * @param sendcount number of elements in send buffer.
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcount number of elements for any single receive.
    * @param recvtype data type of recv buffer elements.
    * @param root rank of receiving process.
    * @param comm a communicator.
    */
   public static void gather(java.nio.Buffer sendbuf, int sendcount,
         Datatype sendtype, java.nio.Buffer recvbuf, int recvcount,
         Datatype recvtype, int root, Comm comm) {
      int sendOffset = 0, recvOffset = 0;

      // As in reduce, recvbuf may be null on non-root ranks and then takes sendbuf's directness.
      boolean sendIsDirect = sendbuf.isDirect(), recvIsDirect = sendIsDirect;

      if (recvbuf != null) {
         recvIsDirect = recvbuf.isDirect();
      }

      if (!sendIsDirect) {
         sendOffset = sendbuf.arrayOffset();
      }

      if (!recvIsDirect && recvbuf != null) {
         recvOffset = recvbuf.arrayOffset();
      }

      MPI_Gather(sendbuf, sendOffset, sendIsDirect, sendcount,
            sendtype.getId(), recvbuf, recvOffset, recvIsDirect,
         recvcount, recvtype.getId(), root, comm.getHandle());
   }

   /**
    * Each process send data to the root process.
    * 
    * @param sendbuf send buffer.
    * @param sendcount number of elements in send buffer.
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcount number of elements for any single receive.
    * @param recvtype data type of recv buffer elements.
    * @param root rank of receiving process.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void gather(Object sendbuf, int sendcount,
         Datatype sendtype, Object recvbuf, int recvcount, Datatype recvtype,
         int root, Comm comm) throws MPIException {
      MPIJHelper.checkIfArray(sendbuf, recvbuf);

      MPI_Gather(sendbuf, 0, false, sendcount, sendtype.getId(), recvbuf, 0, false,
         recvcount, recvtype.getId(), root, comm.getHandle());
   }

   private static native void MPI_Gather(Object sendbuf, int sendoffset,
         boolean sendIsDirect, int sendcount, int sendtype, Object recvbuf, 
         int recvoffset, boolean recvIsDirect, int recvcount, int recvtype, 
         int root, long comm);

   /**
    * Sends data from all processes to all processes.
    * 
    * @param sendbuf send buffer.
    * @param sendcount number of elements to send to each process.
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcount number of elements received from any process.
    * @param recvtype data type of receive buffer elements.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void allGather(Object sendbuf, int sendcount,
         Datatype sendtype, Object recvbuf, int recvcount,
         Datatype recvtype, Comm comm) throws MPIException {
      MPIJHelper.checkIfArray(sendbuf, recvbuf);

      MPI_Allgather(sendbuf, 0, false, sendcount, sendtype.getId(), recvbuf, 0, false,
            recvcount, recvtype.getId(), comm.getHandle());
   }

   /**
    * Sends data from all processes to all processes.
    * 
    * @param sendbuf send buffer.
    * @param sendcount number of elements to send to each process.
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcount number of elements received from any process.
    * @param recvtype data type of receive buffer elements.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void allGather(java.nio.Buffer sendbuf, int sendcount,
         Datatype sendtype, java.nio.Buffer recvbuf, int recvcount,
         Datatype recvtype, Comm comm) throws MPIException {
      int sendOffset = 0, recvOffset = 0;

      boolean sendIsDirect = sendbuf.isDirect(), recvIsDirect = recvbuf
            .isDirect();

      if (!sendIsDirect) {
         sendOffset = sendbuf.arrayOffset();
      }

      if (!recvIsDirect) {
         recvOffset = recvbuf.arrayOffset();
      }

      // recvbuf must hold recvcount elements from every rank, in rank order.
      MPI_Allgather(sendbuf, sendOffset, sendIsDirect, sendcount, sendtype
            .getId(), recvbuf, recvOffset, recvIsDirect,
         recvcount, recvtype.getId(), comm.getHandle());
   }

   private static native void MPI_Allgather(Object sendbuf, int sendoffset,
         boolean sendIsDirect, int sendcount, int sendtype, Object recvbuf, 
         int recvoffset, boolean recvIsDirect, int recvcount, int recvtype, 
         long comm);

   /**
    * Gathers data from all processes and deliver it to all.
    * 
    * @param sendbuf send buffer.
    * @param sendcount number of elements to send to each process.
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcounts number of elements received from each process.
    * @param displs displacements applied to received messages.
    * @param recvtype data type of receive buffer elements.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void allGatherv(Object sendbuf, int sendcount,
         Datatype sendtype, Object recvbuf, Object recvcounts, Object displs,
         Datatype recvtype, Comm comm) throws MPIException {
      MPIJHelper.checkIfArray(sendbuf, recvbuf, displs, recvcounts);

      MPI_Allgatherv(sendbuf, 0, false, sendcount, sendtype.getId(), recvbuf, 
            0, false, recvcounts, displs, recvtype.getId(), comm.getHandle());
   }
   
   /**
    * Gathers data from all processes and deliver it to all (data is taken from
    * a Buffer).
    * 
    * @param sendbuf send buffer.
    * @param sendcount number of elements to send to each process.
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcounts number of elements received from each process.
    * @param displs displacements applied to received messages.
    * @param recvtype data type of receive buffer elements.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void allGatherv(java.nio.Buffer sendbuf, int sendcount,
         Datatype sendtype, java.nio.Buffer recvbuf, java.nio.Buffer recvcounts,
         java.nio.Buffer displs, Datatype recvtype, Comm comm) throws MPIException {
      int sendOffset = 0, recvOffset = 0;

      boolean sendIsDirect = sendbuf.isDirect(), recvIsDirect = recvbuf
            .isDirect();

      if (!sendIsDirect) {
         sendOffset = sendbuf.arrayOffset();
      }

      if (!recvIsDirect) {
         recvOffset = recvbuf.arrayOffset();
      }

      // recvcounts and displs are passed as raw objects. Their offsets and directness are not
      // computed here, so buffer slices of them are not adjusted.
      MPI_Allgatherv(sendbuf, sendOffset, sendIsDirect, sendcount, sendtype
            .getId(), recvbuf, recvOffset, recvIsDirect, recvcounts,
            displs, recvtype.getId(), comm.getHandle());
   }
   
   private static native void MPI_Allgatherv(Object sendbuf, int sendoffset,
         boolean sendIsDirect, int sendcount, int sendtype, Object recvbuf, 
         int recvoffset, boolean recvIsDirect, Object recvcounts, Object displs, 
         int recvtype, long comm);

   /**
    * Reduces values and sends the result to all processes within a group.
    * 
    * @param sendbuf send buffer.
    * @param recvbuf receive buffer.
    * @param count number of elements to send.
    * @param datatype data type of each element in send buffer; handles are 
    * predefined constants defined a constants, i.e. {@link Datatype#BOOLEAN}.
    * @param op reduce operation.
    * @param comm a communicator.
    */
   public static void allReduce(java.nio.Buffer sendbuf, java.nio.Buffer recvbuf,
         int count, Datatype datatype, Op op, Comm comm) {
      int sendOffset = 0, recvOffset = 0;

      boolean sendIsDirect = sendbuf.isDirect(), recvIsDirect = recvbuf
            .isDirect();

      if (!sendIsDirect) {
         sendOffset = sendbuf.arrayOffset();
      }

      if (!recvIsDirect) {
         recvOffset = recvbuf.arrayOffset();
      }

      // custom operations are passed by handle, predefined ones by id, as in reduce
      long opHandle = op.isCustom() ? op.getHandle() : op.getId();
      MPI_Allreduce(sendbuf, sendOffset, sendIsDirect, recvbuf, recvOffset, 
            recvIsDirect, count, datatype.getId(), opHandle, op.isCustom(), comm.getHandle());
   }
   
   /**
    * Reduces values and sends the result to all processes within a group.
    * 
    * @param sendbuf send buffer.
    * @param recvbuf receive buffer.
    * @param count number of elements to send.
    * @param datatype data type of each element in send buffer; handles are 
    * predefined constants defined a constants, i.e. {@link Datatype#BOOLEAN}.
    * @param op reduce operation.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void allReduce(Object sendbuf, Object recvbuf, int count,
         Datatype datatype, Op op, Comm comm) throws MPIException {
      MPIJHelper.checkIfArray(sendbuf, recvbuf);
      
      long opHandle = op.isCustom() ? op.getHandle() : op.getId();
      MPI_Allreduce(sendbuf, 0, false, recvbuf, 0, false, count, datatype.getId(), 
            opHandle, op.isCustom(), comm.getHandle());
   }
   
   private static native void MPI_Allreduce(Object sendbuf, int sendoffset,
         boolean sendIsDirect, Object recvbuf, int recvoffset, boolean recvIsDirect, 
         int count, int datatype, long op, boolean opIsCustom, long comm);

   /**
    * Sends data from all processes to all processes; each process may send a
    * different amount of data and provide different displacements for the
    * input and output data.
    * 
    * @param sendbuf send message.
    * @param sendcounts number of elements to send to each process.
    * @param sdispls displacements (offset addresses in send buffer).
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcounts number of elements received from any process.
    * @param rdispls displacements (offset addresses in receive buffer).
    * @param recvtype data type of receive buffer elements.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void allToAllv(Object sendbuf, Object sendcounts,
         Object sdispls, Datatype sendtype, Object recvbuf, Object recvcounts,
         Object rdispls, Datatype recvtype, Comm comm) throws MPIException {
      MPIJHelper.checkIfArray(sendbuf, sendcounts, sdispls, recvbuf, recvcounts,
            rdispls);

      MPI_Alltoallv(sendbuf, 0, false, sendcounts, sdispls, sendtype.getId(),
            recvbuf, 0, false, recvcounts, rdispls, recvtype.getId(),
            comm.getHandle());
   }

   /**
    * Sends data from all processes to all processes; each process may send a
    * different amount of data and provide different displacements for the
    * input and output data.
    * 
    * @param sendbuf send message.
    * @param sendcounts number of elements to send to each process.
    * @param sdispls displacements (offset addresses in send buffer).
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcounts number of elements received from any process.
    * @param rdispls displacements (offset addresses in receive buffer).
    * @param recvtype data type of receive buffer elements.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void allToAllv(java.nio.Buffer sendbuf,
         java.nio.Buffer sendcounts, java.nio.Buffer sdispls,
         Datatype sendtype, java.nio.Buffer recvbuf, java.nio.Buffer recvcounts,
         java.nio.Buffer rdispls, Datatype recvtype, Comm comm)
         throws MPIException {
      int sendOffset = 0, recvOffset = 0;

      boolean sendIsDirect = sendbuf.isDirect(), recvIsDirect = recvbuf
            .isDirect();

      if (!sendIsDirect) {
         sendOffset = sendbuf.arrayOffset();
      }

      if (!recvIsDirect) {
         recvOffset = recvbuf.arrayOffset();
      }

      // Only the data buffers get offset handling. The count and displacement buffers are passed
      // unchanged.
      MPI_Alltoallv(sendbuf, sendOffset, sendIsDirect, sendcounts, sdispls,
            sendtype.getId(), recvbuf, recvOffset, recvIsDirect, recvcounts,
            rdispls, recvtype.getId(), comm.getHandle());
   }

   private static native void MPI_Alltoallv(Object sendbuf, int sendoffset,
         boolean sendIsDirect, Object sendcounts, Object sdispls, int sendtype, 
         Object recvbuf, int recvoffset, boolean recvIsDirect, Object recvcounts, 
         Object rdispls, int recvtype, long comm);
   
   /**
    * Gathers into specified locations from all processes in a group.
    * 
    * @param sendbuf send buffer.
    * @param sendcount number of elements in send buffer.
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcounts number of elements for any single receive.
    * @param displs displacements.
    * @param root rank of receiving processes.
    * @param recvtype data type of recv buffer elements.
    * @param comm a communicator.
    */
   public static void gatherv(java.nio.Buffer sendbuf, int sendcount,
         Datatype sendtype, java.nio.Buffer recvbuf, Object recvcounts,
         Object displs, Datatype recvtype, int root, Comm comm) {
      int sendOffset = 0, recvOffset = 0;

      // recvbuf may be null on non-root ranks.
      boolean sendIsDirect = sendbuf.isDirect(), recvIsDirect = sendIsDirect;

      if (recvbuf != null) {
         recvIsDirect = recvbuf.isDirect();
      }

      if (!sendIsDirect) {
         sendOffset = sendbuf.arrayOffset();
      }

      if (!recvIsDirect && recvbuf != null) {
         recvOffset = recvbuf.arrayOffset();
      }

      MPI_Gatherv(sendbuf, sendOffset, sendIsDirect, sendcount, sendtype
            .getId(), recvbuf, recvOffset, recvIsDirect, recvcounts,
            displs, recvtype.getId(), root, comm.getHandle());
   }
   
   /**
    * Gathers into specified locations from all processes in a group.
    * 
    * @param sendbuf send buffer.
    * @param sendcount number of elements in send buffer.
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcounts number of elements for any single receive.
    * @param displs displacements.
    * @param root rank of receiving processes.
    * @param recvtype data type of recv buffer elements.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void gatherv(Object sendbuf, int sendcount,
         Datatype sendtype, Object recvbuf, Object recvcounts, Object displs,
         Datatype recvtype, int root, Comm comm) throws MPIException {
      // Every argument must be an array, including recvcounts and displs on non-root ranks.
      MPIJHelper.checkIfArray(sendbuf, recvbuf, recvcounts, displs);

      MPI_Gatherv(sendbuf, 0, false, sendcount, sendtype.getId(), recvbuf, 0, false, 
            recvcounts, displs, recvtype.getId(), root, comm.getHandle());
   }

   private static native void MPI_Gatherv(Object sendbuf, int sendoffset,
         boolean sendIsDirect, int sendcount, int sendtype, Object recvbuf, 
         int recvoffset, boolean recvIsDirect, Object recvcounts, Object displs,
         int recvtype, int root, long comm);

   /**
    * Reduces values and scatters the results to all processes in a group.
    * 
    * @param sendbuf send message.
    * @param recvbuf receive message.
    * @param recvcounts integer array specifying the number of elements in 
    * result distributed to each process.
    * @param datatype data type of each element in send buffer; handles are 
    * predefined constants defined a constants, i.e. {@link Datatype#BOOLEAN}.
    * @param op reduce operation.
    * @param comm a communicator.
    */
   public static void reduceScatter(java.nio.Buffer sendbuf,
         java.nio.Buffer recvbuf, java.nio.Buffer recvcounts, Datatype datatype,
         Op op, Comm comm) {
      int sendOffset = 0, recvOffset = 0;

      boolean sendIsDirect = sendbuf.isDirect(), recvIsDirect = recvbuf
            .isDirect();

      if (!sendIsDirect) {
         sendOffset = sendbuf.arrayOffset();
      }

      if (!recvIsDirect) {
         recvOffset = recvbuf.arrayOffset();
      }

      long opHandle = op.isCustom() ? op.getHandle() : op.getId();
      // recvcounts gives one count per rank. The send buffer must hold their sum.
      MPI_Reduce_scatter(sendbuf, sendOffset, sendIsDirect, recvbuf, recvOffset, 
            recvIsDirect, recvcounts, datatype.getId(), opHandle, op.isCustom(),
            comm.getHandle());
   }
   
   /**
    * Reduces values and scatters the results to all processes in a group.
    * 
    * @param sendbuf send message.
    * @param recvbuf receive message.
    * @param recvcounts integer array specifying the number of elements in 
    * result distributed to each process.
    * @param datatype data type of each element in send message; handles 
    * are predefined constants defined a constants, i.e. {@link Datatype#BOOLEAN}. 
    * @param op reduce operation.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void reduceScatter(Object sendbuf, Object recvbuf,
         Object recvcounts, Datatype datatype, Op op, Comm comm)
         throws MPIException {
      MPIJHelper.checkIfArray(sendbuf, recvbuf, recvcounts);
      
      // Custom operations are passed by handle, the same as in allReduce.
      long opHandle = op.isCustom() ? op.getHandle() : op.getId();
      MPI_Reduce_scatter(sendbuf, 0, false, recvbuf, 0, false, recvcounts, 
        datatype.getId(), opHandle, op.isCustom(), comm.getHandle());
   }
   
   private static native void MPI_Reduce_scatter(Object sendbuf, int sendoffset,
         boolean sendIsDirect, Object recvbuf, int recvoffset, boolean recvIsDirect, 
         Object recvcounts, int datatype, long op, boolean opIsCustom, long comm);
   
   /**
    * Distributes individual messages from root to each process in a group.
    * 
    * @param sendbuf send buffer.
    * @param sendcount number of elements to send to each process.
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcount number of elements for any single receive.
    * @param recvtype data type of receive buffer elements.
    * @param root rank of sending process.
    * @param comm a communicator.
    */
   public static void scatter(java.nio.Buffer sendbuf, int sendcount,
         Datatype sendtype, java.nio.Buffer recvbuf, int recvcount,
         Datatype recvtype, int root, Comm comm) {
      int sendOffset = 0, recvOffset = 0;

      // Reversed from gather: here sendbuf may be null on non-root ranks, because only the root
      // sends. recvbuf is always required.
      boolean recvIsDirect = recvbuf.isDirect(), sendIsDirect = recvIsDirect;

      if (sendbuf != null) {
         sendIsDirect = sendbuf.isDirect();
      }

      if (!sendIsDirect && sendbuf != null) {
         sendOffset = sendbuf.arrayOffset();
      }

      if (!recvIsDirect) {
         recvOffset = recvbuf.arrayOffset();
      }

      MPI_Scatter(sendbuf, sendOffset, sendIsDirect, sendcount, sendtype
            .getId(), recvbuf, recvOffset, recvIsDirect,
            recvcount, recvtype.getId(), root, comm.getHandle());
   }

   /**
    * Distributes individual messages from root to each process in a group.
    * 
    * @param sendbuf send buffer.
    * @param sendcount number of elements to send to each process.
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcount number of elements for any single receive.
    * @param recvtype data type of receive buffer elements.
    * @param root rank of sending process.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void scatter(Object sendbuf, int sendcount, 
         Datatype sendtype, Object recvbuf, int recvcount, Datatype recvtype,
         int root, Comm comm) throws MPIException {
      MPIJHelper.checkIfArray(sendbuf, recvbuf);

      MPI_Scatter(sendbuf, 0, false, sendcount, sendtype.getId(), recvbuf, 0, false, 
            recvcount, recvtype.getId(), root, comm.getHandle());
   }

   private static native void MPI_Scatter(Object sendbuf, int sendoffset,
         boolean sendIsDirect, int sendcount, int sendtype, Object recvbuf, 
         int recvoffset, boolean recvIsDirect, int recvcount, int recvtype, 
         int root, long comm);

   /**
    * Scatters a buffer in parts to all processes in a communicator.
    * 
    * @param sendbuf send buffer.
    * @param sendcounts number of elements sent to each process.
    * @param senddispls displacements for outgoing data.
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcount number of elements for any single receive.
    * @param recvtype data type of receive buffer elements.
    * @param root rank of sending process.
    * @param comm a communicator.
    */
   public static void scatterv(java.nio.Buffer sendbuf,
         java.nio.Buffer sendcounts, java.nio.Buffer senddispls,
         Datatype sendtype, java.nio.Buffer recvbuf, int recvcount,
         Datatype recvtype, int root, Comm comm) {
      int sendOffset = 0, recvOffset = 0;

      // sendbuf may be null except on the root. It then takes recvbuf's directness, and no offset
      // is read from it.
      boolean recvIsDirect = recvbuf.isDirect(), sendIsDirect = recvIsDirect;

      if (sendbuf != null) {
         sendIsDirect = sendbuf.isDirect();
      }

      if (!sendIsDirect && sendbuf != null) {
         sendOffset = sendbuf.arrayOffset();
      }

      if (!recvIsDirect) {
         recvOffset = recvbuf.arrayOffset();
      }

      MPI_Scatterv(sendbuf, sendOffset, sendIsDirect, sendcounts, senddispls,
            sendtype.getId(), recvbuf, recvOffset, recvIsDirect,
            recvcount, recvtype.getId(), root, comm.getHandle());
   }

   /**
    * Scatters a buffer in parts to all processes in a communicator.
    * 
    * @param sendbuf send buffer.
    * @param sendcounts number of elements sent to each process.
    * @param senddispls displacements for outgoing data.
    * @param sendtype data type of send buffer elements.
    * @param recvbuf receive buffer.
    * @param recvcount number of elements for any single receive.
    * @param recvtype data type of receive buffer elements.
    * @param root rank of sending process.
    * @param comm a communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void scatterv(Object sendbuf, Object sendcounts,
         Object senddispls, Datatype sendtype, Object recvbuf, int recvcount,
         Datatype recvtype, int root, Comm comm) throws MPIException {
      MPIJHelper.checkIfArray(sendbuf, recvbuf, sendcounts, senddispls);

      MPI_Scatterv(sendbuf, 0, false, sendcounts, senddispls, sendtype.getId(), 
            recvbuf, 0, false, recvcount, recvtype.getId(), root, comm.getHandle());
   }

   private static native void MPI_Scatterv(Object sendbuf, int sendoffset,
         boolean sendIsDirect, Object sendcounts, Object senddispls,
         int sendtype, Object recvbuf, int recvoffset, boolean recvIsDirect,
         int recvcount, int recvtype, int root, long comm);

   /**
    * Blocks until all process have reached this routine.
    * 
    * @param comm communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public static void barrier(Comm comm) throws MPIException {
      // Returns only after every rank in comm has called barrier.
      MPI_Barrier(comm.getHandle());
   }

   private static native void MPI_Barrier(long comm) throws MPIException;

}

package mpi;

/**
 * Communicator wrapper. The predefined WORLD and SELF use fixed ids, are not registered in the
 * pool, and have no native init.
 */
public class Comm implements Allocable {

   public static final Comm WORLD = new Comm(1);
   public static final Comm SELF = new Comm(2);
   /**
    * Color value a process passes to split to stay out of every new communicator.
    */
   public static final int MPI_UNDEFINED = -32766;
   
   private long handle;
   
   /**
    * Create a communicator.
    */
   public Comm() {
      init();
      AllocablePool.add(this);
   }

   /**
    * Does not call init or register with the pool, so free() on such an object deregisters nothing
    * and frees a handle this class never allocated.
    */
   public Comm(int handle) {
      this.handle = handle;
   }
   
   private native void init();
   
   public long getHandle() {
      return handle;
   }
  
   /**
    * Has no effect.
    */
   protected final void setType(int type) {
   }
   
   /**
    * Returns the size of the group associated with a communicator.
    * @return size of the communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   public int getSize() throws MPIException {
      return MPI_Comm_size(getHandle());      
   }
   
   /**
    * Returns the rank of the local process in the group associated with a 
    * communicator.
    * @return rank of the calling process in group of communicator.
    * @throws MPIException if the native MPI call was not successful. 
    */
   public int getRank() throws MPIException {
      return MPI_Comm_rank(handle);
   }
   
   /**
    * Returns the size of the group associated with a communicator.
    * @param comm a communicator.
    * @return size of the communicator.
    * @throws MPIException if the native MPI call was not successful.
    */
   private native int MPI_Comm_size(long comm) throws MPIException;
   
   /**
    * Returns the rank of the local process in the group associated with a 
    * communicator.
    * @param comm a communicator.
    * @return rank of the calling process in group of communicator.
    * @throws MPIException if the native MPI call was not successful. 
    */
   private native int MPI_Comm_rank(long comm) throws MPIException;
   
   /** 
    * Delete and free the memory allocated by this MPI structure (e.g. a
    * Datatype).
    */
   public void free(){
      // Calling free on WORLD or SELF still reaches jniFree.
      AllocablePool.remove(this);
      jniFree();
   }
   
   private native void jniFree();
   
   /**
    * Creates a new communicator.
    * @param group Group, which is a subset of the group of this communicator.
    * @return new communicator.
    */
   public Comm create(Group group) {
      // The new communicator is allocated and registered before the native call fills it in. If
      // the call fails, the empty object stays in the pool.
      Comm newComm = new Comm();
      MPI_Comm_create(this.getHandle(), group.getHandle(), newComm.getHandle());
      return newComm;
   }
   
   /**
    * Creates a new communicator.
    * @param comm old communicator from which the group is taken.
    * @param group Group, which is a subset of the group of this communicator.
    * @return new communicator.
    */
   public static Comm create(Comm comm, Group group) {
      Comm newComm = new Comm();
      // The group must be a subset of comm's group, and this is a collective call on comm.
      MPI_Comm_create(comm.getHandle(), group.getHandle(), newComm.getHandle());
      return newComm;
   }
   
   private native static void MPI_Comm_create(long comm, long group,
         long newcomm);

   /**
    * Duplicates this communicator.
    * @return copy of this communicator with new communication context
    */
   public Comm dup() {
      // The copy gets its own pool registration and must be freed separately from this one.
      Comm newComm = new Comm();
      MPI_Comm_dup(handle, newComm.getHandle());
      return newComm;
   }
   
   private native void MPI_Comm_dup(long comm, long newcomm);
   
   /**
    * Partitions the group associated with this communicator into disjoint 
    * subgroups, one for each value of <it>color</it>. Each subgroup contains 
    * all processes of the same color. Within each subgroup, the processes are 
    * ranked in the order defined by the value of the argument <it>key</it>, 
    * with ties broken according to their rank in the old group.  A new 
    * communicator is created for each subgroup and returned.<br>
    * This is a collective call, but each process is permitted to provide 
    * different values for color and key. A process may supply the color value 
    * <code>Comm.MPI_UNDEFINED</code>.
    * 
    * @param color control of subset assignment (nonnegative integer). 
    * Processes with the same colour are in the same new communicator. 
    * @param key control of rank assignment (integer).
    * @return new communicator.
    */
   public Comm split(int color, int key) {
      // Each process gets only the communicator for its own color.
      Comm newComm = new Comm();
      MPI_Comm_split(getHandle(), color, key, newComm.getHandle());
      return newComm;
   }
   
   private native void MPI_Comm_split(long comm, int color, int key,
         long newcomm);
   
}

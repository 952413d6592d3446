package mpi;

/**
 * Wraps a native MPI address-sized integer. Instances made with the public constructor register in
 * AllocablePool, so each must be released through free() or AllocablePool.cleanUp().
 */
public class Aint implements Allocable {

   private long handle;
   
   /**
    * Create a long int MPI object.
    */
   public Aint() {
      // The native init must run before registration so the pool never holds an object without a
      // native handle.
      init();
      AllocablePool.add(this);
   }

   public long getHandle() {
      return handle;
   }
   
   /**
    * The native value is returned as an int here, so an address or extent beyond the int range
    * cannot come back whole. Datatype.hindexed and Datatype.struct widen it again to long.
    */
   public int getLongValue() {
      return getLongValue(handle);
   }
   
   private native int getLongValue(long handle);

   /**
    * Package-private so that only getContents can rebind an existing Aint to a handle produced on
    * the native side.
    */
   void setHandle(long handle) {
      this.handle = handle;
   }
   
   private native void init();
   
   /** 
    * Delete and free the memory allocated by this MPI structure (e.g. a
    * Datatype).
    */
   public void free() {
      // Deregister before freeing natively. During AllocablePool.cleanUp the removal is skipped,
      // so cleanUp's iteration stays valid.
      AllocablePool.remove(this);
      jniFree();
   }
   
   public native void jniFree();

   /**
    * Writes the extent into the native storage behind the extent object rather than returning it.
    * The int result is passed straight through from the native call.
    */
   public static int extent(Datatype datatype, Aint extent){
      return MPI_Type_extent(MPIJHelper.getDatatypeId(datatype), 
            datatype.isCustom(), extent.getHandle());
   }
   
   private static native int MPI_Type_extent(long datatypeId, boolean isCustom,
         long extent);
   
   public static void getExtent(Datatype datatype, Aint lowerBound, 
         Aint extent){
      MPI_Type_get_extent(MPIJHelper.getDatatypeId(datatype), 
            datatype.isCustom(), lowerBound.getHandle(), extent.getHandle());      
   }
   
   private static native void MPI_Type_get_extent(long datatypeId, 
         boolean isCustom, long lowerBound, long extent);

   public static void address(long location, Aint address){
      MPI_Address(location, address.getHandle());
   }
   
   private static native void MPI_Address(long location, long address);
   
   public static void getAddress(long location, Aint address){
      MPI_Get_address(location, address.getHandle());
   }
   
   private static native void MPI_Get_address(long location, long address);
   
   public static void getTrueExtent(Datatype datatype, Aint lowerBound,
         Aint trueExtent){
      MPI_Type_get_true_extent(MPIJHelper.getDatatypeId(datatype), 
            datatype.isCustom(), lowerBound.getHandle(), trueExtent.getHandle());      
   }
   
   private static native void MPI_Type_get_true_extent(long datatypeId,
         boolean isCustom, long lowerBound, long trueExtent);
   
   /**
    * Retrieve information about the arguments used in the definition of a 
    * datatype.
    * 
    * @param datatype the constructed datatype.
    * @param maxIntegers maximum number of integer parameters to be returned.
    * @param maxAddresses maximum number of address parameters to be returned.
    * @param maxDatatypes maximum number of datatypes to be returned.
    * @param integers array with the integer parameters used to make datatype. 
    * @param addresses array with the address parameters used to make datatype.
    * @param datatypes array with the datatypes used to make datatype.
    */
   public static void getContents(Datatype datatype, int maxIntegers, 
         int maxAddresses, int maxDatatypes, int[] integers, Aint[] addresses, 
         Datatype[] datatypes) {
      // The handle arrays are sized from the caller's arrays, not from the max arguments. Every
      // element of addresses and datatypes must therefore be non-null and already constructed,
      // because each one gets a new handle below.
      long datatypeId = MPIJHelper.getDatatypeId(datatype);
      long addressHandles[] = new long[addresses.length];
      long datatypeHandles[] = new long[datatypes.length];
      
      MPI_Type_get_contents(datatypeId, datatype.isCustom(), maxIntegers, 
            maxAddresses, maxDatatypes, integers, addressHandles, datatypeHandles);

      // Results are copied back only after the native call returns, so the caller's objects are
      // never half-updated if that call fails partway.
      for(int i = 0; i < addressHandles.length; i ++)
         addresses[i].setHandle(addressHandles[i]);

      for(int i = 0; i < datatypeHandles.length; i ++)
         datatypes[i].setHandle(datatypeHandles[i]);
   }

   private static native void MPI_Type_get_contents(long datatypeId, 
         boolean isCustom, int maxIntegers, int maxAddresses, int maxDatatypes, 
         int[] integers, long[] addresses, long[] datatypes);
   
}

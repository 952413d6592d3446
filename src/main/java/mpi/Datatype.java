package mpi;

/**
 * Predefined types are identified by id and have no handle. Custom types get a native handle and
 * register in the pool. The isCustom flag selects which of the two the native calls use.
 */
public class Datatype implements Allocable {
  
   private long handle;
   private int id;
   private boolean isCustom;
   
   // We have to differ between MPI predefined datatypes (id is set) and 
   // user-defined datatypes which have also to have a handle to the C id 
   // (which is unset for MPI predefined types)
   public static final Datatype NULL  			= new Datatype(0);
   public static final Datatype BYTE  			= new Datatype(1);
   public static final Datatype CHAR  			= new Datatype(2);
   public static final Datatype SHORT 			= new Datatype(3);
   public static final Datatype BOOLEAN			= new Datatype(4);
   public static final Datatype INT   			= new Datatype(5);
   public static final Datatype LONG  			= new Datatype(6);
   public static final Datatype FLOAT 			= new Datatype(7);
   public static final Datatype DOUBLE			= new Datatype(8);
   public static final Datatype PACKED			= new Datatype(9);
   public static final Datatype INT2			= new Datatype(10);
   public static final Datatype SHORT_INT		= new Datatype(11);
   public static final Datatype LONG_INT		= new Datatype(12);
   public static final Datatype FLOAT_INT		= new Datatype(13);
   public static final Datatype DOUBLE_INT	= new Datatype(14);
   public static final Datatype FLOAT_COMPLEX = new Datatype(15);
   public static final Datatype DOUBLE_COMPLEX= new Datatype(16);
  
   /**
    * Predefined types never register in the pool, so free() on them is harmless.
    */
   private Datatype(int id) {
      this.id = id;
      this.isCustom = false;
   }
   
   /**
    * Create an uninitialized datatype. An initialized datatype is created by
    * a constructing datatype, i.e. contiguous().
    */
   public Datatype() {
      // init registers before isCustom is set. This is safe only because nothing in the pool reads
      // the flag before cleanUp.
      init();
      isCustom = true;
   }
   
   public int getId() {
      return id;
   }

   public long getHandle() {
      return handle;
   }
   
   void setHandle(long handle) {
      this.handle = handle;
   }

   public boolean isCustom() {
      return isCustom;
   }

   public void contiguous(int count, Datatype oldType) {
      // Fills this datatype's existing native handle, so the instance must have come from the
      // public constructor. commit() must be called before the type is used in communication.
      MPI_Type_contiguous(count, MPIJHelper.getDatatypeId(oldType), 
            oldType.isCustom(), getHandle());
   }
   
   private native void MPI_Type_contiguous(int count, long oldTypeId, 
         boolean isCustom, long newType);

   public void commit() {
      MPI_Type_commit();
   }
   
   private native void MPI_Type_commit();
   
   private void init() {
      jni_init();
      AllocablePool.add(this);
   }
   
   private native void jni_init();
   
   /**
    * Returns the size of the datatype; the datatype may have been used in 
    * construction of derived types.
    * 
    * @return size of datatype (nonnegative integer).
    */
   public int getTypeSize() {
      return MPI_Type_size(MPIJHelper.getDatatypeId(this), isCustom());
   }
   
   private native int MPI_Type_size(long id, boolean isCustom);
   
   /** 
    * Delete and free the memory allocated by this MPI structure (e.g. a
    * Datatype).
    */
   public void free() {
      AllocablePool.remove(this);
      // Predefined types are only removed from the pool, never freed natively.
      if(isCustom)
         MPI_Type_free();
   }
      
   private native void MPI_Type_free();
   
   /**
    * Creates a datatype characterizing the information corresponding to count 
    * successive occurrences of <it>oldType</it> separated by blocks of
    * <it>blockLen</it> consecutive occurrences of <it>oldType</it>. blockLen 
    * has to be a non-negative number (zero blockLen corresponds to two 
    * consecutive occurrences of <it>oldType</it> separated only by the start
    * of <it>oldType</it>). stride is the spacing between starts of the 
    * occurrences of <it>oldType</it> and is measured in units of the extent of
    * <it>oldType</it>. Negative stride value causes the occurrences of 
    * <it>oldType</it> to be receive in reverse order from the location of the 
    * first one. count is also a non-negative number.
    * 
    * @param count number of blocks (nonnegative integer).
    * @param blockLength number of elements in each block.
    * @param stride number of elements between start of each block.
    * @param oldType old datatype.
    */
   public void vector(int count, int blockLength, int stride,
         Datatype oldType) {
      MPI_Type_vector(count, blockLength, stride, MPIJHelper.getDatatypeId(oldType), 
            oldType.isCustom(), getHandle());
   }

   private native void MPI_Type_vector(int count, int blockLength, int stride,
         long oldType, boolean isCustom, long newType);
   
   /**
    * Creates a datatype characterizing the information corresponding to count 
    * successive occurrences of <it>oldType</it> separated by blocks of
    * <it>blockLen</it> consecutive occurrences of <it>oldType</it> . blockLen 
    * has to be a non-negative number. stride is the spacing between starts of 
    * the occurrences of the <it>oldType</it>—i.e. the location 
    * <it>s<sub>i+1</sub></it> of the start of the ith occurrence of 
    * <it>oldType</it> satisfies <it>s<sub>i</sub> + stride &lt;= 
    * s<sub>i+1</sub></it> for all values of <it>i</it>—measured in bytes. 
    * Negative stride value causes the occurrences of <it>oldType</it> to be 
    * received in reverse order from the location of the first one. count is 
    * also a non-negative number.
    * @param count number of blocks (nonnegative integer).
    * @param blockLength number of elements in each block.
    * @param stride number of bytes between start of each block.
    * @param oldType old datatype.
    */
   public void hvector(int count, int blockLength, int stride,
         Datatype oldType) {
      MPI_Type_create_hvector(count, blockLength, stride, 
            MPIJHelper.getDatatypeId(oldType), oldType.isCustom(), getHandle());
   }
   
   private native void MPI_Type_create_hvector(int count, int blockLength, 
         int stride, long oldType, boolean isCustom, long newType);

   /**
    * Creates a datatype characterizing the information corresponding to 
    * <it>count</it> blocks of successive elements of <it>oldType</it>. The ith 
    * block contains <it>blockLens[i]</it> elements. Displacements 
    * (<it>displacements</it> ) for the blocks are measured in units of extent 
    * of <it>oldType</it> and must be non-negative.
    * 
    * @param count number of blocks (nonnegative integer).
    * @param blockLengths number of elements per block.
    * @param displacements displacement for each block, in multiples of oldType 
    * extent.
    * @param oldType old datatype.
    */
   public void indexed(int count, int[] blockLengths,
         int[] displacements, Datatype oldType) {
      MPI_Type_indexed(count, blockLengths, displacements, 
            MPIJHelper.getDatatypeId(oldType), oldType.isCustom(), getHandle());
   }
   
   private native void MPI_Type_indexed(int count, int[] blockLengths, 
         int[] displacements, long oldType, boolean isCustom, long newType);
   
   /**
    * Creates a datatype characterizing the information corresponding to
    * <it>count</it> blocks of successive elements of <it>oldType</it>. The ith 
    * block contains <it>blockLens[i]</it> elements. Displacements 
    * (<it>displacements</it>) for the blocks are measured in bytes.
    * @param count number of blocks (nonnegative integer).
    * @param blockLengths number of elements per block.
    * @param oldType old datatype.
    * @param displacements displacement for each block, in bytes.
    */
   public void hindexed(int count, int[] blockLengths,
         Aint[] displacements, Datatype oldType) {
      long datatypeId = MPIJHelper.getDatatypeId(oldType);
      // Each displacement goes through getLongValue, which returns an int, so byte displacements
      // beyond the int range are truncated.
      long displacementHandles[] = new long[displacements.length];
      
      for(int i = 0; i < displacementHandles.length; i ++){
         displacementHandles[i] = displacements[i].getLongValue();
      }
      
      MPI_Type_create_hindexed(count, blockLengths, displacementHandles, 
            datatypeId, oldType.isCustom(), getHandle()); 
   }
   
   private native void MPI_Type_create_hindexed(int count, int[] blockLengths,
         long[] displacements, long oldType, boolean isCustom, long newType);
   
   /**
    * Creates a datatype characterizing the information corresponding to 
    * <it>count</it> blocks of elements (where <it>count</it> has to be a 
    * non-negative number). The ith block contains <it>blockLengths[i]</it> 
    * consecutive occurrences of <it>oldtypes[i]</it>. Successive blocks of the 
    * type being defined are separated by <it>displacements[i]</it> bytes. For 
    * each block the number of occurrences of <it>oldtypes[i]</it> in the block 
    * is also permitted to be 0. Successive occurrences of elements within a 
    * block are separated by the extent of <it>oldtypes[i]</it>; negative block 
    * length values are invalid; each element of <it>oldtypes</it> must be a 
    * committed datatype.
    * @param count number of blocks /integer).
    * @param blockLengths number of elements per block.
    * @param displacements displacement for each block, in bytes.
    * @param oldTypes old datatype.
    */
   public void struct(int count, int[] blockLengths,
         Aint[] displacements, Datatype[] oldTypes) {
      // count drives the loops over oldTypes, so oldTypes needs at least count elements.
      // displacements, by contrast, is copied in full using its own length.
      long[] oldTypesId = new long[count];
      
      for(int i = 0; i < count; i++){
         oldTypesId[i] = MPIJHelper.getDatatypeId(oldTypes[i]);
      }
      
      boolean[] isCustoms = new boolean[count];
      
      for(int i = 0; i < count; i ++){
         isCustoms[i] = oldTypes[i].isCustom();
      }
      
      long displacementHandles[] = new long[displacements.length];
      
      for(int i = 0; i < displacementHandles.length; i ++){
         displacementHandles[i] = displacements[i].getLongValue();
      }
      
      MPI_Type_struct(count, blockLengths, displacementHandles, 
            oldTypesId, isCustoms, getHandle());
   }

   private native void MPI_Type_struct(int count, int[] blockLengths, 
         long[] displacements, long[] oldTypesId, boolean[] isCustoms, 
         long newType);
   
}

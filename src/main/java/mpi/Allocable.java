package mpi;

/**
 * An interface which shows that classes implementing this have an direct
 * dependency to JNI.
 */
public interface Allocable {

   /**
    * Releases native resources. Implementations are expected to deregister from AllocablePool as
    * well.
    */
   void free();
   
}

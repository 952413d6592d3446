/*
 * Static checks shared by the send and receive wrappers before they call native code.
 */
package mpi;

public class MPIJHelper {
	
	public static void checkIfArray(Object ... array) throws MPIException {
		for (Object object : array) {
			// Null entries pass this check.
			if(object != null && !object.getClass().isArray())
				throw new MPIException("Buffer is not array.");
		}
	}
	
	public static long getDatatypeId(Datatype type){
		return type.isCustom() ? type.getHandle() : type.getId(); 
	}

}

/* Natives of mpi.Datatype. */
#include "mpijava.h"
#include "mpi_Datatype.h"

MPI_Datatype **mpijava_types = NULL;
jint mpijava_type_count = 0;

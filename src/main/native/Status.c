/* Natives of mpi.Status: a cell holding an MPI_Status. */
#include "mpijava.h"
#include "mpi_Status.h"

JNIEXPORT void JNICALL Java_mpi_Status_init(JNIEnv *env, jobject self)
{
    MPI_Status status;
    memset(&status, 0, sizeof status);
    new_cell(env, self, sizeof status, &status);
}

JNIEXPORT jint JNICALL Java_mpi_Status_MPI_1Get_1Count(JNIEnv *env, jobject self, jint type)
{
    int count = 0;
    failed(env, MPI_Get_count(CELL(MPI_Status, get_handle(env, self)), type_of(type), &count));
    return count;
}

JNIEXPORT jint JNICALL Java_mpi_Status_MPI_1Get_1elements(JNIEnv *env, jobject self, jint type)
{
    int count = 0;
    failed(env, MPI_Get_elements(CELL(MPI_Status, get_handle(env, self)), type_of(type), &count));
    return count;
}

JNIEXPORT jint JNICALL Java_mpi_Status_MPI_1Probe(JNIEnv *env, jobject self, jint source,
        jint tag, jlong comm, jlong status)
{
    int rc = MPI_Probe(source, tag, comm_of(comm), CELL(MPI_Status, status));
    failed(env, rc);
    return rc;
}

JNIEXPORT void JNICALL Java_mpi_Status_free(JNIEnv *env, jobject self, jlong handle)
{
    free(CELL(MPI_Status, handle));
}

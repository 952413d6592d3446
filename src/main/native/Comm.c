/* Natives of mpi.Comm. */
#include "mpijava.h"
#include "mpi_Comm.h"

JNIEXPORT void JNICALL Java_mpi_Comm_init(JNIEnv *env, jobject self)
{
    MPI_Comm null = MPI_COMM_NULL;
    new_cell(env, self, sizeof null, &null);
}

JNIEXPORT jint JNICALL Java_mpi_Comm_MPI_1Comm_1size(JNIEnv *env, jobject self, jlong comm)
{
    int size = 0;
    failed(env, MPI_Comm_size(comm_of(comm), &size));
    return size;
}

JNIEXPORT jint JNICALL Java_mpi_Comm_MPI_1Comm_1rank(JNIEnv *env, jobject self, jlong comm)
{
    int rank = 0;
    failed(env, MPI_Comm_rank(comm_of(comm), &rank));
    return rank;
}

JNIEXPORT void JNICALL Java_mpi_Comm_jniFree(JNIEnv *env, jobject self)
{
    jlong handle = get_handle(env, self);
    MPI_Comm comm = comm_of(handle);
    if (comm != MPI_COMM_NULL && failed(env, MPI_Comm_free(&comm)))
        return;
    if (handle != 1 && handle != 2)
        free(CELL(MPI_Comm, handle));
}

JNIEXPORT void JNICALL Java_mpi_Comm_MPI_1Comm_1create(JNIEnv *env, jclass cls, jlong comm,
                                                       jlong group, jlong newcomm)
{
    failed(env, MPI_Comm_create(comm_of(comm), *CELL(MPI_Group, group), CELL(MPI_Comm, newcomm)));
}

JNIEXPORT void JNICALL Java_mpi_Comm_MPI_1Comm_1dup(JNIEnv *env, jobject self, jlong comm,
                                                    jlong newcomm)
{
    failed(env, MPI_Comm_dup(comm_of(comm), CELL(MPI_Comm, newcomm)));
}

JNIEXPORT void JNICALL Java_mpi_Comm_MPI_1Comm_1split(JNIEnv *env, jobject self, jlong comm,
                                                      jint color, jint key, jlong newcomm)
{
    failed(env, MPI_Comm_split(comm_of(comm), color, key, CELL(MPI_Comm, newcomm)));
}

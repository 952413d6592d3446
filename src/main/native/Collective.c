/* Natives of mpi.Collective. */
#include "mpijava.h"
#include "mpi_Collective.h"

/*
 * Resolves the n buffer arguments objs[i] (data from element offsets[i]; count and
 * displacement vectors from 0) into bufs. Returns -1, having released what it took, when one
 * of them is not a buffer.
 */
static int take(JNIEnv *env, int n, jbuf *bufs, jobject *objs, jint *offsets)
{
    for (int i = 0; i < n; i++)
        if (get_buffer(env, objs[i], offsets[i], &bufs[i])) {
            while (i-- > 0)
                put_buffer(env, &bufs[i], 0);
            return -1;
        }
    return 0;
}

/* Releases bufs, copying bufs[received] back when rc is MPI_SUCCESS; then throws on error. */
static void give(JNIEnv *env, int n, jbuf *bufs, int received, int rc)
{
    for (int i = 0; i < n; i++)
        put_buffer(env, &bufs[i], i == received && rc == MPI_SUCCESS);
    failed(env, rc);
}

/*
 * The MPI_Op for op: a predefined one by id or, when opIsCustom, a custom Op's, whose Java Op
 * and datatype id the C function of the op then reads while the reduction runs.
 */
static MPI_Op reduce_op(JNIEnv *env, jlong op, jboolean opIsCustom, jint datatype)
{
    if (!opIsCustom)
        return op_of(op);
    op_record *record = CELL(op_record, op);
    reduce_state state = { env, record->ref, datatype };
    mpijava_reduce = state;
    return record->op;
}

#define BUFFERS(...) (jobject[]) { __VA_ARGS__ }
#define OFFSETS(...) (jint[]) { __VA_ARGS__ }

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Barrier(JNIEnv *env, jclass cls, jlong comm)
{
    failed(env, MPI_Barrier(comm_of(comm)));
}

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Bcast(JNIEnv *env, jclass cls, jobject buf,
        jint offset, jboolean isDirect, jint count, jint datatype, jint root, jlong comm)
{
    jbuf b[1];
    if (take(env, 1, b, BUFFERS(buf), OFFSETS(offset)))
        return;
    give(env, 1, b, 0, MPI_Bcast(b[0].ptr, count, type_of(datatype), root, comm_of(comm)));
}

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Gather(JNIEnv *env, jclass cls, jobject sendbuf,
        jint sendoffset, jboolean sendIsDirect, jint sendcount, jint sendtype, jobject recvbuf,
        jint recvoffset, jboolean recvIsDirect, jint recvcount, jint recvtype, jint root,
        jlong comm)
{
    jbuf b[2];
    if (take(env, 2, b, BUFFERS(sendbuf, recvbuf), OFFSETS(sendoffset, recvoffset)))
        return;
    give(env, 2, b, 1, MPI_Gather(b[0].ptr, sendcount, type_of(sendtype), b[1].ptr, recvcount,
                                  type_of(recvtype), root, comm_of(comm)));
}

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Gatherv(JNIEnv *env, jclass cls, jobject sendbuf,
        jint sendoffset, jboolean sendIsDirect, jint sendcount, jint sendtype, jobject recvbuf,
        jint recvoffset, jboolean recvIsDirect, jobject recvcounts, jobject displs,
        jint recvtype, jint root, jlong comm)
{
    jbuf b[4];
    if (take(env, 4, b, BUFFERS(sendbuf, recvbuf, recvcounts, displs),
             OFFSETS(sendoffset, recvoffset, 0, 0)))
        return;
    give(env, 4, b, 1, MPI_Gatherv(b[0].ptr, sendcount, type_of(sendtype), b[1].ptr, b[2].ptr,
                                   b[3].ptr, type_of(recvtype), root, comm_of(comm)));
}

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Scatter(JNIEnv *env, jclass cls, jobject sendbuf,
        jint sendoffset, jboolean sendIsDirect, jint sendcount, jint sendtype, jobject recvbuf,
        jint recvoffset, jboolean recvIsDirect, jint recvcount, jint recvtype, jint root,
        jlong comm)
{
    jbuf b[2];
    if (take(env, 2, b, BUFFERS(sendbuf, recvbuf), OFFSETS(sendoffset, recvoffset)))
        return;
    give(env, 2, b, 1, MPI_Scatter(b[0].ptr, sendcount, type_of(sendtype), b[1].ptr, recvcount,
                                   type_of(recvtype), root, comm_of(comm)));
}

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Scatterv(JNIEnv *env, jclass cls,
        jobject sendbuf, jint sendoffset, jboolean sendIsDirect, jobject sendcounts,
        jobject senddispls, jint sendtype, jobject recvbuf, jint recvoffset,
        jboolean recvIsDirect, jint recvcount, jint recvtype, jint root, jlong comm)
{
    jbuf b[4];
    if (take(env, 4, b, BUFFERS(sendbuf, recvbuf, sendcounts, senddispls),
             OFFSETS(sendoffset, recvoffset, 0, 0)))
        return;
    give(env, 4, b, 1, MPI_Scatterv(b[0].ptr, b[2].ptr, b[3].ptr, type_of(sendtype), b[1].ptr,
                                    recvcount, type_of(recvtype), root, comm_of(comm)));
}

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Allgather(JNIEnv *env, jclass cls,
        jobject sendbuf, jint sendoffset, jboolean sendIsDirect, jint sendcount, jint sendtype,
        jobject recvbuf, jint recvoffset, jboolean recvIsDirect, jint recvcount, jint recvtype,
        jlong comm)
{
    jbuf b[2];
    if (take(env, 2, b, BUFFERS(sendbuf, recvbuf), OFFSETS(sendoffset, recvoffset)))
        return;
    give(env, 2, b, 1, MPI_Allgather(b[0].ptr, sendcount, type_of(sendtype), b[1].ptr,
                                     recvcount, type_of(recvtype), comm_of(comm)));
}

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Allgatherv(JNIEnv *env, jclass cls,
        jobject sendbuf, jint sendoffset, jboolean sendIsDirect, jint sendcount, jint sendtype,
        jobject recvbuf, jint recvoffset, jboolean recvIsDirect, jobject recvcounts,
        jobject displs, jint recvtype, jlong comm)
{
    jbuf b[4];
    if (take(env, 4, b, BUFFERS(sendbuf, recvbuf, recvcounts, displs),
             OFFSETS(sendoffset, recvoffset, 0, 0)))
        return;
    give(env, 4, b, 1, MPI_Allgatherv(b[0].ptr, sendcount, type_of(sendtype), b[1].ptr,
                                      b[2].ptr, b[3].ptr, type_of(recvtype), comm_of(comm)));
}

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Alltoall(JNIEnv *env, jclass cls, jobject sendbuf,
        jint sendoffset, jboolean sendIsDirect, jint sendcount, jint sendtype, jobject recvbuf,
        jint recvoffset, jboolean recvIsDirect, jint recvcount, jint recvtype, jlong comm)
{
    jbuf b[2];
    if (take(env, 2, b, BUFFERS(sendbuf, recvbuf), OFFSETS(sendoffset, recvoffset)))
        return;
    give(env, 2, b, 1, MPI_Alltoall(b[0].ptr, sendcount, type_of(sendtype), b[1].ptr, recvcount,
                                    type_of(recvtype), comm_of(comm)));
}

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Alltoallv(JNIEnv *env, jclass cls,
        jobject sendbuf, jint sendoffset, jboolean sendIsDirect, jobject sendcounts,
        jobject sdispls, jint sendtype, jobject recvbuf, jint recvoffset, jboolean recvIsDirect,
        jobject recvcounts, jobject rdispls, jint recvtype, jlong comm)
{
    jbuf b[6];
    if (take(env, 6, b, BUFFERS(sendbuf, recvbuf, sendcounts, sdispls, recvcounts, rdispls),
             OFFSETS(sendoffset, recvoffset, 0, 0, 0, 0)))
        return;
    give(env, 6, b, 1, MPI_Alltoallv(b[0].ptr, b[2].ptr, b[3].ptr, type_of(sendtype), b[1].ptr,
                                     b[4].ptr, b[5].ptr, type_of(recvtype), comm_of(comm)));
}

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Reduce(JNIEnv *env, jclass cls, jobject sendbuf,
        jint sendoffset, jboolean sendIsDirect, jobject recvbuf, jint recvoffset,
        jboolean recvIsDirect, jint count, jint datatype, jlong op, jboolean opIsCustom,
        jint root, jlong comm)
{
    jbuf b[2];
    if (take(env, 2, b, BUFFERS(sendbuf, recvbuf), OFFSETS(sendoffset, recvoffset)))
        return;
    give(env, 2, b, 1, MPI_Reduce(b[0].ptr, b[1].ptr, count, type_of(datatype),
                                  reduce_op(env, op, opIsCustom, datatype), root, comm_of(comm)));
}

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Allreduce(JNIEnv *env, jclass cls,
        jobject sendbuf, jint sendoffset, jboolean sendIsDirect, jobject recvbuf,
        jint recvoffset, jboolean recvIsDirect, jint count, jint datatype, jlong op,
        jboolean opIsCustom, jlong comm)
{
    jbuf b[2];
    if (take(env, 2, b, BUFFERS(sendbuf, recvbuf), OFFSETS(sendoffset, recvoffset)))
        return;
    give(env, 2, b, 1, MPI_Allreduce(b[0].ptr, b[1].ptr, count, type_of(datatype),
                                     reduce_op(env, op, opIsCustom, datatype), comm_of(comm)));
}

JNIEXPORT void JNICALL Java_mpi_Collective_MPI_1Reduce_1scatter(JNIEnv *env, jclass cls,
        jobject sendbuf, jint sendoffset, jboolean sendIsDirect, jobject recvbuf,
        jint recvoffset, jboolean recvIsDirect, jobject recvcounts, jint datatype, jlong op,
        jboolean opIsCustom, jlong comm)
{
    jbuf b[3];
    if (take(env, 3, b, BUFFERS(sendbuf, recvbuf, recvcounts), OFFSETS(sendoffset, recvoffset, 0)))
        return;
    give(env, 3, b, 1, MPI_Reduce_scatter(b[0].ptr, b[1].ptr, b[2].ptr, type_of(datatype),
                                          reduce_op(env, op, opIsCustom, datatype),
                                          comm_of(comm)));
}

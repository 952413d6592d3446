/* Natives of mpi.PTP: blocking and nonblocking point-to-point calls. */
#include "mpijava.h"
#include "mpi_PTP.h"

JNIEXPORT void JNICALL Java_mpi_PTP_MPI_1Send(JNIEnv *env, jclass cls, jobject buf, jint offset,
        jboolean isDirect, jint count, jint type, jint dest, jint tag, jlong comm)
{
    jbuf b;
    if (get_buffer(env, buf, offset, &b))
        return;
    int rc = MPI_Send(b.ptr, count, type_of(type), dest, tag, comm_of(comm));
    put_buffer(env, &b, 0);
    failed(env, rc);
}

JNIEXPORT void JNICALL Java_mpi_PTP_MPI_1Recv(JNIEnv *env, jclass cls, jobject buf, jint offset,
        jboolean isDirect, jint count, jlong type, jint source, jint tag, jlong comm,
        jlong status)
{
    jbuf b;
    if (get_buffer(env, buf, offset, &b))
        return;
    int rc = MPI_Recv(b.ptr, count, type_of(type), source, tag, comm_of(comm),
                      CELL(MPI_Status, status));
    put_buffer(env, &b, rc == MPI_SUCCESS);
    failed(env, rc);
}

/* Starts an Isend or Irecv and returns its request record; array data goes through a copy. */
static jlong start(JNIEnv *env, int receive, jobject buf, jint offset, jint count, jlong type,
                   jint peer, jint tag, jlong comm)
{
    request_record *r = calloc(1, sizeof *r);
    if (get_buffer(env, buf, offset, &r->data)) {
        free(r);
        return 0;
    }
    int rc = receive
        ? MPI_Irecv(r->data.ptr, count, type_of(type), peer, tag, comm_of(comm), &r->request)
        : MPI_Isend(r->data.ptr, count, type_of(type), peer, tag, comm_of(comm), &r->request);
    if (rc != MPI_SUCCESS) {
        put_buffer(env, &r->data, 0);
        free(r);
        failed(env, rc);
        return 0;
    }
    r->receive = receive;
    if (r->data.array != NULL)
        r->data.array = (*env)->NewGlobalRef(env, r->data.array);
    return (jlong) (intptr_t) r;
}

JNIEXPORT jlong JNICALL Java_mpi_PTP_MPI_1Irecv(JNIEnv *env, jclass cls, jobject buf,
        jint offset, jboolean isDirect, jint count, jlong type, jint source, jint tag, jlong comm)
{
    return start(env, 1, buf, offset, count, type, source, tag, comm);
}

JNIEXPORT jlong JNICALL Java_mpi_PTP_MPI_1Isend(JNIEnv *env, jclass cls, jobject buf,
        jint offset, jboolean isDirect, jint count, jint type, jint dest, jint tag, jlong comm)
{
    return start(env, 0, buf, offset, count, type, dest, tag, comm);
}

JNIEXPORT void JNICALL Java_mpi_PTP_MPI_1Sendrecv(JNIEnv *env, jclass cls, jobject sendbuf,
        jint sendoffset, jboolean sendIsDirect, jint sendcount, jint sendtype, jint dest,
        jint sendtag, jobject recvbuf, jint recvoffset, jboolean recvIsDirect, jint recvcount,
        jint recvtype, jint source, jint recvtag, jlong comm, jlong status)
{
    jbuf s, r;
    if (get_buffer(env, sendbuf, sendoffset, &s))
        return;
    if (get_buffer(env, recvbuf, recvoffset, &r)) {
        put_buffer(env, &s, 0);
        return;
    }
    int rc = MPI_Sendrecv(s.ptr, sendcount, type_of(sendtype), dest, sendtag, r.ptr, recvcount,
                          type_of(recvtype), source, recvtag, comm_of(comm),
                          CELL(MPI_Status, status));
    put_buffer(env, &s, 0);
    put_buffer(env, &r, rc == MPI_SUCCESS);
    failed(env, rc);
}

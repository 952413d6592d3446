/*
 * Natives of mpi.Request. A handle points to a request_record; completion writes the status,
 * copies received data back into the Java array and releases the copy.
 */
#include "mpijava.h"
#include "mpi_Request.h"

#define RECORD(handle) CELL(request_record, handle)

/* After the record's request completed: hands array data back and releases it. */
static void complete(JNIEnv *env, request_record *r)
{
    jarray array = r->data.array;
    if (array == NULL)
        return;
    put_buffer(env, &r->data, r->receive);
    (*env)->DeleteGlobalRef(env, array);
}

JNIEXPORT void JNICALL Java_mpi_Request_init(JNIEnv *env, jobject self)
{
    request_record r;
    memset(&r, 0, sizeof r);
    r.request = MPI_REQUEST_NULL;
    new_cell(env, self, sizeof r, &r);
}

JNIEXPORT void JNICALL Java_mpi_Request_init_1with_1handle(JNIEnv *env, jobject self, jlong req)
{
    (*env)->SetLongField(env, self, field_id(env, self, "handle", "J"), req);
}

JNIEXPORT void JNICALL Java_mpi_Request_free(JNIEnv *env, jobject self, jlong request)
{
    request_record *r = RECORD(request);
    if (r->request != MPI_REQUEST_NULL) {
        if (failed(env, MPI_Cancel(&r->request))
            || failed(env, MPI_Wait(&r->request, MPI_STATUS_IGNORE)))
            return;
        r->receive = 0;
    }
    complete(env, r);
    free(r);
}

JNIEXPORT void JNICALL Java_mpi_Request_MPI_1Wait(JNIEnv *env, jobject self, jlong status)
{
    request_record *r = RECORD(get_handle(env, self));
    int rc = MPI_Wait(&r->request, CELL(MPI_Status, status));
    if (rc == MPI_SUCCESS)
        complete(env, r);
    failed(env, rc);
}

JNIEXPORT jboolean JNICALL Java_mpi_Request_MPI_1Test(JNIEnv *env, jobject self, jlong status)
{
    request_record *r = RECORD(get_handle(env, self));
    int flag = 0;
    int rc = MPI_Test(&r->request, &flag, CELL(MPI_Status, status));
    if (flag)
        complete(env, r);
    failed(env, rc);
    return flag ? JNI_TRUE : JNI_FALSE;
}

/* The MPI_Requests of the first count records in handles. */
static MPI_Request *requests_of(jlong *handles, jint count)
{
    MPI_Request *list = malloc((count > 0 ? count : 1) * sizeof *list);
    for (int i = 0; i < count; i++)
        list[i] = RECORD(handles[i])->request;
    return list;
}

/* Stores what MPI left in list back into the records, completing those it ended. */
static void store(JNIEnv *env, jlong *handles, MPI_Request *list, jint count)
{
    for (int i = 0; i < count; i++) {
        RECORD(handles[i])->request = list[i];
        if (list[i] == MPI_REQUEST_NULL)
            complete(env, RECORD(handles[i]));
    }
    free(list);
}

JNIEXPORT void JNICALL Java_mpi_Request_MPI_1Waitall(JNIEnv *env, jclass cls, jint count,
        jlongArray reqs, jlongArray statuses)
{
    jlong *handles = (*env)->GetLongArrayElements(env, reqs, NULL);
    jlong *cells = (*env)->GetLongArrayElements(env, statuses, NULL);
    MPI_Request *list = requests_of(handles, count);
    MPI_Status *status = malloc((count > 0 ? count : 1) * sizeof *status);
    int rc = MPI_Waitall(count, list, status);
    for (int i = 0; i < count; i++)
        *CELL(MPI_Status, cells[i]) = status[i];
    store(env, handles, list, count);
    free(status);
    (*env)->ReleaseLongArrayElements(env, statuses, cells, JNI_ABORT);
    (*env)->ReleaseLongArrayElements(env, reqs, handles, JNI_ABORT);
    failed(env, rc);
}

JNIEXPORT void JNICALL Java_mpi_Request_MPI_1Waitany(JNIEnv *env, jclass cls, jint count,
        jlongArray reqs, jintArray index, jlong status)
{
    jlong *handles = (*env)->GetLongArrayElements(env, reqs, NULL);
    MPI_Request *list = requests_of(handles, count);
    int done = MPI_UNDEFINED;
    int rc = MPI_Waitany(count, list, &done, CELL(MPI_Status, status));
    store(env, handles, list, count);
    (*env)->ReleaseLongArrayElements(env, reqs, handles, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, index, 0, 1, &done);
    failed(env, rc);
}

JNIEXPORT void JNICALL Java_mpi_Request_MPI_1Waitsome(JNIEnv *env, jclass cls, jint count,
        jlongArray reqs, jintArray outCount, jintArray indices, jlongArray statuses)
{
    jlong *handles = (*env)->GetLongArrayElements(env, reqs, NULL);
    jlong *cells = (*env)->GetLongArrayElements(env, statuses, NULL);
    MPI_Request *list = requests_of(handles, count);
    int *done = malloc((count > 0 ? count : 1) * sizeof *done);
    MPI_Status *status = malloc((count > 0 ? count : 1) * sizeof *status);
    int n = MPI_UNDEFINED;
    int rc = MPI_Waitsome(count, list, &n, done, status);
    for (int k = 0; k < n; k++)
        *CELL(MPI_Status, cells[k]) = status[k];
    store(env, handles, list, count);
    (*env)->ReleaseLongArrayElements(env, statuses, cells, JNI_ABORT);
    (*env)->ReleaseLongArrayElements(env, reqs, handles, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, outCount, 0, 1, &n);
    if (n > 0)
        (*env)->SetIntArrayRegion(env, indices, 0, n, done);
    free(done);
    free(status);
    failed(env, rc);
}

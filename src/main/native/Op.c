/* Natives of mpi.Op: a custom MPI_Op whose function calls the Op's UserFunction in Java. */
#include "mpijava.h"
#include "mpi_Op.h"

reduce_state mpijava_reduce;

/* What obj's getter returns; NULL when obj is NULL or the getter threw. */
static jobject call_getter(JNIEnv *env, jobject obj, const char *name, const char *signature)
{
    if (obj == NULL)
        return NULL;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jobject result = (*env)->CallObjectMethod(env, obj,
                                              (*env)->GetMethodID(env, cls, name, signature));
    return (*env)->ExceptionCheck(env) ? NULL : result;
}

/* Copies at most bytes between MPI's vector and a direct buffer, within its capacity. */
static void copy(JNIEnv *env, jobject buffer, void *vector, size_t bytes, int toJava)
{
    if (buffer == NULL)
        return;
    size_t capacity = (size_t) (*env)->GetDirectBufferCapacity(env, buffer);
    void *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (bytes > capacity)
        bytes = capacity;
    if (toJava)
        memcpy(address, vector, bytes);
    else
        memcpy(vector, address, bytes);
}

/* The MPI_User_function of every custom op: hands the vectors to the UserFunction's call. */
static void user_function(void *invec, void *inoutvec, int *len, MPI_Datatype *type)
{
    JNIEnv *env = mpijava_reduce.env;
    int size = 0;
    if ((*env)->ExceptionCheck(env) || (*env)->PushLocalFrame(env, 8) != 0)
        return;
    MPI_Type_size(*type, &size);
    size_t bytes = (size_t) *len * size;
    jobject function = call_getter(env, mpijava_reduce.op, "getUserFunction",
                                   "()Lmpi/UserFunction;");
    jobject in = call_getter(env, function, "getInvec", "()Ljava/nio/ByteBuffer;");
    jobject inout = call_getter(env, function, "getInoutvec", "()Ljava/nio/ByteBuffer;");
    if (in != NULL && inout != NULL) {
        copy(env, in, invec, bytes, 1);
        copy(env, inout, inoutvec, bytes, 1);
        jclass cls = (*env)->GetObjectClass(env, function);
        (*env)->CallVoidMethod(env, function, (*env)->GetMethodID(env, cls, "call", "(II)V"),
                               *len, mpijava_reduce.type);
        if (!(*env)->ExceptionCheck(env))
            copy(env, call_getter(env, function, "getInoutvec", "()Ljava/nio/ByteBuffer;"),
                 inoutvec, bytes, 0);
    }
    (*env)->PopLocalFrame(env, NULL);
}

JNIEXPORT jlong JNICALL Java_mpi_Op_MPI_1Op_1Create(JNIEnv *env, jobject self, jboolean commute,
                                                    jobject op)
{
    op_record *record = malloc(sizeof *record);
    if (failed(env, MPI_Op_create(user_function, commute, &record->op))) {
        free(record);
        return 0;
    }
    record->ref = (*env)->NewGlobalRef(env, op);
    return (jlong) (intptr_t) record;
}

JNIEXPORT void JNICALL Java_mpi_Op_jniFree(JNIEnv *env, jobject self)
{
    op_record *record = CELL(op_record, get_handle(env, self));
    if (failed(env, MPI_Op_free(&record->op)))
        return;
    (*env)->DeleteGlobalRef(env, record->ref);
    free(record);
}

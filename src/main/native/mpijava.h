/*
 * What every native of package mpi uses: handle cells, the communicator, datatype and op
 * resolvers, throwing mpi.MPIException, and access to the buffers that Java hands in.
 */
#ifndef MPIJAVA_H
#define MPIJAVA_H

#include <jni.h>
#include <mpi.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* The C cell that a wrapper's long handle points to. */
#define CELL(type, handle) ((type *) (intptr_t) (handle))

static inline jfieldID field_id(JNIEnv *env, jobject obj, const char *name,
                                const char *signature)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, signature);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static inline jlong get_handle(JNIEnv *env, jobject obj)
{
    return (*env)->GetLongField(env, obj, field_id(env, obj, "handle", "J"));
}

/* Allocates a cell of size bytes holding *value and stores it in obj's handle field. */
static inline void *new_cell(JNIEnv *env, jobject obj, size_t size, const void *value)
{
    void *cell = malloc(size);
    memcpy(cell, value, size);
    if (obj != NULL)
        (*env)->SetLongField(env, obj, field_id(env, obj, "handle", "J"),
                             (jlong) (intptr_t) cell);
    return cell;
}

/* Comm.WORLD and Comm.SELF have the fixed handles 1 and 2; any other handle is a cell. */
static inline MPI_Comm comm_of(jlong handle)
{
    if (handle == 1)
        return MPI_COMM_WORLD;
    if (handle == 2)
        return MPI_COMM_SELF;
    return *CELL(MPI_Comm, handle);
}

/* The cells of Datatypes by id: mpijava_types[id - 17], filled by Datatype.jni_init. */
extern MPI_Datatype **mpijava_types;
extern jint mpijava_type_count;

/* A predefined datatype by its Java id, or the cell of the Datatype that got this id. */
static inline MPI_Datatype type_of(jlong id)
{
    static const MPI_Datatype named[] = {
        MPI_DATATYPE_NULL, MPI_BYTE, MPI_UNSIGNED_SHORT, MPI_SHORT, MPI_C_BOOL, MPI_INT,
        MPI_INT64_T, MPI_FLOAT, MPI_DOUBLE, MPI_PACKED, MPI_2INT, MPI_SHORT_INT, MPI_LONG_INT,
        MPI_FLOAT_INT, MPI_DOUBLE_INT, MPI_C_FLOAT_COMPLEX, MPI_C_DOUBLE_COMPLEX
    };
    if (id >= 0 && id <= 16)
        return named[id];
    if (id > 16 && id - 17 < mpijava_type_count && mpijava_types[id - 17] != NULL)
        return *mpijava_types[id - 17];
    return MPI_DATATYPE_NULL;
}

/* Natives taking (long id, boolean isCustom): a custom type's id is its cell. */
static inline MPI_Datatype type_of_custom(jlong id, jboolean isCustom)
{
    return isCustom ? *CELL(MPI_Datatype, id) : type_of(id);
}

static inline MPI_Op op_of(jlong id)
{
    static const MPI_Op ops[] = {
        MPI_OP_NULL, MPI_MAX, MPI_MIN, MPI_SUM, MPI_PROD, MPI_LAND, MPI_BAND, MPI_LOR,
        MPI_BOR, MPI_LXOR, MPI_BXOR, MPI_MINLOC, MPI_MAXLOC
    };
    return id >= 0 && id <= 12 ? ops[id] : MPI_OP_NULL;
}

/* A custom Op's handle points to this record. */
typedef struct {
    MPI_Op op;
    jobject ref; /* global reference to the Java Op */
} op_record;

/* What the C function of a custom op needs while a reduction of Collective runs with it. */
typedef struct {
    JNIEnv *env;
    jobject op;     /* the Java Op */
    jint type;      /* the datatype id of the reduce */
} reduce_state;

extern reduce_state mpijava_reduce;

/* Throws mpi.MPIException with a message alone, for errors found before any MPI call. */
static inline void throw_message(JNIEnv *env, const char *message)
{
    jclass cls = (*env)->FindClass(env, "mpi/MPIException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, message);
}

/* When rc is not MPI_SUCCESS, throws mpi.MPIException(code, class, text) and returns 1. */
static inline int failed(JNIEnv *env, int rc)
{
    char text[MPI_MAX_ERROR_STRING];
    int errorClass = 0, len = 0;
    if (rc == MPI_SUCCESS)
        return 0;
    MPI_Error_class(rc, &errorClass);
    if (MPI_Error_string(rc, text, &len) != MPI_SUCCESS)
        strcpy(text, "MPI error");
    jclass cls = (*env)->FindClass(env, "mpi/MPIException");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(IILjava/lang/String;)V");
    jobject e = (*env)->NewObject(env, cls, init, rc, errorClass,
                                  (*env)->NewStringUTF(env, text));
    (*env)->Throw(env, (jthrowable) e);
    return 1;
}

/*
 * Where MPI reads or writes the data of a Java buffer argument. A Java array (or the backing
 * array of a heap buffer) is copied to native memory; put_buffer copies it back.
 */
typedef struct {
    void *ptr;
    jarray array;   /* the Java array behind ptr, or NULL when ptr is direct memory */
    size_t skip;    /* bytes of the array before the copied part */
    size_t bytes;   /* bytes copied */
} jbuf;

/* Bytes per element of a primitive array, 0 for anything else. */
static inline jint element_size(JNIEnv *env, jobject obj)
{
    static const char *names[] = { "[B", "[Z", "[C", "[S", "[I", "[F", "[J", "[D" };
    static const jint sizes[] = { 1, 1, 2, 2, 4, 4, 8, 8 };
    jint size = 0;
    for (int i = 0; i < 8 && size == 0; i++) {
        jclass cls = (*env)->FindClass(env, names[i]);
        if ((*env)->IsInstanceOf(env, obj, cls))
            size = sizes[i];
        (*env)->DeleteLocalRef(env, cls);
    }
    return size;
}

/*
 * Resolves obj: null gives NULL; a direct buffer its address; a heap buffer its backing array
 * from element offset; a primitive array from element offset. Returns -1 with an exception
 * pending when obj is none of these.
 */
static inline int get_buffer(JNIEnv *env, jobject obj, jint offset, jbuf *b)
{
    memset(b, 0, sizeof *b);
    if (obj == NULL)
        return 0;
    b->ptr = (*env)->GetDirectBufferAddress(env, obj);
    if (b->ptr != NULL)
        return 0;
    jclass buffer = (*env)->FindClass(env, "java/nio/Buffer");
    if ((*env)->IsInstanceOf(env, obj, buffer)) {
        jmethodID array = (*env)->GetMethodID(env, buffer, "array", "()Ljava/lang/Object;");
        obj = (*env)->CallObjectMethod(env, obj, array);
        if ((*env)->ExceptionCheck(env))
            return -1;
    }
    jint size = element_size(env, obj);
    if (size == 0) {
        throw_message(env, "Buffer is not array.");
        return -1;
    }
    jsize length = (*env)->GetArrayLength(env, obj);
    b->array = (jarray) obj;
    b->skip = (size_t) offset * size;
    b->bytes = (size_t) (length - offset) * size;
    b->ptr = malloc(b->bytes ? b->bytes : 1);
    char *data = (*env)->GetPrimitiveArrayCritical(env, b->array, NULL);
    memcpy(b->ptr, data + b->skip, b->bytes);
    (*env)->ReleasePrimitiveArrayCritical(env, b->array, data, JNI_ABORT);
    return 0;
}

/* Releases what get_buffer took, first copying the data back into the array if copyBack. */
static inline void put_buffer(JNIEnv *env, jbuf *b, int copyBack)
{
    if (b->array == NULL)
        return;
    if (copyBack) {
        char *data = (*env)->GetPrimitiveArrayCritical(env, b->array, NULL);
        memcpy(data + b->skip, b->ptr, b->bytes);
        (*env)->ReleasePrimitiveArrayCritical(env, b->array, data, 0);
    }
    free(b->ptr);
    b->array = NULL;
}

/* A nonblocking request: its MPI_Request and, for Java array data, the native copy. */
typedef struct {
    MPI_Request request;
    jbuf data;      /* data.array is a global reference while the request is active */
    int receive;    /* copy data back into the array on completion */
} request_record;

#endif

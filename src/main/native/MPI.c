/* Natives of mpi.MPI: start and stop MPI, and the environment helpers. */
#include "mpijava.h"
#include "mpi_MPI.h"
#include <stdio.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_mpi_MPI_MPI_1Init(JNIEnv *env, jclass cls, jobjectArray args)
{
    int argc = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
    /* MPI may keep argv, so it lives as long as the process. */
    char **argv = calloc(argc + 2, sizeof(char *));
    argv[0] = "java";
    for (int i = 0; i < argc; i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i + 1] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
        (*env)->DeleteLocalRef(env, arg);
    }
    argc++;
    int rc = MPI_Init(&argc, &argv);
    if (failed(env, rc))
        return rc;
    if (failed(env, MPI_Comm_set_errhandler(MPI_COMM_WORLD, MPI_ERRORS_RETURN)))
        return rc;
    failed(env, MPI_Comm_set_errhandler(MPI_COMM_SELF, MPI_ERRORS_RETURN));
    return rc;
}

JNIEXPORT void JNICALL Java_mpi_MPI_MPI_1Finalize(JNIEnv *env, jclass cls)
{
    failed(env, MPI_Finalize());
}

JNIEXPORT void JNICALL Java_mpi_MPI_printf_1MPI(JNIEnv *env, jclass cls, jstring s)
{
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    fputs(chars, stdout);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT jdouble JNICALL Java_mpi_MPI_MPI_1Wtime(JNIEnv *env, jclass cls)
{
    return MPI_Wtime();
}

JNIEXPORT jstring JNICALL Java_mpi_MPI_MPI_1getprocessorname(JNIEnv *env, jclass cls)
{
    char name[MPI_MAX_PROCESSOR_NAME];
    int len = 0;
    if (failed(env, MPI_Get_processor_name(name, &len)))
        return NULL;
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jint JNICALL Java_mpi_MPI_getpagesize(JNIEnv *env, jclass cls)
{
    return (jint) sysconf(_SC_PAGESIZE);
}

JNIEXPORT void JNICALL Java_mpi_MPI_MPI_1Abort(JNIEnv *env, jclass cls, jlong comm, jint errCode)
{
    failed(env, MPI_Abort(comm_of(comm), errCode));
}

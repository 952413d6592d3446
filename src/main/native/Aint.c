/* Natives of mpi.Aint: a cell holding an MPI_Aint. */
#include "mpijava.h"
#include "mpi_Aint.h"

#define AINT(handle) CELL(MPI_Aint, handle)

JNIEXPORT void JNICALL Java_mpi_Aint_init(JNIEnv *env, jobject self)
{
    MPI_Aint zero = 0;
    new_cell(env, self, sizeof zero, &zero);
}

JNIEXPORT jint JNICALL Java_mpi_Aint_getLongValue(JNIEnv *env, jobject self, jlong handle)
{
    return (jint) *AINT(handle);
}

JNIEXPORT void JNICALL Java_mpi_Aint_jniFree(JNIEnv *env, jobject self)
{
    free(AINT(get_handle(env, self)));
}

JNIEXPORT jint JNICALL Java_mpi_Aint_MPI_1Type_1extent(JNIEnv *env, jclass cls, jlong datatypeId,
        jboolean isCustom, jlong extent)
{
    MPI_Aint lowerBound;
    int rc = MPI_Type_get_extent(type_of_custom(datatypeId, isCustom), &lowerBound,
                                 AINT(extent));
    failed(env, rc);
    return rc;
}

JNIEXPORT void JNICALL Java_mpi_Aint_MPI_1Type_1get_1extent(JNIEnv *env, jclass cls,
        jlong datatypeId, jboolean isCustom, jlong lowerBound, jlong extent)
{
    failed(env, MPI_Type_get_extent(type_of_custom(datatypeId, isCustom), AINT(lowerBound),
                                    AINT(extent)));
}

JNIEXPORT void JNICALL Java_mpi_Aint_MPI_1Type_1get_1true_1extent(JNIEnv *env, jclass cls,
        jlong datatypeId, jboolean isCustom, jlong lowerBound, jlong trueExtent)
{
    failed(env, MPI_Type_get_true_extent(type_of_custom(datatypeId, isCustom), AINT(lowerBound),
                                         AINT(trueExtent)));
}

JNIEXPORT void JNICALL Java_mpi_Aint_MPI_1Get_1address(JNIEnv *env, jclass cls, jlong location,
        jlong address)
{
    failed(env, MPI_Get_address((void *) (intptr_t) location, AINT(address)));
}

JNIEXPORT void JNICALL Java_mpi_Aint_MPI_1Address(JNIEnv *env, jclass cls, jlong location,
        jlong address)
{
    Java_mpi_Aint_MPI_1Get_1address(env, cls, location, address);
}

/* Fills integers, and puts a new Aint cell for each address and a new Datatype cell for each
 * datatype into the long arrays. */
JNIEXPORT void JNICALL Java_mpi_Aint_MPI_1Type_1get_1contents(JNIEnv *env, jclass cls,
        jlong datatypeId, jboolean isCustom, jint maxIntegers, jint maxAddresses,
        jint maxDatatypes, jintArray integers, jlongArray addresses, jlongArray datatypes)
{
    MPI_Datatype type = type_of_custom(datatypeId, isCustom);
    int ni = 0, na = 0, nd = 0, combiner;
    int *ints = malloc((maxIntegers > 0 ? maxIntegers : 1) * sizeof *ints);
    MPI_Aint *addrs = malloc((maxAddresses > 0 ? maxAddresses : 1) * sizeof *addrs);
    MPI_Datatype *types = malloc((maxDatatypes > 0 ? maxDatatypes : 1) * sizeof *types);
    int rc = MPI_Type_get_envelope(type, &ni, &na, &nd, &combiner);
    if (rc == MPI_SUCCESS)
        rc = MPI_Type_get_contents(type, maxIntegers, maxAddresses, maxDatatypes, ints, addrs,
                                   types);
    if (!failed(env, rc)) {
        jsize n = (*env)->GetArrayLength(env, integers);
        (*env)->SetIntArrayRegion(env, integers, 0, ni < n ? ni : n, ints);
        n = (*env)->GetArrayLength(env, addresses);
        for (jsize i = 0; i < na && i < n; i++) {
            jlong cell = (jlong) (intptr_t) new_cell(env, NULL, sizeof *addrs, &addrs[i]);
            (*env)->SetLongArrayRegion(env, addresses, i, 1, &cell);
        }
        n = (*env)->GetArrayLength(env, datatypes);
        for (jsize i = 0; i < nd && i < n; i++) {
            jlong cell = (jlong) (intptr_t) new_cell(env, NULL, sizeof *types, &types[i]);
            (*env)->SetLongArrayRegion(env, datatypes, i, 1, &cell);
        }
    }
    free(types);
    free(addrs);
    free(ints);
}

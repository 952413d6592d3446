/* Natives of mpi.Datatype. Constructors write the new type into the cell given last. */
#include "mpijava.h"
#include "mpi_Datatype.h"

MPI_Datatype **mpijava_types = NULL;
jint mpijava_type_count = 0;

#define NEW_TYPE(handle) CELL(MPI_Datatype, handle)

/* The cell, and an id above 16 that type_of maps to it. */
JNIEXPORT void JNICALL Java_mpi_Datatype_jni_1init(JNIEnv *env, jobject self)
{
    MPI_Datatype null = MPI_DATATYPE_NULL;
    MPI_Datatype *cell = new_cell(env, self, sizeof null, &null);
    mpijava_types = realloc(mpijava_types, (mpijava_type_count + 1) * sizeof *mpijava_types);
    mpijava_types[mpijava_type_count] = cell;
    (*env)->SetIntField(env, self, field_id(env, self, "id", "I"),
                        17 + mpijava_type_count++);
}

JNIEXPORT void JNICALL Java_mpi_Datatype_MPI_1Type_1contiguous(JNIEnv *env, jobject self,
        jint count, jlong oldTypeId, jboolean isCustom, jlong newType)
{
    failed(env, MPI_Type_contiguous(count, type_of_custom(oldTypeId, isCustom),
                                    NEW_TYPE(newType)));
}

JNIEXPORT void JNICALL Java_mpi_Datatype_MPI_1Type_1vector(JNIEnv *env, jobject self,
        jint count, jint blockLength, jint stride, jlong oldType, jboolean isCustom,
        jlong newType)
{
    failed(env, MPI_Type_vector(count, blockLength, stride, type_of_custom(oldType, isCustom),
                                NEW_TYPE(newType)));
}

JNIEXPORT void JNICALL Java_mpi_Datatype_MPI_1Type_1create_1hvector(JNIEnv *env, jobject self,
        jint count, jint blockLength, jint stride, jlong oldType, jboolean isCustom,
        jlong newType)
{
    failed(env, MPI_Type_create_hvector(count, blockLength, stride,
                                        type_of_custom(oldType, isCustom), NEW_TYPE(newType)));
}

JNIEXPORT void JNICALL Java_mpi_Datatype_MPI_1Type_1indexed(JNIEnv *env, jobject self,
        jint count, jintArray blockLengths, jintArray displacements, jlong oldType,
        jboolean isCustom, jlong newType)
{
    jint *lengths = (*env)->GetIntArrayElements(env, blockLengths, NULL);
    jint *places = (*env)->GetIntArrayElements(env, displacements, NULL);
    int rc = MPI_Type_indexed(count, lengths, places, type_of_custom(oldType, isCustom),
                              NEW_TYPE(newType));
    (*env)->ReleaseIntArrayElements(env, displacements, places, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, blockLengths, lengths, JNI_ABORT);
    failed(env, rc);
}

/* Byte displacements as MPI_Aint; the caller frees them. */
static MPI_Aint *addresses_of(JNIEnv *env, jlongArray displacements)
{
    jsize n = (*env)->GetArrayLength(env, displacements);
    jlong *values = (*env)->GetLongArrayElements(env, displacements, NULL);
    MPI_Aint *addresses = malloc((n > 0 ? n : 1) * sizeof *addresses);
    for (jsize i = 0; i < n; i++)
        addresses[i] = (MPI_Aint) values[i];
    (*env)->ReleaseLongArrayElements(env, displacements, values, JNI_ABORT);
    return addresses;
}

JNIEXPORT void JNICALL Java_mpi_Datatype_MPI_1Type_1create_1hindexed(JNIEnv *env, jobject self,
        jint count, jintArray blockLengths, jlongArray displacements, jlong oldType,
        jboolean isCustom, jlong newType)
{
    jint *lengths = (*env)->GetIntArrayElements(env, blockLengths, NULL);
    MPI_Aint *places = addresses_of(env, displacements);
    int rc = MPI_Type_create_hindexed(count, lengths, places, type_of_custom(oldType, isCustom),
                                      NEW_TYPE(newType));
    free(places);
    (*env)->ReleaseIntArrayElements(env, blockLengths, lengths, JNI_ABORT);
    failed(env, rc);
}

JNIEXPORT void JNICALL Java_mpi_Datatype_MPI_1Type_1struct(JNIEnv *env, jobject self,
        jint count, jintArray blockLengths, jlongArray displacements, jlongArray oldTypesId,
        jbooleanArray isCustoms, jlong newType)
{
    jint *lengths = (*env)->GetIntArrayElements(env, blockLengths, NULL);
    jlong *ids = (*env)->GetLongArrayElements(env, oldTypesId, NULL);
    jboolean *custom = (*env)->GetBooleanArrayElements(env, isCustoms, NULL);
    MPI_Aint *places = addresses_of(env, displacements);
    MPI_Datatype *types = malloc((count > 0 ? count : 1) * sizeof *types);
    for (jint i = 0; i < count; i++)
        types[i] = type_of_custom(ids[i], custom[i]);
    int rc = MPI_Type_create_struct(count, lengths, places, types, NEW_TYPE(newType));
    free(types);
    free(places);
    (*env)->ReleaseBooleanArrayElements(env, isCustoms, custom, JNI_ABORT);
    (*env)->ReleaseLongArrayElements(env, oldTypesId, ids, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, blockLengths, lengths, JNI_ABORT);
    failed(env, rc);
}

JNIEXPORT void JNICALL Java_mpi_Datatype_MPI_1Type_1commit(JNIEnv *env, jobject self)
{
    failed(env, MPI_Type_commit(CELL(MPI_Datatype, get_handle(env, self))));
}

JNIEXPORT jint JNICALL Java_mpi_Datatype_MPI_1Type_1size(JNIEnv *env, jobject self, jlong id,
        jboolean isCustom)
{
    int size = 0;
    failed(env, MPI_Type_size(type_of_custom(id, isCustom), &size));
    return size;
}

/* Frees a derived type, never a named one, then the cell and its id. */
JNIEXPORT void JNICALL Java_mpi_Datatype_MPI_1Type_1free(JNIEnv *env, jobject self)
{
    MPI_Datatype *cell = CELL(MPI_Datatype, get_handle(env, self));
    int integers, addresses, types, combiner = MPI_COMBINER_NAMED;
    if (*cell != MPI_DATATYPE_NULL
        && (failed(env, MPI_Type_get_envelope(*cell, &integers, &addresses, &types, &combiner))
            || (combiner != MPI_COMBINER_NAMED && failed(env, MPI_Type_free(cell)))))
        return;
    /* Aint.getContents may have given this Datatype a new cell after jni_init. */
    jint id = (*env)->GetIntField(env, self, field_id(env, self, "id", "I")) - 17;
    if (id >= 0 && id < mpijava_type_count) {
        if (mpijava_types[id] != cell)
            free(mpijava_types[id]);
        mpijava_types[id] = NULL;
    }
    free(cell);
}

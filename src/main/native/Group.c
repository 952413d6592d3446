/* Natives of mpi.Group. The set operations write the new group into the cell given last. */
#include "mpijava.h"
#include "mpi_Group.h"

#define GROUP(handle) (*CELL(MPI_Group, handle))

JNIEXPORT void JNICALL Java_mpi_Group_init(JNIEnv *env, jobject self)
{
    MPI_Group null = MPI_GROUP_NULL;
    new_cell(env, self, sizeof null, &null);
}

JNIEXPORT void JNICALL Java_mpi_Group_MPI_1Group_1free(JNIEnv *env, jobject self)
{
    MPI_Group *cell = CELL(MPI_Group, get_handle(env, self));
    if (*cell != MPI_GROUP_NULL && *cell != MPI_GROUP_EMPTY && failed(env, MPI_Group_free(cell)))
        return;
    free(cell);
}

JNIEXPORT void JNICALL Java_mpi_Group_MPI_1Comm_1group(JNIEnv *env, jobject self, jlong comm,
                                                       jlong group)
{
    failed(env, MPI_Comm_group(comm_of(comm), CELL(MPI_Group, group)));
}

JNIEXPORT jint JNICALL Java_mpi_Group_MPI_1Group_1size(JNIEnv *env, jobject self, jlong group)
{
    int size = 0;
    failed(env, MPI_Group_size(GROUP(group), &size));
    return size;
}

JNIEXPORT jint JNICALL Java_mpi_Group_MPI_1Group_1rank(JNIEnv *env, jobject self, jlong group)
{
    int rank = 0;
    failed(env, MPI_Group_rank(GROUP(group), &rank));
    return rank;
}

JNIEXPORT jint JNICALL Java_mpi_Group_MPI_1Group_1translate_1ranks(JNIEnv *env, jclass cls,
        jlong group1, jint n, jintArray ranks1, jlong group2, jintArray ranks2)
{
    jint *in = (*env)->GetIntArrayElements(env, ranks1, NULL);
    jint *out = calloc(n > 0 ? n : 1, sizeof(jint));
    int rc = MPI_Group_translate_ranks(GROUP(group1), n, in, GROUP(group2), out);
    (*env)->ReleaseIntArrayElements(env, ranks1, in, JNI_ABORT);
    if (!failed(env, rc))
        (*env)->SetIntArrayRegion(env, ranks2, 0, n, out);
    free(out);
    return rc;
}

JNIEXPORT jint JNICALL Java_mpi_Group_MPI_1Group_1compare(JNIEnv *env, jobject self,
                                                          jlong group1, jlong group2)
{
    int result = MPI_UNEQUAL;
    failed(env, MPI_Group_compare(GROUP(group1), GROUP(group2), &result));
    return result;
}

/* union, intersection and difference: writes group1 op group2 into the cell newgroup. */
static jint combine(JNIEnv *env, int (*op)(MPI_Group, MPI_Group, MPI_Group *), jlong group1,
                    jlong group2, jlong newgroup)
{
    int rc = op(GROUP(group1), GROUP(group2), CELL(MPI_Group, newgroup));
    failed(env, rc);
    return rc;
}

JNIEXPORT jint JNICALL Java_mpi_Group_MPI_1Group_1union(JNIEnv *env, jobject self,
        jlong group1, jlong group2, jlong newgroup)
{
    return combine(env, MPI_Group_union, group1, group2, newgroup);
}

JNIEXPORT jint JNICALL Java_mpi_Group_MPI_1Group_1intersection(JNIEnv *env, jobject self,
        jlong group1, jlong group2, jlong newgroup)
{
    return combine(env, MPI_Group_intersection, group1, group2, newgroup);
}

JNIEXPORT jint JNICALL Java_mpi_Group_MPI_1Group_1difference(JNIEnv *env, jobject self,
        jlong group1, jlong group2, jlong newgroup)
{
    return combine(env, MPI_Group_difference, group1, group2, newgroup);
}

/* incl and excl: the ranks of group to take or leave out. */
static jint select_ranks(JNIEnv *env, int exclude, jlong group, jint n, jintArray ranks,
                         jlong newgroup)
{
    jint *list = (*env)->GetIntArrayElements(env, ranks, NULL);
    int rc = exclude ? MPI_Group_excl(GROUP(group), n, list, CELL(MPI_Group, newgroup))
                     : MPI_Group_incl(GROUP(group), n, list, CELL(MPI_Group, newgroup));
    (*env)->ReleaseIntArrayElements(env, ranks, list, JNI_ABORT);
    failed(env, rc);
    return rc;
}

JNIEXPORT jint JNICALL Java_mpi_Group_MPI_1Group_1incl(JNIEnv *env, jobject self, jlong group,
        jint n, jintArray ranks, jlong newgroup)
{
    return select_ranks(env, 0, group, n, ranks, newgroup);
}

JNIEXPORT jint JNICALL Java_mpi_Group_MPI_1Group_1excl(JNIEnv *env, jobject self, jlong group,
        jint n, jintArray ranks, jlong newgroup)
{
    return select_ranks(env, 1, group, n, ranks, newgroup);
}

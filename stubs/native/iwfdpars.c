/*
 * Stand-in for the native FD parser library (iwfdpars), the maker's C parser that
 * cannot be had here.  It hands the parse to the project's own Java parser,
 * com.melnero.legacymetadata.fd.javaImpl.FDParser, and serves the tree that parser
 * builds to com.melnero.legacymetadata.fd.nativeImpl.FDParser through the natives
 * that class calls.
 *
 * Node handles are the 1-based positions of the nodes in depth-first order:
 * handle 1 is the ROOT, which nativeParse returns as the tree, and handle 2 the
 * SEGMENT node under it that holds the copybook's entries.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERR_INCONSISTENT 5
#define ERR_OPEN 8

typedef struct {
	char *name;
	const char *type;
	long length;
	long dataType;
	long dec;
	long firstChild;
} FdNode;

typedef struct {
	long error;
	char *card;
	FdNode *nodes;
	long count;
} FdContext;

static char *copyString(JNIEnv *env, jstring s)
{
	const char *utf;
	char *copy;

	if (s == NULL)
		return NULL;
	utf = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, s, utf);
	return copy;
}

static void clearTree(FdContext *c)
{
	long i;

	for (i = 0; i < c->count; i++)
		free(c->nodes[i].name);
	free(c->nodes);
	free(c->card);
	c->nodes = NULL;
	c->count = 0;
	c->card = NULL;
	c->error = 0;
}

static jobject callObject(JNIEnv *env, jobject o, const char *method, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, o);
	return (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, cls, method, sig));
}

static jint callInt(JNIEnv *env, jobject o, const char *method)
{
	jclass cls = (*env)->GetObjectClass(env, o);
	return (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, cls, method, "()I"));
}

/* Adds a LegacyRecordNode and its children to the context in depth-first order;
   topLevel is 1 for the ROOT, 2 for the SEGMENT node under it and 0 below. */
static void addNode(JNIEnv *env, FdContext *c, jobject node, int topLevel)
{
	jclass cls = (*env)->GetObjectClass(env, node);
	jobject children = (*env)->GetObjectField(env, node,
		(*env)->GetFieldID(env, cls, "children", "Ljava/util/ArrayList;"));
	jint nKids = callInt(env, children, "size");
	long self = c->count++;
	FdNode *n;
	jint i;

	c->nodes = realloc(c->nodes, c->count * sizeof(FdNode));
	n = &c->nodes[self];
	memset(n, 0, sizeof(FdNode));
	n->name = copyString(env, (jstring) callObject(env, node, "getName", "()Ljava/lang/String;"));
	n->type = topLevel == 1 ? "ROOT" : topLevel ? "SEGMENT" : nKids > 0 ? "GROUP" : "FIELD";
	n->length = callInt(env, node, "getByteLength");
	if (topLevel == 1) {
		/* as in the real library, one SEGMENT node under the ROOT holds the entries */
		n->firstChild = c->count + 1;
		addNode(env, c, node, 2);
		return;
	}
	if (nKids == 0) {
		/* a field: what getFields() gives for it */
		jobjectArray fields = (jobjectArray) callObject(env, node, "toLegacyFieldArray",
			"()[Lcom/melnero/legacymetadata/LegacyField;");
		jobject field = (*env)->GetObjectArrayElement(env, fields, 0);
		n->length = callInt(env, field, "getLength");
		n->dataType = callInt(env, field, "getType");
		n->dec = callInt(env, field, "getDec");
	}
	for (i = 0; i < nKids; i++) {
		jobject kid = (*env)->CallObjectMethod(env, children,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, children), "get", "(I)Ljava/lang/Object;"), i);
		if (i == 0)
			c->nodes[self].firstChild = c->count + 1;
		addNode(env, c, kid, 0);
		(*env)->DeleteLocalRef(env, kid);
	}
}

static FdNode *getNode(jlong ctx, jlong node)
{
	FdContext *c = (FdContext *) (intptr_t) ctx;

	if (c == NULL || node < 1 || node > c->count)
		return NULL;
	return &c->nodes[node - 1];
}

JNIEXPORT jlong JNICALL Java_com_melnero_legacymetadata_fd_nativeImpl_FDParser_FdParser(JNIEnv *env, jobject self)
{
	return (jlong) (intptr_t) calloc(1, sizeof(FdContext));
}

JNIEXPORT jlong JNICALL Java_com_melnero_legacymetadata_fd_nativeImpl_FDParser_nativeParse(JNIEnv *env, jobject self, jlong ctx, jstring fd)
{
	FdContext *c = (FdContext *) (intptr_t) ctx;
	jclass parserClass, loggerClass;
	jobject parser;
	jthrowable failure;
	char *path = copyString(env, fd);
	FILE *f = fopen(path, "r");

	clearTree(c);
	if (f == NULL) {
		c->error = ERR_OPEN;
		c->card = path;
		return 0;
	}
	fclose(f);
	free(path);

	loggerClass = (*env)->FindClass(env, "com/melnero/stubs/ConsoleLogger");
	parserClass = (*env)->FindClass(env, "com/melnero/legacymetadata/fd/javaImpl/FDParser");
	parser = (*env)->NewObject(env, parserClass,
		(*env)->GetMethodID(env, parserClass, "<init>", "(Ljava/lang/String;Lcom/cydetia/common/ILogger;)V"),
		(*env)->NewStringUTF(env, "ROOT"),
		(*env)->NewObject(env, loggerClass, (*env)->GetMethodID(env, loggerClass, "<init>", "()V")));
	(*env)->CallVoidMethod(env, parser,
		(*env)->GetMethodID(env, parserClass, "parse", "(Ljava/lang/String;)V"), fd);

	failure = (*env)->ExceptionOccurred(env);
	if (failure != NULL) {
		jclass parseException = (*env)->FindClass(env, "com/melnero/legacymetadata/ParseException");
		jstring message;

		(*env)->ExceptionClear(env);
		if ((*env)->IsInstanceOf(env, failure, parseException))
			message = (jstring) (*env)->GetObjectField(env, failure,
				(*env)->GetFieldID(env, parseException, "error", "Ljava/lang/String;"));
		else
			message = (jstring) callObject(env, failure, "getMessage", "()Ljava/lang/String;");
		c->error = ERR_INCONSISTENT;
		c->card = copyString(env, message);
		return 0;
	}
	addNode(env, c, callObject(env, parser, "getRoot", "()Lcom/melnero/legacymetadata/LegacyRecordNode;"), 1);
	return 1;
}

JNIEXPORT jlong JNICALL Java_com_melnero_legacymetadata_fd_nativeImpl_FDParser_nativeGetParseError(JNIEnv *env, jobject self, jlong ctx)
{
	return ((FdContext *) (intptr_t) ctx)->error;
}

JNIEXPORT jstring JNICALL Java_com_melnero_legacymetadata_fd_nativeImpl_FDParser_nativeGetParseErrorCard(JNIEnv *env, jobject self, jlong ctx)
{
	FdContext *c = (FdContext *) (intptr_t) ctx;

	return c->card == NULL ? NULL : (*env)->NewStringUTF(env, c->card);
}

JNIEXPORT jstring JNICALL Java_com_melnero_legacymetadata_fd_nativeImpl_FDParser_nativeGetNodeName(JNIEnv *env, jobject self, jlong ctx, jlong node)
{
	FdNode *n = getNode(ctx, node);

	return n == NULL ? NULL : (*env)->NewStringUTF(env, n->name);
}

JNIEXPORT jstring JNICALL Java_com_melnero_legacymetadata_fd_nativeImpl_FDParser_nativeGetNodeType(JNIEnv *env, jobject self, jlong ctx, jlong node)
{
	FdNode *n = getNode(ctx, node);

	return n == NULL ? NULL : (*env)->NewStringUTF(env, n->type);
}

JNIEXPORT jlong JNICALL Java_com_melnero_legacymetadata_fd_nativeImpl_FDParser_nativeGetNodeLength(JNIEnv *env, jobject self, jlong ctx, jlong node)
{
	FdNode *n = getNode(ctx, node);

	return n == NULL ? 0 : n->length;
}

JNIEXPORT jlong JNICALL Java_com_melnero_legacymetadata_fd_nativeImpl_FDParser_nativeGetFldDec(JNIEnv *env, jobject self, jlong ctx, jlong node)
{
	FdNode *n = getNode(ctx, node);

	return n == NULL ? 0 : n->dec;
}

JNIEXPORT jlong JNICALL Java_com_melnero_legacymetadata_fd_nativeImpl_FDParser_nativeGetNodeDataType(JNIEnv *env, jobject self, jlong ctx, jlong node)
{
	FdNode *n = getNode(ctx, node);

	return n == NULL ? 0 : n->dataType;
}

JNIEXPORT jlong JNICALL Java_com_melnero_legacymetadata_fd_nativeImpl_FDParser_nativeGetFirstNode(JNIEnv *env, jobject self, jlong ctx, jlong node)
{
	FdNode *n = getNode(ctx, node);

	return n == NULL ? 0 : n->firstChild;
}

JNIEXPORT jlong JNICALL Java_com_melnero_legacymetadata_fd_nativeImpl_FDParser_nativeGetNextTrav(JNIEnv *env, jobject self, jlong ctx, jlong node)
{
	return getNode(ctx, node + 1) == NULL ? 0 : node + 1;
}

JNIEXPORT jlong JNICALL Java_com_melnero_legacymetadata_fd_nativeImpl_FDParser_nativeDeInit(JNIEnv *env, jobject self, jlong ctx)
{
	FdContext *c = (FdContext *) (intptr_t) ctx;

	if (c != NULL) {
		clearTree(c);
		free(c);
	}
	return 0;
}

/*
 * Stand-in for the APPC library (iwappc), the maker's wrapper around an SNA stack that
 * cannot be had here.  It carries the conversation of com.melnero.net.AppcConnection
 * over TCP to a partner program: opening or allocating a conversation connects to the
 * partner named by the environment variable IWAPPC_PARTNER (host:port, default
 * 127.0.0.1:7001) and sends one line naming the TP, the LUs, the mode, the user and
 * whether it is mapped; write and read carry the bytes; deallocate ends the sending
 * side; close closes.  Prepare-to-receive, request-to-send and end have nothing to do
 * over TCP.
 *
 * A handle is the 1-based slot of a conversation in a small table.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_CONVERSATIONS 64

typedef struct {
	int used;
	int fd;
	char rlu[64];
	char llu[64];
	char mode[64];
	int mapped;
} Conversation;

static Conversation conversations[MAX_CONVERSATIONS];

static jint fail(JNIEnv *env, const char *what, const char *detail)
{
	char message[256];

	snprintf(message, sizeof(message), "APPC %s failed: %s", what, detail);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
	return 0;
}

static Conversation *conversation(JNIEnv *env, jint handle)
{
	if (handle < 1 || handle > MAX_CONVERSATIONS || !conversations[handle - 1].used) {
		fail(env, "call", "no such conversation");
		return NULL;
	}
	return &conversations[handle - 1];
}

static void copyString(JNIEnv *env, jstring s, char *to, size_t size)
{
	const char *utf;

	to[0] = '\0';
	if (s == NULL)
		return;
	utf = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(to, size, "%s", utf);
	(*env)->ReleaseStringUTFChars(env, s, utf);
}

static jint newConversation(JNIEnv *env, jstring rlu, jstring llu, jstring mode, int mapped)
{
	int i;

	for (i = 0; i < MAX_CONVERSATIONS; i++) {
		if (!conversations[i].used) {
			memset(&conversations[i], 0, sizeof(Conversation));
			conversations[i].used = 1;
			conversations[i].fd = -1;
			conversations[i].mapped = mapped;
			copyString(env, rlu, conversations[i].rlu, sizeof(conversations[i].rlu));
			copyString(env, llu, conversations[i].llu, sizeof(conversations[i].llu));
			copyString(env, mode, conversations[i].mode, sizeof(conversations[i].mode));
			return i + 1;
		}
	}
	return fail(env, "start", "too many conversations");
}

/* Connects the conversation to the partner and names the TP, LUs, mode, user and mapping. */
static jint allocate(JNIEnv *env, jint handle, jstring tp, jstring user)
{
	Conversation *c = &conversations[handle - 1];
	const char *partner = getenv("IWAPPC_PARTNER");
	char host[256], port[16], tpName[64], userName[64], line[512];
	char *colon;
	struct addrinfo hints, *addr = NULL;
	int fd;

	snprintf(host, sizeof(host), "%s", partner != NULL ? partner : "127.0.0.1:7001");
	colon = strrchr(host, ':');
	snprintf(port, sizeof(port), "%s", colon != NULL ? colon + 1 : "7001");
	if (colon != NULL)
		*colon = '\0';
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &addr) != 0) {
		c->used = 0;
		return fail(env, "allocate", "unknown partner host");
	}
	fd = socket(addr->ai_family, addr->ai_socktype, addr->ai_protocol);
	if (fd < 0 || connect(fd, addr->ai_addr, addr->ai_addrlen) != 0) {
		freeaddrinfo(addr);
		if (fd >= 0)
			close(fd);
		c->used = 0;
		return fail(env, "allocate", strerror(errno));
	}
	freeaddrinfo(addr);
	c->fd = fd;

	copyString(env, tp, tpName, sizeof(tpName));
	copyString(env, user, userName, sizeof(userName));
	snprintf(line, sizeof(line), "ALLOCATE tp=%s rlu=%s llu=%s mode=%s user=%s mapped=%s\n",
		tpName, c->rlu, c->llu, c->mode, userName, c->mapped ? "yes" : "no");
	if (write(fd, line, strlen(line)) < 0)
		return fail(env, "allocate", strerror(errno));
	return handle;
}

JNIEXPORT jint JNICALL Java_com_melnero_net_AppcConnection_iostart(JNIEnv *env, jobject self,
	jstring localTP, jstring rlu, jstring llu, jstring lm, jboolean mapped)
{
	return newConversation(env, rlu, llu, lm, mapped);
}

JNIEXPORT jint JNICALL Java_com_melnero_net_AppcConnection_ioalloc(JNIEnv *env, jobject self,
	jint socket, jstring remotetp, jstring remoteuser, jstring password)
{
	if (conversation(env, socket) == NULL)
		return 0;
	return allocate(env, socket, remotetp, remoteuser);
}

JNIEXPORT jint JNICALL Java_com_melnero_net_AppcConnection_ioopen(JNIEnv *env, jobject self,
	jstring tp, jstring rlu, jstring llu, jstring lm, jstring userid, jstring passwd)
{
	jint handle = newConversation(env, rlu, llu, lm, 0);

	return handle == 0 ? 0 : allocate(env, handle, tp, userid);
}

JNIEXPORT jint JNICALL Java_com_melnero_net_AppcConnection_ioopenmapped(JNIEnv *env, jobject self,
	jstring tp, jstring rlu, jstring llu, jstring lm, jstring userid, jstring passwd)
{
	jint handle = newConversation(env, rlu, llu, lm, 1);

	return handle == 0 ? 0 : allocate(env, handle, tp, userid);
}

JNIEXPORT void JNICALL Java_com_melnero_net_AppcConnection_iowrite(JNIEnv *env, jobject self,
	jint socket, jbyteArray b, jint off, jint len)
{
	Conversation *c = conversation(env, socket);
	jbyte *data;
	jint done = 0;

	if (c == NULL)
		return;
	data = (*env)->GetByteArrayElements(env, b, NULL);
	while (done < len) {
		ssize_t n = write(c->fd, data + off + done, len - done);
		if (n < 0) {
			(*env)->ReleaseByteArrayElements(env, b, data, JNI_ABORT);
			fail(env, "send", strerror(errno));
			return;
		}
		done += n;
	}
	(*env)->ReleaseByteArrayElements(env, b, data, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_melnero_net_AppcConnection_ioread(JNIEnv *env, jobject self,
	jint sock, jbyteArray b, jint off, jint len)
{
	Conversation *c = conversation(env, sock);
	jbyte *data;
	ssize_t n;

	if (c == NULL)
		return -1;
	data = (*env)->GetByteArrayElements(env, b, NULL);
	n = read(c->fd, data + off, len);
	(*env)->ReleaseByteArrayElements(env, b, data, n > 0 ? 0 : JNI_ABORT);
	if (n < 0)
		return fail(env, "receive", strerror(errno));
	return n == 0 ? -1 : (jint) n;
}

JNIEXPORT jint JNICALL Java_com_melnero_net_AppcConnection_iodealloc(JNIEnv *env, jobject self, jint socket)
{
	Conversation *c = conversation(env, socket);

	if (c == NULL)
		return 0;
	if (c->fd >= 0 && shutdown(c->fd, SHUT_WR) != 0)
		return fail(env, "deallocate", strerror(errno));
	return 0;
}

JNIEXPORT void JNICALL Java_com_melnero_net_AppcConnection_ioclose(JNIEnv *env, jobject self, jint sock)
{
	if (sock >= 1 && sock <= MAX_CONVERSATIONS && conversations[sock - 1].used) {
		if (conversations[sock - 1].fd >= 0)
			close(conversations[sock - 1].fd);
		conversations[sock - 1].used = 0;
	}
}

JNIEXPORT jint JNICALL Java_com_melnero_net_AppcConnection_ioprepare(JNIEnv *env, jobject self, jint socket)
{
	conversation(env, socket);
	return 0;
}

JNIEXPORT void JNICALL Java_com_melnero_net_AppcConnection_iorequesttosend(JNIEnv *env, jobject self, jint socket)
{
	conversation(env, socket);
}

JNIEXPORT jint JNICALL Java_com_melnero_net_AppcConnection_ioend(JNIEnv *env, jobject self, jint socket)
{
	conversation(env, socket);
	return 0;
}

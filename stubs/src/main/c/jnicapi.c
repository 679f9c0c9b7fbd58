/*
 * Stand-in for Windows CryptoAPI (MS-CAPI) behind the toolkit's com.solrator.toolkit.capi.JniCapi:
 * the native library "jnicapi" that JniInitializer loads. It keeps, in this process's memory,
 * a few software RSA CSPs, their key containers and key pairs, and named certificate stores
 * ("MY", "CA", "ROOT", ...) with certificate properties, and does the crypto the calls ask for
 * with OpenSSL's libcrypto. Numbers in key blobs and signatures are little-endian, as in CAPI.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/evp.h>
#include <openssl/objects.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/sha.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

#define FN(name) Java_com_solrator_toolkit_capi_JniCapi_##name

#define ERROR_NO_MORE_ITEMS 259
#define NTE_BAD_DATA 0x80090005
#define NTE_BAD_HASH 0x80090002
#define NTE_BAD_KEY 0x80090003
#define NTE_BAD_ALGID 0x80090008
#define NTE_BAD_TYPE 0x8009000A
#define NTE_BAD_KEY_STATE 0x8009000B
#define NTE_BAD_HASH_STATE 0x8009000C
#define NTE_NO_KEY 0x8009000D
#define NTE_EXISTS 0x8009000F
#define NTE_BAD_KEYSET 0x80090016
#define NTE_PROV_TYPE_NO_MATCH 0x8009001B
#define NTE_KEYSET_NOT_DEF 0x80090019
#define CRYPT_E_NOT_FOUND 0x80092004
#define CRYPT_E_EXISTS 0x80092005
#define CRYPT_E_ASN1_BADTAG 0x8009310B

#define CRYPT_NEWKEYSET 8
#define CRYPT_DELETEKEYSET 16
#define CRYPT_VERIFYCONTEXT 0xF0000000
#define CRYPT_DEFAULT_CONTAINER_OPTIONAL 0x80
#define CRYPT_EXPORTABLE 1
#define CRYPT_NOHASHOID 1

#define CALG_RSA_SIGN 0x2400
#define CALG_RSA_KEYX 0xa400
#define CALG_MD5 0x8003
#define CALG_SHA1 0x8004
#define CALG_SHA_256 0x800c
#define CALG_SHA_384 0x800d
#define CALG_SHA_512 0x800e

#define PUBLICKEYBLOB 6
#define PRIVATEKEYBLOB 7

/* ---- CSPs ---- */

static const struct { const char *name; int type; } providers[] = {
	{ "Microsoft Base Cryptographic Provider v1.0", 1 },
	{ "Microsoft Enhanced Cryptographic Provider v1.0", 1 },
	{ "Microsoft Strong Cryptographic Provider", 1 },
	{ "Microsoft Enhanced RSA and AES Cryptographic Provider", 24 },
};
#define NPROV ((int) (sizeof providers / sizeof providers[0]))

static const struct { int type; const char *name; const char *deflt; } providerTypes[] = {
	{ 1, "RSA Full (Signature and Key Exchange)", "Microsoft Strong Cryptographic Provider" },
	{ 24, "RSA Full and AES", "Microsoft Enhanced RSA and AES Cryptographic Provider" },
};

static const struct { int id, deflt, min, max; const char *name, *longName; } algorithms[] = {
	{ CALG_RSA_SIGN, 2048, 512, 16384, "RSA_SIGN", "RSA Signature" },
	{ CALG_RSA_KEYX, 2048, 512, 16384, "RSA_KEYX", "RSA Key Exchange" },
	{ CALG_SHA1, 160, 160, 160, "SHA-1", "Secure Hash Algorithm (SHA-1)" },
	{ CALG_SHA_256, 256, 256, 256, "SHA-256", "Secure Hash Algorithm (SHA-256)" },
	{ CALG_SHA_384, 384, 384, 384, "SHA-384", "Secure Hash Algorithm (SHA-384)" },
	{ CALG_SHA_512, 512, 512, 512, "SHA-512", "Secure Hash Algorithm (SHA-512)" },
	{ CALG_MD5, 128, 128, 128, "MD5", "Message Digest 5 (MD5)" },
};
#define NALG ((int) (sizeof algorithms / sizeof algorithms[0]))

/* ---- key containers, contexts, keys, hashes ---- */

typedef struct keypair { EVP_PKEY *pk; int alg, flags; unsigned char *cert; int certLen; } keypair_t;
typedef struct container { int prov; char *name; keypair_t *keys[3]; struct container *next; } container_t;
typedef struct { int prov; container_t *c; int enumPos; } prov_ctx_t;
typedef struct { prov_ctx_t *ctx; keypair_t *kp; } key_ctx_t;
typedef struct { prov_ctx_t *ctx; int alg; EVP_MD_CTX *md; unsigned char val[64]; unsigned int len; int done; } hash_ctx_t;

static container_t *containers;

/* ---- certificate stores ---- */

enum { P_BYTES, P_STRING, P_INT, P_BYTE, P_BOOL, P_PROVINFO };
typedef struct prop { int id, kind, len; unsigned char *data; struct prop *next; } prop_t;
typedef struct store store_t;
typedef struct cert { unsigned char *der; int len; prop_t *props; store_t *store; int deleted; struct cert *next; } cert_t;
struct store { char *name; cert_t *first; store_t *next; };
typedef struct { int n; cert_t *els[16]; } chain_t;

static store_t *stores;

static void fail(JNIEnv *env, unsigned int code, const char *what)
{
	char msg[256];
	jclass cls = (*env)->FindClass(env, "com/solrator/toolkit/exceptions/CapiException");
	jobject e;
	snprintf(msg, sizeof msg, "%s (0x%08X)", what, code);
	e = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"),
			(*env)->NewStringUTF(env, msg));
	(*env)->SetIntField(env, e, (*env)->GetFieldID(env, cls, "systemError", "I"), (jint) code);
	(*env)->Throw(env, (jthrowable) e);
}

static jbyteArray bytes(JNIEnv *env, const void *data, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
	return a;
}

static unsigned char *copyArray(JNIEnv *env, jbyteArray a, int *len)
{
	unsigned char *p;
	*len = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
	p = malloc(*len + 1);
	if (*len > 0)
		(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) p);
	p[*len] = 0;
	return p;
}

static char *copyString(JNIEnv *env, jstring s)
{
	const char *u;
	char *r;
	if (s == NULL)
		return NULL;
	u = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}

static void putInt(unsigned char *p, unsigned int v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static unsigned int getInt(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (unsigned int) p[3] << 24;
}

static void reverse(unsigned char *p, int len)
{
	int i;
	for (i = 0; i < len / 2; i++) {
		unsigned char t = p[i];
		p[i] = p[len - 1 - i];
		p[len - 1 - i] = t;
	}
}

/* little-endian bytes <-> BIGNUM */
static BIGNUM *leToBn(const unsigned char *p, int len)
{
	unsigned char *b = malloc(len);
	BIGNUM *bn;
	memcpy(b, p, len);
	reverse(b, len);
	bn = BN_bin2bn(b, len, NULL);
	free(b);
	return bn;
}

static void bnToLe(const BIGNUM *bn, unsigned char *p, int len)
{
	BN_bn2binpad(bn, p, len);
	reverse(p, len);
}

/* ---- CSPs and containers ---- */

static int findProvider(const char *name, int type)
{
	int i;
	if (name == NULL || *name == 0) {
		for (i = 0; i < (int) (sizeof providerTypes / sizeof providerTypes[0]); i++)
			if (providerTypes[i].type == type)
				return findProvider(providerTypes[i].deflt, type);
		return -1;
	}
	for (i = 0; i < NPROV; i++)
		if (strcasecmp(providers[i].name, name) == 0)
			return i;
	return -1;
}

static container_t **findContainer(int prov, const char *name)
{
	container_t **c;
	for (c = &containers; *c != NULL; c = &(*c)->next)
		if ((*c)->prov == prov && strcmp((*c)->name, name) == 0)
			return c;
	return c;
}

static void freeKeypair(keypair_t *kp)
{
	if (kp != NULL) {
		EVP_PKEY_free(kp->pk);
		free(kp->cert);
		free(kp);
	}
}

JNIEXPORT jlong JNICALL FN(nativeCryptAcquireContext)(JNIEnv *env, jclass cls, jstring jcontainer,
		jstring jprovider, jint type, jint flags)
{
	char *provName = copyString(env, jprovider), *name = copyString(env, jcontainer);
	int prov = findProvider(provName, type);
	container_t **slot, *c = NULL;
	prov_ctx_t *ctx;
	free(provName);
	if (prov < 0 || providers[prov].type != type) {
		free(name);
		fail(env, prov < 0 ? NTE_KEYSET_NOT_DEF : NTE_PROV_TYPE_NO_MATCH, "CryptAcquireContext: no such provider");
		return 0;
	}
	if ((name == NULL || *name == 0) && ((unsigned int) flags & CRYPT_VERIFYCONTEXT) != CRYPT_VERIFYCONTEXT
			&& !(flags & CRYPT_DEFAULT_CONTAINER_OPTIONAL)) {
		const char *user = getenv("USER");
		free(name);
		name = strdup(user != NULL ? user : "default");
	}
	if (name != NULL && *name != 0 && ((unsigned int) flags & CRYPT_VERIFYCONTEXT) != CRYPT_VERIFYCONTEXT) {
		slot = findContainer(prov, name);
		if (flags & CRYPT_DELETEKEYSET) {
			if (*slot == NULL) {
				free(name);
				fail(env, NTE_BAD_KEYSET, "CryptAcquireContext: no such key container");
				return 0;
			}
			c = *slot;
			*slot = c->next;
			freeKeypair(c->keys[1]);
			freeKeypair(c->keys[2]);
			free(c->name);
			free(c);
			free(name);
			return 0;
		}
		if (flags & CRYPT_NEWKEYSET) {
			if (*slot != NULL) {
				free(name);
				fail(env, NTE_EXISTS, "CryptAcquireContext: the key container exists");
				return 0;
			}
			c = calloc(1, sizeof *c);
			c->prov = prov;
			c->name = strdup(name);
			*slot = c;
		} else if ((c = *slot) == NULL) {
			free(name);
			fail(env, NTE_BAD_KEYSET, "CryptAcquireContext: no such key container");
			return 0;
		}
	}
	free(name);
	ctx = calloc(1, sizeof *ctx);
	ctx->prov = prov;
	ctx->c = c;
	return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL FN(nativeCryptReleaseContext)(JNIEnv *env, jclass cls, jlong h)
{
	free((prov_ctx_t *) (intptr_t) h);
}

JNIEXPORT jstring JNICALL FN(nativeCryptEnumProviderTypes)(JNIEnv *env, jclass cls, jint index, jintArray type)
{
	jint t;
	if (index < 0 || index >= (int) (sizeof providerTypes / sizeof providerTypes[0])) {
		fail(env, ERROR_NO_MORE_ITEMS, "CryptEnumProviderTypes");
		return NULL;
	}
	t = providerTypes[index].type;
	(*env)->SetIntArrayRegion(env, type, 0, 1, &t);
	return (*env)->NewStringUTF(env, providerTypes[index].name);
}

JNIEXPORT jstring JNICALL FN(nativeCryptEnumProviders)(JNIEnv *env, jclass cls, jint index, jintArray type)
{
	jint t;
	if (index < 0 || index >= NPROV) {
		fail(env, ERROR_NO_MORE_ITEMS, "CryptEnumProviders");
		return NULL;
	}
	t = providers[index].type;
	(*env)->SetIntArrayRegion(env, type, 0, 1, &t);
	return (*env)->NewStringUTF(env, providers[index].name);
}

JNIEXPORT jstring JNICALL FN(nativeCryptGetDefaultProvider)(JNIEnv *env, jclass cls, jint type, jint flags)
{
	int prov = findProvider(NULL, type);
	if (prov < 0) {
		fail(env, NTE_PROV_TYPE_NO_MATCH, "CryptGetDefaultProvider");
		return NULL;
	}
	return (*env)->NewStringUTF(env, providers[prov].name);
}

/* Fills buf (at least 88 bytes) with provider parameter dwParam; returns its length or -1 after fail(). */
static int provParam(JNIEnv *env, prov_ctx_t *ctx, int param, unsigned char *buf, int size, int flags)
{
	int len;
	if (param == 4 /* PP_NAME */ || param == 6 /* PP_CONTAINER */) {
		const char *s = param == 4 ? providers[ctx->prov].name : ctx->c != NULL ? ctx->c->name : NULL;
		if (s == NULL) {
			fail(env, NTE_BAD_KEYSET, "CryptGetProvParam: no key container");
			return -1;
		}
		len = strlen(s) + 1;
		if (len > size)
			len = size;
		memcpy(buf, s, len);
		return len;
	}
	if (param == 3 /* PP_IMPTYPE */) {
		putInt(buf, 2); /* CRYPT_IMPL_SOFTWARE */
		return 4;
	}
	if (param == 22 /* PP_ENUMALGS_EX */) {
		const char *n, *ln;
		if (flags & 1)
			ctx->enumPos = 0;
		if (ctx->enumPos >= NALG) {
			fail(env, ERROR_NO_MORE_ITEMS, "CryptGetProvParam: no more algorithms");
			return -1;
		}
		memset(buf, 0, 88);
		putInt(buf, algorithms[ctx->enumPos].id);
		putInt(buf + 4, algorithms[ctx->enumPos].deflt);
		putInt(buf + 8, algorithms[ctx->enumPos].min);
		putInt(buf + 12, algorithms[ctx->enumPos].max);
		n = algorithms[ctx->enumPos].name;
		ln = algorithms[ctx->enumPos].longName;
		putInt(buf + 20, strlen(n) + 1);
		memcpy(buf + 24, n, strlen(n));
		putInt(buf + 44, strlen(ln) + 1);
		memcpy(buf + 48, ln, strlen(ln));
		ctx->enumPos++;
		return 88;
	}
	if (param == 2 /* PP_ENUMCONTAINERS */) {
		container_t *c;
		int i = 0;
		if (flags & 1)
			ctx->enumPos = 0;
		for (c = containers; c != NULL; c = c->next)
			if (c->prov == ctx->prov && i++ == ctx->enumPos)
				break;
		if (c == NULL) {
			fail(env, ERROR_NO_MORE_ITEMS, "CryptGetProvParam: no more containers");
			return -1;
		}
		ctx->enumPos++;
		len = strlen(c->name);
		if (len > size)
			len = size;
		memcpy(buf, c->name, len);
		return len;
	}
	fail(env, NTE_BAD_TYPE, "CryptGetProvParam: parameter not supported");
	return -1;
}

JNIEXPORT jbyteArray JNICALL FN(nativeCryptGetProvParam__JII)(JNIEnv *env, jclass cls, jlong h, jint param, jint flags)
{
	unsigned char buf[512];
	int len = provParam(env, (prov_ctx_t *) (intptr_t) h, param, buf, sizeof buf, flags);
	return len < 0 ? NULL : bytes(env, buf, len);
}

JNIEXPORT jint JNICALL FN(nativeCryptGetProvParam__JI_3BI)(JNIEnv *env, jclass cls, jlong h, jint param,
		jbyteArray data, jint flags)
{
	unsigned char buf[512];
	int size = (*env)->GetArrayLength(env, data);
	int len = provParam(env, (prov_ctx_t *) (intptr_t) h, param, buf, size < (int) sizeof buf ? size : (int) sizeof buf, flags);
	if (len > 0)
		(*env)->SetByteArrayRegion(env, data, 0, len, (jbyte *) buf);
	return len;
}

JNIEXPORT jint JNICALL FN(nativeCryptGetProvParamSize)(JNIEnv *env, jclass cls, jlong h, jint param, jint flags)
{
	prov_ctx_t *ctx = (prov_ctx_t *) (intptr_t) h;
	if (param == 2 /* PP_ENUMCONTAINERS: the longest name */) {
		container_t *c;
		int max = -1;
		for (c = containers; c != NULL; c = c->next)
			if (c->prov == ctx->prov && (int) strlen(c->name) + 1 > max)
				max = strlen(c->name) + 1;
		if (max < 0)
			fail(env, ERROR_NO_MORE_ITEMS, "CryptGetProvParam: no containers");
		return max;
	} else {
		unsigned char buf[512];
		int save = ctx->enumPos, len = provParam(env, ctx, param, buf, sizeof buf, flags);
		ctx->enumPos = save;
		return len;
	}
}

JNIEXPORT void JNICALL FN(nativeCryptSetProvParam)(JNIEnv *env, jclass cls, jlong h, jint param,
		jbyteArray data, jint flags)
{
	/* PP_KEYEXCHANGE_PIN, PP_SIGNATURE_PIN: these CSPs keep keys unprotected, so a PIN is accepted */
	if (param != 32 && param != 33)
		fail(env, NTE_BAD_TYPE, "CryptSetProvParam: parameter not supported");
}

static jlong keyHandle(prov_ctx_t *ctx, keypair_t *kp)
{
	key_ctx_t *k = calloc(1, sizeof *k);
	k->ctx = ctx;
	k->kp = kp;
	return (jlong) (intptr_t) k;
}

static int specOf(int alg)
{
	return alg == CALG_RSA_SIGN || alg == 2 ? 2 : alg == CALG_RSA_KEYX || alg == 1 ? 1 : 0;
}

JNIEXPORT jlong JNICALL FN(nativeCryptGenKey)(JNIEnv *env, jclass cls, jlong h, jint alg, jint flags)
{
	prov_ctx_t *ctx = (prov_ctx_t *) (intptr_t) h;
	int spec = specOf(alg), bits = ((unsigned int) flags >> 16) != 0 ? (int) ((unsigned int) flags >> 16) : 2048;
	EVP_PKEY_CTX *kc;
	keypair_t *kp;
	if (spec == 0) {
		fail(env, NTE_BAD_ALGID, "CryptGenKey: algorithm not supported");
		return 0;
	}
	if (ctx->c == NULL) {
		fail(env, NTE_BAD_KEYSET, "CryptGenKey: no key container");
		return 0;
	}
	kp = calloc(1, sizeof *kp);
	kp->alg = spec == 2 ? CALG_RSA_SIGN : CALG_RSA_KEYX;
	kp->flags = flags & 0xffff;
	kc = EVP_PKEY_CTX_new_id(EVP_PKEY_RSA, NULL);
	if (kc == NULL || EVP_PKEY_keygen_init(kc) <= 0 || EVP_PKEY_CTX_set_rsa_keygen_bits(kc, bits) <= 0
			|| EVP_PKEY_keygen(kc, &kp->pk) <= 0) {
		EVP_PKEY_CTX_free(kc);
		free(kp);
		fail(env, NTE_BAD_KEY, "CryptGenKey: key generation failed");
		return 0;
	}
	EVP_PKEY_CTX_free(kc);
	freeKeypair(ctx->c->keys[spec]);
	ctx->c->keys[spec] = kp;
	return keyHandle(ctx, kp);
}

JNIEXPORT jlong JNICALL FN(nativeCryptGetUserKey)(JNIEnv *env, jclass cls, jlong h, jint spec)
{
	prov_ctx_t *ctx = (prov_ctx_t *) (intptr_t) h;
	if (ctx->c == NULL || spec < 1 || spec > 2 || ctx->c->keys[spec] == NULL) {
		fail(env, NTE_NO_KEY, "CryptGetUserKey: no such key in the container");
		return 0;
	}
	return keyHandle(ctx, ctx->c->keys[spec]);
}

JNIEXPORT void JNICALL FN(nativeCryptDestroyKey)(JNIEnv *env, jclass cls, jlong h)
{
	key_ctx_t *k = (key_ctx_t *) (intptr_t) h;
	/* a public key imported on its own belongs to its handle */
	if (k != NULL && k->ctx == NULL)
		freeKeypair(k->kp);
	free(k);
}

JNIEXPORT jbyteArray JNICALL FN(nativeCryptGetKeyParam)(JNIEnv *env, jclass cls, jlong h, jint param)
{
	keypair_t *kp = ((key_ctx_t *) (intptr_t) h)->kp;
	unsigned char v[4];
	if (param == 7 /* KP_ALGID */ || param == 9 /* KP_KEYLEN */) {
		putInt(v, param == 7 ? kp->alg : EVP_PKEY_get_bits(kp->pk));
		return bytes(env, v, 4);
	}
	if (param == 26 /* KP_CERTIFICATE */ && kp->cert != NULL)
		return bytes(env, kp->cert, kp->certLen);
	fail(env, param == 26 ? NTE_NO_KEY : NTE_BAD_TYPE, "CryptGetKeyParam: parameter not available");
	return NULL;
}

JNIEXPORT void JNICALL FN(nativeCryptSetKeyParam)(JNIEnv *env, jclass cls, jlong h, jint param,
		jbyteArray data, jint flags)
{
	keypair_t *kp = ((key_ctx_t *) (intptr_t) h)->kp;
	if (param != 26 /* KP_CERTIFICATE */) {
		fail(env, NTE_BAD_TYPE, "CryptSetKeyParam: parameter not supported");
		return;
	}
	free(kp->cert);
	kp->cert = copyArray(env, data, &kp->certLen);
}

/* BLOBHEADER (type, version, reserved, ALG_ID), RSAPUBKEY (magic, bit length, exponent), numbers */
JNIEXPORT jlong JNICALL FN(nativeCryptImportKey)(JNIEnv *env, jclass cls, jlong h, jbyteArray jblob,
		jlong hPubKey, jint flags)
{
	prov_ctx_t *ctx = (prov_ctx_t *) (intptr_t) h;
	int len, bits, n, half, spec, type;
	unsigned char *b = copyArray(env, jblob, &len), *p;
	RSA *rsa;
	keypair_t *kp;
	if (len < 20 || (b[0] != PUBLICKEYBLOB && b[0] != PRIVATEKEYBLOB)) {
		free(b);
		fail(env, NTE_BAD_TYPE, "CryptImportKey: blob type not supported");
		return 0;
	}
	type = b[0];
	bits = getInt(b + 12);
	n = (bits + 7) / 8;
	half = (bits + 15) / 16;
	spec = specOf(getInt(b + 4));
	if (len < 20 + n + (b[0] == PRIVATEKEYBLOB ? n + 5 * half : 0) || spec == 0
			|| (b[0] == PRIVATEKEYBLOB && ctx->c == NULL)) {
		free(b);
		fail(env, NTE_BAD_DATA, "CryptImportKey: bad key blob");
		return 0;
	}
	rsa = RSA_new();
	p = b + 20;
	if (b[0] == PUBLICKEYBLOB) {
		RSA_set0_key(rsa, leToBn(p, n), BN_new(), NULL);
		BN_set_word((BIGNUM *) RSA_get0_e(rsa), getInt(b + 16));
	} else {
		BIGNUM *e = BN_new();
		BN_set_word(e, getInt(b + 16));
		RSA_set0_key(rsa, leToBn(p, n), e, leToBn(p + n + 5 * half, n));
		RSA_set0_factors(rsa, leToBn(p + n, half), leToBn(p + n + half, half));
		RSA_set0_crt_params(rsa, leToBn(p + n + 2 * half, half), leToBn(p + n + 3 * half, half),
				leToBn(p + n + 4 * half, half));
	}
	OPENSSL_cleanse(b, len);
	free(b);
	kp = calloc(1, sizeof *kp);
	kp->pk = EVP_PKEY_new();
	EVP_PKEY_assign_RSA(kp->pk, rsa);
	kp->alg = spec == 2 ? CALG_RSA_SIGN : CALG_RSA_KEYX;
	kp->flags = flags & 0xffff;
	if (type == PUBLICKEYBLOB)
		return keyHandle(NULL, kp);
	freeKeypair(ctx->c->keys[spec]);
	ctx->c->keys[spec] = kp;
	return keyHandle(ctx, kp);
}

JNIEXPORT jbyteArray JNICALL FN(nativeCryptExportKey)(JNIEnv *env, jclass cls, jlong h, jlong hExp,
		jint type, jint flags)
{
	keypair_t *kp = ((key_ctx_t *) (intptr_t) h)->kp;
	const RSA *rsa = EVP_PKEY_get0_RSA(kp->pk);
	int bits = RSA_bits(rsa), n = (bits + 7) / 8, half = (bits + 15) / 16, len;
	unsigned char *b;
	jbyteArray r;
	if (type != PUBLICKEYBLOB && type != PRIVATEKEYBLOB) {
		fail(env, NTE_BAD_TYPE, "CryptExportKey: blob type not supported");
		return NULL;
	}
	if (type == PRIVATEKEYBLOB && !(kp->flags & CRYPT_EXPORTABLE)) {
		fail(env, NTE_BAD_KEY_STATE, "CryptExportKey: the key is not exportable");
		return NULL;
	}
	len = 20 + n + (type == PRIVATEKEYBLOB ? n + 5 * half : 0);
	b = calloc(1, len);
	b[0] = type;
	b[1] = 2;
	putInt(b + 4, kp->alg);
	putInt(b + 8, type == PRIVATEKEYBLOB ? 0x32415352 : 0x31415352);
	putInt(b + 12, bits);
	putInt(b + 16, BN_get_word(RSA_get0_e(rsa)));
	bnToLe(RSA_get0_n(rsa), b + 20, n);
	if (type == PRIVATEKEYBLOB) {
		unsigned char *p = b + 20 + n;
		bnToLe(RSA_get0_p(rsa), p, half);
		bnToLe(RSA_get0_q(rsa), p + half, half);
		bnToLe(RSA_get0_dmp1(rsa), p + 2 * half, half);
		bnToLe(RSA_get0_dmq1(rsa), p + 3 * half, half);
		bnToLe(RSA_get0_iqmp(rsa), p + 4 * half, half);
		bnToLe(RSA_get0_d(rsa), p + 5 * half, n);
	}
	r = bytes(env, b, len);
	OPENSSL_cleanse(b, len);
	free(b);
	return r;
}

static void hashUpdate(hash_ctx_t *hc, const unsigned char *p, int len)
{
	if (hc != NULL && !hc->done)
		EVP_DigestUpdate(hc->md, p, len);
}

/* RSA PKCS#1 v1.5 with the key-exchange key; data and result least significant byte first */
JNIEXPORT jbyteArray JNICALL FN(nativeCryptEncrypt)(JNIEnv *env, jclass cls, jlong h, jlong hHash,
		jboolean final, jint flags, jbyteArray input, jint off, jint len)
{
	RSA *rsa = (RSA *) EVP_PKEY_get0_RSA(((key_ctx_t *) (intptr_t) h)->kp->pk);
	unsigned char *in = malloc(len + 1), out[2048];
	int n;
	(*env)->GetByteArrayRegion(env, input, off, len, (jbyte *) in);
	hashUpdate((hash_ctx_t *) (intptr_t) hHash, in, len);
	n = RSA_public_encrypt(len, in, out, rsa, RSA_PKCS1_PADDING);
	free(in);
	if (n <= 0) {
		fail(env, NTE_BAD_DATA, "CryptEncrypt failed");
		return NULL;
	}
	reverse(out, n);
	return bytes(env, out, n);
}

JNIEXPORT jbyteArray JNICALL FN(nativeCryptDecrypt)(JNIEnv *env, jclass cls, jlong h, jlong hHash,
		jboolean final, jint flags, jbyteArray input, jint off, jint len)
{
	RSA *rsa = (RSA *) EVP_PKEY_get0_RSA(((key_ctx_t *) (intptr_t) h)->kp->pk);
	unsigned char *in = malloc(len + 1), out[2048];
	int n;
	(*env)->GetByteArrayRegion(env, input, off, len, (jbyte *) in);
	reverse(in, len);
	n = RSA_private_decrypt(len, in, out, rsa, RSA_PKCS1_PADDING);
	free(in);
	if (n < 0) {
		fail(env, NTE_BAD_DATA, "CryptDecrypt failed");
		return NULL;
	}
	hashUpdate((hash_ctx_t *) (intptr_t) hHash, out, n);
	return bytes(env, out, n);
}

JNIEXPORT void JNICALL FN(nativeCryptGenRandom)(JNIEnv *env, jclass cls, jlong h, jbyteArray buf, jint off, jint len)
{
	unsigned char *r = malloc(len);
	RAND_bytes(r, len);
	(*env)->SetByteArrayRegion(env, buf, off, len, (jbyte *) r);
	free(r);
}

static const EVP_MD *digestOf(int alg)
{
	switch (alg) {
	case CALG_MD5: return EVP_md5();
	case CALG_SHA1: return EVP_sha1();
	case CALG_SHA_256: return EVP_sha256();
	case CALG_SHA_384: return EVP_sha384();
	case CALG_SHA_512: return EVP_sha512();
	}
	return NULL;
}

JNIEXPORT jlong JNICALL FN(nativeCryptCreateHash)(JNIEnv *env, jclass cls, jlong h, jint alg, jlong hKey)
{
	const EVP_MD *md = digestOf(alg);
	hash_ctx_t *hc;
	if (md == NULL) {
		fail(env, NTE_BAD_ALGID, "CryptCreateHash: algorithm not supported");
		return 0;
	}
	hc = calloc(1, sizeof *hc);
	hc->ctx = (prov_ctx_t *) (intptr_t) h;
	hc->alg = alg;
	hc->md = EVP_MD_CTX_new();
	EVP_DigestInit_ex(hc->md, md, NULL);
	return (jlong) (intptr_t) hc;
}

JNIEXPORT void JNICALL FN(nativeCryptDestroyHash)(JNIEnv *env, jclass cls, jlong h)
{
	hash_ctx_t *hc = (hash_ctx_t *) (intptr_t) h;
	EVP_MD_CTX_free(hc->md);
	free(hc);
}

JNIEXPORT void JNICALL FN(nativeCryptHashData)(JNIEnv *env, jclass cls, jlong h, jbyteArray data,
		jint off, jint len, jint flags)
{
	hash_ctx_t *hc = (hash_ctx_t *) (intptr_t) h;
	unsigned char *p;
	if (hc->done) {
		fail(env, NTE_BAD_HASH_STATE, "CryptHashData: the hash is finished");
		return;
	}
	p = malloc(len);
	(*env)->GetByteArrayRegion(env, data, off, len, (jbyte *) p);
	EVP_DigestUpdate(hc->md, p, len);
	free(p);
}

static void finish(hash_ctx_t *hc)
{
	if (!hc->done) {
		EVP_DigestFinal_ex(hc->md, hc->val, &hc->len);
		hc->done = 1;
	}
}

JNIEXPORT jbyteArray JNICALL FN(nativeCryptGetHashParam)(JNIEnv *env, jclass cls, jlong h, jint param, jint flags)
{
	hash_ctx_t *hc = (hash_ctx_t *) (intptr_t) h;
	unsigned char v[4];
	if (param == 1 /* HP_ALGID */ || param == 4 /* HP_HASHSIZE */) {
		putInt(v, param == 1 ? hc->alg : EVP_MD_get_size(digestOf(hc->alg)));
		return bytes(env, v, 4);
	}
	if (param == 2 /* HP_HASHVAL */) {
		finish(hc);
		return bytes(env, hc->val, hc->len);
	}
	fail(env, NTE_BAD_TYPE, "CryptGetHashParam: parameter not supported");
	return NULL;
}

JNIEXPORT void JNICALL FN(nativeCryptSetHashParam)(JNIEnv *env, jclass cls, jlong h, jint param, jbyteArray data)
{
	hash_ctx_t *hc = (hash_ctx_t *) (intptr_t) h;
	int size = EVP_MD_get_size(digestOf(hc->alg));
	if (param != 2 /* HP_HASHVAL */ || (*env)->GetArrayLength(env, data) != size) {
		fail(env, param != 2 ? NTE_BAD_TYPE : NTE_BAD_HASH, "CryptSetHashParam");
		return;
	}
	(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) hc->val);
	hc->len = size;
	hc->done = 1;
}

/* PKCS#1 v1.5 over the hash (with its DigestInfo unless CRYPT_NOHASHOID), least significant byte first */
JNIEXPORT jbyteArray JNICALL FN(nativeCryptSignHash)(JNIEnv *env, jclass cls, jlong h, jint spec, jint flags)
{
	hash_ctx_t *hc = (hash_ctx_t *) (intptr_t) h;
	keypair_t *kp = hc->ctx->c != NULL && spec >= 1 && spec <= 2 ? hc->ctx->c->keys[spec] : NULL;
	unsigned char sig[2048];
	unsigned int n = 0;
	RSA *rsa;
	if (kp == NULL) {
		fail(env, NTE_NO_KEY, "CryptSignHash: no such key in the container");
		return NULL;
	}
	rsa = (RSA *) EVP_PKEY_get0_RSA(kp->pk);
	finish(hc);
	if (flags & CRYPT_NOHASHOID) {
		int r = RSA_private_encrypt(hc->len, hc->val, sig, rsa, RSA_PKCS1_PADDING);
		n = r > 0 ? (unsigned int) r : 0;
	} else if (!RSA_sign(EVP_MD_get_type(digestOf(hc->alg)), hc->val, hc->len, sig, &n, rsa)) {
		n = 0;
	}
	if (n == 0) {
		fail(env, NTE_BAD_DATA, "CryptSignHash failed");
		return NULL;
	}
	reverse(sig, n);
	return bytes(env, sig, n);
}

/* ---- certificate stores ---- */

static store_t *namedStore(const char *name)
{
	store_t *s;
	for (s = stores; s != NULL; s = s->next)
		if (strcasecmp(s->name, name) == 0)
			return s;
	s = calloc(1, sizeof *s);
	s->name = strdup(name);
	s->next = stores;
	stores = s;
	return s;
}

static jlong openStore(JNIEnv *env, int provType, const char *name)
{
	if (provType == 2 /* CERT_STORE_PROV_MEMORY */)
		return (jlong) (intptr_t) calloc(1, sizeof(store_t));
	if (provType != 10 /* CERT_STORE_PROV_SYSTEM */ || name == NULL || *name == 0) {
		fail(env, CRYPT_E_NOT_FOUND, "CertOpenStore: store not supported");
		return 0;
	}
	return (jlong) (intptr_t) namedStore(name);
}

JNIEXPORT jlong JNICALL FN(nativeCertOpenStore)(JNIEnv *env, jclass cls, jint provType, jint enc, jlong hProv,
		jint flags, jbyteArray para)
{
	int len;
	char *name = (char *) copyArray(env, para, &len);
	jlong r = openStore(env, provType, name);
	free(name);
	return r;
}

JNIEXPORT jlong JNICALL FN(nativeCertOpenStoreStringParameter)(JNIEnv *env, jclass cls, jint provType, jint enc,
		jlong hProv, jint flags, jstring para)
{
	char *name = copyString(env, para);
	jlong r = openStore(env, provType, name);
	free(name);
	return r;
}

JNIEXPORT jlong JNICALL FN(nativeCertOpenSystemStore)(JNIEnv *env, jclass cls, jlong hProv, jstring para)
{
	return FN(nativeCertOpenStoreStringParameter)(env, cls, 10, 0, hProv, 0, para);
}

/* the named stores live as long as the process */
JNIEXPORT jint JNICALL FN(nativeCertCloseStore)(JNIEnv *env, jclass cls, jlong h, jint flags)
{
	return 1;
}

static prop_t *findProp(cert_t *c, int id)
{
	prop_t *p;
	for (p = c->props; p != NULL; p = p->next)
		if (p->id == id)
			return p;
	return NULL;
}

static void setProp(cert_t *c, int id, int kind, const unsigned char *data, int len)
{
	prop_t *p = findProp(c, id);
	if (p == NULL) {
		prop_t **end = &c->props;
		while (*end != NULL)
			end = &(*end)->next;
		p = calloc(1, sizeof *p);
		p->id = id;
		*end = p;
	}
	free(p->data);
	p->kind = kind;
	p->len = len;
	p->data = malloc(len + 1);
	memcpy(p->data, data, len);
}

static void deleteProp(cert_t *c, int id)
{
	prop_t **p;
	for (p = &c->props; *p != NULL; p = &(*p)->next)
		if ((*p)->id == id) {
			prop_t *d = *p;
			*p = d->next;
			free(d->data);
			free(d);
			return;
		}
}

JNIEXPORT jint JNICALL FN(nativeCertEnumCertificateContextProperties)(JNIEnv *env, jclass cls, jlong h, jint prev)
{
	cert_t *c = (cert_t *) (intptr_t) h;
	prop_t *p = prev == 0 ? c->props : findProp(c, prev);
	if (p != NULL && prev != 0)
		p = p->next;
	return p == NULL ? 0 : p->id;
}

static cert_t *newCert(const unsigned char *der, int len)
{
	cert_t *c = calloc(1, sizeof *c);
	c->der = malloc(len);
	memcpy(c->der, der, len);
	c->len = len;
	return c;
}

JNIEXPORT jlong JNICALL FN(nativeCertCreateCertificateContext)(JNIEnv *env, jclass cls, jint enc, jbyteArray data)
{
	int len;
	unsigned char *der = copyArray(env, data, &len);
	const unsigned char *p = der;
	X509 *x = d2i_X509(NULL, &p, len);
	cert_t *c = NULL;
	if (x == NULL)
		fail(env, CRYPT_E_ASN1_BADTAG, "CertCreateCertificateContext: not a certificate");
	else
		c = newCert(der, len);
	X509_free(x);
	free(der);
	return (jlong) (intptr_t) c;
}

JNIEXPORT jlong JNICALL FN(nativeCertEnumCertificatesInStore)(JNIEnv *env, jclass cls, jlong hStore, jlong prev)
{
	cert_t *c = prev == 0 ? ((store_t *) (intptr_t) hStore)->first : ((cert_t *) (intptr_t) prev)->next;
	while (c != NULL && c->deleted)
		c = c->next;
	return (jlong) (intptr_t) c;
}

JNIEXPORT jbyteArray JNICALL FN(nativeGetCertBytes)(JNIEnv *env, jclass cls, jlong h)
{
	cert_t *c = (cert_t *) (intptr_t) h;
	return bytes(env, c->der, c->len);
}

JNIEXPORT jlong JNICALL FN(nativeCertDuplicateCertificateContext)(JNIEnv *env, jclass cls, jlong h)
{
	return h;
}

/* contexts stay valid as long as the process, so that enumerations and chains may share them */
JNIEXPORT void JNICALL FN(nativeCertFreeCertificateContext)(JNIEnv *env, jclass cls, jlong h)
{
}

JNIEXPORT jobject JNICALL FN(nativeCertGetCertificateContextProperty)(JNIEnv *env, jclass cls, jlong h, jint id)
{
	cert_t *c = (cert_t *) (intptr_t) h;
	prop_t *p;
	if (id == 3 /* CERT_SHA1_HASH_PROP_ID */) {
		unsigned char md[SHA_DIGEST_LENGTH];
		SHA1(c->der, c->len, md);
		return bytes(env, md, sizeof md);
	}
	if ((p = findProp(c, id)) == NULL) {
		fail(env, CRYPT_E_NOT_FOUND, "CertGetCertificateContextProperty: no such property");
		return NULL;
	}
	switch (p->kind) {
	case P_STRING:
		return (*env)->NewStringUTF(env, (char *) p->data);
	case P_INT: {
		jclass k = (*env)->FindClass(env, "java/lang/Integer");
		return (*env)->CallStaticObjectMethod(env, k, (*env)->GetStaticMethodID(env, k, "valueOf", "(I)Ljava/lang/Integer;"),
				(jint) getInt(p->data));
	}
	case P_BYTE: {
		jclass k = (*env)->FindClass(env, "java/lang/Byte");
		return (*env)->CallStaticObjectMethod(env, k, (*env)->GetStaticMethodID(env, k, "valueOf", "(B)Ljava/lang/Byte;"),
				(jbyte) p->data[0]);
	}
	case P_BOOL: {
		jclass k = (*env)->FindClass(env, "java/lang/Boolean");
		return (*env)->CallStaticObjectMethod(env, k, (*env)->GetStaticMethodID(env, k, "valueOf", "(Z)Ljava/lang/Boolean;"),
				(jboolean) p->data[0]);
	}
	case P_PROVINFO: {
		/* type, flags, key spec, then the container and provider names */
		jclass k = (*env)->FindClass(env, "com/solrator/toolkit/capi/CryptKeyProvInfo");
		const char *container = (char *) p->data + 12;
		return (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "(Ljava/lang/String;Ljava/lang/String;III)V"),
				(*env)->NewStringUTF(env, container), (*env)->NewStringUTF(env, container + strlen(container) + 1),
				(jint) getInt(p->data), (jint) getInt(p->data + 4), (jint) getInt(p->data + 8));
	}
	}
	return bytes(env, p->data, p->len);
}

static jobject call(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	return (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig));
}

static jint callInt(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, "()I"));
}

static int isA(JNIEnv *env, jobject o, const char *cls)
{
	return (*env)->IsInstanceOf(env, o, (*env)->FindClass(env, cls));
}

JNIEXPORT void JNICALL FN(nativeCertSetCertificateContextProperty)(JNIEnv *env, jclass cls, jlong h, jint id, jobject value)
{
	cert_t *c = (cert_t *) (intptr_t) h;
	unsigned char v[4];
	if (value == NULL) {
		deleteProp(c, id);
	} else if (isA(env, value, "[B")) {
		int len;
		unsigned char *d = copyArray(env, (jbyteArray) value, &len);
		setProp(c, id, P_BYTES, d, len);
		free(d);
	} else if (isA(env, value, "java/lang/String")) {
		char *s = copyString(env, (jstring) value);
		setProp(c, id, P_STRING, (unsigned char *) s, strlen(s) + 1);
		free(s);
	} else if (isA(env, value, "java/lang/Integer")) {
		putInt(v, callInt(env, value, "intValue"));
		setProp(c, id, P_INT, v, 4);
	} else if (isA(env, value, "java/lang/Byte")) {
		v[0] = (*env)->CallByteMethod(env, value, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, value), "byteValue", "()B"));
		setProp(c, id, P_BYTE, v, 1);
	} else if (isA(env, value, "java/lang/Boolean")) {
		v[0] = (*env)->CallBooleanMethod(env, value, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, value), "booleanValue", "()Z"));
		setProp(c, id, P_BOOL, v, 1);
	} else if (isA(env, value, "com/solrator/toolkit/capi/CryptKeyProvInfo")) {
		char *container = copyString(env, (jstring) call(env, value, "getContainerName", "()Ljava/lang/String;"));
		char *provider = copyString(env, (jstring) call(env, value, "getProviderName", "()Ljava/lang/String;"));
		jobject type = call(env, value, "getProviderType", "()Lcom/solrator/toolkit/capi/ProviderType;");
		jobject spec = call(env, value, "getKeySpec", "()Lcom/solrator/toolkit/capi/KeySpec;");
		int lc = strlen(container), lp = strlen(provider);
		unsigned char *d = calloc(1, 12 + lc + lp + 2);
		putInt(d, type == NULL ? 0 : callInt(env, type, "getValue"));
		putInt(d + 4, callInt(env, value, "getFlags"));
		putInt(d + 8, spec == NULL ? 0 : callInt(env, spec, "getValue"));
		memcpy(d + 12, container, lc);
		memcpy(d + 13 + lc, provider, lp);
		setProp(c, id, P_PROVINFO, d, 12 + lc + lp + 2);
		free(d);
		free(container);
		free(provider);
	} else {
		fail(env, NTE_BAD_TYPE, "CertSetCertificateContextProperty: value type not supported");
	}
}

static cert_t *findSame(store_t *s, const cert_t *c)
{
	cert_t *e;
	for (e = s->first; e != NULL; e = e->next)
		if (!e->deleted && e->len == c->len && memcmp(e->der, c->der, c->len) == 0)
			return e;
	return NULL;
}

static void unlink_(cert_t *c)
{
	cert_t **p;
	if (c->store == NULL)
		return;
	for (p = &c->store->first; *p != NULL; p = &(*p)->next)
		if (*p == c) {
			*p = c->next; /* c keeps its next, so an enumeration standing on it goes on */
			break;
		}
	c->deleted = 1;
	c->store = NULL;
}

JNIEXPORT void JNICALL FN(nativeCertAddCertificateContextToStore)(JNIEnv *env, jclass cls, jlong hStore, jlong h, jint disposition)
{
	store_t *s = (store_t *) (intptr_t) hStore;
	cert_t *c = (cert_t *) (intptr_t) h, *existing = findSame(s, c), *copy, **end;
	prop_t *p;
	if (existing != NULL) {
		if (disposition == 1 /* ADD_NEW */) {
			fail(env, CRYPT_E_EXISTS, "CertAddCertificateContextToStore: the certificate is in the store");
			return;
		}
		if (disposition == 2 /* ADD_USE_EXISTING: the new properties join the existing ones */) {
			for (p = c->props; p != NULL; p = p->next)
				if (findProp(existing, p->id) == NULL)
					setProp(existing, p->id, p->kind, p->data, p->len);
			return;
		}
		unlink_(existing);
	}
	copy = newCert(c->der, c->len);
	for (p = c->props; p != NULL; p = p->next)
		setProp(copy, p->id, p->kind, p->data, p->len);
	copy->store = s;
	for (end = &s->first; *end != NULL; end = &(*end)->next)
		;
	*end = copy;
}

JNIEXPORT void JNICALL FN(nativeCertDeleteCertificateFromStore)(JNIEnv *env, jclass cls, jlong h)
{
	unlink_((cert_t *) (intptr_t) h);
}

JNIEXPORT jlong JNICALL FN(nativeCertFindCertificateInStore)(JNIEnv *env, jclass cls, jlong hStore, jint enc,
		jint flags, jint type, jobject para, jlong prev)
{
	cert_t *c = prev == 0 ? ((store_t *) (intptr_t) hStore)->first : ((cert_t *) (intptr_t) prev)->next;
	unsigned char want[SHA_DIGEST_LENGTH], md[SHA_DIGEST_LENGTH];
	cert_t *same = NULL;
	if (type == 0x10000 /* CERT_FIND_SHA1_HASH */) {
		if (para == NULL || (*env)->GetArrayLength(env, (jbyteArray) para) != SHA_DIGEST_LENGTH) {
			fail(env, CRYPT_E_NOT_FOUND, "CertFindCertificateInStore: no such certificate");
			return 0;
		}
		(*env)->GetByteArrayRegion(env, (jbyteArray) para, 0, SHA_DIGEST_LENGTH, (jbyte *) want);
	} else if (type == 0xd0000 /* CERT_FIND_EXISTING */) {
		jclass k = (*env)->GetObjectClass(env, para);
		same = (cert_t *) (intptr_t) (*env)->CallLongMethod(env, para, (*env)->GetMethodID(env, k, "getHandle", "()J"));
	} else if (type != 0 /* CERT_FIND_ANY */) {
		fail(env, NTE_BAD_TYPE, "CertFindCertificateInStore: search not supported");
		return 0;
	}
	for (; c != NULL; c = c->next) {
		if (c->deleted)
			continue;
		if (type == 0x10000) {
			SHA1(c->der, c->len, md);
			if (memcmp(md, want, sizeof md) != 0)
				continue;
		} else if (type == 0xd0000 && (same == NULL || same->len != c->len || memcmp(same->der, c->der, c->len) != 0)) {
			continue;
		}
		return (jlong) (intptr_t) c;
	}
	fail(env, CRYPT_E_NOT_FOUND, "CertFindCertificateInStore: no such certificate");
	return 0;
}

static X509 *toX509(const cert_t *c)
{
	const unsigned char *p = c->der;
	return d2i_X509(NULL, &p, c->len);
}

/* An issuer of x in store s: its subject names x's issuer and its key verifies x's signature. */
static cert_t *issuerIn(store_t *s, X509 *x)
{
	cert_t *c;
	for (c = s == NULL ? NULL : s->first; c != NULL; c = c->next) {
		X509 *i = toX509(c);
		int ok = i != NULL && X509_check_issued(i, x) == X509_V_OK && X509_verify(x, X509_get0_pubkey(i)) == 1;
		X509_free(i);
		if (ok && !c->deleted)
			return c;
	}
	return NULL;
}

/* From the certificate up through its issuers, found in the extra store, then MY, CA and ROOT. */
JNIEXPORT jlong JNICALL FN(nativeCertGetCertificateChain)(JNIEnv *env, jclass cls, jlong engine, jlong h,
		jlong time, jlong hStore, jint flags)
{
	static const char *names[] = { "MY", "CA", "ROOT" };
	chain_t *chain = calloc(1, sizeof *chain);
	cert_t *c = (cert_t *) (intptr_t) h;
	chain->els[chain->n++] = c;
	while (chain->n < 16) {
		X509 *x = toX509(c);
		cert_t *issuer = NULL;
		int i;
		if (x == NULL || X509_check_issued(x, x) == X509_V_OK) {
			X509_free(x);
			break;
		}
		issuer = issuerIn((store_t *) (intptr_t) hStore, x);
		for (i = 0; issuer == NULL && i < 3; i++)
			issuer = issuerIn(namedStore(names[i]), x);
		X509_free(x);
		if (issuer == NULL)
			break;
		chain->els[chain->n++] = c = issuer;
	}
	return (jlong) (intptr_t) chain;
}

JNIEXPORT jint JNICALL FN(nativeProcessCertChainContext)(JNIEnv *env, jclass cls, jlong h, jobject target)
{
	chain_t *chain = (chain_t *) (intptr_t) h;
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), "addElement", "(J[B)V");
	int i;
	for (i = 0; i < chain->n; i++)
		(*env)->CallVoidMethod(env, target, add, (jlong) (intptr_t) chain->els[i],
				bytes(env, chain->els[i]->der, chain->els[i]->len));
	return chain->n;
}

JNIEXPORT void JNICALL FN(nativeCertFreeCertificateChain)(JNIEnv *env, jclass cls, jlong h)
{
	free((chain_t *) (intptr_t) h);
}
